/*
 * Checks that six MainEventHandler calls reach GameEvents and in what order. Update-path, login
 * and pay are recorded at once, while download-end, clear-token and auto-login arrive only after
 * the main looper runs, because the activity's runOnGLThread posts to that looper.
 */
package com.dx.xtol.event;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dx.xtol.DK.XTOL;
import com.dx.xtol.GameEvents;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainEventHandlerTest {

	@Test
	public void eachCallReachesTheGameAndGLThreadCallsArriveWhenTheLooperRuns() throws Exception {
		// setup() runs onCreate, which registers the activity with Cocos2dxHelper as its listener.
		ActivityController<XTOL> controller = Robolectric.buildActivity(XTOL.class).setup();
		// Clearing first keeps earlier records from shifting the expected lists.
		GameEvents.clear();

		MainEventHandler.NotifyDownloadEnd("/sdcard/元宝.zip", 2);
		MainEventHandler.NotifyClearToken();
		MainEventHandler.NotifyShowAutoLoginLayerScene();
		MainEventHandler.NotifyUpdateFilePath("/sdcard/res");
		MainEventHandler.NotifyLoginSuccess("alice", "1001", "s1");
		MainEventHandler.NotifyPaySuccess("1001", 60);
		assertEquals(Arrays.asList("nativeUpdateResPath /sdcard/res", "nativeLogin alice 1001 s1",
				"nativePaySuccess 1001 60"), GameEvents.read());

		// Idling runs the posted runnables in posting order, so the three deferred events follow
		// the direct ones in call order.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList("nativeUpdateResPath /sdcard/res", "nativeLogin alice 1001 s1",
				"nativePaySuccess 1001 60", "nativeDownloadEndEvent /sdcard/元宝.zip 2", "nativeClearToken",
				"nativeShowAutoLoginLayerScene"), GameEvents.read());
		controller.destroy();
	}
}
