/*
 * Starts XTOL once and checks that it publishes itself, is the Cocos2dx helper listener, creates
 * DuoKuSDK and a download manager with a provider, and that events from Java and from the platform
 * reach the game in order.
 */
package com.dx.xtol.DK;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.duoku.platform.DkPlatform;
import com.dx.sdk.DuoKuSDK;
import com.dx.xtol.GameEvents;
import com.dx.xtol.event.MainEventHandler;

import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Starts the program: run alone, it leaves the game's events in target/game-events.txt. */
@RunWith(RobolectricTestRunner.class)
public class XTOLTest {

	@Test
	public void startLoadsTheGameAndStartsEngineSdkAndDownloads() throws Exception {
		ActivityController<XTOL> controller = Robolectric.buildActivity(XTOL.class).setup();
		XTOL xtol = controller.get();
		// Drops events written during startup.
		GameEvents.clear();

		assertSame(xtol, XTOL.getActivity());
		assertSame(xtol, Cocos2dxHelper.getHelperListener());
		assertTrue(XTOL.getSDKDelegate() instanceof DuoKuSDK);
		assertNotNull(XTOL.getDownloadManager().getProvider());
		// the library answers, and initSDK registered the platform's logout listener
		MainEventHandler.NotifyUpdateFilePath("res");
		DkPlatform.getInstance().dkLogout(xtol);
		shadowOf(Looper.getMainLooper()).idle();
		// The platform's logout arrives as the auto-login scene event, after the path update.
		assertEquals(Arrays.asList("nativeUpdateResPath res", "nativeShowAutoLoginLayerScene"), GameEvents.read());
		controller.destroy();
	}
}
