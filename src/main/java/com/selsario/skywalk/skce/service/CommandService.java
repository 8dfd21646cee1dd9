/*
 * Runs a CommandServer on a daemon thread named CS after post-initialization, built from the
 * configured host and port and the injected CommandHelper, and stops it when the bean is
 * destroyed.
 */
package com.selsario.skywalk.skce.service;

import com.selsario.skywalk.common.spring.PostInitialize;

import javax.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service("commandService")
public class CommandService {
    /*
     * Server port to listen for client connections
     */
    @Value("${skce.server.port}")
    protected int serverPort = 4561;

    @Value("${skce.server.host}")
    protected String serverHost = "127.0.0.1";

    /**
     * Instance of command server
     */
    protected CommandServer server = null;

    @Autowired
    CommandHelper commandHelper;

    @PostInitialize
    public void startService() {
        server = new CommandServer(serverHost, serverPort, commandHelper);
        Thread t = new Thread(server, "CS");
        // Daemon status keeps this listener thread from holding the JVM open at shutdown.
        t.setDaemon(true);
        t.start();
    }

    @PreDestroy
    public void stopService() {
        // server stays null if startService never ran, so stopping is skipped.
        if (server != null) {
            server.stop();
        }
    }

}
