/*
 * Keeps the process alive after logging a start message, sleeping in one-second steps until the
 * thread is interrupted. The exception is then swallowed and execute returns 0.
 */
package com.selsario.skywalk.jmx;

import com.selsario.skywalk.common.command.Executable;
import com.selsario.skywalk.common.spring.Logging;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanFactory;

public class ZebiServer implements Executable {
    @Logging
    Logger logger;

    @Override
    public int execute(String [] args, BeanFactory factory) {
        logger.info("Starting ZebiAgent...");
        System.out.println("Starting ZebiAgent...");
        try {
            while (true) {
                Thread.sleep(1000);
            }
        } catch (Exception e) { }
        return 0;
    }
}
