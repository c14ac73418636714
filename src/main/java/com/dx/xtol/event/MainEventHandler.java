/*
 * Relays events from the Java side into native game code: each public method turns its String
 * arguments into UTF-8 byte arrays and calls the matching native method. Download-end, token-clear
 * and auto-login-scene calls are posted to the GL thread through the Cocos2dx helper listener.
 * Resource-path, login and payment calls run the native method directly on the caller's thread.
 * Encoding failures are logged rather than thrown.
 */
package com.dx.xtol.event;

import com.dx.util.Logger;

import java.io.UnsupportedEncodingException;

import org.cocos2dx.lib.Cocos2dxHelper;

public class MainEventHandler {
	
	
	public static void NotifyDownloadEnd(final String filePath, final int type)
	{
		try {
			// The bytes are taken before posting, so the Runnable captures a final array; a null
			// filePath throws NullPointerException here, which this catch does not handle.
			final byte[] bytesUTF8 = filePath.getBytes("UTF8");
			
			// Native callbacks must run on the GL thread
			Cocos2dxHelper.getHelperListener().runOnGLThread(new Runnable() {
				 @Override
				 public void run() {
					 nativeDownloadEndEvent(bytesUTF8, type);
				 }
			});
			
			
		} catch (UnsupportedEncodingException e) {
			Logger.error("Corwin", "NotifyDownloadEnd Error : ", e);
		}
	}
	public static void NotifyUpdateFilePath(final String filePath)
	{
		try {
			final byte[] bytesUTF8 = filePath.getBytes("UTF8");
			
			// Runs on the calling thread, unlike NotifyDownloadEnd.
			nativeUpdateResPath(bytesUTF8);
			
		} catch (UnsupportedEncodingException e) {
			Logger.error("Corwin", "NotifyUpdateFilePath Error : ", e);
		}
	}
	
	public static void NotifyLoginSuccess(String account, String oid, String sid)
	{
		try {
			byte[] bytesAccount = account.getBytes("UTF8");
			byte[] bytesOid = oid.getBytes("UTF8");
			byte[] bytesSid = sid.getBytes("UTF8");
			
			// All three strings are encoded before the native call, so an encoding failure on any
			// one of them skips the call entirely.
			nativeLogin(bytesAccount, bytesOid, bytesSid);
			
		} catch (UnsupportedEncodingException e) {
			Logger.error("Corwin", "NotifyLoginSuccess Error : ", e);
		}
	}
	
	
	public static void NotifyPaySuccess(String userId, int amount)
	{
		try {
			byte[] bytesUserId = userId.getBytes("UTF8");
			nativePaySuccess(bytesUserId, amount);
			
			
		} catch (UnsupportedEncodingException e) {
			Logger.error("Corwin", "NotifyPaySuccess Error : ", e);
		}
	}
	
	public static void NotifyClearToken()
	{
		try {
			
			Cocos2dxHelper.getHelperListener().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeClearToken();	
				}
			});

		} catch (Exception e) {
			Logger.error("Corwin", "NotifyClearToken Error : ", e);
		}
	}
	public static void NotifyShowAutoLoginLayerScene()
	{
		try {
			Cocos2dxHelper.getHelperListener().runOnGLThread(new Runnable() {
				@Override
				public void run() {
					nativeShowAutoLoginLayerScene();	
				}
			});
			
		} catch (Exception e) {
			Logger.error("Corwin", "NotifyShowAutoLoginLayerScene Error : ", e);
		}
	}
	
	
	
    private static native void nativeDownloadEndEvent(byte[] filePath, int type);
    private static native void nativeLogin(byte[] account, byte[] oid, byte[] sid);
    private static native void nativePaySuccess(byte[] userId, int amount);
    private static native void nativeClearToken();
    private static native void nativeShowAutoLoginLayerScene();
    private static native void nativeUpdateResPath(byte[] filePath);
}
