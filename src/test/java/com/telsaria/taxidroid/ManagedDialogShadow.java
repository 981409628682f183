package com.telsaria.taxidroid;

import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Managed dialogs as Android builds them: Robolectric's ShadowActivity calls onCreateDialog(int)
 * only, while the app's screens override onCreateDialog(int, Bundle). Use with
 * {@code @Config(shadows = ManagedDialogShadow.class)}.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {
    private final Map<Integer, Dialog> dialogs = new HashMap<Integer, Dialog>();

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        Dialog dialog = dialogs.get(id);
        if (dialog == null) {
            dialog = ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onCreateDialog", from(int.class, id), from(Bundle.class, args));
            if (dialog == null) return false;
            dialog.create();
            dialogs.put(id, dialog);
        }
        ReflectionHelpers.callInstanceMethod(Activity.class, realActivity, "onPrepareDialog", from(int.class, id), from(Dialog.class, dialog), from(Bundle.class, args));
        dialog.show();
        return true;
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        if (!dialogs.containsKey(id)) throw new IllegalArgumentException("no dialog " + id);
        dialogs.get(id).dismiss();
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        dialogs.remove(id);
    }
}
