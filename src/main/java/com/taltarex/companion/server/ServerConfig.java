package com.taltarex.companion.server;

import java.net.URI;

public class ServerConfig {
	/**
	 * Public and non-final, so any code can flip this at runtime.
	 */
	public static boolean enabled = true;

	/**
	 * The system property "server.url" (for example http://127.0.0.1:8080), when set, replaces the
	 * scheme and host of every address the app names; without it the address stays as written.
	 */
	public static String url(String address) {
		String base = System.getProperty("server.url");
		if (base == null || base.length() == 0) return address;
		return base.replaceAll("/+$", "") + address.replaceFirst("^https?://[^/?]+", "");
	}

	/**
	 * The host the session cookies are scoped to: the sync server's, so it follows "server.url".
	 */
	public static String cookieDomain() {
		return URI.create(url("https://sync.example/")).getHost();
	}
}
