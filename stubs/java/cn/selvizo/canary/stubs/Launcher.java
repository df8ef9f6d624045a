package cn.selvizo.canary.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.selvizo.canary.CanaryVpnService;
import cn.selvizo.canary.MainActivity;
import cn.selvizo.canary.RoutePolicy;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The start (README's start command, not a test): runs the app on Robolectric, the host here, and
 * does the phone's part and no more. Its static methods are that part, shared with the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    @Test
    public void run() throws Exception {
        installGame();
        try (Entry entry = new Entry()) {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== 飞机大厨助手 ==\n" + screen(screen));
            tap(screen, "启动");
            ServiceController<CanaryVpnService> vpn = consent(screen, true);
            System.out.println("== 启动后 ==\n" + screen(screen));
            tap(screen, "停止并恢复原线路");
            stop(vpn);
            System.out.println("== 停止后 ==\n" + screen(screen));
        }
    }

    /** The official game, installed in the package manager with a launcher activity. */
    public static void installGame() {
        String name = RoutePolicy.allowedPackage();
        PackageInfo game = new PackageInfo();
        game.packageName = name;
        game.versionName = "3.1.0";
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = name;
        game.applicationInfo.nonLocalizedLabel = "飞机大厨";
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.installPackage(game);
        ComponentName main = new ComponentName(name, name + ".MainActivity");
        packages.addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(main, filter);
    }

    /** The screen's texts, one view a line. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder();
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) out.append(view.getText()).append('\n');
        return out.toString();
    }

    private static List<TextView> texts(View view, List<TextView> found) {
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /** The view that shows this text, or null. */
    public static TextView find(Activity activity, String text) {
        for (TextView view : texts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            if (text.contentEquals(view.getText())) return view;
        }
        return null;
    }

    public static void tap(Activity activity, String text) {
        find(activity, text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The VPN consent that MainActivity asked for, or null; the notification permission's request is passed over. */
    public static ShadowActivity.IntentForResult consentAsked(Activity activity) {
        ShadowActivity.IntentForResult asked;
        do {
            asked = shadowOf(activity).getNextStartedActivityForResult();
        } while (asked != null && asked.requestCode == 8);
        return asked;
    }

    /**
     * Answers the VPN consent that MainActivity asked for; when granted, starts CanaryVpnService
     * from the intent MainActivity sent and waits for it. Returns that service, or null.
     */
    public static ServiceController<CanaryVpnService> consent(Activity activity, boolean granted) throws InterruptedException {
        shadowOf(activity).receiveResult(consentAsked(activity).intent, granted ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        Application app = RuntimeEnvironment.getApplication();
        Intent sent = shadowOf(app).getNextStartedService();
        if (sent == null) return null;
        // Robolectric only records started services, so the service is built and started here, as
        // the system would on a phone.
        ServiceController<CanaryVpnService> vpn = Robolectric.buildService(CanaryVpnService.class, sent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && !app.getSharedPreferences("canary", 0).getBoolean("serviceRunning", false); i++) {
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return vpn;
    }

    /** Delivers the STOP that MainActivity sent to the running service. */
    public static void stop(ServiceController<CanaryVpnService> vpn) {
        vpn.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }
}
