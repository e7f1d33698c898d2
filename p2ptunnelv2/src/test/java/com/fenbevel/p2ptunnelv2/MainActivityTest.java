/*
 * Drives the demo screen through clicks and typed text while pumping the main looper by hand, so
 * that messages from worker threads reach the views. Each test gets a fresh activity and ends with
 * a disconnect. The idle helper returns whether its condition held rather than failing, so callers
 * wrap it in assertTrue.
 */
package com.fenbevel.p2ptunnelv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The demo's jobs, driven through its views against the P2P library stand-in and its line device. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop() {
		click(R.id.btn_disconnect);
		// Lets the poller see its stop before the next test's screen takes over the shared handler.
		idle(1500, () -> false);
	}

	@Test
	public void connectShowsConnectedAndP2PForTheDefaultAndAnotherDid() {
		connect();
		click(R.id.btn_disconnect);
		// Connect stores the typed DID as the one the poller checks, so this second round shows
		// the labels follow the new DID.
		type(R.id.edt_uid, "SNCU-000090-SPLSS");
		connect();
	}

	@Test
	public void sendShowsTheDeviceReplyAndClearEmptiesIt() {
		connect();
		type(R.id.edt_content, "hello device");
		click(R.id.btn_send);
		// The reply appears only once the send thread's message runs on the looper, hence the
		// wait; the line device prefixes each line with "echo: ".
		assertTrue(idle(5000, () -> text(R.id.txt_recv).equals("echo: hello device")));

		click(R.id.btn_clear);
		assertEquals("", text(R.id.txt_recv));
	}

	@Test
	public void disconnectShowsDisconnectAndSendIsRefused() {
		connect();
		click(R.id.btn_disconnect);
		// Disconnect sets both labels during the click itself, before any poller message.
		assertEquals("Dis-connect", text(R.id.txt_conn_state));
		assertEquals("", text(R.id.txt_mode));

		click(R.id.btn_send);
		assertEquals("P2P NOT Connected!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyOrUnknownDidStartsNoPolling() {
		// Blank text trims to empty, so this click returns before any thread starts.
		type(R.id.edt_uid, "  ");
		click(R.id.btn_connect);
		type(R.id.edt_uid, "SNCU-999999-NONE");
		click(R.id.btn_connect);
		// Waiting 2.5 s covers two poll periods, so a poller started by mistake would have set a
		// label.
		idle(2500, () -> false);
		assertEquals("", text(R.id.txt_conn_state));
		assertEquals("", text(R.id.txt_mode));
	}

	@Test
	public void destroyEndsThePolling() {
		connect();
		controller.destroy();
		// Stopping only clears a flag, so the poller leaves after its current one-second sleep; 5
		// s allows for that.
		assertTrue(idle(5000, () -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
				.noneMatch(frame -> frame.getClassName().endsWith("$P2PCheckRunnable"))));
	}

	private void connect() {
		click(R.id.btn_connect);
		// The mode label trails the state by one poll cycle, so this takes at least about two
		// seconds.
		assertTrue(idle(10000, () -> text(R.id.txt_conn_state).equals("Connected") && text(R.id.txt_mode).equals("P2P")));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void type(int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Runs the main looper until the condition holds or the time is up; returns the condition. */
	private static boolean idle(long millis, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		} while (System.currentTimeMillis() < end);
		// A last check after the deadline, so a condition that turned true during the final sleep
		// still counts.
		return condition.getAsBoolean();
	}
}
