/*
 * Sends the EventNotification broadcast twice, shifting the default time zone so that the local
 * hour is 12 and then 13. It checks that a single notification with id 1122 is posted, and that
 * its text changes with the hour.
 */
package com.dx.xtol.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dx.xtol.DK.R;
import com.dx.xtol.DK.XTOL;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class EventNotificationTest {

	private final TimeZone defaultZone = TimeZone.getDefault();

	@After
	public void restoreZone() {
		// Restores the zone so other tests see the usual clock.
		TimeZone.setDefault(defaultZone);
	}

	@Test
	public void broadcastPostsOneReminderWithTheTextOfTheHour() {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications =
				shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		int hourUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset that makes the local hour 12, e.g. UTC hour 9 gives (12 - 9 + 24) % 24 = 3.
		int noonOffset = (12 - hourUtc + 24) % 24;

		setOffset(noonOffset);
		app.sendBroadcast(new Intent(app, EventNotification.class));
		shadowOf(Looper.getMainLooper()).idle();
		Notification noon = notifications.getNotification(1122);
		assertEquals(app.getString(R.string.notify_tile), noon.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(app.getString(R.string.notify_content_1), noon.extras.getString(Notification.EXTRA_TEXT));
		// The notification cancels itself when tapped and opens XTOL.
		assertNotEquals(0, noon.flags & Notification.FLAG_AUTO_CANCEL);
		assertEquals(XTOL.class.getName(),
				shadowOf(noon.contentIntent).getSavedIntent().getComponent().getClassName());

		setOffset(noonOffset + 1);
		app.sendBroadcast(new Intent(app, EventNotification.class));
		shadowOf(Looper.getMainLooper()).idle();
		// The second post reuses id 1122, so it replaces the first.
		assertEquals(1, notifications.size());
		assertEquals(app.getString(R.string.notify_content_2),
				notifications.getNotification(1122).extras.getString(Notification.EXTRA_TEXT));
	}

	private static void setOffset(int hours) {
		// Offsets above 12 wrap to negative, e.g. 15 gives "GMT-09:00" and 24 gives "GMT+00:00";
		// %+03d writes the sign and two digits, e.g. 3 gives "GMT+03:00".
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", hours > 12 ? hours - 24 : hours)));
	}
}
