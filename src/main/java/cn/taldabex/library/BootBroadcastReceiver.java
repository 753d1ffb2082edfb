/*
 * Defines a broadcast receiver whose onReceive takes no action on any intent it is given.
 */
package cn.taldabex.library;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootBroadcastReceiver extends BroadcastReceiver {
 
 
	public void onReceive(Context arg0, Intent intent) {
		 
 
		
	}
 
}
