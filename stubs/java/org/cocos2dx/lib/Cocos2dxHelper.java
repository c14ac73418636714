// Stand-in for the cocos2d-x engine's Java side (not the engine): keeps the listener that
// the running activity registers, with the members this project calls.
package org.cocos2dx.lib;

import android.content.Context;

public class Cocos2dxHelper {

	private static Cocos2dxHelperListener sHelperListener;

	public static void init(Context context, Cocos2dxHelperListener listener) {
		sHelperListener = listener;
	}

	public static Cocos2dxHelperListener getHelperListener() {
		return sHelperListener;
	}

	public interface Cocos2dxHelperListener {
		void runOnGLThread(Runnable runnable);
	}
}
