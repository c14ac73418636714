/*
 * Implements SDKDelegate on the DkPlatform singleton: initSDK sets up the platform and registers
 * listeners, accountLogin runs the login flow and passes the account to MainEventHandler, and
 * recharge opens coin payment or falls back to login. The last recharge's user and amount are kept
 * in fields so the charge-center exit listener can report them. logoutFlag, set by
 * accountNotChangeLogin and cleared on login success, decides whether a logout returns to the
 * auto-login scene. initSDK must run before recharge, because the exit listener is created there.
 */
package com.dx.sdk;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.duoku.platform.DkPlatform;
import com.duoku.platform.DkPlatformSettings;
import com.duoku.platform.DkProCallbackListener;
import com.duoku.platform.entry.DkBaseUserInfo;
import com.dx.xtol.DK.XTOL;
import com.dx.xtol.event.MainEventHandler;

import java.util.UUID;

public class DuoKuSDK implements SDKDelegate {

	/**
	 * Null until initSDK runs; passed to every dkUniPayForCoin call.
	 */
	private DkProCallbackListener.OnExitChargeCenterListener mOnExitChargeCenterListener;
	private boolean logoutFlag = false;
	private final Activity mainActivity;
	public String user_param = null;
	public int amount_param = 0;
	public DuoKuSDK(Activity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void initSDK() {
		//初始化设置
		DkPlatformSettings appInfo = new DkPlatformSettings();

		appInfo.setGameCategory(DkPlatformSettings.GameCategory.ONLINE_Game);
		appInfo.setmAppid("YOUR_APP_ID");
		appInfo.setmAppkey("YOUR_APP_KEY");
		DkPlatform.getInstance().init(mainActivity.getApplicationContext(), appInfo);

		//设置屏幕方向
		DkPlatform.getInstance().dkSetScreenOrientation(DkPlatformSettings.SCREEN_ORIENTATION_PORTRAIT);
				
		//退出SDK计费中心
		mOnExitChargeCenterListener = new DkProCallbackListener.OnExitChargeCenterListener() {

			@Override
			public void doOrderCheck(boolean needcheck, String orderid) {
				Log.d("test", "orderid == "+orderid);
				// Nothing is reported when no check is needed or there is no order id; otherwise
				// the last recharge's user and amount are reported as paid.
				if (!needcheck || orderid == null || orderid.length() == 0) {
					return;
				}
				MainEventHandler.NotifyPaySuccess(user_param,amount_param);
				System.out.println("-----doOrderCheck-----------"+user_param+"|"+amount_param);
			}
		};

		DkPlatform.getInstance().dkSetOnUserLogoutListener(new DkProCallbackListener.OnUserLogoutLister() {

			/**
			 * 用户注销回调
			 */
			@Override
			public void onUserLogout() {
				System.out.println("dkSetOnUserLogoutListener:"+logoutFlag);
				// While logoutFlag is true, as after accountNotChangeLogin, the callback does
				// nothing.
				if(!logoutFlag){
					logoutFlag = false;
					((XTOL)mainActivity).showAutoLoginScene();
					return;
				}
			}

		});
		
    }

	@Override
	public void releaseSDK() {
		DkPlatform.getInstance().dkReleaseResource(mainActivity);
	}

	@Override
	public void accountLogin() {
		// Any current session is logged out before dkLogin starts.
		if (DkPlatform.getInstance().dkIsLogined()) {
			DkPlatform.getInstance().dkLogout(mainActivity);
		}
		DkPlatform.getInstance().dkLogin(mainActivity, new DkProCallbackListener.OnLoginProcessListener() {

					@Override
					public void onLoginProcess(int paramInt) {

						switch (paramInt)
						{
							case 1021://登录成功
							{
								// Clearing the flag makes a later logout return to the auto-login
								// scene.
								logoutFlag = false;
								Toast.makeText(mainActivity.getApplicationContext(), "登录成功", Toast.LENGTH_LONG).show();
								//获取BaseInfo登录成功后的用户信息
								DkBaseUserInfo baseInfo = DkPlatform.getInstance().dkGetMyBaseInfo(mainActivity.getApplicationContext());

								//用户账号
								String account = baseInfo.getUserName();
								System.out.println("account:"+account);

								//用户id
								String oid = baseInfo.getUid();
								System.out.println("oid:"+oid);

								//用户SessionId
								String sid = baseInfo.getSessionId();

								//通知登录成功
								MainEventHandler.NotifyLoginSuccess(account,oid, sid);

							}
							break;
							case 1106://用户取消登录
							{
								((XTOL)mainActivity).clearToken();
								Toast.makeText(mainActivity.getApplicationContext(), "用户取消登录", Toast.LENGTH_LONG).show();
							}
							break;
						}
					}
				}
		);

	}

	@Override
	public void recharge(String userId, int amount) {
		if(!DkPlatform.getInstance().dkIsLogined()){

			accountLogin();

		}else{
			// A random UUID without its dashes gives a 32-character hex order serial.
			String cooOrderSerial = UUID.randomUUID().toString().replace("-", "");
			int exchangeRatio = 10;
			Log.d("test", "cooOrderSerial:"+cooOrderSerial);
			Log.d("test", "userId:"+userId+" amount:"+amount);

			DkPlatform.getInstance().dkUniPayForCoin(mainActivity,exchangeRatio, "元宝", cooOrderSerial, amount, userId, mOnExitChargeCenterListener);

			// Stored after the payment screen opens and read by the exit listener, so a second
			// recharge before that exit overwrites them.
			user_param = userId;
			amount_param = amount;
		}
	}

	@Override
	public void accountNotChangeLogin() {
		// Set before accountLogin so that onUserLogout skips the auto-login scene until the next
		// successful login clears it.
		logoutFlag = true;
		accountLogin();
	}

}
