/*
 * Binder that carries a reference to its service, so in-process clients can reach the service
 * object directly after binding.
 */
package com.telsaria.taxidroid.services;

import android.app.Service;
import android.os.Binder;

public class LocalBinder extends Binder {

    public Service service = null;

    public LocalBinder(Service service) {
        this.service = service;
    }

    public Service getService() {
        return service;
    }
}
