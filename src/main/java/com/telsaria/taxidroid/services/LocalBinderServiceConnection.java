/*
 * Generic ServiceConnection that unwraps the service held by a LocalBinder, stores it in the
 * public field and hands it to the subclass callback. The binder must be a LocalBinder. On
 * disconnect the field is cleared and the subclass is not called.
 */
package com.telsaria.taxidroid.services;

import android.app.Service;
import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public abstract class LocalBinderServiceConnection<T extends Service> implements ServiceConnection {

    public T service = null;

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = (T) ((LocalBinder) binder).getService();
        onServiceConnected(service);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    public abstract void onServiceConnected(T service);
}
