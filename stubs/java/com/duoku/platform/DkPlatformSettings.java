// Stand-in for the DuoKu platform SDK's settings (the platform is not rebuilt): it keeps what
// DuoKuSDK sets.
package com.duoku.platform;

public class DkPlatformSettings {

	public static final int SCREEN_ORIENTATION_PORTRAIT = 1;

	public enum GameCategory { ONLINE_Game }

	GameCategory gameCategory;
	String appId;
	String appKey;

	public void setGameCategory(GameCategory gameCategory) {
		this.gameCategory = gameCategory;
	}

	public void setmAppid(String appId) {
		this.appId = appId;
	}

	public void setmAppkey(String appKey) {
		this.appKey = appKey;
	}
}
