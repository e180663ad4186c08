/*
 * Shows the about screen: it writes the known app version into a text view, loads an about-us page
 * from Config into a WebView with JavaScript enabled, and makes the back button do normal back
 * navigation.
 */
package cn.com.fentara.android.browser.module.more;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;

/**
 * 更多－关于
 */
public class MoreAboutActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.more_about_activity);
        
        // When Env.versionName is null, the text view keeps whatever its layout defines; a version
        // name of 1.2 would show as 当前版本号：v1.2.
        if(Env.versionName != null) {
            TextView versionText = (TextView) findViewById(R.id.more_about_version_text);
            versionText.setText("当前版本号：v" + Env.versionName);
        }
        
        WebView webView = (WebView) findViewById(R.id.more_about_web_view);
        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        // The page address is not fixed in this class; it is read from Config under the key
        // intf-cms-about-us.
        webView.loadUrl(Config.getInterface("intf-cms-about-us"));
        
        ImageButton backButton = (ImageButton) findViewById(R.id.more_about_back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
    }
}
