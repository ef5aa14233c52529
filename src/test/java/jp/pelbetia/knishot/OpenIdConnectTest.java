/*
 * Drives the OpenID Connect sign-in under Robolectric from a mainActivity given by Engine.launch,
 * reaching its methods through Engine.call. start asks main to begin, builds the
 * openIDConnectActivity relay from the intent main started, and reads the auth page that the relay
 * opened. comeBack then brings that relay back with a redirect, or with none, and main is asked
 * how the sign-in ended. start must run before comeBack, which works on the relay field that start
 * sets; each later start replaces it.
 */
package jp.pelbetia.knishot;

import static jp.pelbetia.knishot.Engine.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class OpenIdConnectTest {
	/**
	 * A new instance is made for each test method, so every test gets its own launched activity.
	 */
	private final mainActivity main = Engine.launch().get();
	private ActivityController<openIDConnectActivity> relay;

	/** openIDConnectStart, then the relay that it starts; gives the state of the auth page it opened. */
	private String start() throws Exception {
		call(main, "openIDConnectStart");
		// setup takes the relay through create, start and resume, and the auth page read on the
		// next line must already have been started by then.
		relay = Robolectric.buildActivity(openIDConnectActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Uri auth = shadowOf(relay.get()).getNextStartedActivity().getData();
		assertEquals("accounts.google.com", auth.getHost());
		// Only the scheme of redirect_uri is checked; comeBack delivers the return on the
		// jp.pelbetia.knishot scheme instead.
		assertEquals("https", Uri.parse(auth.getQueryParameter("redirect_uri")).getScheme());
		return auth.getQueryParameter("state");
	}

	/** The browser comes back, as Android brings it to the singleTask relay: with a redirect, or none. */
	private void comeBack(String query) {
		// The relay is stopped first, as when the browser covers it, so newIntent lands while it
		// is stopped and restart and resume let it act on the intent.
		relay.pause().stop();
		// A null query stands for the user coming back from the browser without any redirect.
		if (query != null) {
			relay.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.pelbetia.knishot://openid_connect?" + query)));
		}
		relay.restart().resume();
		assertTrue(relay.get().isFinishing());
	}

	private void assertEnds(int success) throws Exception {
		assertEquals(1, call(main, "openIDConnectIsFinish"));
		assertEquals(success, call(main, "openIDConnectIsSuccess"));
	}

	@Test
	public void redirectWithTheTokenSignsInAndReturnsToTheGame() throws Exception {
		// The token is 120 characters, so in pieces of 50 it gives three: 50 a, 50 b, then the 20
		// c that remain.
		String token = "a".repeat(50) + "b".repeat(50) + "c".repeat(20);
		String state = start();
		assertEquals(0, call(main, "openIDConnectIsFinish"));
		comeBack("id_token=" + token + "&state=" + state);
		assertEnds(1);
		assertEquals(token, call(main, "openIDConnectGetCode"));
		assertEquals(3, call(main, "openIDConnectGetCodeSplitNum"));
		assertEquals("b".repeat(50), call(main, "openIDConnectGetCodeSplit", 1));
		assertEquals("c".repeat(20), call(main, "openIDConnectGetCodeSplit", 2));
		// An index past the last piece gives an empty string rather than failing.
		assertEquals("", call(main, "openIDConnectGetCodeSplit", 3));
		assertEquals(mainActivity.class.getName(), shadowOf(relay.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void wrongStateMissingTokenNoRedirectOrNoMainExtraEndWithoutSuccess() throws Exception {
		String state = start();
		comeBack("id_token=t&state=" + state + "x");
		assertEnds(0);
		// The first argument is read before the assignment runs, so this checks that a second
		// start makes a different state.
		assertNotEquals(state, state = start());
		comeBack("state=" + state);
		assertEnds(0);
		start();
		comeBack(null);
		assertEnds(0);

		// Built with no intent, the relay finishes at once and still returns to mainActivity,
		// which reports the sign-in as ended without success.
		ActivityController<openIDConnectActivity> bare = Robolectric.buildActivity(openIDConnectActivity.class).setup();
		assertTrue(bare.get().isFinishing());
		assertEquals(mainActivity.class.getName(), shadowOf(bare.get()).getNextStartedActivity().getComponent().getClassName());
		assertEnds(0);
	}
}
