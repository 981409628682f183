package com.telsaria.taxidroid.stubs.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the device's managed dialogs (Activity.showDialog) on Robolectric, the app's host.
 * Robolectric's own ShadowActivity builds a managed dialog with onCreateDialog(int) alone, where
 * the device calls onCreateDialog(int, Bundle), the form the app's screens override; this shadow
 * lets showDialog, dismissDialog and removeDialog run as the device runs them.
 * Every test and the start use it through src/test/resources/robolectric.properties.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

    @Override
    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        return reflector(DeviceActivity.class, realActivity).showDialog(id, args);
    }

    @Override
    @Implementation
    protected void dismissDialog(int id) {
        reflector(DeviceActivity.class, realActivity).dismissDialog(id);
    }

    @Override
    @Implementation
    protected void removeDialog(int id) {
        reflector(DeviceActivity.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface DeviceActivity {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
