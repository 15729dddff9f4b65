package com.adobe.phonegap.push;

import static org.junit.Assert.assertEquals;

import backend.Backend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Calls the backend replacement beside the screen, as another driver's app would. */
final class Requests {

	static String call(Backend backend, String method, String path, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(backend.url() + path).openConnection();
		conn.setRequestMethod(method);
		if (form != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, conn.getResponseCode());
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
