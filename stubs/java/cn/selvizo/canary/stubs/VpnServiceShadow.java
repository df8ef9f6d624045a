package cn.selvizo.canary.stubs;

import android.net.VpnService;

import java.net.DatagramSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/** Stand-in for the phone's VpnService.protect(DatagramSocket), true as Robolectric's protect(Socket). */
@Implements(VpnService.class)
public class VpnServiceShadow extends ShadowVpnService {
    @Implementation
    protected boolean protect(DatagramSocket socket) {
        // Always true with the socket ignored, unlike Android, whose protect returns false on
        // failure.
        return true;
    }
}
