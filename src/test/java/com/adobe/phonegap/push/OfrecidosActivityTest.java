/*
 * Checks the trip-offer screen against the backend replacement on the sample data: what a pushed
 * trip shows, accepting, each refused or unanswered accept, rejecting, the 10 s poll, stopping on
 * leaving and a second push. A tap's request runs only at Host.answer, and waits go through
 * Host.pass, so each step's request count and timing are exact.
 */
package com.adobe.phonegap.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.movilizame.shetaxi.MainActivity;
import com.movilizame.shetaxi.R;

import java.net.ServerSocket;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class OfrecidosActivityTest extends ScreenTestBase {

	/**
	 * A null sound still puts the extra, which reads back as null; showsTheOfferedTrip then
	 * expects the taxi sound.
	 */
	private ActivityController<OfrecidosActivity> open(String viaje, String sound) {
		return Host.open(OfrecidosActivity.class, Host.push(OfrecidosActivity.class, "viaje", viaje).putExtra("sound", sound));
	}

	private static int background(Activity screen, int id) {
		return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
	}

	private void otherDriverAccepts(int viaje) throws Exception {
		// As chofer-2, a different driver from Host.TOKEN, this assigns the trip away, so the
		// backend stops offering it to the screen's driver.
		call("POST", "/api/conductor/aceptar?token=chofer-2", "viaje_id=" + viaje);
	}

	@Test
	public void showsTheOfferedTrip() throws Exception {
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// A notification posted before the push must be gone once the screen has opened.
		notifications.notify(1, new Notification());

		Activity screen = open(backend.viaje(101), null).get();

		assertEquals("Av. San Martín 1234", text(screen, R.id.direccion));
		assertEquals("[WEB]", text(screen, R.id.web));
		assertEquals("Ana Gómez", text(screen, R.id.nombre));
		assertEquals("Paga con: $ 1000", text(screen, R.id.paga_con));
		assertEquals("Distancia: 3.2 km / Barrio: Centro", text(screen, R.id.barrio));
		assertEquals("Paga: Cliente - timbre 2", text(screen, R.id.comentario));
		assertEquals("(75%)", text(screen, R.id.porcentaje));
		assertEquals("CBU / ALIAS", text(screen, R.id.tipo_pago_electronico));
		for (int icon : new int[] {R.id.imageWarning, R.id.imageTransferencia, R.id.imageSilla, R.id.imageMascota,
				R.id.imageViajarAfuera, R.id.imageViajaOtra, R.id.imageDelivery, R.id.imageMensajeria, R.id.imageSlow, R.id.imageBad}) {
			assertEquals(View.VISIBLE, screen.findViewById(icon).getVisibility());
		}
		assertEquals(View.GONE, screen.findViewById(R.id.imageTarjeta).getVisibility());
		assertEquals(View.GONE, screen.findViewById(R.id.imageMercadoPago).getVisibility());
		assertEquals(Color.parseColor("#ffa23d"), background(screen, R.id.mainLayout));
		assertEquals("taxi", Host.playing());
		assertEquals(0, shadowOf(notifications).size());

		JSONObject sinAltura = new JSONObject(backend.viaje(101));
		sinAltura.remove("altura");
		// With the altura field removed, the trip must still show its accept button.
		assertEquals(View.VISIBLE, open(sinAltura.toString(), null).get().findViewById(R.id.bt1).getVisibility());
	}

	@Test
	public void acceptingSavesTheTripAndOpensTheMainScreen() throws Exception {
		Activity screen = open(backend.viaje(101), "").get();

		screen.findViewById(R.id.bt1).performClick();
		// Exactly one request, the accept, runs before the banner is shown.
		assertEquals(1, Host.answer());

		SharedPreferences storage = screen.getSharedPreferences("NativeStorage", 0);
		assertFalse(storage.getString("state_timestamp", "").isEmpty());
		assertEquals("101", storage.getString("viaje_aceptado", null));
		assertEquals(backend.viaje(101), storage.getString("viaje_aceptado_json", null));
		// Some stored value, under any key, must hold this line; the test does not fix which key.
		assertTrue(storage.getAll().toString().contains("Pantalla: Vi el cartel verde"));
		assertEquals("El viaje le fue asignado, espere ...", text(screen, R.id.text));
		assertEquals(Color.parseColor("#00AA00"), background(screen, R.id.toast_layout_root));

		// The main screen opens only after the 5 s banner, with NEW_TASK and CLEAR_TOP, and the
		// offer screen finishes.
		Host.pass(Duration.ofSeconds(5));
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void aRefusedOrUnansweredAcceptShowsItsBannerThenCloses() throws Exception {
		String unknown = new JSONObject(backend.viaje(102)).put("id", 999).toString();
		// Binding port 0 and then closing the socket gives a port with nothing listening, so an
		// accept sent there fails to connect.
		int closedPort;
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		// Each row holds a trip, the banner color and part of the banner text. In the data, 103
		// must be assigned to another driver (409) and 104 withdrawn (410), while 999 is absent
		// (404); the last row gets no answer at all.
		Object[][] cases = {
			{backend.viaje(103), "#19BDF0", "usted no ha sido tomado en cuenta"},
			{backend.viaje(104), "#FFFB17", "retirada"},
			{unknown, "#FF0000", "El viaje ya no se encuentra disponible."},
			{backend.viaje(101), "#993300", "Ir a pantalla principal y ver si el viaje se asignó."},
		};
		for (Object[] refusal : cases) {
			// The unreachable row must stay last, because prepare points baseUrl at the closed
			// port for every later open.
			if (refusal[1].equals("#993300")) {
				Host.prepare("http://127.0.0.1:" + closedPort);
			}
			Activity screen = open((String) refusal[0], null).get();
			screen.findViewById(R.id.bt1).performClick();
			Host.answer();

			assertTrue(text(screen, R.id.text).contains((String) refusal[2]));
			assertEquals(Color.parseColor((String) refusal[1]), background(screen, R.id.toast_layout_root));
			Host.pass(Duration.ofSeconds(5));
			assertTrue(screen.isFinishing());
		}
	}

	@Test
	public void rejectingIgnoresTheTripAndCloses() throws Exception {
		Activity screen = open(backend.viaje(101), null).get();

		screen.findViewById(R.id.bt2).performClick();
		Host.answer();

		assertEquals(View.GONE, screen.findViewById(R.id.toast_layout_root).getVisibility());
		assertTrue(screen.isFinishing());
		// The reject makes the backend ignore 101 for this driver, so the offered list drops it;
		// the check relies on org.json writing ids without spaces.
		String offered = call("GET", "/api/conductor/ofrecidos?token=" + Host.TOKEN, null);
		assertFalse(offered.contains("\"id\":101"));
	}

	@Test
	public void pollKeepsTheTripWhileListedThenShowsTheNextWithTheSound() throws Exception {
		Activity screen = open(backend.viaje(101), "horn").get();

		// One poll request in 10 s, and the trip stays while it is still listed.
		assertEquals(1, Host.pass(Duration.ofSeconds(10)));
		assertEquals("Av. San Martín 1234", text(screen, R.id.direccion));

		// Once 101 is taken, the next poll shows the next offered trip, 102, with the sound from
		// the first push, and the screen stays open.
		otherDriverAccepts(101);
		Host.pass(Duration.ofSeconds(10));
		assertEquals("Belgrano 450", text(screen, R.id.direccion));
		assertEquals("(nuevx)", text(screen, R.id.porcentaje));
		assertEquals("horn", Host.playing());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void pollListingNoTripClosesTheScreenAndStops() throws Exception {
		Activity screen = open(backend.viaje(102), null).get();
		// Both trips are taken and the other sample trips are not offered, so the poll lists none.
		otherDriverAccepts(101);
		otherDriverAccepts(102);

		assertEquals(1, Host.pass(Duration.ofSeconds(10)));
		// The screen closes 5 s after the empty poll rather than at its answer, and it sends no
		// request in the next 30 s.
		assertFalse(screen.isFinishing());
		Host.pass(Duration.ofSeconds(5));
		assertTrue(screen.isFinishing());
		assertEquals(0, Host.pass(Duration.ofSeconds(30)));
	}

	@Test
	public void aTripThatLeftTheListIsNotShownAfterTheAnswer() throws Exception {
		Activity screen = open(backend.viaje(101), null).get();
		Host.pass(Duration.ofSeconds(10));
		// 102 leaves the list between polls, so rejecting 101 finds nothing to show and the screen
		// closes rather than showing 102.
		otherDriverAccepts(102);
		Host.pass(Duration.ofSeconds(10));

		screen.findViewById(R.id.bt2).performClick();
		Host.answer();
		assertTrue(screen.isFinishing());
	}

	@Test
	public void leavingTheScreenStopsThePoll() {
		open(backend.viaje(101), null).pause().stop().destroy();
		// After destroy, no timer may send a request.
		assertEquals(0, Host.pass(Duration.ofSeconds(30)));
	}

	@Test
	public void aSecondPushWaitsUntilTheShownTripEndsAndIsAcceptedAsItself() {
		ActivityController<OfrecidosActivity> controller = open(backend.viaje(101), null);
		Activity screen = controller.get();

		// The second push does not replace the trip being shown.
		controller.newIntent(Host.push(OfrecidosActivity.class, "viaje", backend.viaje(102)));
		assertEquals("Av. San Martín 1234", text(screen, R.id.direccion));

		screen.findViewById(R.id.bt2).performClick();
		Host.answer();
		assertEquals("Belgrano 450", text(screen, R.id.direccion));
		assertFalse(screen.isFinishing());

		screen.findViewById(R.id.bt1).performClick();
		Host.answer();
		// The accept after the reject is for 102, so 102's JSON is the one saved.
		assertEquals(backend.viaje(102), screen.getSharedPreferences("NativeStorage", 0).getString("viaje_aceptado_json", null));
	}
}
