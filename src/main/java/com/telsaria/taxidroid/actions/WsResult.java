/*
 * A plain holder, filled field by field or copied from an action; the copy keeps its values even
 * if that action runs again later.
 */
package com.telsaria.taxidroid.actions;

/**
 * The outcome of one or more web service actions, handed from a background task to the screen.
 */
public class WsResult<T> {
    public T result;

    public boolean networkProblems;

    public boolean serverError;

    /**
     * Leaves result null and both flags false.
     */
    public WsResult() {
    }

    public WsResult(WsAction<T> action) {
        result = action.result;
        networkProblems = action.networkProblems;
        serverError = action.serverError;
    }
}
