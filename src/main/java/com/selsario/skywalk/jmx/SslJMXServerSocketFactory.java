/*
 * Serves JMX over SSL by listening on a plain ServerSocket bound to bindAddress and wrapping each
 * accepted connection in a server-mode SSLSocket from the process-wide default SSLSocketFactory.
 * Cipher suites and client authentication come from the constructor. The enabled protocols are
 * chosen at each accept from SslService's TLS 1.0 state.
 */
package com.selsario.skywalk.jmx;

import com.selsario.skywalk.ssl.service.SslService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.rmi.ssl.SslRMIServerSocketFactory;

import org.springframework.beans.factory.annotation.Value;

public class SslJMXServerSocketFactory extends SslRMIServerSocketFactory {
    protected String[] enabledCipherSuites;
    protected boolean needClientAuth;

    private static SSLSocketFactory defaultSSLSocketFactory = null;

    /** The address this instance listens on (0.0.0.0: all). */
    @Value("${zebi.bind.address}")
    private String bindAddress = "0.0.0.0";

    public  SslJMXServerSocketFactory() {
        this(null, null, false);
    }
      public SslJMXServerSocketFactory(String[] enabledCipherSuites,
                       String[] enabledProtocols,
                       boolean needClientAuth)
    throws IllegalArgumentException {
        super(enabledCipherSuites, enabledProtocols, needClientAuth);

        // The array is cloned so later changes to the caller's copy do not alter the suites
        // applied at accept; null leaves the default suites in place.
        this.enabledCipherSuites =
            enabledCipherSuites == null ? null : enabledCipherSuites.clone();
        this.needClientAuth = needClientAuth;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        final SSLSocketFactory sslSocketFactory = getDefaultSSLSocketFactory();
        // The backlog is fixed at 50, and only the port comes from the caller.
        return new ServerSocket(port, 50, InetAddress.getByName(bindAddress)) {

            @Override
            public Socket accept() throws IOException {
                Socket socket = super.accept();
                // The final true makes closing the SSL socket also close the accepted plain socket
                // beneath it.
                SSLSocket sslSocket = (SSLSocket)
                    sslSocketFactory.createSocket(
                            socket,
                            socket.getInetAddress().getHostAddress(),
                            socket.getPort(),
                            true);
                // The accepted side must act as the server in the handshake, not the client.
                sslSocket.setUseClientMode(false);
                if (enabledCipherSuites != null) {
                    sslSocket.setEnabledCipherSuites(enabledCipherSuites);
                }
                if (SslService.isTls1State())
                {
                    sslSocket.setEnabledProtocols(new String[] {"SSLv2Hello", "TLSv1", "TLSv1.2"});
                } else {
                    sslSocket.setEnabledProtocols(new String[] {"TLSv1.2"});
                }
                sslSocket.setNeedClientAuth(needClientAuth);
                return sslSocket;
            }

        };
    }

    /**
     * Synchronized so that concurrent first calls share one cached default factory.
     */
    private static synchronized SSLSocketFactory getDefaultSSLSocketFactory() {
        if (defaultSSLSocketFactory == null) {
            defaultSSLSocketFactory =
                (SSLSocketFactory) SSLSocketFactory.getDefault();
        }
        return defaultSSLSocketFactory;
    }
}
