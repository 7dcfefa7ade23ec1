/*
 * Records in the "PhoneCallChecker" shared preferences that a call broadcast arrived, and lets
 * callers query the live call state, read that flag and reset it. A caller clears the flag and
 * later checks it to learn whether a call broadcast came in between.
 */
package com.dravano.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.dravano.application.GlobalContext;

public class PhoneCallChecker extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		SharedPreferences.Editor editor = GlobalContext.getPreferences("PhoneCallChecker").edit();
		if (bundle != null) {
			String state = bundle.getString(TelephonyManager.EXTRA_STATE);
			String phoneNumber = bundle.getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
			new StringBuilder("phone call - state:").append(state).append("; number:").append(phoneNumber);
		}
		
		// The flag is set for every broadcast received, whatever the state or extras.
		editor.putBoolean("ReceivedPhoneCall", true);
		editor.apply();
	}
	
	public static boolean isCallActive() {
		TelephonyManager manager = (TelephonyManager) GlobalContext.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
		// True while the phone is ringing or off-hook.
		return manager.getCallState() != TelephonyManager.CALL_STATE_IDLE; 
	}
	
	public static boolean wasPhoneCallReceived() {
		return GlobalContext.getPreferences("PhoneCallChecker").getBoolean("ReceivedPhoneCall", false);
	}
	
	public static void clearPhoneCallReceived() {
		// commit writes before returning, unlike the apply used in onReceive.
		GlobalContext.getPreferences("PhoneCallChecker").edit().putBoolean("ReceivedPhoneCall", false).commit();
	}

}
