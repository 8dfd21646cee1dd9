/*
 * Declares a single run entry point that takes a token and a pool name.
 */
package com.selsario.skywalk.service.scheduler;

public interface ISchedulerInterface {

    public abstract void run(String token, String poolName);

}
