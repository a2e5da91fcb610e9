/*
 * Exercises OverlayService on a simulated 1080 x 2400 screen at density 3, where the window is
 * placed with Gravity.CENTER and its x and y are offsets from the centre. Each test calls start()
 * to create the service, then reaches into the single overlay window by child index to drive its
 * title bar, resize handle, back button and WebView with synthetic touches and clicks. Expected
 * sizes and positions are worked out in pixels from half-screen limits and a 4dp (12px) margin.
 * Layout persistence is checked through the SharedPreferences file that the service reads when it
 * is created.
 */
package com.dordelia.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** A 1080 x 2400 screen at density 3, so 1dp is 3px. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h800dp-xxhdpi")
public class OverlayServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SharedPreferences prefs;
    private ServiceController<OverlayService> controller;
    private OverlayService service;
    private ShadowWindowManagerImpl windows;
    private ViewGroup root;
    private WebView webView;
    private View dragHandle, resizeHandle, backBtn;
    private TextView titleText;
    private Button minBtn, closeBtn;

    @Before
    public void setUp() {
        // The file name and the keys x, y, w and h must match what the service reads and writes;
        // tests that need a stored layout write it before calling start().
        prefs = app.getSharedPreferences("overlay_layout", Context.MODE_PRIVATE);
    }

    /**
     * Only create() is run, and the window already exists after it. The indexes follow the view
     * tree the service builds: the root holds the content container, the resize handle and the
     * back button, in that order, and the container holds the title bar and then the WebView.
     * Reordering those views breaks these casts.
     */
    private void start() {
        controller = Robolectric.buildService(OverlayService.class).create();
        service = controller.get();
        windows = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        root = (ViewGroup) windows.getViews().get(0);
        ViewGroup container = (ViewGroup) root.getChildAt(0);
        ViewGroup titleBar = (ViewGroup) container.getChildAt(0);
        dragHandle = titleBar.getChildAt(0);
        titleText = (TextView) titleBar.getChildAt(1);
        minBtn = (Button) titleBar.getChildAt(2);
        closeBtn = (Button) titleBar.getChildAt(3);
        webView = (WebView) container.getChildAt(1);
        resizeHandle = root.getChildAt(1);
        backBtn = root.getChildAt(2);
    }

    private WindowManager.LayoutParams window() {
        return (WindowManager.LayoutParams) root.getLayoutParams();
    }

    private void assertWindow(int x, int y, int w, int h) {
        assertEquals("x", x, window().x);
        assertEquals("y", y, window().y);
        assertEquals("width", w, window().width);
        assertEquals("height", h, window().height);
    }

    /** WebView, resize handle and title share one visibility; the button shows "-" or "+". */
    private void assertExpandedParts(int visibility, String minLabel) {
        assertEquals(visibility, webView.getVisibility());
        assertEquals(visibility, resizeHandle.getVisibility());
        assertEquals(visibility, titleText.getVisibility());
        assertEquals(minLabel, minBtn.getText().toString());
    }

    /**
     * MotionEvent.obtain applies no offset, so the raw coordinates equal the given x and y, and
     * only their difference from the down event moves or resizes the window.
     */
    private void touch(View v, int action, float rawX, float rawY) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, rawX, rawY, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Down at (0, 0), move by (dx, dy), then up. */
    private void drag(View v, float dx, float dy) {
        touch(v, MotionEvent.ACTION_DOWN, 0, 0);
        touch(v, MotionEvent.ACTION_MOVE, dx, dy);
        touch(v, MotionEvent.ACTION_UP, dx, dy);
    }

    private void saveLayout(int x, int y, int w, int h) {
        prefs.edit().putInt("x", x).putInt("y", y).putInt("w", w).putInt("h", h).commit();
    }

    /**
     * The page's JavaScript reaches the service through this object, registered under the name
     * AndroidInterface; calling its methods here acts as the page would.
     */
    private OverlayService.OverlayBridge bridge() {
        return (OverlayService.OverlayBridge) shadowOf(webView).getJavascriptInterface("AndroidInterface");
    }

    @Test
    public void startShowsNotificationAndCentredOverlay() {
        start();
        assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("dordelia_overlay", n.getChannelId());
        assertEquals("DQM2SP 覆盖层运行中", n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertEquals(NotificationManager.IMPORTANCE_LOW,
                nm.getNotificationChannel("dordelia_overlay").getImportance());

        assertEquals(1, windows.getViews().size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, window().type);
        assertEquals(Gravity.CENTER, window().gravity);
        // 810 x 1320 is 75% of 1080 by 55% of 2400, and x = y = 0 puts the window in the centre.
        assertWindow(0, 0, 810, 1320);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("file:///android_asset/index.html?v="));
    }

    @Test
    public void savedLayoutIsRaisedToFloorAndClampedIntoScreen() {
        // Height 700 is above its 150dp (450px) floor and fits the screen, so only the width and
        // the position change.
        saveLayout(5000, -5000, 100, 700);
        start();
        // Width 100 rises to 200dp; x is capped at 540 - 300 - 4dp, y at -(1200 - 350 - 4dp).
        assertWindow(228, -838, 600, 700);
    }

    @Test
    public void dragMovesByRawDeltaWithinScreenAndSaves() {
        start();
        drag(dragHandle, 50, -20);
        assertWindow(50, -20, 810, 1320);
        // The title text works as a drag handle too, and a 5000px push to the right stops at the
        // limit.
        drag(titleText, 5000, 0);
        // 540 - 405 - 4dp
        assertWindow(123, -20, 810, 1320);
        // The stored position is the clamped one, not the sum of the raw drags.
        assertEquals(123, prefs.getInt("x", 0));
        assertEquals(-20, prefs.getInt("y", 0));
    }

    @Test
    public void resizeFollowsDeltaWithinFloorAndScreenAndSaves() {
        saveLayout(100, 0, 810, 1320);
        start();
        // Both sides grow by the pointer's delta from the down point: 810 + 100 and 1320 + 50.
        touch(resizeHandle, MotionEvent.ACTION_DOWN, 0, 0);
        touch(resizeHandle, MotionEvent.ACTION_MOVE, 100, 50);
        // The wider window leaves less room: x is re-clamped to 540 - 455 - 4dp.
        assertWindow(73, 0, 910, 1370);
        // A large negative delta stops at the 200dp by 150dp floor (600 x 450); x = 73 is within
        // the new limit of 540 - 300 - 12 = 228, so it stays.
        touch(resizeHandle, MotionEvent.ACTION_MOVE, -5000, -5000);
        assertWindow(73, 0, 600, 450);
        touch(resizeHandle, MotionEvent.ACTION_MOVE, 5000, 5000);
        // The full-screen window has no room to move, so it is centred again.
        assertWindow(0, 0, 1080, 2400);
        touch(resizeHandle, MotionEvent.ACTION_UP, 5000, 5000);
        // The stored size is the capped full-screen one.
        assertEquals(1080, prefs.getInt("w", 0));
        assertEquals(2400, prefs.getInt("h", 0));
    }

    @Test
    public void minimizeSnapsToNearerEdgeAndExpandRestores() {
        start();
        minBtn.performClick();
        // 110dp x 24dp; a centred window (x = 0) snaps right: 540 - 165 - 4dp.
        assertWindow(363, 0, 330, 72);
        assertExpandedParts(View.GONE, "+");
        minBtn.performClick();
        assertWindow(0, 0, 810, 1320);
        assertExpandedParts(View.VISIBLE, "-");

        // One pixel left of centre is enough for the bar to snap to the left edge instead, giving
        // x = -363.
        drag(dragHandle, -1, 30);
        minBtn.performClick();
        assertWindow(-363, 30, 330, 72);
        // A drag of the bar is not saved.
        drag(dragHandle, 100, 100);
        assertEquals(-1, prefs.getInt("x", 0));
        assertEquals(30, prefs.getInt("y", 0));
        assertEquals(810, prefs.getInt("w", 0));
        // Expanding returns to the position from before minimizing, not to where the bar was
        // dragged.
        minBtn.performClick();
        assertWindow(-1, 30, 810, 1320);
    }

    @Test
    public void closeStopsServiceAndDestroyRemovesWindow() {
        start();
        // The close button only asks the service to stop itself; removing the window and
        // destroying the WebView happen once the controller runs onDestroy.
        closeBtn.performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertTrue(windows.getViews().isEmpty());
        assertTrue(shadowOf(webView).wasDestroyCalled());
    }

    @Test
    public void pageGetsAssetDataAndOverlayModeOnceLoaded() throws Exception {
        start();
        // The JSON from getData must hold five entries, each with a non-empty name, category and
        // text and an https link.
        JSONArray entries = new JSONObject(bridge().getData()).getJSONArray("entries");
        assertEquals(5, entries.length());
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            assertFalse(e.getString("name").isEmpty());
            assertFalse(e.getString("category").isEmpty());
            assertFalse(e.getString("text").isEmpty());
            assertTrue(e.getString("link").startsWith("https://"));
        }
        // The page defines what the service calls on it.
        String page;
        try (InputStream in = service.getAssets().open("index.html")) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertTrue(page.contains("function setOverlayMode(") && page.contains("function handleBack("));

        // The WebViewClient is called by hand, as if loading had finished; the script it evaluates
        // must switch the page into overlay mode first and refer to the element with id app.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script.startsWith("setOverlayMode(true);"));
        assertTrue(script.contains("getElementById('app')"));
    }

    @Test
    public void backButtonFollowsPageAndMinimizeAndRunsHandleBack() {
        start();
        assertEquals(View.GONE, backBtn.getVisibility());
        // JavaScript interface methods are called off the main thread, so the service posts the
        // visibility change, and idling the main looper applies it before the check.
        bridge().setBackVisible(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, backBtn.getVisibility());
        // Minimizing hides the back button even while the page asks for it, and expanding shows it
        // again.
        minBtn.performClick();
        assertEquals(View.GONE, backBtn.getVisibility());
        minBtn.performClick();
        assertEquals(View.VISIBLE, backBtn.getVisibility());

        // A click on the back button calls the page's handleBack function through evaluated
        // JavaScript.
        backBtn.performClick();
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("handleBack();"));
        bridge().setBackVisible(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, backBtn.getVisibility());
    }

    @Test
    public void externalLinksOpenOnlyHttpInBrowser() {
        start();
        // Surrounding spaces are trimmed before the URL is opened; the new-task flag is required
        // because a service has no task of its own to start an activity in.
        bridge().openExternal("  https://example.com/a  ");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/a", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // A scheme other than http or https starts nothing.
        bridge().openExternal("javascript:alert(1)");
        assertNull(shadowOf(app).getNextStartedActivity());

        // checkActivities(true) makes Robolectric fail any start that no activity can handle, so
        // the service reaches its no-handler path and shows a toast.
        shadowOf(app).checkActivities(true);
        bridge().openExternal("http://example.com/b");
        assertEquals("没有可打开该链接的应用", ShadowToast.getTextOfLatestToast());
    }
}
