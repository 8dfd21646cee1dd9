/*
 * Builds SSL server sockets from an injected SSLServerSocketFactory. It restricts each socket's
 * protocols according to the TLS 1.0 state reported by ISslService and sets its TCP congestion
 * algorithm. Both setRealFactory and setSslService must be called before any socket is made. The
 * port-taking overloads all reach the three-argument form, which gets an already configured socket
 * from createServerSocket() and only then binds it.
 */
package com.selsario.skywalk.jmx;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ssl.service.ISslService;
import com.selsario.solaris.lib.sockopts.LibSockOpts;
import com.selsario.solaris.lib.sockopts.SockOpt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class SkywalkSSLServerSocketFactory extends SSLServerSocketFactory {

    private SSLServerSocketFactory realFactory;

    private ISslService sslService;

    @Value("${replication.conn.congestion}")
    private String congestionAlgorithm = "cubic";

    /** The address this instance listens on (0.0.0.0: all) when the caller names none. */
    @Value("${zebi.bind.address}")
    private String bindAddress = "0.0.0.0";

    private Logger logger = LoggerFactory.getLogger(SkywalkSSLServerSocketFactory.class);

    /**
     * This set is used when TLS 1.0 is allowed; SSLv2Hello lets older clients open with a
     * v2-format hello.
     */
    private final String [] TLS1_SUITES = {"SSLv2Hello", "TLSv1", "TLSv1.2"};
    private final String [] TLS1_2_ONLY_SUITS = {"TLSv1.2"};

    public SSLServerSocketFactory getRealFactory() {
        return realFactory;
    }

    public void setRealFactory(SSLServerSocketFactory realFactory) {
        this.realFactory = realFactory;
    }

    public void setSslService(ISslService service) {
        this.sslService = service;
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return realFactory.getDefaultCipherSuites();
    }

    private String[] getEnabledProtocolNames() {
        // The state is queried on every socket creation, so a change affects sockets made later
        // but not those already open.
        if (sslService.getTls1State()) {
            return TLS1_SUITES;
        } else {
            return TLS1_2_ONLY_SUITS;
        }
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return realFactory.getSupportedCipherSuites();
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        SSLServerSocket socket = (SSLServerSocket) realFactory.createServerSocket();

        //Cofigure server socket
        configureSSLServerSocket(socket);

        return socket;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        return createServerSocket(port, 50, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
	return createServerSocket(port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress inetAddr) throws IOException {
        SSLServerSocket socket = (SSLServerSocket) createServerSocket();

        // Any backlog below 1 is replaced by 50, the same value the one-argument overload passes.
        if (backlog < 1)
            backlog = 50;

        try {
            // Binds to bindAddress when no address is given; a failed bind closes the socket
            // before the exception is rethrown.
            socket.bind(new InetSocketAddress(inetAddr != null ? inetAddr : InetAddress.getByName(bindAddress), port), backlog);
        }
        catch (SecurityException e) {
            socket.close();
            throw e;
        }
        catch (IOException e) {
            socket.close();
            throw e;
        }
        return socket;
    }

    private void configureSSLServerSocket(SSLServerSocket socket) {
        // Protocols are set before the congestion check, so they apply even when no congestion
        // algorithm is configured.
        socket.setEnabledProtocols(getEnabledProtocolNames());

        if (StringUtil.isEmpty(congestionAlgorithm)) {
            return;
        }

        try {
            // A failure here leaves the protocols in place and is only logged.
            LibSockOpts.setSockOpt(socket, SockOpt.TCP_CONGESTION, congestionAlgorithm);
        } catch (Exception e) {
            logger.warn("Exception setting TCP congestion algorithm: ", e);
        }
    }
}
