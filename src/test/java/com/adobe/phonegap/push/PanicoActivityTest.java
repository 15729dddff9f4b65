/*
 * Checks the panic screen against the backend replacement: what a pushed panic shows, accepting, a
 * full quota, no answer, rejecting, the 10 s poll and a second push. A refused or unreachable
 * accept, a reject and an emptied list all end with the home screen started and the panic screen
 * finishing, which assertWentHome checks.
 */
package com.adobe.phonegap.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.movilizame.shetaxi.MainActivity;
import com.movilizame.shetaxi.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class PanicoActivityTest extends ScreenTestBase {

	private ActivityController<PanicoActivity> open(int panico) {
		// The panic travels in the extra named chofer.
		return Host.open(PanicoActivity.class, Host.push(PanicoActivity.class, "chofer", backend.panico(panico)));
	}

	private static void assertWentHome(Activity screen) {
		Intent home = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, home.getAction());
		assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void showsThePanicWithItsHornAndStyledToast() {
		Activity screen = open(201).get();

		assertEquals("Av. Colón 500", text(screen, R.id.direccion));
		assertEquals("Marta Díaz", text(screen, R.id.nombre));
		assertEquals("horn", Host.playing());

		screen.findViewById(R.id.bt2).performClick();
		// The reject toast shows at the tap, before its request runs; its message view exists only
		// because of Host.TextToast.
		assertEquals("Rechazando ...", ShadowToast.getTextOfLatestToast());
		TextView message = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
		assertEquals(Color.parseColor("#8339A4"), message.getCurrentTextColor());

		// With NativeStorage cleared, panic 202 still shows, so displaying a push needs nothing
		// stored.
		screen.getSharedPreferences("NativeStorage", 0).edit().clear().commit();
		assertEquals("Sarmiento 77", text(open(202).get(), R.id.direccion));
	}

	@Test
	public void acceptingJoinsThePanicAndOpensTheMainScreen() throws Exception {
		Activity screen = open(202).get();

		screen.findViewById(R.id.bt1).performClick();
		assertEquals(1, Host.answer());

		assertEquals("Panico aceptado. Abriendo la app para monitorear.", ShadowToast.getTextOfLatestToast());
		Intent main = shadowOf(screen).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(screen.isFinishing());
		// Joining records this driver among the panic's acudientes, so 202 is no longer pending
		// for it.
		assertFalse(call("GET", "/api/panico/pendientes?token=" + Host.TOKEN, null).contains("\"id\":202"));
	}

	@Test
	public void acceptingAFullPanicShowsTheQuotaMessageAndGoesHome() throws Exception {
		// chofer-2 joins 201 first; this test passes only with a cupo of 1 in the data, so the
		// backend answers 409 to the screen's accept.
		call("POST", "/api/panico/aceptar?token=chofer-2", "panico_id=201&lat=0&lng=0");
		Activity screen = open(201).get();

		screen.findViewById(R.id.bt1).performClick();
		Host.answer();

		assertEquals("Ya se ocupó el cupo de taxistas para esta persecusión.", ShadowToast.getTextOfLatestToast());
		assertWentHome(screen);
	}

	@Test
	public void anUnansweredAcceptSaysToCheckTheAppAndGoesHome() {
		Activity screen = open(201).get();
		// With the backend stopped, the accept cannot connect.
		backend.stop();

		screen.findViewById(R.id.bt1).performClick();
		Host.answer();

		assertEquals("Ir a pantalla principal y ver si el panico se aceptó.", ShadowToast.getTextOfLatestToast());
		assertWentHome(screen);
	}

	@Test
	public void rejectingGoesHome() throws Exception {
		Activity screen = open(201).get();

		screen.findViewById(R.id.bt2).performClick();
		Host.answer();

		assertWentHome(screen);
		// The reject is recorded per driver, so 201 leaves this driver's pending list.
		assertFalse(call("GET", "/api/panico/pendientes?token=" + Host.TOKEN, null).contains("\"id\":201"));
	}

	@Test
	public void pollKeepsThePanicWhileListedThenShowsTheNextThenGoesHome() throws Exception {
		Activity screen = open(201).get();

		assertEquals(1, Host.pass(Duration.ofSeconds(10)));
		assertEquals("Av. Colón 500", text(screen, R.id.direccion));

		// Filling 201's quota drops it from the list, so the next poll shows 202.
		call("POST", "/api/panico/aceptar?token=chofer-2", "panico_id=201&lat=0&lng=0");
		Host.pass(Duration.ofSeconds(10));
		assertEquals("Sarmiento 77", text(screen, R.id.direccion));
		assertEquals("Raúl Vega", text(screen, R.id.nombre));

		// Rejecting 202 directly empties the list, and the next poll sends the screen home.
		call("POST", "/api/conductor/rechazar?token=" + Host.TOKEN, "panico_id=202");
		Host.pass(Duration.ofSeconds(10));
		assertWentHome(screen);
	}

	@Test
	public void aPanicThatLeftTheListIsNotShownAfterTheAnswer() throws Exception {
		Activity screen = open(201).get();
		Host.pass(Duration.ofSeconds(10));
		// 202 leaves the list between polls, so rejecting 201 goes home instead of showing 202.
		call("POST", "/api/conductor/rechazar?token=" + Host.TOKEN, "panico_id=202");
		Host.pass(Duration.ofSeconds(10));

		screen.findViewById(R.id.bt2).performClick();
		Host.answer();
		assertWentHome(screen);
	}

	@Test
	public void leavingTheScreenStopsThePoll() {
		open(201).pause().stop().destroy();
		// Destroying the screen must stop its poll timer.
		assertEquals(0, Host.pass(Duration.ofSeconds(30)));
	}

	@Test
	public void aSecondPushWaitsUntilTheShownPanicEnds() {
		ActivityController<PanicoActivity> controller = open(201);
		Activity screen = controller.get();

		// The second push is held until 201 is rejected, and is then shown instead of the screen
		// closing.
		controller.newIntent(Host.push(PanicoActivity.class, "chofer", backend.panico(202)));
		assertEquals("Av. Colón 500", text(screen, R.id.direccion));

		screen.findViewById(R.id.bt2).performClick();
		Host.answer();
		assertEquals("Sarmiento 77", text(screen, R.id.direccion));
		assertFalse(screen.isFinishing());
	}
}
