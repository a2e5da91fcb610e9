/*
 * Drives MainActivity through a Robolectric launch and checks which of its two paths it takes,
 * depending on the overlay permission that ShadowSettings reports. With permission, OverlayService
 * is started and no activity is. Without it, the system overlay-permission screen for this package
 * opens and no service starts. In both cases the activity must already be finishing when setup
 * returns.
 */
package com.dordelia.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * setup() runs the activity through create, start and resume, so each test sets the permission
     * before calling this for onCreate to see it.
     */
    private Activity launch() {
        // What the launcher starts for the app's icon.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    @Test
    public void withPermissionStartsOverlayService() {
        ShadowSettings.setCanDrawOverlays(true);
        Activity activity = launch();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OverlayService.class.getName(), started.getComponent().getClassName());
        // The two paths are exclusive, so starting the service must leave no activity start
        // queued.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutPermissionOpensPermissionScreen() {
        ShadowSettings.setCanDrawOverlays(false);
        Activity activity = launch();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, started.getAction());
        assertEquals("package:com.dordelia.guide", started.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(activity.isFinishing());
    }
}
