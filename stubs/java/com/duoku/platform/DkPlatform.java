// Stand-in for the DuoKu platform SDK (sign-in and billing are not rebuilt). Its login screen
// answers "cancelled" and its charge centre "unpaid", on the main looper, unless a test's own
// call to signInAs or payNextOrder says otherwise.
package com.duoku.platform;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.duoku.platform.entry.DkBaseUserInfo;

import java.util.UUID;

public class DkPlatform {

	private static final int LOGIN_SUCCESS = 1021;
	private static final int LOGIN_CANCELLED = 1106;

	private static final DkPlatform instance = new DkPlatform();

	private DkPlatformSettings settings;
	private int screenOrientation;
	private DkProCallbackListener.OnUserLogoutLister logoutListener;
	private DkBaseUserInfo user;
	private String nextUserName;
	private String nextUid;
	private boolean nextOrderPaid;

	public static DkPlatform getInstance() {
		return instance;
	}

	/** For tests: the account that the next sign-ins enter, or null for a cancel. */
	public void signInAs(String userName, String uid) {
		nextUserName = userName;
		nextUid = uid;
	}

	/** For tests: the next order is paid. */
	public void payNextOrder() {
		nextOrderPaid = true;
	}

	public void init(Context context, DkPlatformSettings settings) {
		this.settings = settings;
	}

	public void dkSetScreenOrientation(int orientation) {
		screenOrientation = orientation;
	}

	public void dkSetOnUserLogoutListener(DkProCallbackListener.OnUserLogoutLister listener) {
		logoutListener = listener;
	}

	public boolean dkIsLogined() {
		return user != null;
	}

	public void dkLogin(Activity activity, final DkProCallbackListener.OnLoginProcessListener listener) {
		final String userName = nextUserName;
		final String uid = nextUid;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (userName == null) {
					listener.onLoginProcess(LOGIN_CANCELLED);
					return;
				}
				user = new DkBaseUserInfo(userName, uid, UUID.randomUUID().toString());
				listener.onLoginProcess(LOGIN_SUCCESS);
			}
		});
	}

	public void dkLogout(Activity activity) {
		user = null;
		if (logoutListener != null) {
			logoutListener.onUserLogout();
		}
	}

	public DkBaseUserInfo dkGetMyBaseInfo(Context context) {
		return user;
	}

	public void dkUniPayForCoin(Activity activity, int exchangeRatio, String coinName, final String orderSerial,
			int amount, String userId, final DkProCallbackListener.OnExitChargeCenterListener listener) {
		final boolean paid = nextOrderPaid;
		nextOrderPaid = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.doOrderCheck(paid, orderSerial);
			}
		});
	}

	public void dkReleaseResource(Activity activity) {
		user = null;
		logoutListener = null;
	}
}
