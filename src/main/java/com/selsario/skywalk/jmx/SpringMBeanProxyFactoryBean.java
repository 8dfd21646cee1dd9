/*
 * Proxies MBean calls to one peer. For the duration of each call, it sets
 * JMXThreadClientSocketFactory's thread-local host name to that peer so that sockets opened during
 * the call are redirected there.
 */
package com.selsario.skywalk.jmx;

import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.jmx.access.MBeanProxyFactoryBean;

public class SpringMBeanProxyFactoryBean extends
  MBeanProxyFactoryBean {

  private final Logger logger = LoggerFactory.getLogger(SpringMBeanProxyFactoryBean.class);

  protected String peer;

    public SpringMBeanProxyFactoryBean(String peer) {
        this.peer = peer;
    }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
      if (logger.isTraceEnabled()) {
        Exception e = new RuntimeException();
        logger.trace("Set hostname to {} for JMX client socket factory.", peer, e);
      }

      JMXThreadClientSocketFactory.setHostName(peer);

      try {
          return super.invoke(invocation);
      }
      finally {
          // The name is cleared in finally so that a thread reused later does not keep the peer,
          // even when the call throws.
          JMXThreadClientSocketFactory.setHostName(null);
      }
  }
}
