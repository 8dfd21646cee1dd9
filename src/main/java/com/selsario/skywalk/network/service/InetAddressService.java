package com.selsario.skywalk.network.service;

import com.selsario.skywalk.common.concurrent.SelsarioThreadFactory;
import com.selsario.skywalk.common.spring.Logging;
import com.selsario.skywalk.common.spring.PostInitialize;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.springframework.stereotype.Service;

@Service("inetAddressService")
public class InetAddressService {

	@Logging
	protected Logger logger;
	private ExecutorService poolExecutor;
	/**
	 * In seconds, because getByName(host) passes it with TimeUnit.SECONDS.
	 */
	private final long defaultTimeout = 5;
	
    /**
     * Starts the inetAddress service.
     */
    @PostInitialize
    public void startService() {
    	SelsarioThreadFactory ttf = new SelsarioThreadFactory("LS");
        ttf.setDaemon(true);
        // No core threads and a SynchronousQueue, so there is no queueing. Idle threads exit after
        // 60 s. A 16th concurrent lookup is rejected by execute.
        poolExecutor = new ThreadPoolExecutor(0, 15, 60L, TimeUnit.SECONDS, new SynchronousQueue(), ttf);
    }

    /**
     * stop the inetAddress service.
     */
    @PreDestroy
    public void stopService() {
        // Nulling the executor means getByName must not be called after stopService.
        poolExecutor.shutdown();
        poolExecutor = null;
    }
    public InetAddress getByName(final String host) throws UnknownHostException {
    	return getByName(host, defaultTimeout);
    }
    
    /**
     * InetAddress.getByName has no timeout of its own, so it runs on the pool while the caller
     * waits at most timeout seconds.
     */
    public InetAddress getByName(final String host, long timeout) throws UnknownHostException {

    	// Define a FutureTask and feed it a Callable for the getByName call
    	FutureTask<InetAddress> futureTask = new FutureTask<>(new Callable<InetAddress>() {
    		public InetAddress call() throws UnknownHostException {
    			return InetAddress.getByName(host);
    		}
    	});

    	// This sits outside the try, so a rejected task surfaces as a runtime exception, not
    	// UnknownHostException.
    	poolExecutor.execute(futureTask);

    	try {
    		// timeout after specified interval
    		InetAddress ia = futureTask.get(timeout, TimeUnit.SECONDS);

    		return ia;

    	} catch (Exception e) {
    		
    		// Interrupts the lookup thread so the caller is released. Timeout, interruption and
    		// resolver failure all become UnknownHostException(host).
    		futureTask.cancel(true);
    		logger.error(e.getMessage());
    		
    		// Translate any exception into the java.net UnknownHostException - may be timeout
    		throw new UnknownHostException(host);
    	}
    }
    
    /**
     * Check if the host is reachable within {@param timeoutMillis}.
     * 
     * @param hostname   The name of the host to check.
     * @param port       The port on the host.
     * @param timeoutMillis   The timeout for the reachability test.
     * @return           true|false indicating reachability of the host.
     */
	public boolean isReachable(String hostname, int port, int timeoutMillis) {
        boolean isReachable = false;
        
		// A real TCP connect to the port. Any failure, including an unresolvable name, returns
		// false and is logged only at trace level. A timeout of 0 waits without limit.
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress(hostname, port), timeoutMillis);
			isReachable = true;
		} catch (Exception ex) {
			logger.trace(ex.getMessage(),ex);
		}

		return isReachable;
	}
    
    /**
     * Check if the remote host is reachable within {@param timeoutMillis}.
     * 
     * @param srcIp      The source IP address to be used for connection.
     * @param remoteIp   The address of the host to check.
     * @param remotePort The port on the host.
     * @param timeoutMillis   The timeout for the reachability test.
     * @return           true|false indicating reachability of the host.
     */
    public boolean isReachable(String srcIp, String remoteIp, int remotePort, int timeoutMillis) {

        boolean isReachable = false;
        try (Socket socket = new Socket()) {
        	// Port 0 lets the OS choose an ephemeral port, so only the local source address is
        	// fixed.
        	socket.bind(new InetSocketAddress(srcIp, 0));
        	socket.connect(new InetSocketAddress(remoteIp, remotePort), timeoutMillis);
            isReachable = true;
        } catch (Exception e) {
            // Unlike the two-argument check, failures here are logged at error level.
            logger.error("Error while connecting to remote IP: {}:{} using local IP: {}",
                    remoteIp, remotePort, srcIp, e);
        }

        return isReachable;
    }

}
