/*
 * The game activity. Loading the class loads the native library, and onCreate publishes the
 * activity, the SDK delegate and a DownloadManager through static getters, which return null until
 * onCreate runs. onCreate starts the SDK and brings back saved downloads; onDestroy releases the
 * SDK and ends the manager.
 */
package com.dx.xtol.DK;

import android.os.Bundle;

import com.dx.download.multiplex.DownloadManager;
import com.dx.sdk.DuoKuSDK;
import com.dx.sdk.SDKDelegate;
import com.dx.xtol.event.MainEventHandler;

import org.cocos2dx.lib.Cocos2dxActivity;

public class XTOL extends Cocos2dxActivity {

	static {
		System.loadLibrary("game");
	}

	private static XTOL activity;
	private static SDKDelegate sdkDelegate;
	private static DownloadManager downloadManager;

	public static XTOL getActivity() {
		return activity;
	}

	public static SDKDelegate getSDKDelegate() {
		return sdkDelegate;
	}

	public static DownloadManager getDownloadManager() {
		return downloadManager;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = this;

		sdkDelegate = new DuoKuSDK(this);
		sdkDelegate.initSDK();

		downloadManager = new DownloadManager();
		// Saved models are loaded before the start call; DownloadManagerTest shows a download
		// stopped at destroy finishing after the next onCreate.
		downloadManager.initAllTasks();
		downloadManager.notifyDownloadTaskStart();
	}

	@Override
	protected void onDestroy() {
		sdkDelegate.releaseSDK();
		// Afterwards the manager's provider is null and running downloads are saved as stopped, as
		// DownloadManagerTest checks.
		downloadManager.notifyFinish();
		super.onDestroy();
	}

	public void showAutoLoginScene() {
		MainEventHandler.NotifyShowAutoLoginLayerScene();
	}

	public void clearToken() {
		MainEventHandler.NotifyClearToken();
	}
}
