/*
 * Shows the offline download's notification progress and offers a cancel button. onResume starts a
 * loop that copies the notification view into the frame every second while
 * OfflineDownload.switcher is true. onPause removes the pending tick, so the loop runs only while
 * the activity is visible.
 */
package cn.com.fentara.android.browser.module.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import cn.com.fentara.android.browser.R;

/**
 * 离线下载进度：显示与通知相同的进度，可以取消下载
 */
public class OfflineActivity extends Activity {
	private Handler handler = new Handler();
	private ViewGroup progressFrame;

	private Runnable update = new Runnable() {
		public void run() {
			if (OfflineDownload.downloadNotification != null) {
				progressFrame.removeAllViews();
				// Each tick inflates a fresh copy of the notification layout and replaces the
				// previous one.
				progressFrame.addView(OfflineDownload.downloadNotification.contentView.apply(OfflineActivity.this, progressFrame));
			}
			if (OfflineDownload.switcher) {
				// Once switcher is false the loop ends and the last progress stays on screen.
				handler.postDelayed(this, 1000);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.offline_activity);
		progressFrame = (ViewGroup) findViewById(android.R.id.widget_frame);
		findViewById(android.R.id.button1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 下载结束后不再取消，以免影响下一次下载
				if (OfflineDownload.switcher) {
					Intent intent = new Intent(OfflineActivity.this, OfflineService.class);
					intent.putExtra("cancel", true);
					startService(intent);
				}
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		update.run();
	}

	@Override
	protected void onPause() {
		super.onPause();
		handler.removeCallbacks(update);
	}
}
