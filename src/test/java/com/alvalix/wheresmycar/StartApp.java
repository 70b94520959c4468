/*
 * Drives the app under Robolectric the way Android would. launcher() resolves the package's launch
 * intent and brings that activity to the resumed state. grantAndOpen then grants whatever the
 * launcher last asked for, hands it the granted result, and opens the activity it started in
 * response. The run test chains the two and prints the class name of the resulting screen and its
 * GPS text. Other tests reuse both helpers to reach the menu.
 */
package com.alvalix.wheresmycar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** Starts the app under Robolectric as Android would, and prints the screen it opens and its GPS state. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 30)
public class StartApp {

    static ActivityController<? extends Activity> open(Intent intent) throws Exception {
        // The class comes from the intent's component and the intent is passed on, so the activity
        // reads the same extras; setup() takes it through create, start and resume.
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /** Starts the launcher activity that the manifest names. */
    static Activity launcher() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        return open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).get();
    }

    /** The user grants the launcher's location request; returns the screen that the app opens. */
    static ActivityController<? extends Activity> grantAndOpen(Activity launcher) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Null if the launcher requested nothing, in which case the next line throws.
        ShadowActivity.PermissionsRequest request = shadowOf(launcher).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        // The grant is recorded first so that permission checks made inside the callback already
        // succeed; one result entry matches the single permission requested.
        launcher.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        return open(shadowOf(launcher).getNextStartedActivity());
    }

    @Test
    public void run() throws Exception {
        Activity screen = grantAndOpen(launcher()).get();
        TextView gps = screen.findViewById(R.id.textView_gps);
        System.out.println(screen.getClass().getSimpleName() + ": GPS " + gps.getText());
    }
}
