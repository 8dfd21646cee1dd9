/*
 * Declares no methods, so implementing it adds no obligations.
 */
package com.selsario.skywalk.syncreplication.service;

public interface ISyncrepGroupManagerService {

}
