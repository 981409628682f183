/*
 * Base service that lets subclasses run an Action through the injected ActionExecutor and get back
 * its typed result.
 */
package com.telsaria.taxidroid.services;

import com.google.inject.Inject;
import com.telsaria.taxidroid.actions.Action;
import com.telsaria.taxidroid.actions.ActionExecutor;

import roboguice.service.RoboService;

public abstract class TaxidroidService extends RoboService
{
    @Inject
    protected ActionExecutor actionExecutor;

    protected <D> D executeAction(Action<D> action) {
        return actionExecutor.execute(action);
    }
}
