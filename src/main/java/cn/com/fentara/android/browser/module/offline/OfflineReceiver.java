/*
 * Whenever a broadcast arrives, re-arms the repeating alarm through OfflineService.startAlarm and
 * starts OfflineService with type AUTO.
 */
package cn.com.fentara.android.browser.module.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OfflineReceiver extends BroadcastReceiver{

	@Override
	public void onReceive(Context context, Intent intent) {
		OfflineService.startAlarm(context);
		Intent i = new Intent(context, OfflineService.class);
		i.putExtra("type", OfflineService.AUTO);
		context.startService(i);
	}

}
