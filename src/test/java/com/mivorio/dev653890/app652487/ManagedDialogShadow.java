/*
 * Each managed-dialog call on an Activity is sent past ShadowActivity's bookkeeping to the
 * Activity's own implementation, through a reflector bound to the shadowed instance. The result of
 * showDialog(int, Bundle) is returned unchanged.
 */
package com.mivorio.dev653890.app652487;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The host's part, not the app's: Robolectric's ShadowActivity keeps managed dialogs in a map of
 * its own, prepares one only when it first creates it and never saves or restores them. This
 * shadow hands the managed-dialog calls on to the framework's Activity code, so a dialog is
 * prepared on each show and saved and restored with its screen, as on a device.
 * Registered in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogShadow extends ShadowActivity {

    @Implementation
    protected boolean showDialog(int id, Bundle args) {
        // realActivity is the instance being shadowed; the @Direct method runs its unshadowed
        // code, whereas a plain call would land in this shadow again and recurse.
        return reflector(ActivityDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    protected void showDialog(int id) {
        // The single-argument form is forwarded separately, because Robolectric shadows each
        // overload on its own.
        reflector(ActivityDialogs.class, realActivity).showDialog(id);
    }

    @Implementation
    protected void dismissDialog(int id) {
        // Dismissal goes to the framework as well, so the dialog stays in the Activity's own
        // records and can be shown again and prepared again.
        reflector(ActivityDialogs.class, realActivity).dismissDialog(id);
    }

    @Implementation
    protected void removeDialog(int id) {
        // Removal goes through the Activity too, so the dialog is no longer kept or saved with the
        // screen.
        reflector(ActivityDialogs.class, realActivity).removeDialog(id);
    }

    /**
     * Each method must match an Activity method's name and parameters exactly, because the
     * reflector binds them by signature when called.
     */
    @ForType(Activity.class)
    interface ActivityDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void showDialog(int id);

        @Direct
        void dismissDialog(int id);

        @Direct
        void removeDialog(int id);
    }
}
