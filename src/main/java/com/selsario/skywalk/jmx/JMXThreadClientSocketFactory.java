package com.selsario.skywalk.jmx;

import com.selsario.skywalk.common.util.StringUtil;
import com.selsario.skywalk.ssl.service.SslService;

import java.io.IOException;
import java.io.Serializable;
import java.net.Socket;
import java.rmi.server.RMIClientSocketFactory;
import java.util.Collections;
import java.util.Hashtable;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A JMX client socket factory that tracks the current hostname/IP using
 * a thread local and a mapping of host to host/IP pairs.
 */
public class JMXThreadClientSocketFactory implements RMIClientSocketFactory, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Holds the host the current thread wants to reach. SpringMBeanProxyFactoryBean sets it around
     * each proxied call and clears it to null afterwards.
     */
    private static final ThreadLocal<String> hostName = new ThreadLocal<>();

    private static final Logger logger = LoggerFactory.getLogger(JMXThreadClientSocketFactory.class);

    /**
     * Maps the host name RMI asks for to the host the caller actually targeted. It is shared by
     * all threads, and Hashtable synchronizes each access.
     */
    private static final Hashtable<String, String> hostMapping = new Hashtable<>();

    private RMIClientSocketFactory realFactory;

    public RMIClientSocketFactory getRealFactory() {
        return realFactory;
    }

    public void setRealFactory(RMIClientSocketFactory realFactory) {
        this.realFactory = realFactory;
    }

    /**
     *
     * This method is called to set the remote host/IP to be called.  We track
     * the original remote name and IP, and if we ever see the connections called to them we
     * map them back to the real host/IP pair to actually connect to.
     *
     * @param host The hostname to call (not necesarily the actual IP address)
     * @param port The port to call this host/IP on.
     *
     * @return A connected socket to the remote host.
     */
    @Override
    public java.net.Socket createSocket(String host, int port)
        throws IOException
    {
        java.net.Socket sslsocket = null;

        logger.debug("Creating socket to {}:{}.", host, port);

        String hostOverride = JMXThreadClientSocketFactory.getHostName();

        // With no thread override, reuse the pairing an earlier overridden call recorded for this
        // host. The result may still be null.
        if (null == hostOverride) {
            hostOverride = hostMapping.get(host);
            logger.debug("Fetching host mapping for host:'{}' from table, got '{}'.", host, hostOverride);
        } else if (!hostOverride.equals(host)) {
            String previousHost = hostMapping.get(host);

            if (null != previousHost) {
                if (!previousHost.equals(hostOverride)) {
                    logger.warn("Found a different mapping for host:'{}', in thread:'{}', in table:'{}'.",
                                host, hostOverride, previousHost);
                }
            } else {
                logger.debug("Putting host:hostOverride mapping {}:{} into table.", host, hostOverride);
            }
            hostMapping.put(host, hostOverride); 
        }

        // When no override is found, the host is used as requested.
        if (!StringUtil.isEmpty(hostOverride)) {
            host = hostOverride;
        }

        logger.trace("Host mapping table content:{}", hostMapping);

        logger.debug("Calling real factory to create socket to {}:{}.",
                     host, port);
        sslsocket = realFactory.createSocket(host, port);

        // The real factory must produce SSL sockets, or this cast throws ClassCastException.
        SSLSocket sock = (SSLSocket) sslsocket;

        // Follows the global TLS 1.0 setting: TLSv1 plus TLSv1.2 when it is on, otherwise TLSv1.2
        // only.
        if (SslService.isTls1State()) {
            sock.setEnabledProtocols(new String[] {"TLSv1", "TLSv1.2"});
        } else {
            sock.setEnabledProtocols(new String[] {"TLSv1.2"});
        }

        return sock;
    }

    public static String getHostName() {
        return hostName.get();
    }

    public static void setHostName(String name) {
        hostName.set(name);
    }

    public static void removeHostMapping(String host) {
        logger.trace("Remove host mapping {} content for:{}",
                     hostMapping, host);

        // Removes every entry whose mapped-to value equals host, not the entry keyed by host.
        hostMapping.values().removeAll(Collections.singleton(host));

        logger.trace("After Remove host mapping table content:{}", hostMapping);
    }

    @Override
    public boolean equals(Object obj) {
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
