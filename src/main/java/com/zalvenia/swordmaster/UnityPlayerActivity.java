package com.zalvenia.swordmaster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The game's activity: shows the Unity player and gives its scripts the PurchaseEvent.
 */
public class UnityPlayerActivity extends Activity
{
	// The GameObject and method of the Unity scripts that receive every message.
	static final String UNITY_GAME_OBJECT = "PurchaseEvent";
	static final String UNITY_METHOD = "OnPurchaseMessage";
	
	PurchaseEvent mPurchaseEvent;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(new UnityPlayer(this));
	}
	
	/**
	 * Unity's scripts call this with the Play licence key, then call the PurchaseEvent it returns.
	 */
	public PurchaseEvent InitPurchaseEvent(String base64PublicKey)
	{
		mPurchaseEvent = new PurchaseEvent(this, base64PublicKey);
		return mPurchaseEvent;
	}
	
	public static void SendUnityMessage(String strJson)
	{
		UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_METHOD, strJson);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(mPurchaseEvent == null || !mPurchaseEvent.onActivityResult(requestCode, resultCode, data))
			super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy()
	{
		if(mPurchaseEvent != null)
			mPurchaseEvent.Destroy();
		super.onDestroy();
	}
}
