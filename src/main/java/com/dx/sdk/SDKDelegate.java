/*
 * Methods the game calls for SDK setup, release, login and recharge.
 */
package com.dx.sdk;

public interface SDKDelegate {

	public void initSDK(); 

	public void releaseSDK(); 
	
	public void accountLogin();
	
	public void accountNotChangeLogin();
	
	public void recharge(String userId,int amount);
}
