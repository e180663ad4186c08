/*
 * Polls for push messages and posts one notification per message. startAlarm has AlarmManager
 * start this service every 30 minutes. Each start fetches, on a worker thread, everything newer
 * than the latestTime saved in the message preferences, then advances that time and stops.
 */
package cn.com.fentara.android.common.service;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.MainActivity;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.PreferencesUtils;

/**
 * 推送消息：定时向服务器取latestTime之后的消息，每条显示为一个通知
 */
public class MessageService extends Service {
	/**
	 * 30 × 60 × 1000 = 1,800,000 ms, i.e. 30 minutes.
	 */
	private static final long INTERVAL = 30 * 60 * 1000;

	public static void startAlarm(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC_WAKEUP wakes the device, and the first run fires right away.
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), INTERVAL, getSender(context));
	}

	public static void stopAlarm(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		alarm.cancel(getSender(context));
	}

	private static PendingIntent getSender(Context context) {
		// Uses the same request code and intent each time, so stopAlarm gets the PendingIntent
		// that startAlarm set and can cancel it.
		return PendingIntent.getService(context.getApplicationContext(), 0, new Intent(context, MessageService.class), 0);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			@Override
			public void run() {
				receiveMessages();
				// stopSelf(startId) stops the service only if no newer start arrived in the
				// meantime.
				stopSelf(startId);
			}
		}.start();
		return START_NOT_STICKY;
	}

	private void receiveMessages() {
		// 0L picks the long overload of getPreference; on the first run the fetch starts from 0.
		long latestTime = PreferencesUtils.getPreference(this, "message", "latestTime", 0L);
		try {
			JSONArray messages = new JSONObject(HttpUtils.invokeText(Config.getInterface("intf-message")
					+ "?latestTime=" + latestTime)).getJSONArray("messages");
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			SimpleDateFormat format = new SimpleDateFormat("HH:mm");
			for (int i = 0; i < messages.length(); i++) {
				JSONObject message = messages.getJSONObject(i);
				long time = message.getLong("time");
				Notification notification = new Notification();
				notification.icon = R.drawable.app_download;
				notification.tickerText = getString(R.string.hit_push_message);
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentView = new RemoteViews(getPackageName(), R.layout.message_notification);
				notification.contentView.setTextViewText(R.id.message_title, message.getString("title"));
				notification.contentView.setTextViewText(R.id.message_text, message.getString("text"));
				// time is in milliseconds and is shown as HH:mm in the device's time zone.
				notification.contentView.setTextViewText(R.id.message_time, format.format(new Date(time)));
				notification.contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
				// The message id is the notification id, so a message fetched again replaces its
				// earlier notification.
				manager.notify(message.getInt("id"), notification);
				latestTime = Math.max(latestTime, time);
			}
			// Saved only after every message is shown: e.g. a stored 100 with messages at 150 and
			// 120 saves 150. Any failure skips the save, so the next run asks from the old time
			// again.
			PreferencesUtils.setPreferences(this, "message", "latestTime", latestTime);
		} catch (Exception e) {
			Log.w(Env.logTagPrefix + "MessageService", "messages", e);
		}
	}
}
