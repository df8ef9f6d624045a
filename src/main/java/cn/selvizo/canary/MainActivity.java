/*
 * Builds the assistant's single screen in code and lets the user start or stop the tunnel service,
 * launch the installed official game through it, open the website and test the gateway. refresh()
 * turns the running flag, status text and last connection error stored in the "canary"
 * preferences, together with the system's live VPN detection, into the status line, dot colour and
 * button states. While the activity is resumed, a handler repeats refresh() every second, except
 * while a node test result is on screen. A game launch first waits for VPN consent and then for
 * the service to report running.
 */
package cn.selvizo.canary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.net.URL;

public final class MainActivity extends Activity {
    /**
     * Request code that onActivityResult uses to pick out the VPN consent dialog's answer; the
     * notification permission request uses 8 instead.
     */
    private static final int VPN_REQUEST = 7;
    /**
     * Colours are opaque ARGB ints; SURFACE is also the status bar colour and the primary button's
     * text colour.
     */
    private static final int SURFACE = 0xFFFFFFFF;
    private static final int INK = 0xFF1E232D;
    private static final int MUTED = 0xFF68707E;
    private static final int BLUE = 0xFF2767BE;
    private static final int BLUE_SOFT = 0xFFEBF3FF;
    private static final int BG = 0xFFF8F9FC;
    private static final int LINE = 0xFFE5E8EE;
    private static final int GREEN = 0xFF289169;
    private TextView status;
    private TextView statusDot;
    private TextView gameInfo;
    private Button start;
    private Button openGame;
    /**
     * Set when the game is requested before the tunnel runs. Cleared when consent is refused, when
     * the game starts, or when launchWhenReady runs out of attempts.
     */
    private boolean pendingGameLaunch;
    // Uptime until which a node test result stays on screen instead of the refreshed status.
    private long testResultUntil;
    private final Handler handler = new Handler();
    /**
     * Reschedules itself each second while the UI exists, even on ticks that skip refresh().
     * onResume and onPause add and remove it, so it ticks only in the foreground.
     */
    private final Runnable refresher = new Runnable() {
        @Override
        public void run() {
            if (status != null) {
                if (SystemClock.uptimeMillis() >= testResultUntil) refresh();
                handler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        getWindow().setStatusBarColor(SURFACE);
        // A white status bar needs the light flag so the system icons are drawn dark and stay
        // visible.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        buildUi();
        // From API 33, notifications need a runtime grant. The request is asynchronous, so
        // refresh() below runs without waiting for the answer.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[]{"android.permission.POST_NOTIFICATIONS"}, 8);
        // Must follow buildUi(), because refresh() dereferences status and statusDot.
        refresh();
    }

    private void buildUi() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout root = column();
        root.setPadding(dp(24), dp(22), dp(24), dp(28));
        // -1 is MATCH_PARENT; with setFillViewport the column fills at least the screen height.
        scroll.addView(root, new ViewGroup.LayoutParams(-1, -1));
        setContentView(scroll);

        TextView title = label("飞机大厨助手", 28, INK);
        title.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(title, margin(-1, wrap(), 0, 0, 0, 0));

        LinearLayout serviceCard = row();
        serviceCard.setMinimumHeight(dp(78));
        serviceCard.setBackground(round(SURFACE, dp(18), LINE));
        serviceCard.setPadding(dp(18), dp(15), dp(18), dp(15));
        LinearLayout textStack = column();
        // Starts as the same not-running text that refresh() uses as its default and compares
        // against.
        status = label("未运行；原网络保持正常", 18, INK);
        status.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        statusDot = label("●", 18, MUTED);
        textStack.addView(status);
        textStack.addView(label("其他应用保持原线路", 13, MUTED), margin(-1, wrap(), 0, 5, 0, 0));
        serviceCard.addView(statusDot, margin(wrap(), wrap(), 0, 0, 12, 0));
        // The weighted text stack takes the row width left over after the dot.
        serviceCard.addView(textStack, weight(1));
        root.addView(serviceCard, margin(-1, wrap(), 0, 0, 0, 22));

        TextView nodeTitle = label("节点", 18, INK);
        nodeTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        root.addView(nodeTitle, margin(-1, wrap(), 0, 0, 0, 8));
        LinearLayout nodeCard = card();
        nodeCard.setPadding(dp(16), dp(8), dp(16), dp(8));
        RadioGroup group = new RadioGroup(this);
        group.setOrientation(RadioGroup.VERTICAL);
        // Only the first node can be selected; the group is a local variable and its selection is
        // not passed on anywhere.
        RadioButton primary = radio("节点1（推荐）", true);
        group.addView(primary, margin(-1, dp(52), 0, 0, 0, 0));
        RadioButton backup = radio("备用节点（暂未开放）", false);
        backup.setEnabled(false);
        group.addView(backup, margin(-1, dp(52), 0, 0, 0, 0));
        nodeCard.addView(group);
        root.addView(nodeCard, margin(-1, wrap(), 0, 0, 0, 22));

        // One button both starts and stops: toggleVpn decides which from serviceRunning(), and
        // refresh() relabels it.
        start = primary("启动", v -> toggleVpn());
        root.addView(start, margin(-1, dp(50), 0, 0, 0, 12));
        openGame = secondary("打开官方游戏", v -> launchGame());
        root.addView(openGame, margin(-1, dp(50), 0, 0, 0, 12));
        root.addView(secondary("打开官网", v -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://gateway.example/air-canary-20260919/app#home")))), margin(-1, dp(50), 0, 0, 0, 12));
        root.addView(secondary("测试节点", v -> testNode()), margin(-1, dp(50), 0, 0, 0, 18));
        gameInfo = label("正在检查官方游戏…", 13, MUTED);
        root.addView(gameInfo, margin(-1, wrap(), 0, 18, 0, 0));
        TextView version = label("版本 1.0", 13, MUTED);
        version.setGravity(Gravity.CENTER);
        root.addView(version, margin(-1, wrap(), 0, 20, 0, 0));
    }

    private LinearLayout column() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.VERTICAL);
        return l;
    }

    private LinearLayout row() {
        LinearLayout l = new LinearLayout(this);
        l.setOrientation(LinearLayout.HORIZONTAL);
        l.setGravity(Gravity.CENTER_VERTICAL);
        return l;
    }

    private LinearLayout card() {
        LinearLayout l = column();
        l.setBackground(round(SURFACE, dp(18), LINE));
        return l;
    }

    private TextView label(String text, float sp, int color) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(sp);
        tv.setTextColor(color);
        tv.setIncludeFontPadding(false);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        return tv;
    }

    private RadioButton radio(String text, boolean checked) {
        RadioButton b = new RadioButton(this);
        b.setText(text);
        b.setTextSize(16);
        b.setTextColor(INK);
        b.setChecked(checked);
        b.setGravity(Gravity.CENTER_VERTICAL);
        b.setPadding(0, 0, 0, 0);
        return b;
    }

    private Button primary(String text, View.OnClickListener listener) {
        Button b = button(text, BLUE, SURFACE);
        b.setOnClickListener(listener);
        return b;
    }

    private Button secondary(String text, View.OnClickListener listener) {
        Button b = button(text, BLUE_SOFT, BLUE);
        b.setOnClickListener(listener);
        return b;
    }

    private Button button(String text, int bg, int fg) {
        Button b = new Button(this);
        b.setText(text);
        b.setTextSize(16);
        b.setTextColor(fg);
        b.setAllCaps(false);
        b.setGravity(Gravity.CENTER);
        b.setMinHeight(dp(48));
        // Passing the fill colour as the stroke makes round() skip the border.
        b.setBackground(round(bg, dp(13), bg));
        return b;
    }

    private GradientDrawable round(int fill, int radius, int stroke) {
        GradientDrawable g = new GradientDrawable();
        g.setColor(fill);
        // A 1dp border is drawn only when its colour differs from the fill.
        if (stroke != fill) g.setStroke(dp(1), stroke);
        g.setCornerRadius(radius);
        return g;
    }

    /**
     * Only the margins are converted from dp here. Width and height are used as given, so callers
     * pass pixels from dp() or the -1 and wrap() constants.
     */
    private LinearLayout.LayoutParams margin(int width, int height, int l, int t, int r, int b) {
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(width, height);
        p.setMargins(dp(l), dp(t), dp(r), dp(b));
        return p;
    }

    private LinearLayout.LayoutParams weight(float value) {
        // Zero width plus a weight lets the view share the leftover row space; the 8dp right
        // margin separates it from the next view.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, wrap(), value);
        p.setMargins(0, 0, dp(8), 0);
        return p;
    }

    /**
     * Rounds to the nearest pixel: 18dp at density 2.75 is 49.5, plus .5 gives 50.0, which becomes
     * 50.
     */
    private int dp(float v) { return (int) (v * getResources().getDisplayMetrics().density + .5f); }
    private int wrap() { return ViewGroup.LayoutParams.WRAP_CONTENT; }

    private void requestVpn() {
        // prepare returns null when this app already holds VPN consent, so the service starts at
        // once. Otherwise the system dialog is shown and onActivityResult continues the flow.
        Intent i = VpnService.prepare(this);
        if (i != null) startActivityForResult(i, VPN_REQUEST);
        else startVpn();
    }

    /**
     * Checks every known network for a VPN transport. This cannot tell whose VPN it is, so
     * serviceRunning pairs it with the stored flag.
     */
    private boolean vpnDetected() {
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        if (connectivity == null) return false;
        Network[] networks = connectivity.getAllNetworks();
        for (Network network : networks) {
            NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return true;
        }
        return false;
    }

    // Running only when a VPN transport is up and the service has marked itself running.
    private boolean serviceRunning() {
        // A stored true flag is ignored once no VPN transport is present, so a stale flag does not
        // show the tunnel as up.
        return vpnDetected() && getSharedPreferences("canary", MODE_PRIVATE).getBoolean("serviceRunning", false);
    }

    private void toggleVpn() {
        // Starting goes through requestVpn so consent is checked first; stopping sends the STOP
        // action to the service.
        if (serviceRunning()) startService(new Intent(this, CanaryVpnService.class).setAction("STOP"));
        else requestVpn();
    }

    private void startVpn() {
        // The running flag may not be set yet right after this call. For that reason a pending
        // game launch polls through launchWhenReady instead of launching here.
        startForegroundService(new Intent(this, CanaryVpnService.class));
        refresh();
        if (pendingGameLaunch) launchWhenReady(0);
    }

    private boolean vpnRunning() { return serviceRunning(); }

    private void launchGame() {
        // Resolved first so that a missing game shows a toast before any VPN consent is requested.
        Intent official = GameVariants.preferredLaunchIntent(this);
        if (official == null) {
            Toast.makeText(this, "未找到支持的官方游戏，请先安装后再打开", Toast.LENGTH_SHORT).show();
            return;
        }
        if (serviceRunning()) {
            startOfficialGame();
            return;
        }
        // The flag survives the consent dialog; startVpn then starts polling for the tunnel.
        pendingGameLaunch = true;
        requestVpn();
    }

    private void startOfficialGame() {
        // The intent is resolved again at launch time rather than carried over from launchGame; a
        // null result is skipped without a message.
        Intent official = GameVariants.preferredLaunchIntent(this);
        if (official != null) startActivity(official);
    }

    /**
     * Polls every 500 ms. Attempts 0 through 12 give 13 checks, the last one about 6.5 s after
     * startVpn, before it gives up with a toast. Clearing pendingGameLaunch elsewhere ends the
     * chain at its next tick.
     */
    private void launchWhenReady(int attempt) {
        handler.postDelayed(() -> {
            if (!pendingGameLaunch) return;
            if (vpnRunning()) {
                pendingGameLaunch = false;
                startOfficialGame();
                return;
            }
            if (attempt < 12) {
                launchWhenReady(attempt + 1);
                return;
            }
            pendingGameLaunch = false;
            Toast.makeText(this, "连接尚未建立，未启动游戏；请先确认助手显示游戏连接已开启", Toast.LENGTH_LONG).show();
        }, 500);
    }

    private void testNode() {
        // Network I/O on the main thread throws NetworkOnMainThreadException, so the probe runs on
        // its own thread and posts results back with runOnUiThread.
        new Thread(() -> {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL("https://gateway.example/air-canary-20260919/app").openConnection();
                c.setConnectTimeout(5000);
                c.setReadTimeout(5000);
                c.setRequestMethod("GET");
                // Blocks until the response headers arrive. A connect or read timeout of 5 s, or
                // any connection failure, throws and lands in the catch.
                int code = c.getResponseCode();
                c.disconnect();
                runOnUiThread(() -> {
                    // Keeps the result visible for 5 s, because the refresher skips refresh()
                    // until then.
                    testResultUntil = SystemClock.uptimeMillis() + 5000;
                    // Any reply from 200 to 499 counts as reachable: 404 shows the OK text in
                    // green, while 503 shows the unavailable text.
                    status.setText(code >= 200 && code < 500 ? "测试节点响应正常" : "测试节点暂不可用");
                    status.setTextColor(code >= 200 && code < 500 ? GREEN : INK);
                });
            } catch (Exception e) {
                runOnUiThread(() -> {
                    testResultUntil = SystemClock.uptimeMillis() + 5000;
                    status.setText("测试节点暂不可用");
                    status.setTextColor(INK);
                });
            }
        }, "node-test").start();
    }

    /**
     * Rebuilds the screen from stored state and live VPN detection. The checks run in priority
     * order: a connection error while running comes first, then a VPN the service has not
     * confirmed, then stored text that still claims a connection.
     */
    private void refresh() {
        SharedPreferences prefs = getSharedPreferences("canary", MODE_PRIVATE);
        String raw = prefs.getString("status", "未运行；原网络保持正常");
        String connectionError = prefs.getString("lastConnectionError", "");
        boolean detected = vpnDetected();
        boolean running = serviceRunning();
        // For example, running with a non-empty lastConnectionError shows that error, keeps the
        // dot muted and disables the game button.
        if (running && !connectionError.isEmpty()) {
            raw = "连接异常：" + connectionError + "；请停止后重新启动";
        } else if (!running && detected) {
            // A VPN is up but this service has not marked itself running.
            raw = "系统 VPN 已连接，但助手数据面未确认；请点击启动重建连接";
        } else if (!running && (raw.contains("已开启") || raw.contains("已连接")
                || raw.contains("TLS") || raw.contains("VPN已启动"))) {
            // Stored status still claims a connection although the service is not running.
            raw = "未运行；原网络保持正常";
        }
        status.setText(raw);
        // Green only when the service is running with no error; an error while running keeps the
        // text in ink.
        status.setTextColor(running && connectionError.isEmpty() ? GREEN : INK);
        statusDot.setTextColor(running && connectionError.isEmpty() ? GREEN : MUTED);

        // hasGame is used only for the install hint at the end.
        boolean hasGame = !GameVariants.installed(this).isEmpty();
        if (start != null) {
            start.setEnabled(true);
            start.setText(running ? "停止并恢复原线路" : "启动");
        }
        if (openGame != null) {
            // The game button is enabled only while the tunnel is running and free of errors.
            openGame.setEnabled(running && connectionError.isEmpty());
            gameInfo.setText(GameVariants.describeInstalled(this));
        }
        // The install hint replaces only the plain not-running text, so an error or VPN notice is
        // not hidden by it.
        if (!hasGame && !running && !detected && "未运行；原网络保持正常".equals(raw)) {
            status.setText("未运行；请先安装官方游戏");
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == VPN_REQUEST && result == RESULT_OK) {
            startVpn();
        } else if (request == VPN_REQUEST) {
            // A refused or cancelled consent drops a pending game launch, so a later startVpn does
            // not open the game.
            pendingGameLaunch = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (status != null) {
            // Removing first keeps a single refresher chain even if onResume runs twice without
            // onPause in between.
            handler.removeCallbacks(refresher);
            handler.post(refresher);
        }
    }

    @Override
    protected void onPause() {
        // Stops the one-second refresh loop while the activity is out of the foreground.
        handler.removeCallbacks(refresher);
        super.onPause();
    }

}
