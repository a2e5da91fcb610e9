package com.dordelia.guide;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Starts the app in its Robolectric host and prints what the screen then holds. Not a test:
 * run it with {@code mvn test -Dtest=LaunchExample}. It does only the host's part.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class LaunchExample {

    @Test
    @SuppressWarnings("unchecked")
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The user grants "display over other apps" in Settings.
        ShadowSettings.setCanDrawOverlays(true);
        // The launcher starts the app's icon.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(MainActivity.class, launcher).setup();
        // Android starts the service that MainActivity asked for.
        Intent sent = shadowOf(app).getNextStartedService();
        Class<? extends Service> cls =
                (Class<? extends Service>) Class.forName(sent.getComponent().getClassName());
        Service service = Robolectric.buildService(cls, sent).create().startCommand(0, 1).get();

        ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
        for (View root : windows.getViews()) {
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) root.getLayoutParams();
            // MainActivity's own window has finished; only the overlay is left on the screen.
            if (p.type != WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) continue;
            WebView web = (WebView) ((ViewGroup) ((ViewGroup) root).getChildAt(0)).getChildAt(1);
            System.out.println("overlay window: " + p.width + " x " + p.height
                    + " at (" + p.x + ", " + p.y + ") from the centre");
            System.out.println("page: " + shadowOf(web).getLastLoadedUrl());
        }
        Notification n = shadowOf(service).getLastForegroundNotification();
        System.out.println("notification: " + n.extras.getString(Notification.EXTRA_TITLE));
    }
}
