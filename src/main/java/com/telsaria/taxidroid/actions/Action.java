/*
 * Base of every action: a subclass does its work in execute(), and executeAction lets it run
 * another action through the same injected executor.
 */
package com.telsaria.taxidroid.actions;

import com.google.inject.Inject;

/**
 * A unit of work run through {@link ActionExecutor}, which injects its members first.
 */
public abstract class Action<T> {
    @Inject
    private ActionExecutor executor;

    public abstract T execute();

    /**
     * Runs another action through the same executor, so it gets its members injected too.
     */
    protected <R> R executeAction(Action<R> action) {
        return executor.execute(action);
    }
}
