/*
 * Receives broadcasts and ignores them; onReceive returns at once.
 */
package com.fensanex.saad_lamjarred;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class SoundboardIntentReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// Intentionally does nothing
	}
}
