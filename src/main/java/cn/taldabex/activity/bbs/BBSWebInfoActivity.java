/*
 * Shows one forum topic and its replies in a WebView by filling HTML templates from the app's
 * assets with fields of the JSON the server returns. onPost finds the views, wires the buttons and
 * reads the topic ids from the launching intent. requestPage builds the request for one page,
 * parsePageCount rebuilds the numbered page buttons from "total", and onDataLoaded keeps topic
 * fields and passes topic and replies to renderTopicPage. The page is built up in the inherited
 * pendingUrl string in a fixed order: header template, topic body, reply cells, then finishHtml
 * closes it and loads it. Replies on a later page that is not flagged loadingMore are not
 * collected this way; each one is pushed into the loaded page through a JavaScript insertCell
 * call.
 */
package cn.taldabex.activity.bbs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.taldabex.activity.bbs.BBSPostingActivity;
import cn.taldabex.activity.user.UserLoginActivity;
import cn.taldabex.bbsclient.R;
import cn.taldabex.defineview.TopBar;
import cn.taldabex.defineview.LoadingDialog;
import cn.taldabex.library.PullToRefreshView;
import cn.taldabex.library.WebViewActivity;
import cn.taldabex.library.UserDataStore;
import cn.taldabex.library.ApiClient;
import cn.taldabex.library.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every page change sets currentPage and the inherited pageIndex to the same zero-based index
 * before reloadPage, and the render methods branch on pageIndex and loadingMore.
 */
public class BBSWebInfoActivity extends WebViewActivity {
  private boolean isFirstLoad = true;
  /**
   * When true and the topic author's id is known, requestPage asks the server only for that
   * author's posts.
   */
  private boolean landlordOnly = false;
  /**
   * Set by reloadPage for any page other than the first; it makes a later page render as a full
   * document (header plus all replies) instead of cells inserted into the current page.
   */
  private boolean loadingMore = false;
  /**
   * totalPages comes from the response's "total"; currentPage is the zero-based page the user
   * picked.
   */
  public  int totalPages,currentPage;
  private RadioGroup pagingGroup;
  /**
   * One-based labels for the page buttons, so index i holds i + 1.
   */
  private int[] pageNumbers;
  private HorizontalScrollView pageScroll;
  private View pagingBar;	
  private String articleId,posterName, entryId,categoryId;
  private String authorIdExtra,categoryString;
  private TextView lastPageText,homePageText;
  private LinearLayout moreLayout;
  private ImageView landlordImage;
  /**
   * Set in onPost; copyToClipboard uses it for its toast, so onPost must have run before a copy.
   */
  public static BBSWebInfoActivity instance;
  /**
   * copyUrl is the response's "copy_url"; authorId is the topic's "f_user_id" and feeds the
   * author-only filter.
   */
  private String copyUrl,authorId;
  private String activityHtml;
  private int viewActivityFlag,topicType;
  private JSONObject adInfo;
  private boolean isTopPost, isEssence;
  /**
   * intentTitle, when the intent supplies it, overrides the server title both in the page and in
   * the reply intent.
   */
  private String landlordName,addressFlag, intentTitle;
  /**
   * The full title, not shortened, sent to the posting screen with a reply.
   */
  private String title;
  private WebView topicWebView;
   
  @Override
  public int getLayoutId() {
	 return R.layout.bbs_web_info;
  }
  @Override
  public TopBar createTitleBar() {
	  return null;
  }
  /**
   * No start URL: content is loaded as HTML data built from the JSON response.
   */
  @Override
  public String getStartUrl() {
	  return null;
  }
  @Override
@SuppressLint("SetJavaScriptEnabled")
  public WebView onPost() {
	    // Stored before any button can be pressed, since the static copy helper relies on it.
	    instance = this;
	    topicWebView = (WebView) activity.findViewById(R.id.webView_info);
		// JavaScript must be on because injectClickScript and insertReplyCell both run script
		// through javascript: URLs.
		topicWebView.getSettings().setJavaScriptEnabled(true);
		topicWebView.getSettings().setDomStorageEnabled(true);		   
	    topicWebView.setOnCreateContextMenuListener(activity);
	    // Needs topicWebView to be assigned first, because it registers the bridge and client on
	    // that view.
	    initJsBridge();
	    
	    // Intent extras: "aid" is the topic id sent as "id" in requestPage; "eid", "cid" and
	    // "cateStr" are passed on to the posting screen.
	    articleId = getIntent().getStringExtra("aid");
		entryId = getIntent().getStringExtra("eid");
		categoryId = getIntent().getStringExtra("cid");
		authorIdExtra = getIntent().getStringExtra("f_user_id");
		isTopPost = getIntent().getBooleanExtra("isTop", false);
		isEssence = getIntent().getBooleanExtra("isJP", false);
		categoryString = getIntent().getStringExtra("cateStr");
		posterName = getIntent().getStringExtra("f_uname");
		intentTitle = getIntent().getStringExtra("f_title");
		pageScroll = (HorizontalScrollView) findViewById(R.id.hs_page);
		pagingBar = findViewById(R.id.rl_paging);
		moreLayout = (LinearLayout) activity.findViewById(R.id.layout_box);
		Button moreButton = (Button) findViewById(R.id.button_go_more);
        moreButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
        	// Opens the panel that holds the author-only, copy and back controls; the select and
        	// back buttons close it again.
        	moreLayout.setVisibility(View.VISIBLE);
          }
        });
        Button moreButtonSelect = (Button) activity.findViewById(R.id.button_go_more_select);
        moreButtonSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    	      moreLayout.setVisibility(View.GONE);
            }
        });
        landlordImage = (ImageView) activity.findViewById(R.id.img_landlord);
        landlordImage.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
        	  // Flips the author-only flag and swaps the icon to match; requestPage reads
        	  // landlordOnly, so the flip must happen before onBeforeInit.
        	  if (landlordOnly) {
        		  landlordOnly = false;
        		  landlordImage.setImageResource(R.drawable.bbs_img_landlord);
        	  } else {
        		  landlordOnly = true;
        		  landlordImage.setImageResource(R.drawable.bbs_img_loadall);
        	  }
        	  onBeforeInit();
        	  moreLayout.setVisibility(View.GONE);
          }
        });
        
        homePageText = (TextView) findViewById(R.id.txt_home_page);
        homePageText.setOnClickListener(new View.OnClickListener() {
            
          @Override
          public void onClick(View view) {
        	  // Jumps to the first page, index 0, which also makes reloadPage clear loadingMore.
        	  currentPage = 0;
	    	  pageIndex = currentPage;
	    	  reloadPage();
          }
        });
        
        lastPageText = (TextView) findViewById(R.id.txt_last_page);
        lastPageText.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
        	  // Last page is totalPages - 1 in zero-based terms, e.g. 5 pages give index 4.
        	  currentPage = totalPages - 1;
        	  pageIndex = currentPage;
        	  reloadPage();
          }
        });
        
        Button backButton = (Button) activity.findViewById(R.id.button_go_back);
        backButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
        	activity.finish();
          }
        });
        TextView nextButton = (TextView) findViewById(R.id.bbs_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
        	// Moves to the numerically next topic id, e.g. "1200" becomes "1201"; articleId must
        	// therefore hold a decimal integer string.
        	int aid = Integer.parseInt(articleId)+1;
          	articleId=""+aid;
          	onBeforeInit();
          }
        });
        
        ImageView replyButton = (ImageView) findViewById(R.id.btn_reply);
        replyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Builds one intent with the topic id and title and only switches its target: the
              // posting screen when logged in, otherwise the login screen with the same extras.
              Intent replyIntent = new Intent();
              replyIntent.putExtra("aid", articleId);
              replyIntent.putExtra("title", title);
              if (AppUtils.isLoggedIn(activity)) {
                  replyIntent.setClass(activity, BBSPostingActivity.class);
              } else {
                  replyIntent.setClass(activity, UserLoginActivity.class);
              }
              activity.startActivity(replyIntent);
            }
        });
        
        // Closes the panel and then the whole screen.
        Button moreBackButton = (Button) activity.findViewById(R.id.button_go_more_back);
        moreBackButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
        	moreLayout.setVisibility(View.GONE);
          	activity.finish();
          }
        });
        
        // Copies the address from the last response; before any data arrives copyUrl is null and
        // copyToClipboard returns without doing anything.
        ImageView copyButton = (ImageView) findViewById(R.id.img_copy_addr);
        copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
    	      copyToClipboard(copyUrl, activity);
    	      moreLayout.setVisibility(View.GONE);
            }
        });
        
        // Starts a new post, not a reply: empty title with the category and entry ids.
        // buildTopicHtml overwrites categoryId and entryId from the loaded topic, so after a load
        // these reflect the topic's forum rather than the intent.
        TextView editButton = (TextView) activity.findViewById(R.id.bbs_btm_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              Intent postIntent = new Intent();
              postIntent.putExtra("title", "");
              postIntent.putExtra("cid", categoryId);
              postIntent.putExtra("eid", entryId);
              postIntent.putExtra("cateStr", categoryString);
              if (AppUtils.isLoggedIn(activity)) {
                  postIntent.setClass(activity, BBSPostingActivity.class);
              } else {
                  postIntent.setClass(activity, UserLoginActivity.class);
              }
              activity.startActivity(postIntent);
            }
		});
		
        // Same intent as the edit button above, started from the panel's posting button.
        Button newPostButton = (Button) activity.findViewById(R.id.button_go_posting);
        newPostButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View view) {
            Intent postIntent = new Intent();
            postIntent.putExtra("title", "");
            postIntent.putExtra("cid", categoryId);
            postIntent.putExtra("eid", entryId);
            postIntent.putExtra("cateStr", categoryString);
            if (AppUtils.isLoggedIn(activity)) {
                postIntent.setClass(activity, BBSPostingActivity.class);
            } else {
                postIntent.setClass(activity, UserLoginActivity.class);
            }
            activity.startActivity(postIntent);
          }
      });
		return topicWebView;
  }
  /**
   * loadingMore is derived only from the target page: page 0 gives false, any other page true.
   */
  private void reloadPage() {
	  if (currentPage != 0) {
		  loadingMore = true;
	  } else {
		  loadingMore = false;
	  }
	  LoadingDialog loadingDialog = AppUtils.createLoadingDialog(activity);
	  // pendingUrl is cleared and the view blanked and cache cleared before the new request, so
	  // the next render starts from an empty document.
	  pendingUrl = null;
	  webView.loadDataWithBaseURL("about:blank", "", "text/html", "utf-8", null);
	  webView.clearCache(true);
	  // The loading task starts only when the network is available; without it the view stays
	  // blank and the paging bar is still hidden.
	  if (AppUtils.isNetworkAvailable(activity)) {
	    AppUtils.dismissLoadingDialog(loadingDialog);
	    new ContentLoadTask().execute("");
	  } else {
	    AppUtils.dismissLoadingDialog(loadingDialog);
	  }
	  pagingBar.setVisibility(View.GONE);	  
  }
  /**
   * Null data does nothing; otherwise the text is trimmed before copying.
   */
  public static void copyToClipboard(String data, Context context) {
	  if (data == null) {
		  return;
	  }
	  ClipboardManager copy = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	  copy.setText(data.trim());
	  AppUtils.showToast(instance, "复制成功！");
  }
  public void initJsBridge() {
	  // The bridge object is exposed to page script under the name "imagelistner".
	  topicWebView.addJavascriptInterface(
		      new ImageJsBridge(activity),
		      "imagelistner"
		      );
		  topicWebView.setWebViewClient(new PageViewClient());
  }
  private void injectClickScript() {
  // Wraps the script in an immediately invoked function and runs it in the current page through a
  // javascript: URL.
  String js="(function(){"+
  		  "var objs = document.getElementsById(\"btn\");     "+     
  		  "objs.onclick=function()      "+    
  		  "{ "+
  		   "     "+
  		  "}  "+
  		"})()";
  this.topicWebView.loadUrl("javascript:"+js);
  }
  /**
   * Leaves link handling and error handling to the default WebViewClient; the only added step is
   * running injectClickScript once each page finishes loading.
   */
  private class PageViewClient extends WebViewClient {
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	       return super.shouldOverrideUrlLoading(view, url);
	    }

	    @Override
	    public void onPageFinished(WebView view, String url) {
	        // super is called first so default handling completes before the script is injected.
	        super.onPageFinished(view, url);
	        //页面加载完后注入按钮点击脚本
	        injectClickScript();
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
	    }

	    @Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	    }
	}
  /**
   * Object handed to page script by initJsBridge; it only keeps the Context it was built with.
   */
  public class ImageJsBridge {
		private Context context;

		public ImageJsBridge(Context context) {
			this.context = context;
		}
	}
  @Override
  public PullToRefreshView createRefreshView() {
    return (PullToRefreshView) activity.findViewById(R.id.main_pull_refresh_view);
  }

  /**
   * Passes the URL, together with the current topic id, to AppUtils.showWebContent.
   */
  @Override
  public void handleUrl(WebView view, String url) {    
    AppUtils.showWebContent(activity, null, url, articleId, null);
  }

  @Override
  public JSONObject requestPage(ApiClient client, MultipartEntity params, UserDataStore userData) 
			throws ClientProtocolException, JSONException, IOException {
	// Each part is sent as UTF-8 text; "page" is the zero-based pageIndex.
	params.addPart("id", new StringBody(articleId,Charset.forName("UTF-8")));
	params.addPart("page", new StringBody(""+pageIndex,Charset.forName("UTF-8")));
	// The author filter is only added once authorId is known, which happens after onDataLoaded has
	// seen a topic, so turning it on before the first load sends no filter.
	if (landlordOnly && authorId != null) {
      params.addPart("authorid", new StringBody(""+authorId,Charset.forName("UTF-8")));
    }
    // Logged-in users send their stored "uid"; everyone else sends "0".
    if(AppUtils.isLoggedIn(activity)){
                 params.addPart("userid", new StringBody(userData.getString("uid"),Charset.forName("UTF-8")));
          }else{
                 params.addPart("userid", new StringBody("0",Charset.forName("UTF-8")));        }
    params.addPart("vid", new StringBody("301",Charset.forName("UTF-8")));
    // The request goes to the "GetTopicByIdNew" endpoint and its JSON reply is returned unchanged
    // by parseData.
    return client.requestJson("GetTopicByIdNew", params);
  }

  @Override
  public JSONObject parseData(JSONObject jsonObject) {
    return jsonObject;
  }

  @Override
  public int parsePageCount(JSONObject jsonObject) {
	// optInt gives 0 when "total" is missing, which leads to an empty button row.
	totalPages = jsonObject.optInt("total");
    buildPageButtons(totalPages);
    return jsonObject.optInt("total");      
  }
			 
  private void buildPageButtons(int pageCount) {
    pagingGroup = (RadioGroup) findViewById(R.id.rg_paging);		    
    // For a total of 3 this gives labels {1, 2, 3}.
    pageNumbers = new int[pageCount];
    for (int i = 0; i < pageNumbers.length; i++) {
      pageNumbers[i] = i + 1;
    }
    // Margins are given in dp and converted with the screen density, e.g. 5 dp at density 2.0
    // becomes 10 px.
    float density = getResources().getDisplayMetrics().density;

    // Old buttons are removed so repeated responses do not stack duplicate rows.
    if (pagingGroup.getChildCount() > 0) {
      pagingGroup.removeAllViews();
    }
    for (int i = 0; i < pageNumbers.length; i++) {
      RadioButton pageItemButton = (RadioButton) (LayoutInflater.from(this)).inflate(R.layout.bbs_rg_item_page, null);	        
      // Each button's id equals its zero-based page index, which lets the change listener use the
      // checked id directly as currentPage.
      pageItemButton.setId(i);
      pageItemButton.setText("" + pageNumbers[i]);
      RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(this, null);
      params.setMargins((int)(5 * density), 0, (int)(5 * density), 0);
      pageItemButton.setLayoutParams(params);		        
      pagingGroup.addView(pageItemButton);
    }
    // Marks the first button selected when there is at least one page.
    if (pagingGroup.getChildCount() > 0) {
      pagingGroup.getChildAt(0).setSelected(true);
    }
    // The listener is attached only after all buttons are added, and picking a button loads that
    // page through reloadPage.
    pagingGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int id) {
          currentPage = id;
    	  pageIndex = currentPage;
		  reloadPage();
      }
    });
  }
  
  @Override
  public void onDataLoaded(JSONObject jsonObject) {
    // "topic" and "review" are both needed for rendering; copy_url and "adment" are read from the
    // response root even when the topic is absent.
    JSONObject topicJson = jsonObject.optJSONObject("topic");
    JSONArray replyArray = jsonObject.optJSONArray("review");
    copyUrl = jsonObject.optString("copy_url");
    if (topicJson != null) {
    // These topic fields, including the author id for the filter, are only updated when "topic" is
    // present, so they otherwise keep the previous response's values.
    authorId = topicJson.optString("f_user_id");
    viewActivityFlag = topicJson.optInt("isViewActivity");
    // The activity HTML sits at the response root, not inside "topic".
    activityHtml = jsonObject.optString("sActivityHtml");
    topicType = topicJson.optInt("f_type");
    addressFlag = topicJson.optInt("f_is_address")+"";
    }
    adInfo = jsonObject.optJSONObject("adment");
		
    // If either the topic or the reply array is missing, nothing is rendered and a message dialog
    // is shown instead.
    if (topicJson != null && replyArray != null) {
      renderTopicPage(topicJson, replyArray);
    } else {
      AppUtils.showMessageDialog(activity, "无效的帖子数据");
    }
  }
  public void renderTopicPage(JSONObject topicJson, JSONArray replyArray){
	// Page 0 builds the whole document: header, topic body, then replies. A JSONException is
	// printed and stops the build before finishHtml, so no new HTML is loaded.
	if(pageIndex == 0){
		 try {
			loadHeaderTemplate();
			buildTopicHtml(topicJson);
			appendReplies(replyArray);
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
	 }else{
		 try {	
			 // On later pages the header is reloaded only for a full-page load; otherwise replies
			 // are inserted into the page already showing.
			 if(loadingMore){
				 loadHeaderTemplate();
			 }
			 appendReplies(replyArray);
			 // Cleared after appendReplies has already used the flag to decide on finishHtml.
			 loadingMore = false;
		 } catch (JSONException e) {
			 e.printStackTrace();
		 }
	 }
  }
  public void loadHeaderTemplate(){
	    // Starts pendingUrl afresh with the header template, dropping anything built before.
	    pendingUrl = readAssetFile("bbsHtml/head.html");
  }
  
  public void buildTopicHtml(JSONObject topicJson) throws JSONException{
	    // The topic's own entry and forum ids replace the intent values used by the posting
	    // buttons.
	    entryId = topicJson.optString("f_eid");
	    categoryId = topicJson.optString("f_forum_id");
		String topicHtml = readAssetFile("bbsHtml/read.html");
		String title = topicJson.getString("f_title");
		this.title = topicJson.getString("f_title");
		// A title from the intent wins over the server title for both the page and the reply
		// intent.
		if(intentTitle != null){
			title = intentTitle;
			this.title = intentTitle;
		}
		// Titles longer than 30 characters keep the first 28 and add two ellipsis characters, e.g.
		// 35 characters become 30; a title of exactly 30 is left whole.
		title = title.length() > 30 ? title.substring(0, 28) + "……" : title;
		topicHtml = topicHtml.replace("{title}", title);
		// These getInt calls throw JSONException when the key is missing, which renderTopicPage
		// catches.
		topicHtml = topicHtml.replace("{uid}", topicJson.getInt("f_user_id") + "");
		topicHtml = topicHtml.replace("{reply}", topicJson.getInt("f_reviews") + "");
		topicHtml = topicHtml.replace("{read}", topicJson.getInt("f_views") + "");
		// The top and essence icons come from intent flags, not from the response.
		if(this.isTopPost){
			topicHtml = topicHtml.replace("{isTop}", "<img src='file:///android_asset/bbsHtml/bbs_tz_ico_top.png' width='20' height='20'>");
		}else{
			topicHtml = topicHtml.replace("{isTop}", "");
		}
		if(this.isEssence){
			topicHtml = topicHtml.replace("{isJH}", "<img src='file:///android_asset/bbsHtml/bbs_tz_ico_jh.png' width='20' height='20'>");
		}else{
			topicHtml = topicHtml.replace("{isJH}", "");
		}
		// When the activity flag is 1 the read.html result is replaced by read3.html with the
		// activity HTML, so the title, counts and icons filled above are not used.
		if(viewActivityFlag == 1){
			topicHtml = readAssetFile("bbsHtml/read3.html");
			topicHtml = topicHtml.replace("{hd_content}",activityHtml);	
		}
		if(topicType==3){
		}
		//广告
		DisplayMetrics dm;
		// dm is only created when an ad will be added.
		String adStr = null, adUrl = null;
		// A null adInfo or a missing key throws and leaves adStr null, so the ad is added only
		// when both the picture and the link are present.
		try {
			adStr = adInfo.getString("f_picurl");
			adUrl = adInfo.getString("f_url");
		} catch (Exception e) {
			adStr = null;
		}
		if (adStr != null) { 
			dm = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(dm);
			// Screen width in dp, e.g. 1080 px at density 3.0 gives 360.0, which is written into
			// the image width as "360.0px".
			float screenWidth = dm.widthPixels/dm.density;
			String adLabel = "<div style='float:left;border-bottom-width: 1px;border-bottom-style: solid;border-bottom-color: #ede7e9;'><a href="+adUrl+">" +"<img width='"+screenWidth+"px' src=" + adStr + " style='max-width=320px;'></a></div>";
			topicHtml = topicHtml + adLabel;
		}						
		// Appended after the header placed in pendingUrl by loadHeaderTemplate.
		pendingUrl += topicHtml;
  }
 
  //读html
 public String readAssetFile(String fileName) {
	    // Reads an asset into one string with every line joined without separators, returning an
	    // empty string for an empty file and null on any exception.
	    String result=null;
	    try{
	        // The reader uses the platform default charset.
	        InputStream        is      = getResources().getAssets().open(fileName);
	        InputStreamReader  isr     = new InputStreamReader(is);
	        BufferedReader     br      = new BufferedReader(isr);
	        String             line    = "";
	        result = "";
	        while ((line = br.readLine()) != null) {
	        	result += line;
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	        // Callers receive null, not a partial result, when reading fails part way.
	        result = null;
	    }
		return result;
	}

 public void appendReplies(JSONArray replyArray) throws JSONException {		
		// Each reply lands in exactly one of four branches, chosen by pageIndex, its position i
		// and loadingMore.
		for (int i = 0; i < replyArray.length(); i++) {
		      JSONObject reply = replyArray.getJSONObject(i);
		      // The first entry of page 0 is the topic post itself: it fills the topic body's
		      // placeholders in pendingUrl and records landlordName.
		      if (pageIndex == 0 && i == 0) {
		        //楼主发言区域相关
		        pendingUrl = pendingUrl.replace("{faceImg}", reply.getString("f_avatar"));
		        // A poster name passed in the intent replaces the server's name in the page, but
		        // landlordName below always takes the server name.
		        if(posterName !=null){
		        	pendingUrl = pendingUrl.replace("{username}", posterName);        	
		        }else{
		        	pendingUrl = pendingUrl.replace("{username}", reply.getString("f_uname"));        	
		        }
	            // Times go through AppUtils.formatTimeField before being placed in the template.
	            pendingUrl = pendingUrl.replace("{sendTime}", AppUtils.formatTimeField(reply.getString("timefield")));
	            pendingUrl = pendingUrl.replace("{content}", reply.getString("f_content"));
	            //楼主name
	            landlordName = reply.getString("f_uname");
	            //楼主积分记录
	            JSONArray z_jfArray = reply.optJSONArray("f_point");
				// Score records build one jfdiv block from a jf.html fragment per record, with the
				// record count in {jnum}; with no records the placeholder is cleared.
				if(z_jfArray != null && z_jfArray.length()!=0){
					String jf_div = readAssetFile("bbsHtml/jfdiv.html");
					String jf_hf = "";
					// Each record fills two time slots and two text slots with the same values.
					for(int k=0;k<z_jfArray.length();k++){
						String jf_nei = "";
						jf_nei = readAssetFile("bbsHtml/jf.html");
						JSONObject jfObj = z_jfArray.optJSONObject(k);
						jf_nei = jf_nei.replace("{juser}", jfObj.getString("f_username"))
						               .replace("{jfnum}", jfObj.getString("f_point"))
						               .replace("{hhnum}", jfObj.getString("f_prestige"))
						               .replace("{sendtime1}", AppUtils.formatTimeField(jfObj.getString("f_timefield")))
						               .replace("{sendtime2}", AppUtils.formatTimeField(jfObj.getString("f_timefield")))
						               .replace("{context1}", jfObj.getString("f_record"))
						               .replace("{context2}", jfObj.getString("f_record"));
						jf_hf += jf_nei;
					}
					// The filled block replaces {jfdiv} in pendingUrl; the topic's block is filled
					// at this point, before any reply cell is appended.
					jf_div = jf_div.replace("{jflist}", jf_hf).replace("{jnum}",""+z_jfArray.length());
					pendingUrl = pendingUrl.replace("{jfdiv}",""+jf_div);
				}else{
					pendingUrl = pendingUrl.replace("{jfdiv}","");
				}
	            //<<<<<<<<<<<<<<<楼主区域搞完		            
		      } else if (pageIndex == 0 && i == 1 || loadingMore) {
		        //第一条回复
	              //回复区域相关>>>>>>>>>>>>>>
	              String r1 = readAssetFile("bbsHtml/hf.html");				            				            
	              // Reached for the second entry of page 0, or for every entry when loadingMore is
	              // set, since the test reads (pageIndex == 0 && i == 1) || loadingMore. The reply
	              // is marked when its author's name equals landlordName, which is taken from the
	              // first entry of page 0.
	              if(landlordName.equals(reply.getString("f_uname"))){ //显示楼主
	            	  r1 = r1.replace("{isLZ}", "visible");
	              }else{
	            	  r1 = r1.replace("{isLZ}", "none");
	              }
	              // The floor number is pageIndex * 10 + i + 1, e.g. page 0 entry 1 is floor 2 and
	              // page 2 entry 3 is floor 24.
	              r1 = r1.replace("{uid}", reply.getString("f_user_id"))
	              		 .replace("{faceImg}", reply.getString("f_avatar"))
	                     .replace("{username}", reply.getString("f_uname"))
	                     .replace("{sendTime}", AppUtils.formatTimeField(reply.getString("timefield")))
	                     .replace("{content}",reply.getString("f_content"))
	                     .replace("{yhf}",reply.getInt("f_id")+"")
	                     .replace("{level}", reply.getString("f_level"))
	                     .replace("{lou}", (pageIndex*10+i+1)+"");				            
	              // The cell is appended first and its remaining placeholders are then replaced
	              // across all of pendingUrl; earlier cells were already filled, so these
	              // replacements land in the newest cell.
	              pendingUrl += r1;//<<<<<<<<<<<<<<<<回复区域搞完
	              //----------------------------------
	              //回复内新增相关
	              JSONArray hf_nei_array = reply.optJSONArray("f_replay");
	              String hf_nei = "";
	              // Each pass appends a fresh hf_nei.html and replaces over the whole string;
	              // earlier entries are already filled, so only the new template changes, e.g. two
	              // nested replies give two filled fragments in order.
	              for(int j=0;hf_nei_array != null && j<hf_nei_array.length();j++){
	            	  String h1 = readAssetFile("bbsHtml/hf_nei.html");
		              JSONObject replay = hf_nei_array.optJSONObject(j);
		              hf_nei = (hf_nei + h1).replace("{username}", replay.getString("name"))
		                     .replace("{content}", replay.getString("replay"))
		                     .replace("{sendTime}", AppUtils.formatTimeField(replay.getString("time")));
	              }
	              // The nested-reply area is hidden when there are no nested replies.
	              if(hf_nei.length()==0){
	            	  pendingUrl = pendingUrl.replace("{isShowNei}", "none");
	              }else{
	            	  pendingUrl = pendingUrl.replace("{isShowNei}", "visible");	            	  
	              }
	              // Filled last, after the visibility flag, in this cell's {hf-nei} slot.
	              pendingUrl = pendingUrl.replace("{hf-nei}", hf_nei);
	              //回复区内新增相关<<<<<<<<<<<<<<<<<<<<<<<<<<<<				            
	              JSONArray jfArray = reply.optJSONArray("f_point");
					// Same score block as the topic's, placed in this reply's {jfdiv}.
					if(jfArray != null && jfArray.length()!=0){
						String jf_div = readAssetFile("bbsHtml/jfdiv.html");
						String jf_hf = "";
						for(int k=0;k<jfArray.length();k++){
							String jf_nei = "";
							jf_nei = readAssetFile("bbsHtml/jf.html");
							JSONObject jfObj = jfArray.optJSONObject(k);
							jf_nei = jf_nei.replace("{juser}", jfObj.getString("f_username"))
							               .replace("{jfnum}", jfObj.getString("f_point"))
							               .replace("{hhnum}", jfObj.getString("f_prestige"))
							               .replace("{sendtime1}", AppUtils.formatTimeField(jfObj.getString("f_timefield")))
							               .replace("{sendtime2}", AppUtils.formatTimeField(jfObj.getString("f_timefield")))
							               .replace("{context1}", jfObj.getString("f_record"))
							               .replace("{context2}", jfObj.getString("f_record"));
							jf_hf += jf_nei;
						}
						jf_div = jf_div.replace("{jflist}", jf_hf).replace("{jnum}",""+jfArray.length());
						pendingUrl = pendingUrl.replace("{jfdiv}",""+jf_div);
					}else{
						pendingUrl = pendingUrl.replace("{jfdiv}","");
					}
		      } else if(pageIndex == 0){
		        //有更多的回复
	              String r1 = readAssetFile("bbsHtml/hf.html");
	              // Third and later entries of page 0 when loadingMore is not set; they are built
	              // exactly like the branch above and appended to pendingUrl.
	              if(landlordName.equals(reply.getString("f_uname"))){ //显示楼主
	            	  r1 = r1.replace("{isLZ}", "visible");
	              }else{
	            	  r1 = r1.replace("{isLZ}", "none");
	              }
	              r1 = r1.replace("{uid}", reply.getString("f_user_id"))
	              		 .replace("{faceImg}", reply.getString("f_avatar"))
	                     .replace("{username}", reply.getString("f_uname"))
	                     .replace("{sendTime}", AppUtils.formatTimeField(reply.getString("timefield")))
	                     .replace("{content}",reply.getString("f_content"))
	                     .replace("{yhf}",reply.getInt("f_id")+"")
	                     .replace("{level}", reply.getString("f_level"))
	                     .replace("{lou}", (pageIndex*10+i+1)+""); 			            
	              pendingUrl += r1;
	              //---------------------------------------------------------
	              //回复内新增相关
	              JSONArray hf_nei_array = reply.optJSONArray("f_replay");
	              String hf_nei = "";
	              for(int j=0;hf_nei_array != null && j<hf_nei_array.length();j++){
	            	  String h1 = readAssetFile("bbsHtml/hf_nei.html");
		              JSONObject replay = hf_nei_array.optJSONObject(j);
		              hf_nei = (hf_nei + h1).replace("{username}", replay.getString("name"))
		                     .replace("{content}", replay.getString("replay"))
		                     .replace("{sendTime}", AppUtils.formatTimeField(replay.getString("time")));
	              }
	              if(hf_nei.length()==0){
	            	  pendingUrl = pendingUrl.replace("{isShowNei}", "none");
	              }else{
	            	  pendingUrl = pendingUrl.replace("{isShowNei}", "visible");	            	  
	              }
	              pendingUrl = pendingUrl.replace("{hf-nei}", hf_nei);	            			            
	              //---------------回复内新增
	              JSONArray jfArray = reply.optJSONArray("f_point");
				  if(jfArray != null && jfArray.length()!=0){
						String jf_div = readAssetFile("bbsHtml/jfdiv.html");
						String jf_hf = "";
						for(int k=0;k<jfArray.length();k++){
							String jf_nei = "";
							jf_nei = readAssetFile("bbsHtml/jf.html");
							JSONObject jfObj = jfArray.optJSONObject(k);
							jf_nei = jf_nei.replace("{juser}", jfObj.getString("f_username"))
							               .replace("{jfnum}", jfObj.getString("f_point"))
							               .replace("{hhnum}", jfObj.getString("f_prestige"))
							               .replace("{sendtime1}", AppUtils.formatTimeField(jfObj.getString("f_timefield")))
							               .replace("{sendtime2}", AppUtils.formatTimeField(jfObj.getString("f_timefield")))
							               .replace("{context1}", jfObj.getString("f_record"))
							               .replace("{context2}", jfObj.getString("f_record"));
							jf_hf += jf_nei;
						}
						jf_div = jf_div.replace("{jflist}", jf_hf).replace("{jnum}",""+jfArray.length());
						pendingUrl = pendingUrl.replace("{jfdiv}",""+jf_div);
				  }else{
						pendingUrl = pendingUrl.replace("{jfdiv}","");
				  }
		      }else {
		        //中间的
		    	  String r1 = readAssetFile("bbsHtml/hf.html");
		    	  if(landlordName.equals(reply.getString("f_uname"))){ //显示楼主
		            	  r1 = r1.replace("{isLZ}", "visible");
		          }else{
		            	  r1 = r1.replace("{isLZ}", "none");
		          }  
	              r1 = r1.replace("{uid}", reply.getString("f_user_id"))
	              		 .replace("{faceImg}", reply.getString("f_avatar"))
	                     .replace("{username}", reply.getString("f_uname"))
	                     .replace("{sendTime}", AppUtils.formatTimeField(reply.getString("timefield")))
	                     .replace("{content}",reply.getString("f_content"))
	                     .replace("{yhf}",reply.getInt("f_id")+"")
	                     .replace("{level}", reply.getString("f_level"))
	                     .replace("{lou}", (pageIndex*10+i+1)+""); 			            			            	  				            
		    	  	   
			      JSONArray hf_nei_array = reply.optJSONArray("f_replay");
			          String hf_nei = "";
		          // Builds nested replies the same way as above, but the result only goes into
		          // this cell.
		          for(int j=0;hf_nei_array != null && j<hf_nei_array.length();j++){
		        	  String h1 = readAssetFile("bbsHtml/hf_nei.html");
			          JSONObject replay = hf_nei_array.optJSONObject(j);
			          hf_nei = (hf_nei + h1).replace("{username}", replay.getString("name"))
			                 .replace("{content}", replay.getString("replay"))
			                 .replace("{sendTime}", AppUtils.formatTimeField(replay.getString("time")));
	             }
	             // The visibility and content placeholders are replaced in r1, not pendingUrl.
	             if(hf_nei.length()==0){
	            	  r1 = r1.replace("{isShowNei}", "none");
	             }else{
	            	  r1 = r1.replace("{isShowNei}", "visible");	            	  
	             }
	              r1 = r1.replace("{hf-nei}", hf_nei);	           		        
	              JSONArray jfArray = reply.optJSONArray("f_point");
				  if(jfArray != null && jfArray.length()!=0){
							String jf_div = readAssetFile("bbsHtml/jfdiv.html");
							String jf_hf = "";
								for(int k=0;k<jfArray.length();k++){
									String jf_nei = "";
									jf_nei = readAssetFile("bbsHtml/jf.html");
									JSONObject jfObj = jfArray.optJSONObject(k);
									jf_nei = jf_nei.replace("{juser}", jfObj.getString("f_username"))
									               .replace("{jfnum}", jfObj.getString("f_point"))
									               .replace("{hhnum}", jfObj.getString("f_prestige"))
									               .replace("{sendtime1}", AppUtils.formatTimeField(jfObj.getString("f_timefield")))
									               .replace("{sendtime2}", AppUtils.formatTimeField(jfObj.getString("f_timefield")))
									               .replace("{context1}", jfObj.getString("f_record"))
									               .replace("{context2}", jfObj.getString("f_record"));
									jf_hf += jf_nei;
								}
								// Score block for this reply, placed directly in the cell.
								r1 = r1.replace("{jfdiv}",""+jf_div.replace("{jflist}", jf_hf).replace("{jnum}",""+jfArray.length()));
				  }else{
							r1 = r1.replace("{jfdiv}","");
				  }	
		         	// Sends the finished cell into the loaded page through insertReplyCell.
		         	insertReplyCell(r1);    
		      }			      				      
	    }		
		// Only complete documents are closed and loaded; inserted cells need no closing step.
		if (pageIndex == 0 || loadingMore) {
	      finishHtml();
	    }
  }
 
  public void finishHtml() {
    // Closing tags are added before cleanup so the trim and line-break removal cover the whole
    // document.
    pendingUrl += "</body></html>";
    pendingUrl = pendingUrl.trim();
    // readAssetFile already drops line breaks, so these remove those that arrive inside JSON
    // content.
    pendingUrl = pendingUrl.replaceAll("\n", "");
    pendingUrl = pendingUrl.replaceAll("\r", "");
    // Device type 1 selects the tablet stylesheet; every other value selects the phone one.
    if(AppUtils.getDeviceType(activity)==1){
    	pendingUrl = pendingUrl.replace("{css}", "style_pad.css"); 
    }else{
        pendingUrl = pendingUrl.replace("{css}", "style.css");  	
    }
    // The full document replaces whatever the WebView showed.
    loadHtml(pendingUrl);
  }
 
  public void loadHtml(String data) {
	// Horizontal scroll bars are turned off and scroll bars drawn inside the content before the
	// document is loaded.
	webView.setHorizontalScrollBarEnabled(false);						
	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);			
	webView.loadDataWithBaseURL("about:blank", data, "text/html", "utf-8", null);
  }
  public void insertReplyCell(String data) {
	  // 转义后再放进 JS 单引号字符串
	  String escaped = data.replace("\\", "\\\\").replace("'", "\\'")
			  .replace("\n", "\\n").replace("\r", "\\r");
	  // Backslashes are doubled before quotes are escaped; in the other order the backslash added
	  // before a quote would be doubled too, and it's would become it\\'s instead of it\'s, ending
	  // the JS string early.
	  webView.loadUrl("javascript:insertCell('"+escaped+"')");
	  // The pull-to-refresh header and footer are both completed, as the insert ends a load.
	  if(refreshView != null){
  		 refreshView.onHeaderRefreshComplete();
  		 refreshView.onFooterRefreshComplete();
  	   }
	  // Nudges the view down 8 px from its current scroll position after the insert.
	  webView.scrollTo(webView.getScrollX(), webView.getScrollY()+8);   
  }
  @Override
  public boolean needsSession() {
      // This screen declares that it does not need a session.
      return false;
  }       
}
