/*
 * Receives broadcasts and only logs each one; it reads nothing from the intent and starts no work.
 */
package com.drateno.android.smart_polly.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drateno.android.sdk.kit.YLog;

public class SmartPollyPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		YLog.i("[SmartPollyPushReceiver]", "onReceive");
	}

}
