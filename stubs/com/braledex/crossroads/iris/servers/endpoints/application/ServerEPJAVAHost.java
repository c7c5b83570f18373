// Stand-in for the message server's part: loads one endpoint by name, hands it the NAME=VALUE
// properties, runs one request read from standard input (key=value lines) and prints the answer.
package com.braledex.crossroads.iris.servers.endpoints.application;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

public class ServerEPJAVAHost {

	public static void main(String[] args) throws Exception {
		ServerEPJAVAAbstract endpoint = (ServerEPJAVAAbstract) Class.forName(args[0]).getDeclaredConstructor().newInstance();
		HashMap<String, String> properties = new HashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			properties.put(args[i].substring(0, eq), args[i].substring(eq + 1));
		}
		endpoint.setProperties(properties);
		endpoint.initialize();

		Properties fields = new Properties();
		fields.load(System.in);
		HashMap<String, String> mappedData = new HashMap<String, String>();
		for (String key : fields.stringPropertyNames()) {
			mappedData.put(key, fields.getProperty(key));
		}
		ServerEPJAVAResponse response = endpoint.execute(new ServerEPJAVARequest(mappedData));
		for (Map.Entry<String, String> field : new TreeMap<String, String>(response.getMappedData()).entrySet()) {
			System.out.println(field.getKey() + "=" + field.getValue());
		}
		endpoint.shutdown();
	}
}
