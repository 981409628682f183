/*
 * No-op ServiceConnection: both callbacks ignore their arguments, so it suits a bind whose binder
 * is never used.
 */
package com.telsaria.taxidroid.services;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class SimpleServiceConnection implements ServiceConnection{

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {

    }

    @Override
    public void onServiceDisconnected(ComponentName name) {

    }
}
