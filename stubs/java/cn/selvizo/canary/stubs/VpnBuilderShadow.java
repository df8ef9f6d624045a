package cn.selvizo.canary.stubs;

import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Stand-in for the phone's VPN interface: establish() hands out a descriptor for the device, and
 * while it is open a network with the VPN transport stands in ConnectivityManager. The allowed
 * application is looked up in the app's package manager (the framework's own lookup has no
 * package service here).
 */
@Implements(VpnService.Builder.class)
public class VpnBuilderShadow {
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ShadowConnectivityManager connectivity = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
        Network vpn = ShadowNetwork.newInstance(100);
        connectivity.addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
        connectivity.setNetworkCapabilities(vpn,
                new NetworkCapabilities.Builder().addTransportType(NetworkCapabilities.TRANSPORT_VPN).build());
        // Unlike the real establish(), which returns null when the app is not prepared, this
        // always succeeds, and I/O goes to /dev/null.
        ParcelFileDescriptor device = ParcelFileDescriptor.open(new File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE);
        return new ParcelFileDescriptor(device) {
            @Override
            public void close() throws IOException {
                super.close();
                connectivity.removeNetwork(vpn);
            }
        };
    }
}
