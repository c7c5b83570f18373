// Stand-in for the message server's answer from a Java endpoint: its fields keyed by path.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;

public class ServerEPJAVAResponse {

	private final HashMap<String, String> mappedData;

	public ServerEPJAVAResponse(HashMap<String, String> mappedData, boolean flag) {
		this.mappedData = mappedData;
	}

	public HashMap<String, String> getMappedData() {
		return mappedData;
	}
}
