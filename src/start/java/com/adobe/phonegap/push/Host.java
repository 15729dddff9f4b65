/*
 * Gives the trip and panic screens, run under Robolectric, what a phone would: NativeStorage
 * values, playable raw sounds and push intents. It holds their background requests on a paused
 * executor, so prepare (or backend, which calls it) must run before open. After a tap or a
 * newIntent, answer runs what was queued and then the main-thread callbacks; pass first moves the
 * main looper's clock so that timed polls fire.
 */
package com.adobe.phonegap.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import backend.Backend;

import com.movilizame.shetaxi.R;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part of a run under Robolectric: what the main app, the push service and the
 * platform give the two screens on a phone, and the clock and the background thread that their
 * requests run on.
 */
public final class Host {

	/**
	 * The driver named in every request; the tests call the backend as chofer-2 to act as another
	 * driver.
	 */
	public static final String TOKEN = "chofer-1";
	private static PausedExecutorService executor;
	private static MediaPlayer sound;

	/**
	 * Stores what the main app stores in NativeStorage (token and baseUrl JSON-encoded), makes the
	 * raw sounds playable and holds the screens' requests until {@link #answer()}.
	 */
	public static void prepare(String baseUrl) throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Values are stored as JSON text, so the token and URL carry quotes while the coordinates
		// are bare numbers; commit writes them before any screen starts reading.
		app.getSharedPreferences("NativeStorage", Context.MODE_PRIVATE).edit()
				.putString("token", "\"" + TOKEN + "\"")
				.putString("baseUrl", "\"" + baseUrl + "\"")
				.putString("last_lat", "-31.4135")
				.putString("last_lng", "-64.1811")
				.commit();
		// Each raw resource is registered by its android.resource URI with a 200 ms duration and
		// no preparation delay, so a player made from any of them can start.
		for (Field raw : R.raw.class.getFields()) {
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + raw.getInt(null)),
					new ShadowMediaPlayer.MediaInfo(200, 0));
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sound = player);
		// A new executor on each call drops any requests still queued on the previous one.
		executor = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(executor);
	}

	/** Starts the backend replacement on a free port and prepares the host to use it. */
	public static Backend backend(String dataFile) throws Exception {
		// Port 0 lets the system choose, and prepare must come after the start because only then
		// does url() hold the real port.
		Backend backend = Backend.start(0, dataFile);
		prepare(backend.url());
		return backend;
	}

	/** The push: starts the screen with its extra as the push service does. */
	public static <T extends Activity> ActivityController<T> open(Class<T> screen, Intent push) {
		return Robolectric.buildActivity(screen, push).setup();
	}

	public static Intent push(Class<? extends Activity> screen, String key, String json) {
		return new Intent(RuntimeEnvironment.getApplication(), screen)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra(key, json);
	}

	/** Runs the requests that the screen sent, then their answers on the main thread; gives their count. */
	public static int answer() {
		// Background work runs first so that its results get posted; the idle then delivers them,
		// and reversing the two would deliver nothing.
		int count = executor.runAll();
		shadowOf(Looper.getMainLooper()).idle();
		return count;
	}

	/** Lets time pass on the host's clock, answering each request sent meanwhile. */
	public static int pass(Duration time) {
		// Requests posted by timers during the span all run after it, at once: passing 10 s over a
		// 10 s poll gives 1.
		shadowOf(Looper.getMainLooper()).idleFor(time);
		return answer();
	}

	/** The raw sound that the screen last started, or null. */
	public static String playing() {
		// A player that was never created, or that is paused or stopped, gives null.
		if (sound == null || shadowOf(sound).getState() != ShadowMediaPlayer.State.STARTED) {
			return null;
		}
		return RuntimeEnvironment.getApplication().getResources().getResourceEntryName(shadowOf(sound).getSourceResId());
	}

	/**
	 * An app that targets SDK 29, as this one does, gets a text toast whose view holds a TextView
	 * with the id android.R.id.message; Robolectric's toast has no view.
	 */
	@Implements(Toast.class)
	public static class TextToast extends ShadowToast {
		@Implementation
		protected static Toast makeText(Context context, CharSequence text, int duration) {
			Toast toast = ShadowToast.makeText(context, text, duration);
			TextView message = new TextView(context);
			message.setId(android.R.id.message);
			message.setText(text);
			toast.setView(message);
			return toast;
		}
	}
}
