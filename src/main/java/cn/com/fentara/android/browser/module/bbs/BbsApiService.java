/*
 * Client for the forum service: builds and keeps the forum tree, fetches topic lists, uploads
 * images and posts topics or replies over one shared HttpClient. One instance is handed out by
 * getInstance, which also stores the application context used for file and asset reads and counts
 * its own calls. getRootForum parses the forum JSON from a local file, the HTTP cache or a bundled
 * asset, numbers each node through getNextIndex, and keeps the tree once parsing succeeds; lookups
 * then walk that tree recursively. Posting and upload methods return a two-element array of status
 * code and message.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.content.Context;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.model.Forum;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bbs api服务类，负责发布行为
 * 
 */
public class BbsApiService {
	/**
	 * The endpoint URLs are filled once from Config by the static initializer below, when the
	 * class is first loaded; getTopicFromSpecialForum treats a null topics URL as no result.
	 */
	private static String GET_ALL_FORUM_URL;

	private static String GET_FORUM_TOPICS_URL;

	private static String UPLOAD_PICTURE_URL;

	private static String POST_NEW_TOPIC_URL;

	private static String REPLY_THE_TOPIC_URL;

	private static Context appContext = null;// 上下文
	/**
	 * Counter that hands out node indexes; it is never reset, so indexes keep rising across
	 * re-reads and new instances.
	 */
	private static Long index = 0L;
	/**
	 * Counts getInstance calls since the instance was created; getRootForum starts the background
	 * refresh only while it equals 1, and a failed refresh sets it back to 0.
	 */
	private static int executeCount = 0;
	private static BbsApiService instance = null;
	private Forum rootForum = null;// 用来保存频道树
	private HttpParams httpParams = null;
	private HttpClient client = null;

	static {
		GET_ALL_FORUM_URL=Config.getInterface("intf-bbs-get-all-forums");
		GET_FORUM_TOPICS_URL=Config.getInterface("intf-bbs-get-topics");
		UPLOAD_PICTURE_URL=Config.getInterface("intf-bbs-upload-image");
		POST_NEW_TOPIC_URL=Config.getInterface("intf-bbs-post");
		REPLY_THE_TOPIC_URL=Config.getInterface("intf-bbs-reply");
	}
	
	private BbsApiService() {
		
		httpParams = new BasicHttpParams();
		// A 10 s connect timeout and a 40 s read timeout, shared by every request made through
		// this instance.
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 40000);
		client = new DefaultHttpClient(httpParams);
	}

	/**
	 * Each call replaces the stored context with the application context and increments
	 * executeCount, which is reset to 0 when a new instance is created, so the first call leaves
	 * it at 0 and the second at 1.
	 */
	public static BbsApiService getInstance(Context context) {
		appContext = context.getApplicationContext();
		executeCount++;
		if (instance == null) {
			executeCount = 0;
			instance = new BbsApiService();
		}
		return instance;
	}

	public void dispose() {
		// Only clears the static reference; the next getInstance builds a new client and an empty
		// tree, while index keeps counting.
		instance = null;
	}

	/**
	 * On any failure an empty Forum is returned and rootForum stays null, so the next call tries
	 * again.
	 */
	public synchronized Forum getRootForum() {// 多个线程同时首次读取时只读取一次，索引一致
		Forum forum = rootForum;
		if (forum == null) {
			forum = new Forum();
			String jsonStr = null;
			try {
				jsonStr = this.getAllForums();
				// If the text is null or has no braces, this line throws and the catch below
				// handles it.
				JSONObject json = new JSONObject(jsonStr.substring(jsonStr.indexOf("{"),
						jsonStr.lastIndexOf("}") + 1));// 将joson处理一下，避免获取到错误的数据
				readForumJson(json, forum);
				rootForum = forum;// 读取成功才保存频道树，失败时下次重新读取
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}

		// 第二次获取实例后，在后台更新本地保存的频道树
		if (executeCount == 1) {
			// Runs whenever executeCount is 1 at this point, so repeated getRootForum calls can
			// start it again until another getInstance raises the count; it copies the downloaded
			// tree to bbs.config, which getAllForums reads first next time, while the tree already
			// in memory stays as is.
			new Thread() {
				@Override
				public void run() {
					try {
						File latestBbsConfig = HttpUtils.downloadWithCache(GET_ALL_FORUM_URL,
								2, 3600, false);

						FileUtils.copyFile(latestBbsConfig, new File(appContext.getFilesDir() + File.separator
								+ "bbs.config"));
					} catch (Exception e) {
						// Resetting to 0 stops further refreshes until the next getInstance call
						// raises the count to 1.
						executeCount = 0;
						e.printStackTrace();
					}
				}
			}.start();
		}
		return forum;

	}

	/**
	 * 获取频道树
	 * 
	 * @return
	 */
	public String getAllForums() {
		// Sources are tried in order: the refreshed bbs.config in app files, then the tree URL
		// through HttpUtils when it reports a cached entry, then the bundled asset; any exception
		// falls back to the asset, and null is returned only if that read fails too.
		String result = null;
		try {
			File file = new File(appContext.getFilesDir() + File.separator + "bbs.config");
			if (file.exists()) {
				result = FileUtils.readTextFile(file);
				return result;
			} else if (HttpUtils.getCacheIgnoreExpire(GET_ALL_FORUM_URL) != null) {
				result = FileUtils.readTextFile(HttpUtils.downloadWithCache(GET_ALL_FORUM_URL,
						1, 3600, false));
				return result;
			} else {
				result = FileUtils.readTextInputStream(appContext.getAssets().open("bbs.config"));
				return result;
			}
		} catch (Exception e) {
			try {
				result = FileUtils.readTextInputStream(appContext.getAssets().open("bbs.config"));
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取某一个版块下的所有主贴
	 * 
	 * @param forumId
	 *            版块ID
	 * @param pageSize
	 *            每页显示多少条主贴
	 * @param pageNo
	 *            第多少页
	 * @return
	 */
	public String getTopicFromSpecialForum(long forumId, int pageSize, int pageNo) {
		// The forum id is appended directly to the base URL, and paging is added only for pageSize
		// > 0, e.g. forum 12, size 20, page 2 gives base + "12?pageSize=20&pageNo=2". Returns null
		// when the URL is unset or the download or read fails.
		String result = null;
		if (GET_FORUM_TOPICS_URL != null) {
			StringBuilder sb = new StringBuilder(GET_FORUM_TOPICS_URL);
			sb.append(forumId);
			if (pageSize > 0) {
				sb.append("?pageSize=");
				sb.append(pageSize);
				sb.append("&pageNo=");
				sb.append(pageNo);
			}

			try {
				result = FileUtils.readTextFile(HttpUtils.downloadWithCache(sb.toString(),
						2, 0, false));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Same as the paging variant, but the filter text is appended as given and only together with
	 * paging, so pageSize 0 drops the filter as well.
	 */
	public String getTopicFromSpecialForum(long forumId, String filter, int pageSize, int pageNo) {
		String result = null;
		if (GET_FORUM_TOPICS_URL != null) {
			StringBuilder sb = new StringBuilder(GET_FORUM_TOPICS_URL);
			sb.append(forumId);
			if (pageSize > 0) {
				sb.append("?filter=");
				sb.append(filter);
				sb.append("&pageSize=");
				sb.append(pageSize);
				sb.append("&pageNo=");
				sb.append(pageNo);
			}

			try {
				result = FileUtils.readTextFile(HttpUtils.downloadWithCache(sb.toString(),2, 0, false));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * 获取某一个版块下的所有主贴
	 * 
	 * @param forumId
	 *            版块ID
	 * @return
	 */
	public String getTopicFromSpecialForum(int forumId) {
		// Passes pageSize 0 so the URL carries no query string.
		return getTopicFromSpecialForum(forumId, 0, 0);
	}

	/*
	 * 上传图片
	 */
	public String[] uploadPicture(File picture, String sessionId) {
		// On status "0" the message is the URL of the first file in the response.
		return uploadFileWithPost(UPLOAD_PICTURE_URL, picture, sessionId);
	}

	/*
	 * 发新帖
	 */
	public String[] postNewTopic(int forumId, String title, String message, String sessionId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("message", message));
		params.add(new BasicNameValuePair("agent", "2"));
		// The forum id is appended to the post URL. On status "0" the JSON body's Location value
		// replaces the message; if parsing fails, the raw body stays.
		String[] result = getContentWithPost(POST_NEW_TOPIC_URL + forumId, sessionId, params);
		try {
			if ("0".equals(result[0])) {
				result[1] = new JSONObject(result[1]).getString("Location");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/*
	 * 回帖
	 */
	public String[] replyTheTopic(int topicId, String message, String sessionId) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("message", message));
		params.add(new BasicNameValuePair("agent", "2"));
		// The topic id is appended to the reply URL, and the response body is returned unparsed.
		return getContentWithPost(REPLY_THE_TOPIC_URL + topicId, sessionId, params);
	}

	/**
	 * 根据urL格式提取topicId
	 * 
	 * @param topicUri
	 *            帖子链接
	 * @return
	 */
	public String getTopicId(String topicUri) {
		// All matches are scanned and the last one is kept, e.g. "a/topic-12.html?b=topic-34.html"
		// gives "34"; with no match the result is null, and a null uri throws
		// NullPointerException.
		String result = null;
		Pattern pattern = Pattern.compile("topic-(\\d+)\\.html");
		Matcher matcher = pattern.matcher(topicUri);
		while (matcher.find()) {
			result = matcher.group(1);
		}
		return result;
	}

	/**
	 * Status "0" means 200 or 201, with the body as message; "1" means 408 or an IOException; "2"
	 * means any other exception; "" with an empty message means any other HTTP status. The session
	 * id is sent as a cookie only when non-null.
	 */
	private String[] getContentWithPost(String uri, String sessionId, List<NameValuePair> params) {
		String status = "";
		String message = "";
		
		HttpPost post = new HttpPost(uri);
		if (sessionId != null)
			post.addHeader("Cookie", "common_session_id=" + sessionId);
		try {
			if (params != null)
				post.setEntity(new UrlEncodedFormEntity(params, HTTP.UTF_8));
			HttpResponse response = client.execute(post);
			int responseStatusCode = response.getStatusLine().getStatusCode();
			if (responseStatusCode == HttpStatus.SC_CREATED || responseStatusCode == HttpStatus.SC_OK) {
				status = "0";
				message = EntityUtils.toString(response.getEntity());
			} else if (responseStatusCode == HttpStatus.SC_REQUEST_TIMEOUT) {
				status = "1";
			}
		} catch (IOException e) {
			status = "1";
			e.printStackTrace();
		} catch (Exception e) {
			status = "2";
			e.printStackTrace();
		} finally {
			// Aborting in finally releases the connection whether or not the body was read, so the
			// shared client can serve the next request.
			post.abort();
		}

		return new String[] { status, message };
	}

	private String[] uploadFileWithPost(String uri, File file, String sessionId) {
		String status = "";
		String message = "";
		
		HttpPost post = new HttpPost(uri);
		// Expect: 100-continue is turned off, so the multipart body is sent at once.
		post.getParams().setBooleanParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
		if (sessionId != null)
			post.addHeader("Cookie", "common_session_id=" + sessionId);
		try {
			MultipartEntity multipartEntity = new MultipartEntity();
			multipartEntity.addPart("file", new FileBody(file));
			post.setEntity(multipartEntity);
			HttpResponse response = client.execute(post);
			// Success here needs exactly 200 and a non-empty "files" array; 201, or 200 with an
			// empty array, leaves status "". Failure codes map as in getContentWithPost.
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				JSONObject jsonObject = new JSONObject(EntityUtils.toString(response.getEntity()));
				JSONArray jsonArray = jsonObject.getJSONArray("files");
				if (jsonArray.length() > 0) {
					status = "0";
					message = jsonArray.getJSONObject(0).getString("url");
				}

			} else if (response.getStatusLine().getStatusCode() == HttpStatus.SC_REQUEST_TIMEOUT) {
				status = "1";
			}
		} catch (IOException e) {
			status = "1";
			e.printStackTrace();
		} catch (Exception e) {
			status = "2";
			e.printStackTrace();
		} finally {
			post.abort();
		}
	
		return new String[] { status, message };
	}

	/**
	 * The lock is on the class, so indexes stay unique across threads and instances; the first
	 * value is 1.
	 */
	public static synchronized long getNextIndex() {
	    return ++index;
	}

	/**
	 * 频道树的数据
	 * 
	 * @param json
	 * @param forum
	 * @throws Exception
	 */
	private void readForumJson(JSONObject json, Forum forum) throws Exception {
		// Each node is read from its "me" array as id, name and optional logo, and is indexed
		// before its hot entries and children, e.g. a root with one hot entry and one child takes
		// 1, 2, 3 on a fresh counter. Hot entries are leaves, and only "children" recurses. A
		// missing "me" or a null child throws and aborts the whole tree.
		forum.setPid(json.getJSONArray("me").getLong(0));
		forum.setPname(json.getJSONArray("me").getString(1));
		forum.setLogo(json.getJSONArray("me").optString(2));
		forum.setIndex(getNextIndex());

		JSONArray hotJsonArray = json.optJSONArray("hot");
		if (hotJsonArray != null) {
			List<Forum> hotForums = new ArrayList<Forum>();
			for (int i = 0; i < hotJsonArray.length(); i++) {
				Forum hotForum = new Forum();
				hotForum.setPid(hotJsonArray.getJSONArray(i).getLong(0));
				hotForum.setPname(hotJsonArray.getJSONArray(i).getString(1));
				hotForum.setLogo(hotJsonArray.getJSONArray(i).optString(2));
				hotForum.setIndex(getNextIndex());
				hotForums.add(hotForum);
			}
			forum.setHots(hotForums);
		}

		JSONArray childrenJsonArray = json.optJSONArray("children");
		if (childrenJsonArray != null) {
			List<Forum> childrenForums = new ArrayList<Forum>();
			for (int i = 0; i < childrenJsonArray.length(); i++) {
				Forum childrenForum = new Forum();
				readForumJson(childrenJsonArray.optJSONObject(i), childrenForum);
				childrenForums.add(childrenForum);
			}
			forum.setChildren(childrenForums);
		}
	}

	/**
	 * 通过下标获取子频道
	 * 
	 * @param id
	 * @param forum
	 * @return
	 */
	public List<Forum> getChildrenForums(long id, Forum forum) {
		List<Forum> result = null;
		// This matches the index from getNextIndex, not the forum id. The search is depth-first
		// and stops at the first subtree giving non-null; a matched node without children yields
		// null, so the search goes on among its siblings.
		if (forum.getIndex() == id) {
			result = forum.getChildren();
		} else if (forum.getChildren() != null) {
			for (Forum childrenF : forum.getChildren()) {
				result = getChildrenForums(id, childrenF);
				if (result != null) {
					break;
				}
			}
		}

		return result;
	}
	/**
	 * 通过板块ID，获取频道树中对应的频道
	 * @param forumId 频道ID
	 * @param forum
	 * @return
	 */
	public Forum getForumById(long forumId, Forum forum) {
		Forum result = null;
		// This compares the forum id depth-first through children only, so hot entries are never
		// searched; it returns the first match or null.
		if (forum.getPid() == forumId) {
			result = forum;
		} else if (forum.getChildren() != null) {
			for (Forum childrenF : forum.getChildren()) {
				result = getForumById(forumId, childrenF);
				if (result != null)
					break;
			}
		}
		return result;
	}
	/**
	 * 通过板块ID获取对应频道
	 * @param id
	 * @return
	 */
	public Forum getForumById(long id) {
		// Goes through getRootForum, so the first call may load and parse the whole tree.
		return getForumById(id,getRootForum());
	}
}
