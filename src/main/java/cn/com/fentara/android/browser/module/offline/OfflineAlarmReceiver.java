/*
 * Turns each alarm broadcast into an OfflineService start with type AUTO; the download work itself
 * happens in the service, not in this receiver.
 */
package cn.com.fentara.android.browser.module.offline;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 离线下载定时器：启动一次自动下载
 */
public class OfflineAlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent i = new Intent(context, OfflineService.class);
		i.putExtra("type", OfflineService.AUTO);
		context.startService(i);
	}
}
