/*
 * Injection happens before execute(), so the action's @Inject fields, its own executor among them,
 * are set when its work starts.
 */
package com.telsaria.taxidroid.actions;

import com.google.inject.Inject;
import com.google.inject.Injector;

/**
 * Runs actions made with new: their @Inject members are filled in before each run.
 */
public class ActionExecutor {
    @Inject
    private Injector injector;

    public <T> T execute(Action<T> action) {
        injector.injectMembers(action);
        return action.execute();
    }
}
