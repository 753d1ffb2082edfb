/*
 * Lets the user pick one of three search categories by tapping its icon, type a keyword, and page
 * through matching results fetched from the server's "search" action. searchGO checks the input
 * and resets paging. search hides the keyboard and starts a SearchTask, whose background step
 * posts page, type and keyword. Its main-thread step then fills or extends the shared results
 * array that SearchResultAdapter reads. category only records the icon selection and is copied
 * into searchType when a search starts, so item clicks and later pages keep the type of the
 * running search even if another icon is tapped.
 */
package cn.taldabex.activity.checkgoto;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.framework.activity.BasicActivity;
import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.nio.charset.Charset;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreSearchActivity extends BasicActivity{
	private ImageView zhishiIcon;//知识
	private ImageView shequIcon;//社区
	private ImageView huibenIcon;//绘本
	private EditText searchInput;//输入框
	private XListView resultList;
	
	//图标选择
	private int category = 1; //1:zhishi 2:shequ 3:huiben
	/**
	 * Read from the launching intent's "CODE" extra: 0 preselects category 1 and 1 preselects
	 * category 2.
	 */
	private int entryCode = 0;
	
	private InputMethodManager inputMethodManager;
	/**
	 * Zero-based page sent with each request; reset to 0 for a new search or refresh, and advanced
	 * by load-more only while page + 1 is below totalPages.
	 */
	private int page = 0;
	/**
	 * Page count from the last successful response's "total" field; e.g. with total 3, load-more
	 * fetches pages 1 and 2 and then stops.
	 */
	private int totalPages;
	private ApiClient apiClient;
	/**
	 * Rows read by SearchResultAdapter; replaced on page 0 and appended to on later pages.
	 */
	private JSONArray results;
	
	//搜索
	private int searchType = 1;	
	/**
	 * Input captured when the search started, reused unchanged for every later page.
	 */
	private String keyword;
	private SearchResultAdapter resultAdapter;
	
	private void bindListeners() {		

		// Each icon listener sets category and swaps all three drawables so only the tapped icon
		// shows its selected image; no request is made here.
		zhishiIcon.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				category = 1;
				zhishiIcon.setImageResource(R.drawable.s_zhishi_r);
				shequIcon.setImageResource(R.drawable.s_shequ_h);
				huibenIcon.setImageResource(R.drawable.s_huiben_h);	
			}
		});
		
		shequIcon.setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				category = 2;
				zhishiIcon.setImageResource(R.drawable.s_zhishi_h);
				shequIcon.setImageResource(R.drawable.s_shequ_r);
				huibenIcon.setImageResource(R.drawable.s_huiben_h);
			}
		});
		
		huibenIcon.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				category = 3;
				huibenIcon.setImageResource(R.drawable.s_huiben_r);
				zhishiIcon.setImageResource(R.drawable.s_zhishi_h);
				shequIcon.setImageResource(R.drawable.s_shequ_h);
			}
		});
		
		resultList.setXListViewListener(new XListView.IXListViewListener(){

			@Override
			public void onRefresh() {
				// Refresh restarts from the first page, so handleResult replaces results instead
				// of appending.
				page = 0;
				search();
			}
			
			@Override
			public void onLoadMore() {
				// page is zero-based: with totalPages 2, a load-more at page 0 fetches page 1, and
				// the next attempt lands in the else branch.
				if(page + 1 < totalPages){
					page ++;
					search();
				}else{
					// Load-more stays off until the next task finishes, since handleResult turns
					// it back on.
					resultList.setPullLoadEnable(false);
					resultList.stopLoadMore();
					AppUtils.showToast(activity, "已经是最后一页了~");
				}
			}
		});
	}
	
	/**
	 * 点击显示详情
	 */
	private void bindItemClicks() {
		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// 知识
				if(searchType == 1)
				{
					// Reads the id that getView stored in the row's holder; the branch on
					// searchType picks the link kind passed to handleLinkClick.
					SearchCellHolder holder = (SearchCellHolder) view.getTag();
					String articleId = holder.id + "";
					AppUtils.handleLinkClick(activity, "A", articleId);
				}
				// 社区
				else if(searchType == 2)
				{
					SearchCellHolder holder = (SearchCellHolder) view.getTag();
					String articleId = holder.id + "";
					AppUtils.handleLinkClick(activity, "T", articleId);
				}
				// 绘本
				else if(searchType == 3)
				{
					SearchCellHolder holder = (SearchCellHolder) view.getTag();
					String articleId = holder.id + "";
					AppUtils.handleLinkClick(activity, "H", articleId);
				}
			}
		});
		
	}
	
	@Override
	public int getLayoutId() {
		return R.layout.more_search_new_view;
	}
	
	@Override
	public TopBar createTitleBar() {
		TopBar topBar = new TopBar(activity);
		topBar.setTitle("搜索");
		topBar.hideEdit();
		return topBar;
	}

	@Override
	public void initViews() {
		
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		apiClient = new ApiClient(activity);
		
		findViews();
		bindItemClicks();
		bindListeners();

		//对跳转过来的处理
		Intent intent = getIntent();
		entryCode = intent.getIntExtra("CODE", 0);
		// Runs after findViews because it sets icon images on the found views.
		applyEntryCode();
	}
	
	/**
	 * 对enrtyCode的处理
	 * 
	 * */
	private void applyEntryCode() 
	{
		// Only codes 0 and 1 change the selection; any other code keeps category 1 and the
		// layout's icons.
		switch(entryCode){				
			case 0 : {
				category = 1;
				zhishiIcon.setImageResource(R.drawable.s_zhishi_r);
				shequIcon.setImageResource(R.drawable.s_shequ_h);
			} break;
			case 1 : {
				category = 2;
				zhishiIcon.setImageResource(R.drawable.s_zhishi_h);
				shequIcon.setImageResource(R.drawable.s_shequ_r);
			} break;
		}
	}
	
	@Override
	public void onBeforeInit() {
		
	}

	@Override
	public void onAfterInit() {
		
	}
	
	private void findViews() {
		zhishiIcon = (ImageView) findViewById(R.id.search_zhishi);
		shequIcon = (ImageView) findViewById(R.id.search_shequ);
		huibenIcon = (ImageView) findViewById(R.id.search_huiben);
		
		searchInput = (EditText) findViewById(R.id.search_editText);
		resultList = (XListView) findViewById(R.id.search_xlistView);
		// Pull gestures start disabled; handleResult enables both after a search finishes.
		resultList.setPullRefreshEnable(false);
		resultList.setPullLoadEnable(false);
		resultList.setDividerHeight(0);
	}
	
	/**
	 * Clears results before validating, so the old list is emptied even when the input is then
	 * rejected. Input must be 1 to 20 characters; e.g. a 21-character keyword only shows a toast
	 * and sends no request.
	 */
	public void searchGO(View v){
		if(AppUtils.isNetworkAvailable(activity)){
			results = new JSONArray();
			if(resultAdapter != null){
				resultAdapter.notifyDataSetChanged();
			}
			if(searchInput.getText().toString().length() != 0){
				if(searchInput.getText().toString().length() <= 20){
					page = 0;
					// Freezes the selected category as the type for this search's requests, row
					// clicks and adapter.
					searchType = category;
					keyword = searchInput.getText().toString();
					search();
				}else{
					AppUtils.showToast(activity, "输入内容过长,请重新输入");
				}
			}else{
				AppUtils.showToast(activity, "请先输入内容");
			}
		}else{
			AppUtils.showMessageDialog(activity, "网络不可用，请先检查您的网络");
		}
	}
	
	private void search() {
		// Hides the soft keyboard through the focused view's window token before the request
		// starts.
		inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
		// The string argument is unused; the task reads page, searchType and keyword from the
		// activity fields.
		new SearchTask().execute("");
	}
	
	private void showResults(){
		// A new adapter is built for each first-page result so it takes the current searchType.
		resultAdapter = new SearchResultAdapter(activity, searchType);
		resultList.setAdapter(resultAdapter);
		
	}
	
	class SearchTask extends AsyncTask<String, Integer, String>{
		private LoadingDialog loadingDialog;
		/**
		 * Written on the worker thread and read in handleResult on the main thread; stays null if
		 * the request throws.
		 */
		JSONObject response;
		
		@Override
		protected String doInBackground(String... params) {
			return requestServer(params);
		}
		
		@Override
		protected void onPostExecute(String result) {
			handleResult(result);	
		}	
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			loadingDialog = AppUtils.createLoadingDialog(activity);
			// Pull gestures are blocked while a request runs so the list cannot start a second
			// task.
			resultList.setPullLoadEnable(false);
			resultList.setPullRefreshEnable(false);
		}
		
		protected String requestServer(String... params) {
			try {
				// Sends page, t for the search type and wd for the keyword as UTF-8 multipart
				// parts.
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
				entity.addPart("page", new StringBody(page + "",Charset.forName("UTF-8")));
				entity.addPart("t",new StringBody(searchType + "",Charset.forName("UTF-8")));
				entity.addPart("wd", new StringBody(keyword,Charset.forName("UTF-8")));
				response = apiClient.postAction("search",entity);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result travels through the response field, not through this return value.
			return null;
		}
		
		protected void handleResult(String result) {
			super.onPostExecute(result);
			// A missing or empty response, or a non-zero error, skips the data update but still
			// runs the cleanup at the end.
			if(response != null && response.length() != 0){
				if(response.optInt("error") == 0){
					totalPages = response.optInt("total");
					if(page == 0){
						// Page 0 replaces results; when the array is missing or empty, an empty
						// array is set so getCount returns 0.
						results = response.optJSONArray("arrMusicList");
						if(results == null||results.length() == 0){
								results = new JSONArray();
								if(resultAdapter != null){
									resultAdapter.notifyDataSetChanged();
								}
								AppUtils.showToast(activity, "对不起，暂未查询到任何结果~");
						}else{
							showResults();
						}
					}else{
						JSONArray temArray = response.optJSONArray("arrMusicList");
						// Later pages append after the current rows; e.g. with 10 rows, the new
						// items land at indices 10, 11 and so on.
						int index = results.length();
						for(int i = 0;temArray != null && i < temArray.length();i ++){
							try {
								results.put(index + i, temArray.get(i));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
						resultAdapter.notifyDataSetChanged();
					}
				}
			}
			
			// Cleanup runs on every outcome and re-enables the pull gestures turned off in
			// onPreExecute.
			AppUtils.dismissLoadingDialog(loadingDialog);
			resultList.stopLoadMore();
			resultList.stopRefresh();
			resultList.setPullLoadEnable(true);
			resultList.setPullRefreshEnable(true);
		}
	}

	class SearchResultAdapter extends BaseAdapter{

		private int type;
		private Activity context;
		
		public SearchResultAdapter(Activity context,int type) {
			this.context = context;
			this.type = type;
		}
				
		@Override
		public int getCount() {
			// Reads the activity's results field directly, so replacing that array and notifying
			// is enough to change the rows.
			return results.length();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// 知识，社区，绘本
			if (type == 1 || type == 2 || type == 3)
			{
				SearchCellHolder holder;
				// A cell is inflated only when no convertView is given, and its holder is kept as
				// the view tag for reuse.
				if (convertView == null) {
					convertView = LayoutInflater.from(context).inflate(R.layout.knowledge_view_cell, null);
					holder = new SearchCellHolder();
					holder.titleText = (TextView) convertView.findViewById(R.id.knowledge_title);
					convertView.setTag(holder);
				} else {
					holder = (SearchCellHolder) convertView.getTag();
				}
				// The holder's id is rewritten on each bind, so the item click listener reads the
				// id of the row now shown.
				JSONObject object = results.optJSONObject(position);
				holder.titleText.setText(object.optString("f_title"));
				holder.id = object.optInt("f_id");
				// The menu image in the shared cell layout is hidden for search rows.
				ImageView tv_topic_menuImg = (ImageView) convertView.findViewById(R.id.tv_topic_menuImg);
				tv_topic_menuImg.setVisibility(View.GONE);
			}
			
			return convertView;
		}
		
	}
	
	/**
	 * Per-row state stored as the view tag: the title view and the item id used on click.
	 */
	class SearchCellHolder{
		int id;
		TextView titleText;
		
	}
	
	@Override
	public boolean needsSession() {
		return false;
	}

}
