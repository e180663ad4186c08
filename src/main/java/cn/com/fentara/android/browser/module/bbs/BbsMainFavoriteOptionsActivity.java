/*
 * Shows the child forums of the root forum as a list from which the user picks one for favorites.
 * onCreate loads the rows synchronously through BbsApiService and binds them with CategoryAdapter.
 * It then starts a background thread that downloads each logo into bbsMainCategoryImages, an array
 * indexed like the rows. When that thread finishes, it posts message 1 to the handler, which
 * rebinds the list on the main thread so getView can use the new bitmaps. Tapping a row opens
 * BbsCategoryListActivity with that row's index and the type "favorite", then closes this screen.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Forum;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.ResUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BbsMainFavoriteOptionsActivity extends BaseActivity {

    private ListView bbsMainCategoryList = null;

    private List<Map<String, String>> bbsMainCategoryData = null;

    private CategoryAdapter adapter = null;

    private Intent subFavoriteOptions = null;

    private Bitmap[] bbsMainCategoryImages = null;

    /**
     * Created with the activity on the main thread, so handleMessage runs there and may touch the
     * ListView. Case 1 arrives once the image thread has walked every row; setting a fresh adapter
     * makes the list rebuild each row, now with the filled image array.
     */
    private Handler bbsMainCategoryHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 1:
                adapter = new CategoryAdapter(BbsMainFavoriteOptionsActivity.this, bbsMainCategoryData,
                        R.layout.bbs_main_category_list_item, new String[] { "forumId", "forumName", "forumIndex",
                                "forumLogo" }, new int[] { R.id.bbs_main_category_list_item_forum_id,
                                R.id.bbs_main_category_list_item_forum_name,
                                R.id.bbs_main_category_list_item_forum_index,
                                R.id.bbs_main_category_list_item_forum_logo });
                bbsMainCategoryList.setAdapter(adapter);
                break;
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bbs_main_favorite_options_activity);
        bbsMainCategoryList = (ListView) findViewById(R.id.bbs_main_favorite_options_list);

        // Runs on the calling thread. If the service call fails, the list is empty, the image
        // array below has length 0, and the thread posts its message at once.
        bbsMainCategoryData = getBbsCategoryData();
        adapter = new CategoryAdapter(BbsMainFavoriteOptionsActivity.this, bbsMainCategoryData,
                R.layout.bbs_main_category_list_item, new String[] { "forumId", "forumName", "forumIndex",
                        "forumLogo" }, new int[] { R.id.bbs_main_category_list_item_forum_id,
                        R.id.bbs_main_category_list_item_forum_name, R.id.bbs_main_category_list_item_forum_index,
                        R.id.bbs_main_category_list_item_forum_logo });
        bbsMainCategoryList.setAdapter(adapter);
        // Must be created before the thread starts, and sized from the same list, because both the
        // thread and getView index it by row position.
        bbsMainCategoryImages = new Bitmap[bbsMainCategoryData.size()];
        new BbsMainCategoryImageThread().start();

        ImageButton backImageButton = (ImageButton) findViewById(R.id.bbs_main_favorite_options_back);
        backImageButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBackPressed();

            }
        });

        bbsMainCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Takes the index from the row's own text view, which getView filled from the
                // "forumIndex" entry, rather than from the data list.
                TextView forumIndexTextView = (TextView) view.findViewById(R.id.bbs_main_category_list_item_forum_index);

                subFavoriteOptions = new Intent(BbsMainFavoriteOptionsActivity.this, BbsCategoryListActivity.class);
                subFavoriteOptions.putExtra("forumIndex", forumIndexTextView.getText().toString());

                subFavoriteOptions.putExtra("forumType", "favorite");
                BbsMainFavoriteOptionsActivity.this.startActivity(subFavoriteOptions);
                // Removes this screen from the back stack, so pressing back in the category list
                // does not return here.
                BbsMainFavoriteOptionsActivity.this.finish();
            }
        });
    }

    /**
     * Flattens each child Forum into a string map whose keys match the adapter's from array;
     * numbers become text, e.g. index 3 is stored as "3". A null or empty child list yields an
     * empty result. An exception partway through keeps the rows already added.
     */
    public List<Map<String, String>> getBbsCategoryData() {
        List<Map<String, String>> result = new ArrayList<Map<String, String>>();
        // 接口调用
        BbsApiService bbsApiService = BbsApiService.getInstance(this);
        try {
            List<Forum> forums = bbsApiService.getRootForum().getChildren();
            if (forums != null) {
                int forumsLength = forums.size();
                if (forumsLength > 0) {
                    for (int i = 0; i < forumsLength; i++) {
                        Map<String, String> map = new HashMap<String, String>();
                        map.put("forumIndex", String.valueOf(forums.get(i).getIndex()));
                        map.put("forumId", String.valueOf(forums.get(i).getPid()));
                        map.put("forumName", forums.get(i).getPname());
                        map.put("forumLogo", forums.get(i).getLogo());
                        result.add(map);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    class BbsMainCategoryImageThread extends Thread {

        @Override
        public void run() {
            // Each logo is fetched inside its own try, so one failed download leaves only that
            // slot null and the loop goes on.
            for (int i = 0; i < bbsMainCategoryImages.length; i++) {
                String logoUrl = bbsMainCategoryData.get(i).get("forumLogo");
                try {
                    // A null or empty logo URL leaves the slot null, and getView then shows the
                    // layout's default image for that row.
                    if (logoUrl != null && !"".equals(logoUrl)) {
                        // cache on file for 14 days
                        bbsMainCategoryImages[i] = BitmapFactory.decodeFile(HttpUtils.downloadWithCache(logoUrl,
                                2, 1209600, false).getPath());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Sent once after the whole loop, not per image, so no downloaded logo appears until
            // every row has been tried.
            Message msg = bbsMainCategoryHandler.obtainMessage();
            msg.what = 1;
            bbsMainCategoryHandler.sendMessage(msg);
        }

    }

    /**
     * Keeps its own references to the rows and the item layout so getView can bind the text views
     * and the logo by hand.
     */
    class CategoryAdapter extends SimpleAdapter {

        private LayoutInflater layoutInflater = null;

        private List<? extends Map<String, ?>> data;

        private int resource;

        public CategoryAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from,
                int[] to) {
            super(context, data, resource, from, to);
            layoutInflater = LayoutInflater.from(context);
            this.data = data;
            this.resource = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new view on every call and ignores convertView, so each row is built from
            // scratch and no state carries over from a reused view.
            View view = layoutInflater.inflate(resource, null);
            TextView forumNameTextView = (TextView) view.findViewById(R.id.bbs_main_category_list_item_forum_name);
            forumNameTextView.setText((String) data.get(position).get("forumName"));
            TextView forumIdTextView = (TextView) view.findViewById(R.id.bbs_main_category_list_item_forum_id);
            forumIdTextView.setText((String) data.get(position).get("forumId"));
            TextView forumIndexTextView = (TextView) view.findViewById(R.id.bbs_main_category_list_item_forum_index);
            forumIndexTextView.setText((String) data.get(position).get("forumIndex"));

            ImageView forumLogoImageView = (ImageView) view.findViewById(R.id.bbs_main_category_list_item_forum_logo);

            if (data.get(position).get("forumLogo") != null && !"".equals(data.get(position).get("forumLogo"))) {
                try {
                    // bundled asset first, then the downloaded image
                    Bitmap bitmap = ResUtils.getAssertBitmap(BbsMainFavoriteOptionsActivity.this,
                            URLEncoder.encode((String) data.get(position).get("forumLogo"), "utf-8"));
                    if (bitmap != null) {
                        forumLogoImageView.setImageBitmap(bitmap);
                    } else {
                        // The bound check guards positions beyond the array, which was sized in
                        // onCreate. A slot stays null until the thread writes it, so the row keeps
                        // the default image until the handler rebinds the list.
                        if (position < bbsMainCategoryImages.length
                                && bbsMainCategoryImages[position] != null) {
                            forumLogoImageView.setImageBitmap(bbsMainCategoryImages[position]);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return view;
        }

    }
}
