/*
 * Runs a foreground service that floats a draggable, resizable and collapsible window over other
 * apps, showing a bundled local web page. onCreate sets up the notification and then calls
 * createOverlay, which builds the view tree, sizes the window from saved preferences clamped to
 * the screen, adds it to the window manager and wires the touch and click handlers. Drag and
 * resize gestures all change one shared params object, clamp it with clampWindowPos, push it with
 * updateViewLayout and save it on release through saveLayout. The page talks back through
 * OverlayBridge, which serves a bundled JSON asset, shows or hides the back button and opens web
 * links in another app.
 */
package com.dordelia.guide;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.IBinder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Started service with no binding; the overlay window is created once in onCreate and removed in
 * onDestroy.
 */
public class OverlayService extends Service {

    private WindowManager windowManager;
    private View overlayRoot;      // root = FrameLayout (titleBar + webview + resizeHandle + backBtn)
    private WebView overlayWebView;
    /**
     * One layout object is shared by every gesture and by toggleMinimize. Because gravity is
     * CENTER, x and y are offsets of the window centre from the screen centre, and a change only
     * takes effect after updateViewLayout.
     */
    private WindowManager.LayoutParams params;
    private SharedPreferences prefs;

    /**
     * Read by saveLayout, the back button click and applyBackBtnVisibility, so it must be updated
     * before any of them runs.
     */
    private boolean minimized = false;

    // 后退浮标显示状态（由 WebView 的 setBackVisible 驱动）
    // 同时遵循"最小化下不显示"
    private boolean backVisible = false;

    // 拖动
    private int initialX, initialY;
    /**
     * Window offset and raw screen touch point, captured on ACTION_DOWN. Each move adds the
     * finger's total displacement to the captured offset instead of summing per-event deltas.
     */
    private float initialTouchX, initialTouchY;
    /**
     * Set only on ACTION_DOWN, so a move that arrives without a down on the title bar is ignored.
     */
    private boolean isDragging = false;

    // 缩放
    private float resizeStartX, resizeStartY;
    /**
     * Window size and raw touch point at the start of a resize; every move computes the new size
     * from these values.
     */
    private int initialWidth, initialHeight;
    private boolean isResizing = false;
    private View resizeHandle;
    private View backBtn;          // 悬浮在 WebView 上的后退浮标（非最小化时可见）

    // 最小化前原始位置 / 尺寸
    private int savedX, savedY, savedWidth, savedHeight;

    /**
     * Used both to create the channel and to build the notification, so the two uses must match.
     */
    private static final String CHANNEL_ID = "dordelia_overlay";
    private static final int NOTIFICATION_ID = 1001;
    private static final String PREFS_NAME = "overlay_layout";
    /**
     * Minimum window size in dp, applied to the restored size and on every resize move; it is
     * converted to pixels each time it is used.
     */
    private static final int MIN_WIDTH_DP = 200;
    private static final int MIN_HEIGHT_DP = 150;

    /**
     * Scales by the current display density and truncates. For example, 200 dp at density 2.75
     * gives 550 px.
     */
    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel must exist before startForeground posts a notification that names it.
        createNotificationChannel();
        startForeground(NOTIFICATION_ID, createNotification());
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        // prefs must be loaded first, because createOverlay reads the saved size and position from
        // it.
        createOverlay();
    }

    /**
     * Low importance and no badge, so the ongoing notification stays quiet.
     */
    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID, "DQM2SP 覆盖层", NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("数据查询覆盖层服务");
        channel.setShowBadge(false);
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        builder.setContentTitle("DQM2SP 覆盖层运行中")
               .setContentText("数据查询覆盖层 ｜ by overlay-dev ｜ game8.jp")
               .setSmallIcon(android.R.drawable.ic_menu_search)
               .setOngoing(true);
        // Marked ongoing, so the user cannot swipe it away while the service is in the foreground.
        return builder.build();
    }

    /**
     * Listeners are attached only after addView succeeds. A failed addView shows a toast and stops
     * the service.
     */
    private void createOverlay() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int sw = dm.widthPixels, sh = dm.heightPixels;

        // Defaults when nothing is saved are 75% of the screen width and 55% of its height, for
        // example 810 x 1320 on a 1080 x 2400 screen.
        int winW = prefs.getInt("w", (int)(sw * 0.75f));
        int winH = prefs.getInt("h", (int)(sh * 0.55f));
        // The minimum is applied before the screen cap, so on a screen smaller than the minimum
        // the screen size wins.
        winW = Math.max(winW, dpToPx(MIN_WIDTH_DP));
        winH = Math.max(winH, dpToPx(MIN_HEIGHT_DP));
        winW = Math.min(winW, sw);
        winH = Math.min(winH, sh);

        // —— 根容器（包含标题栏 + webview + 缩放把手） ——
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.parseColor("#D90d1117"));

        // —— 内部容器（标题栏 + webview） ——
        LinearLayout container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // —— 标题栏 ——
        LinearLayout titleBar = new LinearLayout(this);
        titleBar.setOrientation(LinearLayout.HORIZONTAL);
        titleBar.setGravity(Gravity.CENTER_VERTICAL);
        // The title bar is a fixed 10 dp high; the WebView below takes the remaining height
        // through its layout weight.
        titleBar.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(10)));
        titleBar.setPadding(dpToPx(4), 0, dpToPx(4), 0);

        GradientDrawable tbBg = new GradientDrawable();
        tbBg.setColor(Color.parseColor("#E6161b22"));
        // Radii come in pairs for top-left, top-right, bottom-right and bottom-left, so only the
        // top two corners are rounded.
        tbBg.setCornerRadii(new float[]{dpToPx(8),dpToPx(8),dpToPx(8),dpToPx(8),0,0,0,0});
        titleBar.setBackground(tbBg);

        TextView dragHandle = new TextView(this);
        dragHandle.setText("⠿");
        dragHandle.setTextColor(Color.parseColor("#58a6ff"));
        dragHandle.setTextSize(10);
        dragHandle.setPadding(dpToPx(6), 0, dpToPx(8), 0);
        // The minimum width widens the touch target used for dragging.
        dragHandle.setMinWidth(dpToPx(52));
        dragHandle.setGravity(Gravity.CENTER);
        titleBar.addView(dragHandle);

        titleText = new TextView(this);
        titleText.setText("");
        titleText.setTextColor(Color.parseColor("#e6edf3"));
        titleText.setTextSize(11);
        // Zero width with weight 1 lets the title fill the space between the handle and the
        // buttons, which also widens the drag area.
        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(
                0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        titleText.setLayoutParams(tp);
        titleBar.addView(titleText);

        minBtn = new Button(this);
        minBtn.setText("-");
        minBtn.setTextColor(Color.parseColor("#3fb950"));
        minBtn.setTextSize(8);
        minBtn.setPadding(dpToPx(2), 0, dpToPx(2), 0);
        // Both minimum-height setters are cleared so the button can shrink to the 10 dp bar height
        // instead of keeping the default button minimum.
        minBtn.setMinHeight(0);
        minBtn.setMinimumHeight(0);
        minBtn.setBackgroundColor(Color.parseColor("#30363d"));
        minBtn.setMinWidth(dpToPx(30));
        minBtn.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(10));
        mp.setMarginEnd(dpToPx(3));
        minBtn.setLayoutParams(mp);
        titleBar.addView(minBtn);

        Button closeBtn = new Button(this);
        closeBtn.setText("×");
        closeBtn.setTextColor(Color.parseColor("#f85149"));
        closeBtn.setTextSize(8);
        closeBtn.setPadding(dpToPx(2), 0, dpToPx(2), 0);
        closeBtn.setMinHeight(0);
        closeBtn.setMinimumHeight(0);
        closeBtn.setBackgroundColor(Color.parseColor("#30363d"));
        closeBtn.setMinWidth(dpToPx(30));
        closeBtn.setGravity(Gravity.CENTER);
        closeBtn.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dpToPx(10)));
        titleBar.addView(closeBtn);

        container.addView(titleBar);

        // —— WebView ——
        overlayWebView = new WebView(this);
        // Zero height with weight 1 gives the WebView all the vertical space below the title bar.
        LinearLayout.LayoutParams wvParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f);
        overlayWebView.setLayoutParams(wvParams);
        overlayWebView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings s = overlayWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        // No cache, together with the timestamp query on the URL, so each service start loads the
        // asset page fresh.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setDefaultTextEncodingName("UTF-8");
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        // Page scripts see the OverlayBridge methods as the AndroidInterface object.
        overlayWebView.addJavascriptInterface(new OverlayBridge(), "AndroidInterface");
        overlayWebView.setWebViewClient(new WebViewClient());
        overlayWebView.setWebChromeClient(new WebChromeClient());
        overlayWebView.loadUrl("file:///android_asset/index.html?v=" + System.currentTimeMillis());
        // This client replaces the one set above. Its onPageFinished first calls the page's
        // setOverlayMode; if the page does not define that function, the script stops there and
        // the background changes are skipped.
        overlayWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // 通知页面覆盖层模式，并把 body、#app、header、footer 的背景设为透明
                view.evaluateJavascript(
                    "setOverlayMode(true);" +
                    "document.body.style.background='transparent';" +
                    "var app=document.getElementById('app');" +
                    "if(app){app.style.background='transparent';}" +
                    "var header=document.querySelector('.header');" +
                    "if(header){header.style.background='transparent';header.style.borderBottom='1px solid rgba(48,54,61,0.5)';}" +
                    "var footer=document.querySelector('.footer');" +
                    "if(footer){footer.style.background='transparent';}",
                    null);
            }
        });
        container.addView(overlayWebView);

        root.addView(container);

        // —— 缩放把手（根容器右下角） ——
        resizeHandle = new View(this) {
            private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                p.setColor(Color.parseColor("#8b949e"));
                p.setStrokeWidth(dpToPx(2));
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeCap(Paint.Cap.ROUND);
                c.drawLine(w*0.28f, h*0.28f, w*0.78f, h*0.78f, p);
                Path path = new Path();
                path.moveTo(w*0.78f, h*0.78f);
                path.lineTo(w*0.56f, h*0.78f);
                path.lineTo(w*0.78f, h*0.56f);
                path.close();
                p.setStyle(Paint.Style.FILL);
                c.drawPath(path, p);
                // 左上角三角装饰
                Path tl = new Path();
                tl.moveTo(w*0.28f, h*0.28f);
                tl.lineTo(w*0.50f, h*0.28f);
                tl.lineTo(w*0.28f, h*0.50f);
                tl.close();
                c.drawPath(tl, p);
            }
        };
        FrameLayout.LayoutParams rhParams = new FrameLayout.LayoutParams(
                dpToPx(28), dpToPx(28), Gravity.BOTTOM | Gravity.RIGHT);
        resizeHandle.setLayoutParams(rhParams);
        GradientDrawable hndBg = new GradientDrawable();
        hndBg.setColor(Color.parseColor("#CC30363d"));
        hndBg.setCornerRadii(new float[]{0,0,dpToPx(6),dpToPx(6),0,0,0,0});
        resizeHandle.setBackground(hndBg);
        resizeHandle.setAlpha(0.85f);
        resizeHandle.setVisibility(View.VISIBLE);
        root.addView(resizeHandle);

        // —— 后退浮标（悬浮在 WebView 上，不影响 webview 点击），非最小化且可回退时可见 ——
        backBtn = new View(this) {
            private final Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                float w = getWidth(), h = getHeight();
                bp.setColor(Color.WHITE);
                bp.setStrokeWidth(TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, 1.5f, getResources().getDisplayMetrics()));
                bp.setStyle(Paint.Style.STROKE);
                bp.setStrokeCap(Paint.Cap.ROUND);
                bp.setStrokeJoin(Paint.Join.ROUND);
                float cy = h * 0.5f;
                // 向左的箭头图标
                c.drawLine(w * 0.68f, cy, w * 0.28f, cy, bp);   // 尾线（右→箭头）
                c.drawLine(w * 0.28f, cy, w * 0.48f, h * 0.3f, bp); // 上斜线
                c.drawLine(w * 0.28f, cy, w * 0.48f, h * 0.7f, bp); // 下斜线
            }
        };
        // Same corner as the resize handle. The 38 dp bottom margin clears the 28 dp handle with
        // 10 dp to spare.
        FrameLayout.LayoutParams bkp = new FrameLayout.LayoutParams(
                dpToPx(25), dpToPx(25), Gravity.BOTTOM | Gravity.RIGHT);
        bkp.bottomMargin = dpToPx(38);         // 位于缩放把手上方
        backBtn.setLayoutParams(bkp);
        GradientDrawable bkBg = new GradientDrawable();
        bkBg.setShape(GradientDrawable.OVAL);
        bkBg.setColor(Color.parseColor("#E61f6feb"));
        bkBg.setStroke(dpToPx(1), Color.parseColor("#B3ffffff"));
        backBtn.setBackground(bkBg);
        backBtn.setAlpha(0.9f);
        // Starts hidden; only setBackVisible from the page can reveal it.
        backBtn.setVisibility(View.GONE);
        root.addView(backBtn);

        overlayRoot = root;

        // —— LayoutParams（无 FLAG_NOT_TOUCHABLE → 可拖拽 + 可点击 WebView 内元素） ——
        params = new WindowManager.LayoutParams(
                winW, winH,
                getOverlayType(),
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                        | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH,
                PixelFormat.TRANSLUCENT);
        // CENTER gravity makes x and y offsets from the screen centre; clampWindowPos and
        // toggleMinimize both depend on this.
        params.gravity = Gravity.CENTER;
        params.alpha = 1.0f;
        // The window content is resized when the soft keyboard appears.
        params.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        // Saved offsets are applied only if present, otherwise the window stays centred. They are
        // then clamped, because a saved position may not fit a screen of a different size.
        if (prefs.contains("x")) params.x = prefs.getInt("x", 0);
        if (prefs.contains("y")) params.y = prefs.getInt("y", 0);
        clampWindowPos();

        // TYPE_APPLICATION_OVERLAY needs the overlay permission. Without it addView throws, so the
        // service reports the error and stops instead of running with no window.
        try { windowManager.addView(overlayRoot, params); }
        catch (Exception e) {
            Toast.makeText(this,
                    "无法创建覆盖层: " + e.getMessage(),
                    Toast.LENGTH_LONG).show();
            stopSelf();
            // Returning here skips attaching listeners to views that were never shown.
            return;
        }

        // —— 拖拽（直接在标题栏触摸时移动窗口） ——
        // 拖拽从标题栏触发，不影响 WebView 点击
        View.OnTouchListener dragTouch = new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        isDragging = true;
                        initialX = params.x; initialY = params.y;
                        initialTouchX = e.getRawX(); initialTouchY = e.getRawY();
                        // Returning true on down is what makes the view receive the following move
                        // and up events.
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (isDragging) {
                            // Example: window at x 100, finger down at raw x 500 and moved to 560
                            // gives x 160, which is then clamped.
                            params.x = initialX + (int)(e.getRawX() - initialTouchX);
                            params.y = initialY + (int)(e.getRawY() - initialTouchY);
                            clampWindowPos();
                            windowManager.updateViewLayout(overlayRoot, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isDragging = false;
                        // The position is saved once per gesture, on release or cancel, not on
                        // every move.
                        saveLayout();
                        return true;
                }
                return false;
            }
        };
        dragHandle.setOnTouchListener(dragTouch);
        titleText.setOnTouchListener(dragTouch);

        // —— 缩放 ——
        resizeHandle.setOnTouchListener(new View.OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        isResizing = true;
                        initialWidth = params.width; initialHeight = params.height;
                        resizeStartX = e.getRawX(); resizeStartY = e.getRawY();
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        if (isResizing) {
                            // Because gravity is CENTER, the window grows about its centre. The
                            // handle therefore moves by only half the finger's motion; for
                            // example, 100 px of drag widens the window by 100 px, and the right
                            // edge moves 50 px.
                            int newW = initialWidth + (int)(e.getRawX() - resizeStartX);
                            int newH = initialHeight + (int)(e.getRawY() - resizeStartY);
                            newW = Math.max(newW, dpToPx(MIN_WIDTH_DP));
                            newH = Math.max(newH, dpToPx(MIN_HEIGHT_DP));
                            DisplayMetrics dm = getResources().getDisplayMetrics();
                            newW = Math.min(newW, dm.widthPixels);
                            newH = Math.min(newH, dm.heightPixels);
                            params.width = newW; params.height = newH;
                            // A larger window has less room to move, so the position is clamped
                            // again after each size change.
                            clampWindowPos();
                            windowManager.updateViewLayout(overlayRoot, params);
                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        isResizing = false;
                        saveLayout();
                        return true;
                }
                return false;
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            // Stopping the service leads to onDestroy, which removes the window and destroys the
            // WebView.
            @Override public void onClick(View v) { stopSelf(); }
        });
        minBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { toggleMinimize(); }
        });

        // —— 后退浮标点击：调用 WebView 内部 JS 的 handleBack() ——
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The page decides what back means through handleBack; if the page defines no such
                // function, nothing happens.
                if (overlayWebView != null && !minimized) {
                    overlayWebView.evaluateJavascript(
                        "if(typeof handleBack==='function'){handleBack();}", null);
                }
            }
        });
    }

    // 根据 backVisible 和当前最小化状态，更新后退浮标的可见性
    private void applyBackBtnVisibility() {
        if (backBtn != null) {
            backBtn.setVisibility((backVisible && !minimized) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Assigned in createOverlay; toggleMinimize uses these to hide the title and switch the button
     * label.
     */
    private TextView titleText;
    private Button minBtn;

    // 把窗口中心限制在屏幕内（gravity 为 CENTER，x/y 是相对屏幕中心的偏移）
    private void clampWindowPos() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        int screenW = dm.widthPixels, screenH = dm.heightPixels;
        int margin = dpToPx(4);
        // maxX is the largest offset that keeps the window edge 4 dp inside the screen. With a
        // 1080 px screen, an 810 px window and an 11 px margin, maxX is 540 - 405 - 11 = 124.
        int maxX = screenW/2 - params.width/2 - margin;
        int maxY = screenH/2 - params.height/2 - margin;
        // A window wider or taller than the screen minus its margins gets a limit of 0, which pins
        // it to the centre on that axis.
        if (maxX < 0) maxX = 0; if (maxY < 0) maxY = 0;
        if (params.x > maxX) params.x = maxX;
        if (params.x < -maxX) params.x = -maxX;
        if (params.y > maxY) params.y = maxY;
        if (params.y < -maxY) params.y = -maxY;
    }

    private void saveLayout() {
        // Skipped while minimized, so the bar's small size and edge position never replace the
        // full layout restored on the next start.
        if (minimized) return;
        // apply writes asynchronously, so the release handlers do not wait on storage.
        prefs.edit()
                .putInt("x", params.x).putInt("y", params.y)
                .putInt("w", params.width).putInt("h", params.height)
                .apply();
    }

    // —— 最小化：收起为 110dp 小条 ——
    private void toggleMinimize() {
        // Expanding restores the geometry saved at collapse as it was, without clamping it again.
        if (minimized) {
            // 展开
            params.x = savedX; params.y = savedY;
            params.width = savedWidth; params.height = savedHeight;
            overlayWebView.setVisibility(View.VISIBLE);
            resizeHandle.setVisibility(View.VISIBLE);
            minimized = false;
            applyBackBtnVisibility();
            titleText.setVisibility(View.VISIBLE);
            minBtn.setText("-");
        } else {
            // 收起（宽度110dp，高度24dp）
            savedX = params.x; savedY = params.y;
            savedWidth = params.width; savedHeight = params.height;
            // The side comes from the sign of the offset; a centred window at x 0 snaps to the
            // right.
            boolean snapLeft = params.x < 0;
            int barWidth = dpToPx(110);
            int barHeight = dpToPx(24);
            params.width = barWidth;
            params.height = barHeight;
            // 贴靠到窗口当前所在一侧的屏幕边缘
            DisplayMetrics dm = getResources().getDisplayMetrics();
            int sw = dm.widthPixels;
            int margin = dpToPx(4);
            // Example at density 2.75 on a 1080px screen: barWidth is 302 and the margin is 11, so
            // the left snap gives x = -540 + 151 + 11 = -378 and the right snap gives 378.
            if (snapLeft)
                params.x = -sw/2 + barWidth/2 + margin;
            else
                params.x = sw/2 - barWidth/2 - margin;
            // 确保不超过屏幕上下边界（防止小条被裁剪到屏幕外）
            int maxY = dm.heightPixels/2 - barHeight/2 - margin;
            if (params.y > maxY) params.y = maxY;
            if (params.y < -maxY) params.y = -maxY;
            // The WebView is hidden rather than destroyed, so the page and its state come back on
            // expand.
            overlayWebView.setVisibility(View.GONE);
            resizeHandle.setVisibility(View.GONE);
            minimized = true;
            // Called after minimized is updated, because it reads that flag.
            applyBackBtnVisibility();
            titleText.setVisibility(View.GONE);
            minBtn.setText("+");
        }
        // Any failure from the window manager is ignored, leaving the fields changed and the
        // window as it was.
        try { windowManager.updateViewLayout(overlayRoot, params); } catch (Exception ignored) {}
    }

    private void applySizePreset() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    // —— JS 桥 ——
    public class OverlayBridge {
        /**
         * Bridge methods run on a WebView background thread. This one returns the whole data.json
         * asset as one string with line breaks removed, or an empty JSON object if reading fails.
         */
        @JavascriptInterface
        public String getData() {
            try {
                InputStream is = getAssets().open("data.json");
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                return sb.toString();
            } catch (Exception e) { return "{}"; }
        }

        // 通知原生：WebView 当前是否可返回，用于控制后退浮标显示/隐藏
        @JavascriptInterface
        public void setBackVisible(boolean visible) {
            // The flag is written on the bridge thread, so the visibility change is posted to the
            // button's UI thread rather than applied here.
            backVisible = visible;
            if (backBtn != null) backBtn.post(new Runnable() {
                @Override public void run() { applyBackBtnVisibility(); }
            });
        }

        // 由 JS 调用，用系统浏览器打开 http/https 外链
        @JavascriptInterface
        public void openExternal(String url) {
            if (url == null) return;
            String u = url.trim();
            // Only http and https links get through; any other scheme is dropped without a
            // message.
            if (!u.startsWith("http://") && !u.startsWith("https://")) return;
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(u));
                // A service has no activity task to start into, so NEW_TASK is needed.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                Toast.makeText(OverlayService.this,
                        "没有可打开该链接的应用", Toast.LENGTH_SHORT).show();
            }
        }
    }

    private int getOverlayType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /**
     * Binding is not supported; the service is only started.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
    @Override public void onDestroy() {
        super.onDestroy();
        if (overlayRoot != null && windowManager != null) {
            // Any failure from removeView is ignored so that the WebView below is still destroyed.
            try { windowManager.removeView(overlayRoot); } catch (Exception ignored) {}
        }
        // The field is set to null after destroy, so a late back-button click finds null and does
        // nothing.
        if (overlayWebView != null) { overlayWebView.destroy(); overlayWebView = null; }
    }
}
