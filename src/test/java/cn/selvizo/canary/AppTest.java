/*
 * Drives MainActivity under Robolectric the way a user would, through the Launcher helpers. It
 * installs the game in the shadow package manager, taps buttons by their label, answers the VPN
 * consent and reads the views' texts and colours. Main-looper idling stands in for time passing so
 * that queued and delayed screen updates run before each check.
 */
package cn.selvizo.canary;

import static cn.selvizo.canary.stubs.Launcher.consent;
import static cn.selvizo.canary.stubs.Launcher.consentAsked;
import static cn.selvizo.canary.stubs.Launcher.find;
import static cn.selvizo.canary.stubs.Launcher.installGame;
import static cn.selvizo.canary.stubs.Launcher.stop;
import static cn.selvizo.canary.stubs.Launcher.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import cn.selvizo.canary.stubs.Entry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 to 5: the screen, as the user sees it. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private static Activity open() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void screenShowsStatusAndGame() {
        Activity screen = open();
        assertNotNull(find(screen, "未运行；请先安装官方游戏"));
        assertNotNull(find(screen, "未检测到官方游戏"));
        installGame();
        // Advancing the main looper a second lets the screen's pending refresh pick up the newly
        // installed package.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertNotNull(find(screen, "未运行；原网络保持正常"));
        assertNotNull(find(screen, "已安装官方游戏：飞机大厨（版本 3.1.0）"));
    }

    @Test
    public void startRunsTheServiceAndStopRestores() throws Exception {
        installGame();
        Activity screen = open();
        tap(screen, "启动");
        ServiceController<CanaryVpnService> vpn = consent(screen, true);
        TextView status = find(screen, "游戏连接已开启");
        // An opaque ARGB colour that the running status must be drawn in.
        assertEquals(0xFF289169, status.getCurrentTextColor());
        tap(screen, "停止并恢复原线路");
        // Delivers the STOP intent that the tap sent, so the status text changes in the same view
        // found before.
        stop(vpn);
        assertEquals("未运行；原网络保持正常", status.getText().toString());
        assertNotNull(find(screen, "启动"));
    }

    @Test
    public void refusedConsentStartsNothing() throws Exception {
        installGame();
        Activity screen = open();
        tap(screen, "启动");
        // consent returns null when a refusal starts no service.
        assertNull(consent(screen, false));
        assertNotNull(find(screen, "启动"));
    }

    @Test
    public void openGameStartsTheVpnThenTheGame() throws Exception {
        installGame();
        Activity screen = open();
        tap(screen, "打开官方游戏");
        consent(screen, true);
        Intent game = shadowOf(screen).getNextStartedActivity();
        assertEquals(RoutePolicy.allowedPackage(), game.getComponent().getPackageName());
    }

    @Test
    public void openGameWithoutGameOnlyToasts() {
        Activity screen = open();
        tap(screen, "打开官方游戏");
        assertEquals("未找到支持的官方游戏，请先安装后再打开", ShadowToast.getTextOfLatestToast());
        // consentAsked skips the notification-permission request, so null here means no VPN
        // consent was asked for at all.
        assertNull(consentAsked(screen));
    }

    @Test
    public void openSiteViewsItsPage() {
        Activity screen = open();
        tap(screen, "打开官网");
        Intent site = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("https://gateway.example/air-canary-20260919/app#home", site.getDataString());
    }

    private static String testNode(Activity screen) throws InterruptedException {
        TextView status = find(screen, "未运行；请先安装官方游戏");
        tap(screen, "测试节点");
        // Polls for up to 200 × 50 ms = 10 s while the status still begins with the not-running
        // prefix, idling the looper so that the result posted from the background reaches the
        // view.
        for (int i = 0; i < 200 && status.getText().toString().startsWith("未运行"); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result stays in view past the next refresh.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        return status.getText().toString();
    }

    @Test
    public void testNodeSaysWhetherTheEntryAnswered() throws Exception {
        Activity screen = open();
        // Entry listens on local port 443; once it is closed, a second probe must report the node
        // as unavailable.
        try (Entry entry = new Entry()) {
            assertEquals("测试节点响应正常", testNode(screen));
        }
        // A fresh screen is needed because testNode finds the status view by its initial text,
        // which the first probe has replaced.
        screen = open();
        assertEquals("测试节点暂不可用", testNode(screen));
    }
}
