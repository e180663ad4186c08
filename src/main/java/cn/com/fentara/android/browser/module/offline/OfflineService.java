/*
 * Schedules and runs offline article downloads. startAlarm sets a repeating RTC_WAKEUP broadcast
 * to OfflineAlarmReceiver. onStartCommand handles "cancel" and "type" (HAND or AUTO) extras: it
 * takes a partial wake lock, then cancels, re-shows a running download, or starts an
 * OfflineThread. The thread checks the network and external storage, then runs an OfflineDownload;
 * an AUTO run only downloads once more than 240 minutes have passed since preDownloadTime. The
 * static fields type, preDownloadTime and wakeLock are shared with the thread, whose finally block
 * resets type to AUTO, clears the download flags and releases the wake lock.
 */
package cn.com.fentara.android.browser.module.offline;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.os.PowerManager;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.NetworkUtils;

import java.util.Date;

public class OfflineService extends Service {

	private static final String TAG = OfflineService.class.getSimpleName();
	/** 定时检查间隔 10分钟 */
	public static final long intervalAlarmTime = 1000 * 60 * 10;

	/** 距上次下载的间隔 60 * 4 分钟 */
	public static final long intervalDownloadTime = intervalAlarmTime * 24;

	/** 上次下载数据的时间 */
	public static long preDownloadTime;

	/** 需要唤醒相关服务 */
	public static PowerManager.WakeLock wakeLock = null;

	/** 手动 */
	public static final int HAND = 0;
	/** 自动 */
	public static final int AUTO = 1;

	public static int type;
	/** 标志 */
	private boolean cancel;

	private OfflineThread offlineThread = null;

	long currentTime = 0l;
	/** 创建今日日期 */
	Date currentDate = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 重写onCreate方法
	@Override
	public void onCreate() {
		super.onCreate();
		// preDownloadTime starts at creation time, so the first AUTO run after the service is
		// created waits out the full 240 minutes.
		Config.initWithoutNetwork(getApplicationContext());
		/** 第一次进入时获取系统时间 */
		preDownloadTime = System.currentTimeMillis();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent == null) {
			/** 服务被系统重启时intent为空 */
			return super.onStartCommand(intent, flags, startId);
		}
		// The lock is static and is only taken when none is held; it is released in the thread's
		// finally block.
		acquireWakeLock(this);
		try {
			cancel = intent.getBooleanExtra("cancel", false);
		} catch (Exception e) {
			e.printStackTrace();
			cancel = false;
			return super.onStartCommand(intent, flags, startId);
		}

		// 设置全局取消线程
		if (cancel) {
			// The thread's finally block later resets OfflineDownload.cancel to false.
			OfflineDownload.cancel();
			return super.onStartCommand(intent, flags, startId);
		}

		// A download is already flagged as running, so no second thread starts; a manual request
		// only shows the toast again and re-posts notification 0.
		if (OfflineDownload.switcher) {
			if (intent.getIntExtra("type", AUTO) == HAND) {
				type = intent.getIntExtra("type", AUTO);
				Toast.makeText(getApplicationContext(), "正在下载中...",
						Toast.LENGTH_SHORT).show();
				// 重新显示下载通知
				OfflineDownload.downloadNotificationManager.notify(0,
						OfflineDownload.downloadNotification);
			}
			return super.onStartCommand(intent, flags, startId);
		}

		type = intent.getIntExtra("type", AUTO);
		if (type == HAND) {
			Toast.makeText(getApplicationContext(), "准备离线下载文章...",
					Toast.LENGTH_SHORT).show();
		}

		// The download runs on its own thread because onStartCommand runs on the main thread.
		offlineThread = new OfflineThread();
		offlineThread.start();

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * 不阻断CPU运行。防止自动下载过程中休眠，发生异常。
	 * 
	 * @param context
	 */
	public static void acquireWakeLock(Context context) {
		if (wakeLock == null) {
			PowerManager powerManager = (PowerManager) context
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
					TAG);
			wakeLock.acquire();
		}
	}

	/**
	 * 释放锁
	 */
	public static void releaseWakeLock() {
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
			wakeLock = null;
		}
	}

	/**
	 * 启动定时服务
	 * 
	 * @param context
	 */
	public static void startAlarm(Context context) {
		AlarmManager alarm = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, OfflineAlarmReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(
				context.getApplicationContext(), 0, i, 0);
		// Cancelling first means repeated calls, such as from OfflineReceiver, leave a single
		// alarm; it fires at once and then every 10 minutes.
		alarm.cancel(sender);
		alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
				intervalAlarmTime, sender);
	}

	/** 取消定时服务 */
	public static void stopAlarm(Context context) {
		AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// This PendingIntent matches the one from startAlarm (same request code 0 and receiver
		// class), so cancel removes that alarm.
		alarm.cancel(PendingIntent.getBroadcast(context.getApplicationContext(), 0, new Intent(context, OfflineAlarmReceiver.class), 0));
	}

	/** 自动下载离线文章线程 */
	class OfflineThread extends Thread {
		@Override
		public void run() {
			try {
				// 判断网络
				if (NetworkUtils.getNetworkState(getApplicationContext()) == 0) {
					return;
				}
				if (!Environment.getExternalStorageState().equals(
						Environment.MEDIA_MOUNTED)) {
					// 未找到存储卡
					return;
				}
				/** 设置今日时间 */
				currentTime = System.currentTimeMillis();
				currentDate = new Date(currentTime);

				// 刷新网络设置状态
				MoreSettingActivity.findNetworkStatus();

				// 自动下载时，当前系统时间 - 上次下载时间 > 设置的下载间隔
				if (type == AUTO
						&& (System.currentTimeMillis() - preDownloadTime) > intervalDownloadTime) {
					// With the close_offline setting, automatic runs download nothing, while
					// manual runs still do.
					if ("close_offline".equals(Env.OFFLINE_SETTING)) {
						return;
					}
					if (!OfflineDownload.switcher) {
						OfflineDownload downloadManager = new OfflineDownload(
								OfflineService.this);
						// 0自动
						downloadManager.offlineType = OfflineDownload.TYPE_AUTO;
						try {
							downloadManager.downloading();
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							OfflineDownload.switcher = false;
						}
					}
				} else if (type == HAND) {
					OfflineDownload downloadManager = new OfflineDownload(
							OfflineService.this);
					// 1手动
					downloadManager.offlineType = OfflineDownload.TYPE_HAND;
					try {
						downloadManager.downloading();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						OfflineDownload.switcher = false;
					}
				} else {
					// 未到自动下载的间隔：上次下载时间不变
					return;
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				OfflineDownload.switcher = false;
				type = AUTO;

				// 重置全局取消标志
				OfflineDownload.cancel = false;
				releaseWakeLock();
			}
			// This is reached after any attempted download, even one that threw, so the next AUTO
			// download waits another 240 minutes; the early returns above skip it.
			preDownloadTime = System.currentTimeMillis();
		}
	}
}
