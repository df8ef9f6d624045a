/*
 * Runs a per-app VPN as a foreground service. A start command posts an ongoing notification and
 * queues connect on a single worker thread, while a STOP action or a system revoke calls shutDown.
 * connect resolves the game host on the active network before the tunnel exists, then builds the
 * VPN interface for the one allowed package. It then starts LocalSocks on that same network and
 * hands the tun descriptor and the SOCKS port to the TunSocks engine. Progress is reported through
 * the "canary" shared preferences (serviceRunning, status, lastConnectionError). connect and
 * shutDown are synchronized on the service, so a stop waits for a connect in progress to finish.
 */
package cn.selvizo.canary;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import tunsocks.TunSocks;

/** The per-app VPN: only the official game goes through it, into LocalSocks. */
public final class CanaryVpnService extends VpnService {
    private static final String CHANNEL = "canary";
    /**
     * One worker thread, so repeated starts queue up instead of overlapping, and the blocking DNS
     * lookup and establish stay off the main thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Non-null only while a session is up; connect uses it to ignore repeat starts, and shutDown
     * clears it.
     */
    private ParcelFileDescriptor tun;
    private LocalSocks socks;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // STOP is handled before any notification is posted, so a stop never brings the service to
        // the foreground. A null intent, which a START_STICKY restart delivers, counts as a start.
        if (intent != null && "STOP".equals(intent.getAction())) {
            shutDown();
            return START_NOT_STICKY;
        }
        // The channel must exist before startForeground can post to it; creating it again with the
        // same id on later starts only updates it.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel(CHANNEL, "飞机大厨助手", NotificationManager.IMPORTANCE_LOW));
        startForeground(1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_lock)
                .setContentTitle("飞机大厨助手")
                .setContentText("仅官方游戏经由助手连接")
                .setOngoing(true)
                .build());
        worker.execute(this::connect);
        return START_STICKY;
    }

    private SharedPreferences prefs() {
        return getSharedPreferences("canary", MODE_PRIVATE);
    }

    private synchronized void connect() {
        if (tun != null) return;
        Network network;
        Set<InetAddress> targets;
        try {
            // Taken before the VPN is up, so LocalSocks keeps using the phone's own network.
            network = getSystemService(ConnectivityManager.class).getActiveNetwork();
            if (network == null) throw new IOException("NO_NETWORK");
            // The game host's addresses, as the real network resolves them, are handed to
            // LocalSocks as its targets.
            targets = new HashSet<>(Arrays.asList(network.getAllByName("ff.nordcurrent.com")));
            tun = new Builder()
                    .setSession("飞机大厨助手")
                    .addAllowedApplication(RoutePolicy.allowedPackage())
                    .addAddress(InetAddress.getByName("198.18.0.1"), 32)
                    .addDnsServer(InetAddress.getByName("198.18.0.2"))
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0)
                    .establish();
            // establish returns null when the app is not prepared for VPN use or its consent was
            // revoked, so null is treated as a failure.
            if (tun == null) throw new IOException("VPN_ESTABLISH_FAILED");
        } catch (Exception e) {
            // Any failure in this block, NO_NETWORK included, leaves serviceRunning false and ends
            // the service without touching the phone's own routing.
            prefs().edit().putBoolean("serviceRunning", false).putString("status", "启动失败；原网络保持正常").apply();
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            return;
        }
        // serviceRunning is written true even if LocalSocks or the engine fails below; such a
        // failure shows only in lastConnectionError, and all keys land in the single apply at the
        // end.
        SharedPreferences.Editor up = prefs().edit().putBoolean("serviceRunning", true).putString("lastConnectionError", "");
        try {
            socks = new LocalSocks(this, network, targets, message -> prefs().edit().putString("status", message).apply());
            TunSocks.start(tun.getFd(), socks.port());
            up.putString("status", "游戏连接已开启");
        } catch (Exception e) {
            up.putString("lastConnectionError", e.getClass().getSimpleName() + ":" + e.getMessage());
        }
        up.apply();
    }

    private synchronized void shutDown() {
        // The engine stops first, before the SOCKS server and the interface it is using are
        // closed.
        TunSocks.stop();
        if (socks != null) socks.close();
        socks = null;
        try {
            if (tun != null) tun.close();
        } catch (IOException ignored) {
        }
        tun = null;
        prefs().edit().putBoolean("serviceRunning", false).putString("lastConnectionError", "")
                .putString("status", "未运行；原网络保持正常").apply();
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    @Override
    public void onRevoke() {
        // The system calls this when it takes the VPN away, for example when another VPN starts;
        // teardown is the same as for STOP.
        shutDown();
    }
}
