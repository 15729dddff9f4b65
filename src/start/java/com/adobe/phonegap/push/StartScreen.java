/*
 * Runs as a JUnit test but acts as a script driven by system properties: the data file, the screen
 * (panico, or else the trip screen), the pushed id, an optional second push, a view to tap, a
 * sound and a number of polls. After each step, report prints the visible views, any new toast,
 * the playing sound, NativeStorage and the screens started. The backend is stopped in finally,
 * even when a step throws.
 */
package com.adobe.phonegap.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import backend.Backend;

import java.time.Duration;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Opens one screen in Robolectric as a push would, against the backend replacement, and prints
 * what it shows; then, when asked, a second push, a tap and polls. See the README for its
 * properties.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.TextToast.class)
public class StartScreen {

	/**
	 * Text of the toast seen at the last report, so that the same toast is printed only once.
	 */
	private String toast;

	@Test
	public void start() throws Exception {
		Backend backend = Host.backend(System.getProperty("data", "stubs/sample-data.json"));
		try {
			boolean panico = "panico".equals(System.getProperty("screen"));
			Class<? extends Activity> screen = panico ? PanicoActivity.class : OfrecidosActivity.class;
			// The id property is required; without it parseInt throws before the screen opens.
			ActivityController<? extends Activity> controller = Host.open(screen, push(backend, screen, System.getProperty("id")));
			Activity activity = controller.get();
			report(activity, "Opened " + screen.getSimpleName());
			if (!System.getProperty("push", "").isEmpty()) {
				controller.newIntent(push(backend, screen, System.getProperty("push")));
				report(activity, "Second push delivered: " + System.getProperty("push"));
			}
			if (!System.getProperty("tap", "").isEmpty()) {
				// The tap property is a view id name such as bt1, looked up among the app's id
				// resources.
				activity.findViewById(activity.getResources().getIdentifier(System.getProperty("tap"), "id", activity.getPackageName())).performClick();
				Host.answer();
				report(activity, "Tapped " + System.getProperty("tap") + ", answered");
				// The tests see a screen close, or open the main one, 5 s after an answer, so this
				// report shows that outcome.
				Host.pass(Duration.ofSeconds(5));
				report(activity, "5 s later");
			}
			for (int i = 1; i <= Integer.getInteger("polls", 0); i++) {
				// Each pass covers one 10 s poll interval; the printed count is the number of
				// requests sent in it.
				int requests = Host.pass(Duration.ofSeconds(10));
				report(activity, "Poll interval " + i + " passed, " + requests + " request(s)");
			}
		} finally {
			backend.stop();
		}
	}

	private static Intent push(Backend backend, Class<? extends Activity> screen, String id) {
		Intent intent = screen == PanicoActivity.class
				? Host.push(screen, "chofer", backend.panico(Integer.parseInt(id)))
				: Host.push(screen, "viaje", backend.viaje(Integer.parseInt(id)));
		String sound = System.getProperty("sound");
		// Only trip pushes carry the sound extra; an empty property still adds an empty extra.
		return sound == null || screen == PanicoActivity.class ? intent : intent.putExtra("sound", sound);
	}

	private void report(Activity activity, String heading) {
		System.out.println("== " + heading);
		show(activity, activity.findViewById(android.R.id.content));
		String latest = ShadowToast.getTextOfLatestToast();
		if (latest != null && !latest.equals(toast)) {
			System.out.println("  toast: " + latest);
		}
		toast = latest;
		System.out.println("  sound playing: " + Host.playing());
		SharedPreferences storage = activity.getSharedPreferences("NativeStorage", 0);
		System.out.println("  NativeStorage: " + new TreeMap<>(storage.getAll()));
		// getNextStartedActivity removes what it returns, so each started screen is printed once;
		// the home intent has no component, so its action and categories are printed.
		for (Intent started; (started = shadowOf(activity).getNextStartedActivity()) != null; ) {
			System.out.println("  opened: " + (started.getComponent() != null ? started.getComponent().getClassName()
					: started.getAction() + " " + started.getCategories()));
		}
		System.out.println("  screen closed: " + activity.isFinishing());
	}

	private static void show(Activity activity, View view) {
		// An invisible or gone view hides its whole subtree, so none of it is printed.
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		// Only ids in the app's package, whose top byte is 0x7f (for example 0x7f0a0012 >>> 24 =
		// 0x7f), get a name; framework and generated ids give an empty one.
		String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? activity.getResources().getResourceEntryName(view.getId()) : "";
		if (view.getBackground() instanceof ColorDrawable && !id.isEmpty()) {
			// Alpha is masked off, so the color prints as six hex digits.
			System.out.printf("  %s background #%06X%n", id, ((ColorDrawable) view.getBackground()).getColor() & 0xFFFFFF);
		}
		// Button is checked before TextView because it is one; empty TextViews and unmatched views
		// print nothing, and only layouts are walked into.
		if (view instanceof Button) {
			System.out.println("  button " + id + ": " + ((Button) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		} else if (view instanceof TextView && ((TextView) view).length() > 0) {
			System.out.printf("  %s: %s (#%06X)%n", id, ((TextView) view).getText(), ((TextView) view).getCurrentTextColor() & 0xFFFFFF);
		} else if (view instanceof ImageView) {
			System.out.println("  icon " + id);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				show(activity, ((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
