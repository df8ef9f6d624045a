package cn.selvizo.canary.stubs;

import android.net.Network;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

/** Stand-in for the phone's resolver: Network.getAllByName answered by the JVM's own. */
@Implements(Network.class)
public class NetworkShadow extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        // Uses the JVM's resolver, not bound to this network as Android's Network.getAllByName is.
        return InetAddress.getAllByName(host);
    }
}
