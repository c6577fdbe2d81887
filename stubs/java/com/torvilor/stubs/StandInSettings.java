package com.torvilor.stubs;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of the stand-ins, read from system properties (the pom sets them): the one account
 * the sign-in stand-in accepts, the devices of the network with the loopback address where their
 * servers answer, and the ports of those servers.
 */
public final class StandInSettings {
	private StandInSettings() {
	}

	static String get(String key) {
		String value = System.getProperty(key);
		if (value == null) {
			throw new IllegalStateException("setting " + key + " is missing");
		}
		return value;
	}

	/** Device name to host, from "name=host,name=host". */
	static Map<String, String> devices() {
		Map<String, String> devices = new LinkedHashMap<String, String>();
		for (String entry : get("remote.devices").split(",")) {
			String[] pair = entry.trim().split("=");
			devices.put(pair[0], pair[1]);
		}
		return devices;
	}

	static String host(String device) {
		String host = devices().get(device);
		if (host == null) {
			throw new IllegalArgumentException("no such device " + device);
		}
		return host;
	}

	static int port(String key) {
		return Integer.parseInt(get(key));
	}
}
