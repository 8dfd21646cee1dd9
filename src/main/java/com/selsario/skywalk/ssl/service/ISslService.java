/*
 * Restarts Tomcat and reads or sets whether server.xml allows TLS 1.
 */
package com.selsario.skywalk.ssl.service;

public interface ISslService {

	public void restartTomcat(boolean local);
	
	public boolean getTls1State();
	
	public void updateTls1StateInServerXml(boolean allowedTls1) throws Exception;
}
