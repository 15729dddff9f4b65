/*
 * Gives each test a fresh backend on the sample data, with Host prepared for it and the backend
 * stopped after the test, plus helpers to read a view's text and to call the backend directly.
 */
package com.adobe.phonegap.push;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import backend.Backend;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Runs each test with the host's part done and the backend replacement on the sample data. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TextToast.class)
public abstract class ScreenTestBase {

	protected Backend backend;

	@Before
	public void startBackend() throws Exception {
		backend = Host.backend("stubs/sample-data.json");
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	protected static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Calls the backend beside the screen, as another driver's app would; gives the answer's body. */
	protected String call(String method, String path, String form) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(backend.url() + path).openConnection();
		conn.setRequestMethod(method);
		if (form != null) {
			conn.setDoOutput(true);
			conn.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Any status other than 200 fails the test, so call suits only requests the backend
		// accepts; a GET passes a null form and sends no body.
		assertEquals(200, conn.getResponseCode());
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
