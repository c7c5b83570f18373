// Stand-in for the message server's request to a Java endpoint: its fields keyed by path.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public class ServerEPJAVARequest {

	private final HashMap<String, String> mappedData;

	public ServerEPJAVARequest(HashMap<String, String> mappedData) {
		this.mappedData = mappedData;
	}

	public HashMap<String, String> getMappedData() {
		return mappedData;
	}
}
