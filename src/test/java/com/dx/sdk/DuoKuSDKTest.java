/*
 * Drives the DuoKuSDK delegate that XTOL creates, using DkPlatform's signInAs to set who the next
 * sign-in returns and payNextOrder to make the next order paid. Each check runs the main looper
 * and then reads the lines the game received from GameEvents, clearing them between steps.
 */
package com.dx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.dx.xtol.DK.XTOL;
import com.dx.xtol.GameEvents;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DuoKuSDKTest {

	private final DkPlatform platform = DkPlatform.getInstance();
	private ActivityController<XTOL> controller;
	private SDKDelegate sdk;

	@Before
	public void start() throws Exception {
		// A null account makes the next sign-in a cancel, as the first test shows.
		platform.signInAs(null, null);
		controller = Robolectric.buildActivity(XTOL.class).setup();
		sdk = XTOL.getSDKDelegate();
		// Drops the events written while XTOL started.
		GameEvents.clear();
	}

	@After
	public void end() {
		if (!controller.get().isDestroyed()) {
			controller.destroy();
		}
	}

	private List<String> eventsAfterLooper() throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> events = GameEvents.read();
		GameEvents.clear();
		return events;
	}

	private String login(String account) {
		// The expected line is the account text followed by the platform's session id.
		return "nativeLogin " + account + " " + platform.dkGetMyBaseInfo(controller.get()).getSessionId();
	}

	private void signIn() throws Exception {
		platform.signInAs("alice", "1001");
		sdk.accountLogin();
		eventsAfterLooper();
	}

	@Test
	public void signInTellsTheGameTheAccountAndACancelClearsTheToken() throws Exception {
		sdk.accountLogin();
		// A cancelled sign-in clears the game's token and shows a cancel toast.
		assertEquals(Collections.singletonList("nativeClearToken"), eventsAfterLooper());
		assertEquals("用户取消登录", ShadowToast.getTextOfLatestToast());

		platform.signInAs("alice", "1001");
		sdk.accountLogin();
		List<String> events = eventsAfterLooper();
		assertEquals(Collections.singletonList(login("alice 1001")), events);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void signInAgainShowsTheAutoLoginSceneUnlessTheAccountStays() throws Exception {
		signIn();
		sdk.accountLogin();
		List<String> events = eventsAfterLooper();
		// Signing in again while signed in first shows the auto-login scene, then logs in.
		assertEquals(Arrays.asList("nativeShowAutoLoginLayerScene", login("alice 1001")), events);

		sdk.accountNotChangeLogin();
		events = eventsAfterLooper();
		assertEquals(Collections.singletonList(login("alice 1001")), events);
	}

	@Test
	public void rechargeSignsInFirstAndTellsThePaidOrderOnly() throws Exception {
		platform.signInAs("alice", "1001");
		// Without a prior login through the SDK, recharge only signs in and no payment event
		// follows.
		sdk.recharge("1001", 60);
		List<String> events = eventsAfterLooper();
		assertEquals(Collections.singletonList(login("alice 1001")), events);

		platform.payNextOrder();
		sdk.recharge("1001", 60);
		assertEquals(Collections.singletonList("nativePaySuccess 1001 60"), eventsAfterLooper());

		// An order the platform has not paid sends nothing.
		sdk.recharge("1001", 30);
		assertEquals(Collections.emptyList(), eventsAfterLooper());
	}

	@Test
	public void xtolsEndReleasesThePlatform() throws Exception {
		signIn();
		assertTrue(platform.dkIsLogined());
		controller.destroy();
		// XTOL's onDestroy releases the SDK, which logs the platform out.
		assertFalse(platform.dkIsLogined());
	}
}
