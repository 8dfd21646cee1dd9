package com.selsario.skywalk.extServers.vmware;

import java.net.MalformedURLException;
import java.rmi.RemoteException;

import javax.net.ssl.TrustManager;

import com.vmware.vim25.ws.WSClient;

/**
 * The SOAP client class the vim25 ClientCreator instantiates for every connection (see
 * VMWareConnection). ClientCreator looks these two constructors up by reflection.
 */
public class CustomWSClient extends WSClient {

	public CustomWSClient(String serverUrl, boolean ignoreCert) throws MalformedURLException, RemoteException {
		super(serverUrl, ignoreCert);
	}

	public CustomWSClient(String serverUrl, boolean ignoreCert, TrustManager trustManager)
			throws MalformedURLException, RemoteException {
		super(serverUrl, ignoreCert, trustManager);
	}
}
