package cn.com.fentara.android.browser.module.product;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.bbs.BbsTopicListActivity;
import cn.com.fentara.android.browser.utils.ChannelUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.PreferencesUtils;
import cn.com.fentara.android.common.utils.RegexUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import java.net.URLDecoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class ProductDetailActivity extends BaseActivity {
	
	private static final String TAG = Env.logTagPrefix + ProductDetailActivity.class.getSimpleName();
	
	private WebView webView;
	private ProgressBar progressBar;
	
	/**
	 * Last URL seen by shouldOverrideUrlLoading. The call dialog's confirm button reads it when
	 * tapped, so the number dialed comes from this field at click time, not from the URL captured
	 * when the dialog opened.
	 */
	private String pcActionUrl;	
	
	/**
	 * Filled by JSInterface.extractImageList. It stays null until a picture page reports at least
	 * one image, and the libimages- branch checks for that before opening the gallery.
	 */
	private String[] images;
	
	/**
	 * Product page URL without a query string. It marks the main page for the back button and
	 * supplies the host for the same-site check.
	 */
	private String intoUrl = "";
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_activity);
		
		// The product id is appended directly to the base URL, e.g. id "123" gives base + "123".
		final String productId = getIntent().getExtras().getString("id");
		if (Config.WEBSITE == 2) {
			intoUrl = ProductApiService.GET_PRODUCT_DETAILS_URL + productId;
		} else {
			intoUrl = Config.getInterface("intf-product-page") + productId;
			
		}
		// -1 means no area is stored, so the cached city name is sent instead. For example, areaId
		// 3 gives intoUrl + "?areaId=3".
		int areaId = PreferencesUtils.getPreference(this, "article", "areaId", -1);
		String url;
		if (areaId == -1) {
			url = intoUrl + "?areaName=" + ChannelUtils.getCacheCity();
		} else {
			url = intoUrl + "?areaId=" + areaId;
		}
		
		ImageButton backButton = (ImageButton)findViewById(R.id.product_detail_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// If the current history entry begins with intoUrl, the main page is showing
					// with any query and back leaves the activity. Otherwise the main page is
					// reloaded with the current area instead of stepping back through WebView
					// history. Any exception, such as having no current item, also leaves.
					String url = webView.copyBackForwardList().getCurrentItem().getUrl();
					if (url == null) {
						onBackPressed();
					} else if (url.startsWith(intoUrl)) {
						 // is main page
						onBackPressed();
					} else {
						int areaId = PreferencesUtils.getPreference(ProductDetailActivity.this, "article", "areaId", -1);
						webView.loadUrl(intoUrl + (areaId == -1 ? "?areaName=" + ChannelUtils.getCacheCity() : "?areaId=" + areaId));
					}
				} catch (Exception e) {
					e.printStackTrace();
					onBackPressed();
				}
			
				
			}
		});
		
		progressBar = (ProgressBar)findViewById(R.id.product_detail_progress);
		webView = (WebView)findViewById(R.id.product_detail_browser);
		webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NORMAL);
		// JavaScript is needed for the page's scripts and for the "jsInterface" bridge. That
		// bridge name must match the javascript: call in onPageFinished.
		settings.setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new JSInterface(), "jsInterface");
		webView.setWebViewClient(new WebViewClient() {			
			
			@Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
				pcActionUrl = url;
				// URIs that URIUtils recognises are dispatched first, so they take precedence over
				// every pcaction prefix below.
				if (URIUtils.hasURI(url)) {
					URIUtils.gotoURI(url, ProductDetailActivity.this);
				} else if (url.startsWith("pcaction://webview_pic/")) {
					 // handle pcaction://webview_pic/%s
					try {
						String modelId = url.replace("pcaction://webview_pic/", "");
						if (modelId != null) {
							Intent intent = new Intent(ProductDetailActivity.this, PictureListActivity.class);						
							intent.putExtra("id", Long.parseLong(modelId));
							intent.putExtra("type", "modelId");
							ProductDetailActivity.this.startActivity(intent);
						}						
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(url.startsWith("pcaction://webview_pconline_star")){
					showRateDialog();
				} else if(url.startsWith("pcaction://webview_bbs/pcauto?json=")){
					String jsonString = url.replace("pcaction://webview_bbs/pcauto?json=", "");
					try {
						// The payload is URL-encoded JSON. A bbsId of 0 shows a toast instead, and
						// a missing bbsId throws and is swallowed.
						JSONObject json = decodeJsonString(jsonString);
						if (json.getLong("bbsId") != 0) {
							Intent intent = new Intent(ProductDetailActivity.this, BbsTopicListActivity.class);
							intent.putExtra("id", Long.toString(json.getLong("bbsId")));
							ProductDetailActivity.this.startActivity(intent);
						} else {
							Toast.makeText(ProductDetailActivity.this, "未找到此车型对应论坛.", Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if(url.startsWith("pcaction://webview_select?json=")){
					try {
						String jsonString = url.replace("pcaction://webview_select?json=", "");
						if (jsonString != null) {
							jsonString = URLDecoder.decode(jsonString, "UTF-8");
							JSONObject json = new JSONObject(jsonString);
							String tag = json.optString("tag");
							JSONArray jsons = json.getJSONArray("select");
							// "select" holds alternating entries, and each pair shares slot i/2,
							// with numeric strings going to the ids and others to the names. For
							// example, ["Beijing","1","Shanghai","2"] gives names [Beijing,
							// Shanghai] and ids ["1","2"].
							String[] citys = new String[jsons.length() / 2];
							String[] citysIds = new String[jsons.length() / 2];
							for(int i = 0; i < jsons.length(); i++) {
								if (RegexUtils.isNumber(jsons.getString(i))) {
									//应该是ID
									citysIds[i / 2] = jsons.getString(i);
								} else {
									//是城市
									citys[i / 2] = jsons.getString(i);
								}								
							}
							
							// The preselected row is chosen first by matching the stored areaId
							// against the ids. If that leaves 0, the cached city name is matched
							// against the names, and with no match the first row stays selected.
							int index = 0;
							int areaId = PreferencesUtils.getPreference(ProductDetailActivity.this, "article", "areaId", -1);
							for (int i = 0; i < citysIds.length; i++) {
								if (citysIds[i].equals(areaId + "")) {
									index = i;
									break;
								}
							}
							
							if(index == 0){
								for (int i = 0; i < citys.length; i++) {
									if (citys[i].equals(ChannelUtils.getCacheCity())) {
										index = i;
										break;
									}
								}
							}
							
							showCityDialog(tag, citys, citysIds, index);							
							return true;
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else if (url.startsWith("pcaction://webview_tel/")) {
					try {
						// The number is only shown here. Confirming starts ACTION_CALL with "tel:"
						// plus the number read again from pcActionUrl, and an empty number starts
						// nothing.
						String phone = pcActionUrl.replace("pcaction://webview_tel/", "");
						new AlertDialog.Builder(ProductDetailActivity.this)
						.setTitle("确认")
						.setMessage("确认拨打电话:" + phone + "?")
						.setPositiveButton("确认", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								String phones = pcActionUrl.replace("pcaction://webview_tel/", "");
								if (phones != null && !"".equals(phones)) {
									Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phones));
									ProductDetailActivity.this.startActivity(intent);
								} 
							}							
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).create().show();	
					} catch (Exception e) {
						e.printStackTrace();
					}
										
				} else if (url.indexOf("libimages-") > -1 && RegexUtils.isNumber(url.substring(url.lastIndexOf("-") + 1))) {
					// The number after the last hyphen is the gallery index. For example,
					// ".../libimages-2" with five images opens ProductDetailGalleryActivity at
					// index 2, while an index past the end or an empty list does nothing.
					int i = Integer.parseInt(url.substring(url.lastIndexOf("-") + 1));
					if(images != null && images.length > 0 && i < images.length){
						Intent intent = new Intent(ProductDetailActivity.this, ProductDetailGalleryActivity.class);
						Bundle bundle = new Bundle();
						bundle.putInt("index", i);
						bundle.putStringArrayList("images", new java.util.ArrayList<String>(java.util.Arrays.asList(images)));
						intent.putExtras(bundle);
						startActivity(intent);
					}
				} else if (url.startsWith("http") && !Uri.parse(intoUrl).getHost().equals(Uri.parse(url).getHost())) {
					// another site: to the browser, not into this view with jsInterface
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				}  else if (!"javacript:;".equals(url)) { // hands off Other Link
					
					// Same-site pages outside the product page have the WebView cache cleared
					// before loading, so they are fetched fresh; the product page keeps its cache.
					if (!url.startsWith(intoUrl)) { 	// is other link
						view.clearCache(true);				// clear cache
					}	
					view.loadUrl(url);
				}
				// Returning true for every URL means the WebView never navigates on its own. Only
				// the loadUrl branch above shows a new page, and any URL that no branch handles is
				// dropped.
				return true;
			}
			
		    public void onPageStarted(WebView view, String url, Bitmap favicon) {
		    	view.clearFocus();
		    	super.onPageStarted(view, url, favicon);
				progressBar.setVisibility(View.VISIBLE);
				
		    }
		    
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				progressBar.setVisibility(View.INVISIBLE);
				// On a picture page, the page's loadImages() result is passed to
				// jsInterface.extractImageList, which fills images for the libimages- branch.
				if (url.indexOf("_pic.html") > 0) {
					view.loadUrl("javascript:window.jsInterface.extractImageList(loadImages());");
				}
				
			}
			
			// Any load error hides the WebView and shows the error text. Nothing in this activity
			// makes the WebView visible again.
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				webView.setVisibility(View.INVISIBLE);
				findViewById(R.id.error_hit_text).setVisibility(View.VISIBLE);
			}
		 });
		webView.setWebChromeClient(new WebChromeClient() {
			// The page's alert becomes a native dialog that cannot be cancelled. result.confirm()
			// runs only on OK, so the page script waits until it is pressed, and returning true
			// tells the WebView the alert was handled.
			public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
				new AlertDialog.Builder(ProductDetailActivity.this)
				.setTitle("提示")
				.setMessage(message)
				.setPositiveButton(android.R.string.ok,
				        new AlertDialog.OnClickListener() {
				            public void onClick(DialogInterface dialog, int which) {
				                result.confirm();
				            }
				        })
				.setCancelable(false)
				.create()
				.show();
				return true;
			};	
		});
		
		if (url != null && !url.trim().equals("")) {
			webView.loadUrl(url);
		}
	}
	
	/**
	 * 显示评分框
	 */
	private void showRateDialog(){ 
		View view = LayoutInflater.from(this).inflate(R.layout.rating_bar_view, null);
		final RatingBar ratingBar = (RatingBar) view.findViewById(R.id.app_rating_bar);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			
			@Override
			public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
				// The user cannot settle on zero stars, because a change to 0 is pushed back to 1.
				if (rating == 0) {
					bar.setRating(1f);
				}
			}
		});
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("评分")
		.setView(view)
		.setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if(ratingBar.getRating() > 0){
					webView.clearCache(true);
					// The page's vote() receives the rating as an int, truncating e.g. 3.5 to 3.
					webView.loadUrl("javascript:vote(" + (int)ratingBar.getRating() + ")");
					
					webView.clearCache(true);
					
				}else{
					dialog.cancel();
				}
			}
		})
		.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		})
		.create();
		dialog.show();
	}	
	
	/**
	 *  显示城市选择列表
	 */
	private void showCityDialog(final String tag, String[] citys, final String[] citysIds, int cityIndex) {
		AlertDialog dialog = new AlertDialog.Builder(this)
		.setTitle("请选择城市")
		.setSingleChoiceItems(citys, cityIndex, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The choice is stored as the areaId, so later loads and the back button send
				// ?areaId=. The page is then told through APP.selectCallback(tag, id), e.g.
				// ('city', 2).
				PreferencesUtils.setPreferences(ProductDetailActivity.this, "article", "areaId", Integer.parseInt(citysIds[which]));
				webView.loadUrl("javascript:APP.selectCallback('" + tag + "', " + citysIds[which] + ")");
				
				dialog.cancel();
			}
		})
		.create();
		dialog.show();
	}
	
	private JSONObject decodeJsonString(String input) throws Exception{
	  // The input is URL-decoded as UTF-8 and then parsed. Malformed encoding or JSON throws to
	  // the caller, whose catch prints it.
	  String json = URLDecoder.decode(input, "UTF-8");	  
	  return new JSONObject(json);
	}
	
	 /**
	  * Bridge registered as "jsInterface". extractImageList expects {"images":[{"image":url},...]}
	  * and copies each url in order into images.
	  */
	 final class JSInterface {
	       public void extractImageList(String jsonStr) {
	    	   try {
				JSONObject json = new JSONObject(jsonStr);
				JSONArray arr = json.getJSONArray("images");
				// A missing or empty array leaves the previous images unchanged. Any parse failure
				// is logged together with the raw JSON.
				if (arr != null && arr.length() > 0) {
					images = new String[arr.length()];
					for (int i = 0; i < arr.length(); i++) {
						images[i] = arr.getJSONObject(i).getString("image");
					}
				}
	    	} catch (Exception e) {
				Log.v(TAG, "Extract image list fail: " + jsonStr);
			}
	    	   
	           
	       }
	}

}
