/*
 * Creates RMI and plain server sockets by delegating to an injected ServerSocketFactory, then sets
 * the TCP congestion algorithm on each. Every port-taking overload funnels into the three-argument
 * form, which creates and configures the socket before binding it. setRealFactory must therefore
 * be called before any socket is requested.
 */
package com.selsario.skywalk.jmx;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.solaris.lib.sockopts.LibSockOpts;
import com.selsario.solaris.lib.sockopts.SockOpt;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.rmi.server.RMIServerSocketFactory;

import javax.net.ServerSocketFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;

public class SkywalkPlainServerSocketFactory extends ServerSocketFactory implements RMIServerSocketFactory {

    private ServerSocketFactory realFactory;

    @Value("${replication.conn.congestion}")
    private String congestionAlgorithm = "cubic";

    /** The address this instance listens on (0.0.0.0: all) when the caller names none. */
    @Value("${zebi.bind.address}")
    private String bindAddress = "0.0.0.0";

    private Logger logger = LoggerFactory.getLogger(SkywalkPlainServerSocketFactory.class);

    public ServerSocketFactory getRealFactory() {
        return realFactory;
    }

    public void setRealFactory(ServerSocketFactory realFactory) {
        this.realFactory = realFactory;
    }

    @Override
    public ServerSocket createServerSocket() throws IOException {
        ServerSocket socket = realFactory.createServerSocket();

        //Cofigure server socket
        configureServerSocket(socket);

        return socket;
    }

    @Override
    public ServerSocket createServerSocket(int port) throws IOException {
        // A backlog of 50 is used whenever the caller gives none or gives a value below 1.
        return createServerSocket(port, 50, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog) throws IOException {
	return createServerSocket(port, backlog, null);
    }

    @Override
    public ServerSocket createServerSocket(int port, int backlog, InetAddress inetAddr) throws IOException {
        ServerSocket socket = createServerSocket();

        // A backlog of zero or a negative value such as -5 becomes 50.
        if (backlog < 1)
            backlog = 50;

        try {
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

    private void configureServerSocket(ServerSocket socket) {
        if (StringUtil.isEmpty(congestionAlgorithm)) {
            return;
        }

        try {
            // Failures here are only logged, so the socket is still returned with the system's
            // default congestion algorithm.
            LibSockOpts.setSockOpt(socket, SockOpt.TCP_CONGESTION, congestionAlgorithm);
        } catch (Exception e) {
            logger.warn("Exception setting TCP congestion algorithm: ", e);
        }
    }
}
