/*
 * Fetches a list of offline articles from OfflineApiService, downloads each article's zip package
 * and cover image, unpacks the packages into per-article folders and reports progress through one
 * shared status-bar notification. The constructor builds the notification and calls start(), which
 * fills the download list. downloading() must then be called to do the work, and it ends by
 * calling clear() to delete unpacked articles that are no longer in the list. The static switcher
 * and cancel flags are shared with the background threads: switcher keeps the network monitor
 * running and halts clear(), while cancel stops the loop and the current transfer and makes
 * notify() do nothing.
 */
package cn.com.fentara.android.browser.module.offline;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RemoteViews;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.ZipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class OfflineDownload {

	

	/** 每次读取字节数 */
	private static final int BUFFER = 8192;	
	/** 请求头中的User-Agent */
	private static final String USER_AGENT = Env.client + " " + Env.versionName;

	/**
	 * Sent to the server, but download() only decodes a gzip Content-Encoding; any other encoding
	 * is written to disk as received.
	 */
	private static final String ACCEPT_ENCODING = "gzip, deflate";
	/** 当前网络状态 */
	private int currentNetworkState = 0;

	/**
	 * Set by download() from staticCheckNetworkState() on each chunk; once false, the loop in
	 * downloading() takes no new articles and the final notice reports the network change.
	 */
	private boolean currentDownloadState = true;

	/** 初始化 */
	public OfflineDownload(Context context) {
		this.context = context.getApplicationContext();
		// Seeds the cached state that staticCheckNetworkState() reads until the monitor thread in
		// downloading() refreshes it.
		currentNetworkState = NetworkUtils.getNetworkState(this.context);
		// 获取系统通知管理器对象
		downloadNotificationManager = (NotificationManager) this.context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		// 创建通知对象downloadNotification
		downloadNotification = new Notification();

		// 进度条 加载offline_notification布局
		downloadNotification.contentView = new RemoteViews(
				this.context.getPackageName(), R.layout.offline_notification);
		// 到第一个OfflineActivity
		downloadContentIntent = new Intent(context, OfflineActivity.class);
		// SINGLE_TOP reuses an OfflineActivity already on top instead of stacking another one when
		// the notification is tapped.
		downloadContentIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// 传递信息 并跳转到目标activity
		downloadPendingIntent = PendingIntent.getActivity(this.context, 0,
				downloadContentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		// 设置通知图标及点击跳转
		downloadNotification.icon = R.drawable.app_download;
		downloadNotification.contentIntent = downloadPendingIntent;
		// The bar starts empty with a maximum of 100, matching the percent values passed to
		// notify().
		downloadNotification.contentView.setProgressBar(
				R.id.offline_notification_progressbar, 100, 0, false);
		// The article list is fetched synchronously, so construction blocks on the network calls.
		start();
	}

	/**
	 * Values for offlineType, which picks the rule used by staticCheckNetworkState().
	 */
	public static final int TYPE_AUTO = 0;
	public static final int TYPE_HAND = 1;
	public int offlineType = TYPE_AUTO;

	/**
	 * True while a fetch or download run is active; the monitor thread loops on it, and clear()
	 * stops deleting once it is set again.
	 */
	public static boolean switcher = false;
	/** 设置全局取消 */
	public static boolean cancel = false;
	private Context context;

	/** 设置唯一的通知管理器 */
	public static NotificationManager downloadNotificationManager = null;
	/** 设置唯一的通知 */
	public static Notification downloadNotification = null;
	/** 跳转到OfflineActivity的Intent */
	private Intent downloadContentIntent = null;
	/** 构造跳转目标页 */
	private PendingIntent downloadPendingIntent = null;
	/** 待下载的离线文章集合 */
	private List<OfflineZip> downloadList = null;
	/** 要下载的文件 */
	private File downloadFile = null;

	/**
	 * Created on the first download() call and reused, so the timeouts given then apply to every
	 * later request.
	 */
	private HttpClient httpClient;

	private Thread unzipThread = null;
	/**
	 * Ids whose zips are downloaded but not yet unpacked; it is also locked explicitly when a
	 * worker is started or the head is removed.
	 */
	private List<Long> unzipList = null;
	/**
	 * Counters reset at the start of each downloading() run for skipped, freshly downloaded and
	 * failed articles.
	 */
	private int oldDownloadCount = 0;
	private int newDownloadCount = 0;
	private int failDownloadCount = 0;

	/** 获取下载列表 */
	public void start() {
		switcher = true;
		notify("离线下载(正在获取文章列表...)", "准备中", 0);

		downloadList = new ArrayList<OfflineZip>();

		try {
			// Any exception from the channel or article calls ends the fetch, keeps whatever
			// entries were already added and resets switcher.
			List<Long> channels = OfflineApiService.getChannels();
			for (Long channelId : channels) {
				List<OfflineZip> articles = OfflineApiService.getArticleList(channelId);
				if (articles != null && articles.size() > 0) {
					downloadList.addAll(articles);
				}
			}

			// 列表不足35条时用第一条补足
			while (downloadList.size() > 0 && downloadList.size() < 35) {
				// With 3 articles, the first is appended 32 times to reach 35; an empty list stays
				// empty, so downloading() treats it as a failed fetch.
				downloadList.add(downloadList.get(0));
			}

		} catch (Exception e) {
			notify("离线下载", "获取离线文章列表失败", 100);
			e.printStackTrace();
			switcher = false;
		}

	}

	/** 下载文件 */
	public void downloading() {

		// Covers a failed or empty fetch; the failure notice appears only for manual runs.
		if (downloadList == null || downloadList.size() == 0) {
			if (OfflineService.type == OfflineService.HAND) {
				notify("离线下载", "获取离线文章列表失败.", 100);
			}
			return;
		}

		notify("离线下载(开始下载文章列表...)", "准备中", 0);

		oldDownloadCount = 0;
		newDownloadCount = 0;
		failDownloadCount = 0;
		// Refreshes the cached network state every 5 seconds until switcher is cleared at the end
		// of this method; download() reads that cached state on each chunk.
		new Thread() {
			public void run() {
				while (switcher) {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					dynamicCheckNetworkState();
				}
			}
		}.start();

		int size = downloadList.size();
		long preTime = System.currentTimeMillis();
		notify("离线下载(0/" + size + ")", "0%", 0);
		// A fresh queue per run, assigned before any id is queued because the unzip worker reads
		// this field.
		unzipList = Collections.synchronizedList(new ArrayList<Long>());
		for (int i = 0; i < size; i++) {
			if (!currentDownloadState)
				break;
			try {
				// Image caching failures are only logged and do not count against the article.
				if (downloadList.get(i).getImage() != null) {
					HttpUtils.downloadWithCache(downloadList.get(i).getImage(), 2, 86400 * 14, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			downloadFile = new File(Env.offlineZip + File.separator
					+ downloadList.get(i).getId() + ".zip");
			try {
				File metaFile = new File(Env.offlineUnZip + File.separator
						+ File.separator + downloadList.get(i).getId()
						+ File.separator + "meta.json");

				// indexOf returns the first equal entry, so a padded copy of the first article
				// (index 0 < i) is skipped instead of downloaded again.
				if (metaFile.exists() || downloadList.indexOf(downloadList.get(i)) < i) {
					// 离线文章已存在，或列表中已有同一篇（补足的重复项）
					oldDownloadCount++;
				} else {
					// 下载压缩包后加入解压队列
					download(downloadList.get(i).getUrl(), downloadFile, false);
					// The id is queued only after download() returns, so a failed or cancelled
					// transfer never reaches the worker; a new worker starts only when none is
					// alive and the run is not cancelled.
					synchronized (unzipList) {
						unzipList.add(downloadList.get(i).getId());
						if (!cancel && (unzipThread == null || !unzipThread.isAlive())) {
							unzipThread = new Thread() {
								@Override
								public void run() {
									// Always works on the head of the queue; the unzipThread ==
									// this test lets a replaced worker stop.
									while (unzipThread == this && unzipList != null && unzipList.size() > 0) {
										try {
											// 离线地址
											ZipUtils.unZipFolder(
													Env.offlineZip + File.separator + unzipList.get(0) + ".zip",
													Env.offlineUnZip + File.separator + File.separator + unzipList.get(0));
										} catch (Exception e) {
											e.printStackTrace();

										} finally {
											// The zip is deleted and the head removed even when
											// unpacking fails, so a bad package cannot stall the
											// queue.
											try {
												File f = new File(Env.offlineZip + File.separator + unzipList.get(0)
														+ ".zip");
												if (f != null && f.exists())
													f.delete();
											} catch (Exception e) {
												e.printStackTrace();
											}
											synchronized (unzipList) {
												unzipList.remove(unzipList.get(0));
												// 队列已空时本线程结束，之后加入的由新的解压线程处理
												if (unzipList.isEmpty()) {
													// This happens under the same lock the download loop
													// holds when it tests unzipThread, so an id queued
													// after this point starts a new worker.
													unzipThread = null;
												}
											}
										}
									}
								}
							};
							unzipThread.start();
						}
					}
					// Counted as soon as the download finishes, before unpacking is done.
					newDownloadCount++;
				}
			} catch (Exception e) {
				e.printStackTrace();
				failDownloadCount++;
				// Progress uses the zero-based index: at i = 7 of 35 the title reads 7/35 and 7 *
				// 100 / 35 = 20 percent.
				notify("离线下载(" + i + "/" + size + ")", i * 100 / size + "%", i * 100 / size);
			}

			if (cancel) {
				break;
			} else {
				// Refreshes the notification only after more than 8 ms have passed since the last
				// refresh.
				if ((System.currentTimeMillis() - preTime) > 8) {
					notify("离线下载(" + i + "/" + size + ")", i * 100 / size + "%", i * 100 / size);
					preTime = System.currentTimeMillis();
				}
			}
		}
		// 未被取消时提示下载结果
		if (!cancel) {
			// A network stop takes precedence over the success count in the final notice.
			if (!currentDownloadState) {
				if (OfflineService.type == OfflineService.HAND) {
					notify("离线下载", "网络设置更改,离线文章下载失败.", 100);
				}
			} else {
				if (newDownloadCount <= 0) {
					if (OfflineService.type == OfflineService.HAND) {
						notify("离线下载", "离线下载文章已经是最新.", 100);
					}
				} else {
					notify("离线下载", "离线下载成功,更新了" + newDownloadCount + "篇文章.", 100);
				}
			}
			if (OfflineService.type == OfflineService.AUTO) {

			} else if (OfflineService.type == OfflineService.HAND) {

			}
		}

		// Clearing switcher ends the monitor thread and lets clear() run; resetting cancel lets
		// the next run and notify() work again.
		switcher = false;
		cancel = false;
		// 清理不再使用的离线文章
		clear();
	}

	public void clear() {
		// Skipped when OfflineApiService has flagged an API error.
		if (!OfflineApiService.offlineApiException) {
			new Thread() {
				@Override
				public void run() {
					File[] files = Env.offlineUnZip.listFiles();
					// Each folder name is parsed as an article id and checked against downloadList
					// through OfflineZip's equals, using an instance with only the id set.
					for (File file : files) {
						// Stops early if a new run sets switcher, leaving the remaining folders
						// alone.
						if (switcher) {
							break;
						} else {
							OfflineZip offlineZip = new OfflineZip();
							offlineZip.setId(Long.valueOf(file.getName()));
							// 不在本次下载列表中的离线文章删除
							if (!downloadList.contains(offlineZip)) {
								FileUtils.delete(file);
							}
						}
					}
				};
			}.start();
		}
	}

	/**
	 * 更新进度状态栏信息
	 * 
	 * @param title
	 * @param progresstext
	 * @param progress
	 */

	public static void notify(String title, String progresstext, int progress) {
		// Does nothing after cancel, so late progress updates cannot re-post the notification that
		// cancel() removed.
		if (!cancel) {
			// 设置图标中的标题及进度信息
			downloadNotification.contentView.setTextViewText(R.id.offline_notification_title, title);
			downloadNotification.contentView.setTextViewText(R.id.offline_notification_progresstext, progresstext);
			// 设置图标中的滚动条信息
			if (progress != 100) {
				downloadNotification.contentView.setProgressBar(R.id.offline_notification_progressbar,
						100, progress, false);
			} else {
				downloadNotification.contentView
						.setViewVisibility(R.id.offline_notification_progressblock, View.GONE);
			}

			// 更新通知图标
			if ((OfflineService.type == OfflineService.AUTO) && progress != 100) {

			} else {
				// Posted with id 0, the id cancel() removes; in AUTO mode only the completion
				// message (progress 100) is posted.
				downloadNotificationManager.notify(0, downloadNotification);
			}
		}
	}

	/**
	 * 从url地址下载文件
	 * 
	 * @param url
	 *            地址
	 * @param target
	 *            保存文件对象
	 * @param isAppended
	 *            是否继续下载
	 * @return 下载大小
	 */
	public long download(String url, File target, boolean isAppended)
			throws Exception {
		int currentSize = 0;
		long size = -1;
		// 如果文件存在，且不继续下载，则删除文件
		if (!isAppended && target.exists() && target.isFile()) {
			// Without appending, an earlier partial file is removed so the output stream starts
			// fresh.
			target.delete();
		}

		// 如果需要继续下载，则获取已下载文件大小
		if (isAppended && target.exists()) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(target);
				currentSize = fis.available();
			} catch (IOException e) {
				throw e;
			} finally {
				if (fis != null) {
					fis.close();
				}
			}
		}

		// 读取
		InputStream is = null;
		FileOutputStream fos = null;
		HttpGet httpGet = new HttpGet(url);
		httpGet.addHeader("User-Agent", USER_AGENT);
		httpGet.addHeader("Accept-Encoding", ACCEPT_ENCODING);
		Header header = null;
		if (currentSize > 0) {
			// Asks the server to resume after the bytes already on disk.
			httpGet.addHeader("RANGE", "bytes=" + currentSize + "-");
		}
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, 30000);
		HttpConnectionParams.setSoTimeout(params, 60000);
		if (httpClient == null) {
			httpClient = new DefaultHttpClient(params);
		}
		// 获取输入流
		try {
			HttpResponse hr = httpClient.execute(httpGet);
			// Only a 200 response is read; any other status leaves size at -1, which leads to the
			// exception below.
			if (hr.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = hr.getEntity().getContent();
				// 压缩处理
				header = hr.getFirstHeader("Content-Encoding");
				if (header != null) {
					if (header.getValue().equalsIgnoreCase("gzip")) {
						is = new GZIPInputStream(is);
					}

				}
				fos = new FileOutputStream(target, isAppended);
				byte[] buffer = new byte[BUFFER];
				int next = -1;
				size = 0;
				while ((next = is.read(buffer)) > 0) {
					// Uses the cached network state; a failure also clears currentDownloadState,
					// so downloading() stops after this article.
					currentDownloadState = staticCheckNetworkState();
					if (!currentDownloadState)
						throw new Exception("Download file interrupted: " + url);
					fos.write(buffer, 0, next);
					fos.flush();
					size += next;
					// 全局取消
					if (cancel)
						throw new Exception("Download file cancelled: " + url);
				}
				if (size < 0) {
					size = 0;
				}
			}
		} finally {
			// Streams are closed even when the transfer throws, and any partial file is left on
			// disk.
			if (fos != null) {
				fos.close();
			}
			if (is != null) {
				is.close();
			}
		}
		if (size < 0) {
			throw new Exception("Download file fail: " + url);
		}

		return size;
	}

	public boolean staticCheckNetworkState() {
		boolean state = false;

		// Auto mode needs the "wifi" setting and network state 1, while "close_offline" or any
		// other setting blocks it. Manual mode accepts any nonzero state, and any other
		// offlineType returns false.
		if (offlineType == TYPE_AUTO) {
			if ("close_offline".equals(Env.OFFLINE_SETTING)) {
				state = false;
			} else if ("wifi".equals(Env.OFFLINE_SETTING) && currentNetworkState == 1) {
				state = true;
			} else {
				state = false;
			}
		} else if (offlineType == TYPE_HAND) {
			if (currentNetworkState != 0) {
				state = true;
			}
		}

		return state;
	}

	public boolean dynamicCheckNetworkState() {
		// Refreshes the cached state, calls MoreSettingActivity.findNetworkStatus(), then applies
		// the static rule.
		currentNetworkState = NetworkUtils.getNetworkState(context);
		MoreSettingActivity.findNetworkStatus();
		return staticCheckNetworkState();
	}

	public static void clearOfflineCache() {
		// Each offline folder is passed to FileUtils.deleteDirectory only if it exists and is a
		// directory.
		if (Env.offlineZip.exists() && Env.offlineZip.isDirectory()) {
			FileUtils.deleteDirectory(Env.offlineZip, false);
		}

		if (Env.offlineUnZip.exists() && Env.offlineUnZip.isDirectory()) {
			FileUtils.deleteDirectory(Env.offlineUnZip, false);
		}
	}

	public static void cancel() {
		// The flag is set first so notify() stops posting; then notification id 0 is removed, and
		// the running loop and download() stop when they next check the flag.
		cancel = true;
		downloadNotificationManager.cancel(0);
	}

}
