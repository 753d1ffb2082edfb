/*
 * Shows a list of entries fetched from the server and opens BBSInfoActivity for a tapped entry.
 * onCreate calls onRefresh, which resets to page 0 and, when the network is available, runs
 * LoadTask. The task posts the page number to GetTryList off the main thread. Its onPostExecute
 * then replaces the shared items array, rebinds the list through showList and appends the received
 * entries. TryListAdapter renders rows straight from items, so the array must be filled before
 * notifyDataSetChanged. Load-more only stops the footer indicator.
 */
package cn.taldabex.bbsclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.taldabex.framework.library.widget.XListView.XListView;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.ImageLoader2;
import cn.taldabex.library.NetUtil;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TryListActivity extends Activity implements XListView.IXListViewListener {

	private Activity activity;
	private XListView listView;
	private TryListAdapter adapter;
    /**
     * Page number sent to the server; onRefresh resets it to 0, and nothing in this class
     * increases it.
     */
    private int page = 0;
	/**
	 * Entries on screen; replaced with a fresh array on each load, filled in onPostExecute, and
	 * read directly by TryListAdapter.
	 */
	private JSONArray items;
	private LinearLayout loadingView;
    /**
     * Page count from the last response's "total" field; stays 0 until a response arrives.
     */
    private int totalPages = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.try_list);
        activity = TryListActivity.this;
        
		loadingView = (LinearLayout) findViewById(R.id.writing_LinearLayout);

    	this.onRefresh();
    }

    /**
     * Runs on every load, so a new adapter and click listener replace the earlier ones. The array
     * captured here is the same object onPostExecute fills afterwards, so clicks see the appended
     * entries.
     */
    public void showList(final JSONArray array) {
        listView = (XListView) activity.findViewById(R.id.meun_listView);
		listView.setPullLoadEnable(true);
		listView.setXListViewListener(this);
        adapter = new TryListAdapter(activity, listView);
		listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int index, long id) {
				Intent intent = new Intent();
				// Subtracts one so that list position 1 maps to entry 0; the post id is passed on
				// as a string.
				intent.putExtra("aid", "" + array.optJSONObject(index - 1).optInt("f_art_id"));
				intent.putExtra("f_type_id", 0);
				intent.putExtra("isAct", false);
				intent.setClass(activity, BBSInfoActivity.class);
				activity.startActivity(intent);
			}});
    }

	@Override
	public void onRefresh() {
    	page = 0;
    	LoadTask task = new LoadTask();
    	// With no network the task never runs, so the loading view stays visible and no list is
    	// bound.
    	if (NetUtil.isNetworkAvailable(activity))
    		task.execute("");
	}

	@Override
	public void onLoadMore() {
		// Only ends the load-more indicator; no next page is fetched.
		listView.stopLoadMore();
	}
	
	private class LoadTask extends AsyncTask<String, String, String> {
        JSONObject result;
        JSONArray list;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... params) {
			// Fetches when the next page lies within totalPages or when page is 0, so the first
			// request always goes out; otherwise result and list stay null.
			if (page + 1 <= totalPages || page == 0) {
				ApiClient apiclient = new ApiClient(activity);

				try {
					MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
					entity.addPart("page", new StringBody("" + page));
					// A request or parse failure is only logged, so result stays null and
					// onPostExecute shows no entries.
					result = apiclient.post("GetTryList", entity);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				if (result != null) {
			        totalPages = result.optInt("total");
			        list = result.optJSONArray("list");
				}
			}

			return null;
		}
		
		@Override
	    protected void onCancelled() {
			super.onCancelled();
	    }
		
		@Override
		protected void onPostExecute(String result) {
			loadingView.setVisibility(View.GONE);
        	// Since page stays 0 in this class, every load starts from an empty array and a newly
        	// bound list.
        	if (page == 0 || items != null) {
        		items = new JSONArray();
    	        showList(items);
        	}
        	// Copies each received entry into items, then notifies the adapter because getCount
        	// and getView read items directly.
        	if (this.list != null) {
            	for (int i = 0; i < this.list.length(); i++) {
            		try {
    					items.put(this.list.get(i));
    				} catch (JSONException e) {
    					e.printStackTrace();
    				}
            	}
        		adapter.notifyDataSetChanged();
        	}

        	listView.stopRefresh();
        	listView.stopLoadMore();
        }

    }
	
	
    
    /**
     * Holds no data of its own: the super constructor gets no list, and getCount and getView read
     * the activity's items array instead.
     */
    public class TryListAdapter extends ArrayAdapter<Object>{
    	private Activity activity;

        public TryListAdapter(Activity activity, ListView listView){
	    	super(activity, 0);
			this.activity = activity;
	    }
        
        @Override
        public View getView(final int position, View convertView, ViewGroup parent){
            LayoutInflater inflater=(LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and convertView is not reused.
            convertView=inflater.inflate(R.layout.try_list_cell, null);
            
            final TextView tTitle = (TextView)convertView.findViewById(R.id.tTitle);
            final TextView tDescription = (TextView)convertView.findViewById(R.id.tDescription);
            final ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.car_checkinfo_waiting_bar);
    		final ImageView imageView = (ImageView)convertView.findViewById(R.id.thumb_pic);
            
    		final JSONObject post = items.optJSONObject(position);

    		String title = post.optString("f_title");
    		// A title over 18 characters keeps its first 17 plus an ellipsis, so a 25-character
    		// title shows as 18.
    		if (title.length() > 18)
    			title = title.substring(0, 17) + "…";
    		// Two ideographic spaces indent the description. Text over 46 characters keeps its
    		// first 44 plus "……", so 60 characters become 46.
    		String description = "　　" + post.optString("f_description");
    		if (description.length() > 46)
    			description = description.substring(0, 44) + "……";
    		tTitle.setText(title);
    		tDescription.setText(description);
    		
    		String picUrl = post.optString("f_picurl");
    		// A non-null drawable returned by load is shown at once, and the callback applies any
    		// non-null drawable it is given; both paths hide the progress bar. An empty URL skips
    		// loading, leaving the image view and progress bar as inflated.
    		final ImageLoader2 asyncImageLoader = new ImageLoader2(TryListActivity.this.activity);
			if (picUrl.length() != 0) {
	            Drawable cachedImage = asyncImageLoader.load(picUrl, new ImageLoader2.ImageCallback() {
	                @Override
	                public void onImageLoaded(Drawable imageDrawable, String imageUrl) {
                        if(imageDrawable!=null){
                            imageView.setImageDrawable(imageDrawable);
                            progressBar.setVisibility(View.GONE);
                        }
	                }
	            });
	            if (cachedImage != null) {
	                imageView.setImageDrawable(cachedImage);
		    		progressBar.setVisibility(View.GONE);
	            }
			}
            return convertView;
        }
        
        @Override
        public int getCount() {
            // items must be non-null once the list is bound; showList is only reached after
            // onPostExecute has assigned it.
            return items.length();
        }
    }
}
