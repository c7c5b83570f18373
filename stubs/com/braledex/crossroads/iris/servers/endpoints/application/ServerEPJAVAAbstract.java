// Stand-in for the message server's base class of Java endpoints: the server is not to be had.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public abstract class ServerEPJAVAAbstract {

	private HashMap<String, String> properties = new HashMap<String, String>();

	public abstract void initialize() throws Exception;

	public abstract ServerEPJAVAResponse execute(ServerEPJAVARequest ioRequest) throws Exception;

	public abstract void shutdown() throws Exception;

	public HashMap<String, String> getProperties() {
		return properties;
	}

	public void setProperties(HashMap<String, String> properties) {
		this.properties = properties;
	}
}
