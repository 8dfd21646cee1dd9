package com.selsario.skywalk.replication.service;

/**
 * Source side service
 * 
 */
public interface IReplicationSourceService {

}
