package cn.selvizo.canary

import java.net.Socket
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * TLS layered onto an existing protected socket. Trust comes from the platform's default
 * truststore, and the hostname is verified during the handshake. No custom trust is used.
 */
object Tls {
    @JvmStatic
    @JvmOverloads
    fun connect(
        protectedSocket: Socket,
        handshakeTimeoutMs: Int = 10000,
    ): SSLSocket {
        val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
        // The final true means closing the TLS socket also closes protectedSocket.
        val ssl = factory.createSocket(protectedSocket, "canary.example", 443, true) as SSLSocket
        val params = ssl.sslParameters
        // Without this, SSLSocket checks only the certificate chain, not that it names the host,
        // so any certificate trusted by the default store would be accepted.
        params.endpointIdentificationAlgorithm = "HTTPS" // real hostname verification
        ssl.sslParameters = params
        // This timeout persists after the handshake and also applies to later reads.
        ssl.soTimeout = handshakeTimeoutMs
        ssl.startHandshake()
        return ssl
    }
}
