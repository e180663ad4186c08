/*
 * Lists the forums under one forum index as an expandable list of parent groups and child rows,
 * and lets the user filter them by keyword. A background HandleForumThread fetches the root forum,
 * then its children for forumIndex, and posts a message to myMessageHandler, which on the UI
 * thread replaces parentsForums and childrenForums and attaches the adapter. The adapter reads
 * those two parallel lists, where entry i of childrenForums holds the children of parent i or
 * null. Search builds new parallel lists from the cached forums field and swaps them in, while
 * back, from the button or the key, reloads the full list if results are shown and otherwise
 * leaves. Tapping a leaf either hands its id, name and logo to BbsMainFavoriteActivity through
 * static fields when forumType is "favorite", or opens BbsTopicListActivity.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Forum;
import cn.com.fentara.android.browser.module.BaseActivity;

import java.util.ArrayList;
import java.util.List;

public class BbsCategoryListActivity extends BaseActivity{
	
	private ExpandableListView expandablelistView;
	
	private EditText searchContent;
	private ImageButton searchButton;
	private ImageButton backButton;
	
	/**
	 * Group data the adapter reads, with childrenForums parallel to it: one entry, possibly null,
	 * per parent. Both are replaced wholesale by the load handler or by a search.
	 */
	private List<Forum> parentsForums = null;
	private List<List<Forum>> childrenForums = null;
	
	private LayoutInflater layoutInflater = null;
	
	private BbsApiService bbsApiService;
	/**
	 * Parsed from the "forumIndex" extra and handed to getChildrenForums; stays 0 when the intent
	 * has no extras.
	 */
	private long forumIndex;
	private String forumType = null;
	/**
	 * Last full list fetched by the load thread, written off the UI thread; search scans it, and
	 * it stays null until a load returns.
	 */
	private List<Forum> forums;
	
	private ExpandableListViewAdapter adapter;

	/**
	 * Built fresh on each search and then installed as parentsForums and childrenForums.
	 */
	private List<Forum> searchParentsForums;
	private List<List<Forum>> searchChildrenForums;
	private TextView searchResultText;
	private TextView searchResultIsNullText;
	/**
	 * True while search results are shown, so back restores the full list instead of leaving the
	 * screen.
	 */
	private boolean isSearch = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_category_list_activity);
		expandablelistView = (ExpandableListView) findViewById(R.id.bbs_category_expandable_listview);
		searchContent = (EditText) findViewById(R.id.bbs_search_keyword_field);
		searchButton = (ImageButton) findViewById(R.id.bbs_forum_search_button);
		backButton = (ImageButton) findViewById(R.id.bbs_category_listview_back);
		
		searchResultText = (TextView) findViewById(R.id.bbs_category_searchresult_text);
		searchResultIsNullText = (TextView) findViewById(R.id.bbs_category_searchresult_isnulltext);
		
		searchResultText.setVisibility(View.GONE);
		searchResultIsNullText.setVisibility(View.GONE);
		
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			// The extra must be a numeric string; a missing or non-numeric value makes parseLong
			// throw.
			forumIndex = Long.parseLong(bundle.getString("forumIndex"));
			forumType = bundle.getString("forumType");
		}
		
		adapter = new ExpandableListViewAdapter(this);
		// Loading runs off the UI thread; its result arrives through myMessageHandler.
		new HandleForumThread().start();
		
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The full list is fetched again from the service, because the search overwrote
				// parentsForums and childrenForums.
				if(isSearch){//搜索返回时返回整个列表的帖子
					searchResultIsNullText.setVisibility(View.GONE);
					new HandleForumThread().start();
					isSearch = false;
				}else{
					onBackPressed();
				}
				searchResultText.setVisibility(View.GONE);
			}
		});
		
		
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The currently focused view supplies the window token needed to hide the
				// keyboard.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);  
				View view = getCurrentFocus();
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				isSearch = true;
				searchParentsForums = new ArrayList<Forum>();
				List<Forum> lists = new ArrayList<Forum>();
				searchChildrenForums = new ArrayList<List<Forum>>();
				String keyWord = searchContent.getText().toString().trim().toLowerCase();
				if (!"".equals(keyWord)&&keyWord!=null) {
				// Each top-level forum yields at most one group, and the new lists are installed
				// only on the last iteration, so with an empty forums list the screen stays as it
				// was.
				for(int i=0;forums!=null&&i<forums.size();i++){//论坛列表未加载成功时forums为null
					String parentName = forums.get(i).getPname();
					// A parent matching by name brings all its children along: keyword "tech"
					// matching parent "Tech" shows every child of it, even children that don't
					// match.
					if(parentName.toLowerCase().indexOf(keyWord)>-1){//父论坛
						searchParentsForums.add(forums.get(i));
						if(forums.get(i).getChildren()!=null&&forums.get(i).getChildren().size()>0){
							searchChildrenForums.add(forums.get(i).getChildren());
						}else{//没有子论坛的父论坛也占一组，子论坛列表与父论坛列表对齐
							searchChildrenForums.add(null);
						}
						
					}else{                                                            
						// Otherwise only matching children are kept and the parent is added once
						// as their group; a parent with no matching child adds nothing to either
						// list, so both stay aligned by index.
						if(forums.get(i).getChildren()!=null&&forums.get(i).getChildren().size()>0){
							lists = new ArrayList<Forum>();
							for(int j=0;j<forums.get(i).getChildren().size();j++){
								String childName = forums.get(i).getChildren().get(j).getPname();
								if(childName.toLowerCase().indexOf(keyWord)>-1){//子论坛
									if(!searchParentsForums.contains(forums.get(i))){
									searchParentsForums.add(forums.get(i));
									}
									if(!lists.contains(forums.get(i).getChildren().get(j))){
										lists.add(forums.get(i).getChildren().get(j));
									}}
								}
							if(lists.size()>0){
								searchChildrenForums.add(lists);
							}	
							}
						}
				  // Swapping only at the last index means it happens once, after every forum has
				  // been scanned.
				  if(i == forums.size()-1){
					  parentsForums = searchParentsForums;
					  childrenForums = searchChildrenForums;
					  if(searchParentsForums.size()==0){//搜索结果为空
						  // Both lists are empty here, since a child entry is only added with its
						  // parent; notifyDataSetChanged makes the current adapter redraw with
						  // zero groups.
						  parentsForums.clear();
						  childrenForums.clear();
						  adapter.notifyDataSetChanged();
						  searchResultText.setVisibility(View.GONE);
						  searchResultIsNullText.setVisibility(View.VISIBLE); 
					  }else{
					  searchResultText.setVisibility(View.VISIBLE); 
					  searchResultIsNullText.setVisibility(View.GONE); 
					  // Setting the adapter again and expanding each group shows all matches at
					  // once.
					  expandablelistView.setAdapter(adapter);
						int count = adapter.getGroupCount();
						for (int group = 0; group < count; group++) {
							expandablelistView.expandGroup(group);
						}
					  }
					  }	
				}
				}else{
					Toast.makeText(getApplicationContext(), "请输入搜索内容", Toast.LENGTH_SHORT).show();
				}
			}
		});

		expandablelistView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				// Groups whose child entry is null report zero children, so no child click arrives
				// for them and size() is never reached on null.
				if (childrenForums.size() >0&&groupPosition>=0&&groupPosition<childrenForums.size()&&childPosition>=0&&childPosition<childrenForums.get(groupPosition).size()) {
					long pid =childrenForums.get(groupPosition).get(childPosition).getPid();
					String name = childrenForums.get(groupPosition).get(childPosition).getPname();
					String forumLogoUrl = childrenForums.get(groupPosition).get(childPosition).getLogo();
					// In the favorite flow the choice goes back through static fields on
					// BbsMainFavoriteActivity and this screen closes; otherwise the topic list
					// opens with the pid as a string extra.
					if("favorite".equals(forumType)){
						BbsMainFavoriteActivity.forumId=pid;
						BbsMainFavoriteActivity.forumName=name;
						BbsMainFavoriteActivity.forumLogoUrl=forumLogoUrl;
						BbsMainFavoriteActivity.fromActivity = "BbsCategoryListActivity";
						finish();
					}else {
						Intent intent = new Intent(BbsCategoryListActivity.this, BbsTopicListActivity.class);
						intent.putExtra("id", Long.toString(pid));
						startActivity(intent);
					}
				}
				// Returning false keeps the list's default click handling.
				return false;
			}
		});
		
		
		expandablelistView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {			  
				// Only childless parents act as links; parents with children just expand or
				// collapse through the default handling, since false is returned.
				if((parentsForums.size()>0&&(parentsForums.get(groupPosition).getChildren()==null||parentsForums.get(groupPosition).getChildren().size() <=0))){
					long pid = parentsForums.get(groupPosition).getPid();
					String name = parentsForums.get(groupPosition).getPname();
					String forumLogoUrl = parentsForums.get(groupPosition).getLogo();
					if("favorite".equals(forumType)){
						BbsMainFavoriteActivity.forumId=pid;
						BbsMainFavoriteActivity.forumName=name;
						BbsMainFavoriteActivity.forumLogoUrl=forumLogoUrl;
						BbsMainFavoriteActivity.fromActivity = "BbsCategoryListActivity";
						finish();
					}else{
					Intent intent = new Intent(BbsCategoryListActivity.this, BbsTopicListActivity.class);	
					intent.putExtra("id", Long.toString(pid));
					startActivity(intent);
					}
				}	
				return false;
			}
		});
		// Removes the built-in expand arrow; getGroupView draws its own indicator image instead.
		expandablelistView.setGroupIndicator(null);	
	}
	
	/**
	 * Only the first back event (repeat count 0) is acted on, mirroring the back button. Every key
	 * code returns true, so all key-down events are reported as handled here.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(isSearch){//处理search返回键
				searchResultIsNullText.setVisibility(View.GONE);
				new HandleForumThread().start();
				isSearch= false;
			}else{
				this.onBackPressed();
			}
			searchResultText.setVisibility(View.GONE);
		}
		return true;
	}
	
	/**
	 * Reads parentsForums and childrenForums from the activity on each call, so replacing those
	 * fields and then resetting the adapter or calling notifyDataSetChanged is what updates the
	 * list.
	 */
	public class ExpandableListViewAdapter extends BaseExpandableListAdapter{

		Activity activity;
		public ExpandableListViewAdapter(Activity forumCategoryListActivity) {
			activity = forumCategoryListActivity;
			/**获取视图容器*/
			layoutInflater = (LayoutInflater) forumCategoryListActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return childrenForums.get(groupPosition).get(childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, matching hasStableIds returning false.
			return childPosition;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// A null entry marks a parent without children and counts as zero.
			return ((childrenForums.size() ==0) || (childrenForums.get(groupPosition)==null)) ? 0 : childrenForums.get(groupPosition).size();
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			ViewHolder holder;	
			if(convertView == null){
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.bbs_category_expandable_child_list_item, null);
				holder.forumText = (TextView)convertView.findViewById(R.id.bbs_children_list_item);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}
			
			if(childrenForums.size()>0&&groupPosition<childrenForums.size()){
				// The last child of a group uses a separate drawable from the other children.
				if(isLastChild){//最后一个子论坛
                 convertView.setBackgroundResource(R.drawable.bbs_categrory_last_children_list);
				}else{
				 convertView.setBackgroundResource(R.drawable.bbs_categrory_children_list);
				}
				if(childrenForums.get(groupPosition).size()>0&&childPosition<childrenForums.get(groupPosition).size())
				{		
					Forum childrenForum = childrenForums.get(groupPosition).get(childPosition);
					holder.forumText.setText(childrenForum.getPname());					
				}
			}
			return convertView;
		}
		

		@Override
		public Object getGroup(int groupPosition) {
			return parentsForums.get(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return (parentsForums==null||parentsForums.size()==0) ? 0 : parentsForums.size();
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if(convertView == null){
				holder = new ViewHolder();
				convertView = layoutInflater.inflate(R.layout.bbs_category_expandable_group_list_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.bbs_expandle_list_image);
				holder.forumText = (TextView)convertView.findViewById(R.id.bbs_category_group_listitem);
				convertView.setTag(holder);
			}else{
				holder = (ViewHolder)convertView.getTag();
			}

			if(parentsForums.size()>0&&groupPosition<parentsForums.size()){
				Forum parentForum = parentsForums.get(groupPosition);	
				holder.forumText.setText(parentForum.getPname());

			// The default indicator shows only for parents with children, and resource 0 clears it
			// for childless ones; an expanded group with a child entry switches to the expanded
			// image.
			if(parentsForums.get(groupPosition).getChildren()!=null&&parentsForums.get(groupPosition).getChildren().size() != 0){
			      holder.imageView.setBackgroundResource(R.drawable.bbs_forum_parent_default_image);
			}else{
				holder.imageView.setBackgroundResource(0);
			}
			if(isExpanded&&childrenForums.size()>0&&childrenForums.get(groupPosition)!=null){
				holder.imageView.setBackgroundResource(R.drawable.bbs_forum_parent_expand_image);
		     }
		
			}
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}

	}
      
	class ViewHolder{
		ImageView imageView;
		TextView forumText;
	}	
			
	 /**
	  * Created as a field while the activity is constructed on the main thread, so messages from
	  * HandleForumThread are handled on the UI thread. A what of 0 carries Object[]{parents,
	  * children}; a what of 1 only shows a network-failure toast and keeps the current list.
	  */
	 Handler myMessageHandler = new Handler(){
			@SuppressWarnings("unchecked")
			@Override
			public void handleMessage(Message msg) {
				switch(msg.what){
				case 0://请求成功
					parentsForums = (List<Forum>) ((Object[]) msg.obj)[0];
					childrenForums = (List<List<Forum>>) ((Object[]) msg.obj)[1];
					// Setting the adapter again makes the list query the new lists.
					expandablelistView.setAdapter(adapter);
					break;
				case 1://请求失败
					Toast myToast=Toast.makeText(BbsCategoryListActivity.this,getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);	
					myToast.show();
					break;
				}
				super.handleMessage(msg);
			}
		};

		private  class HandleForumThread extends Thread{
			public void run() {
				List<Forum> parents = new ArrayList<Forum>();//在线程中生成新列表，在UI线程中替换
				List<List<Forum>> children = new ArrayList<List<Forum>>();
				bbsApiService = BbsApiService.getInstance(BbsCategoryListActivity.this);
				// The message is obtained up front and sent once on whichever branch runs.
				Message message =  myMessageHandler.obtainMessage();
				Forum forum = bbsApiService.getRootForum();
				    // getChildrenForums receives the intent's index together with the root forum;
				    // a null or empty result is reported as failure with what 1.
				    forums = bbsApiService.getChildrenForums(forumIndex,forum);
				    if(forums!=null&&forums.size() != 0){
					    for(int i=0;i<forums.size();i++){
						  Forum f = forums.get(i);
						  parents.add(f);
						  // A null entry keeps children aligned with parents by index and is read
						  // as "no children" by the adapter and the click handlers.
						  if(f.getChildren()!=null){
							    children.add(f.getChildren());
							}else{
							    children.add(null);
							}	
						}
						if(parents.size()>0){//获取论坛列表成功
							message.what = 0;
							message.obj = new Object[] { parents, children };
							myMessageHandler.sendMessage(message);
						}else{
							message.what = 1;
							myMessageHandler.sendMessage(message);
						}
				    }else{
				    	message.what = 1;//获取所有根论坛列表失败
						myMessageHandler.sendMessage(message);
				    }
			}
		}

}
