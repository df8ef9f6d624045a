/*
 * Looks up the single package that RoutePolicy allows, giving a launch intent for it, a list
 * holding its PackageInfo or nothing, and a one-line description for the screen built from that
 * list.
 */
package cn.selvizo.canary;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.List;

/** The official game: the one package that the VPN lets through. */
public final class GameVariants {
    private GameVariants() {
    }

    public static Intent preferredLaunchIntent(Context context) {
        // Null when the package is not installed or has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(RoutePolicy.allowedPackage());
    }

    public static List<PackageInfo> installed(Context context) {
        List<PackageInfo> found = new ArrayList<>();
        try {
            found.add(context.getPackageManager().getPackageInfo(RoutePolicy.allowedPackage(), 0));
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return found;
    }

    public static String describeInstalled(Context context) {
        List<PackageInfo> games = installed(context);
        if (games.isEmpty()) return "未检测到官方游戏";
        PackageInfo game = games.get(0);
        // Falls back to the package name for the label when applicationInfo is null.
        CharSequence name = game.applicationInfo == null ? game.packageName
                : context.getPackageManager().getApplicationLabel(game.applicationInfo);
        return "已安装官方游戏：" + name + "（版本 " + game.versionName + "）";
    }
}
