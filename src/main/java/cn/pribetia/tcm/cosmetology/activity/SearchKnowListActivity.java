/*
 * Lists knowledge articles that match a keyword within one label, fetched in pages from a web
 * service. Every network call runs on a short-lived worker thread that writes the raw reply into
 * knowledgeJsonStr and posts to a handler on the UI thread: webserviceKnowledgeHandler for the
 * first load and for searches typed into the box, and mHandler for pull-to-refresh and load-more.
 * pagerNumber tracks the last page shown. Both handlers reset knowledgeJsonStr to "" after use,
 * which getKnowledge's retry loop relies on. Tapping a row opens ViewActivity with its knowId, and
 * the title bar can swap to a search bar to change the keywords.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.adapter.dingadapter;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.view.XListView;
import cn.pribetia.tcm.cosmetology.view.XListView.IXListViewListener;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows search results for one label and keyword. Page 1 loads first, load-more then appends
 * further pages and pull-to-refresh loads page 1 again.
 */
public class SearchKnowListActivity extends BaseKnowListActivity implements OnClickListener,IXListViewListener {
	/**
	 * thread4 is shared by refresh and load-more; starting a new one does not stop a request
	 * already running.
	 */
	private Thread thread1, thread3,thread4;
	private dingadapter adapter = null;
	private XListView ListView1;
	private ProgressDialog progressDialog1;
	/**
	 * Raw reply, written by worker threads and read then cleared by the handlers. getKnowledge
	 * only fetches while it is "" or "error", so without the reset a second search would reuse the
	 * old reply.
	 */
	String knowledgeJsonStr = "";
	/**
	 * Starts at 15 and is overwritten by the first reply's count field.
	 */
	private int count = 15;
	private int totalPage = 0;
	/**
	 * Holds the last page loaded. Refreshload increments it before fetching, so its first request
	 * asks for page 2, and steps it back when that request fails.
	 */
	private int pagerNumber = 1;
	private Toast toast;
	private String labelId;
	private String keywords;
	Map<Integer, String> map = new HashMap<Integer, String>();
	private Bundle bundle;
	/**
	 * Dismisses the dialog so its window does not outlive the activity.
	 */
	@Override
	protected void onDestroy() {

		if (null != progressDialog1) {
			progressDialog1.dismiss();
		}

		super.onDestroy();
	}

	Handler webserviceKnowledgeHandler;
	private TextView title;
	private EditText etSearch;
	private Button searchBtn;
	private TextView cancleBtn;
	private ImageButton backButton;
	private Handler mHandler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Tells the Umeng push agent that the app has started.
		PushAgent.getInstance(this).onAppStart();

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_know_listview);

		// The launching intent must carry extras with labelId and keywords; keywords must be
		// non-null because every request trims it.
		bundle = getIntent().getExtras();
		labelId = bundle.getString("labelId");
		keywords = bundle.getString("keywords");
		
		title = (TextView)findViewById(R.id.title);
		title.setText("\""+keywords+"\""+"的搜索结果");
		
		searchBtn = (Button)findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		
		cancleBtn = (TextView)findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		
		backButton = (ImageButton)findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		etSearch = (EditText)findViewById(R.id.etSearch);
		
		etSearch.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
		        // Only the search action is consumed; other actions keep their default handling.
		        if (actionId == EditorInfo.IME_ACTION_SEARCH) {  
		        	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
		         
		        	if (imm.isActive()) {  
		        		imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);  
		        	}

		        	keywords = etSearch.getText().toString();
		        	title.setText("\""+keywords+"\"的搜索结果");
		        	
		        	TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
		                    Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F );
		            
		            mShowAction.setDuration(500);
		            findViewById(R.id.searchLayout).setVisibility(View.GONE);
		            View titleLayout = findViewById(R.id.titleLayout);
		            titleLayout.startAnimation(mShowAction);
		            titleLayout.setVisibility(View.VISIBLE);
		            
		        	refresh(labelId);
		        	
		            handled = true;
		        }
		        return handled;
			}
		});

		// threadstart runs before the list view and both handlers below are assigned; its worker
		// waits 500 ms before requesting, and webserviceKnowledgeHandler must be set by the time
		// it posts.
		threadstart();

		ListView1 = (XListView) this.findViewById(R.id.activity_main_listView1);
		ListView1.setPullLoadEnable(true);
		// With this activity as the listener, a pull-down calls onRefresh and a pull-up calls
		// onLoadMore.
		ListView1.setXListViewListener(this);
		
		ListView1.setOnScrollListener(new OnScrollListener() {
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
		            int  LastVisiblePosition = view.getLastVisiblePosition();
		            int count = view.getCount();
		            
				}
				 // The adapter is flagged busy only while flinging; on idle, reloadadapter also
				 // redraws the visible rows.
				 switch (scrollState) {
				 case OnScrollListener.SCROLL_STATE_FLING:
					 //滑屏！！！
		                 adapter.setFlagBusy(true);
		                 break;
		            case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
		                 //触摸滑屏
		                 adapter.setFlagBusy(false);
		                 break;
		            case OnScrollListener.SCROLL_STATE_IDLE:
		                 adapter.setFlagBusy(false);
		            	  reloadadapter();
		                 break;
		                 }
				
			}
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
			}
		});
		

		webserviceKnowledgeHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				// The first reply builds the adapter; later replies, such as those from refresh,
				// take the else branch.
				if (null == adapter) {

					try {
						if (!"error".equals(knowledgeJsonStr)) {
							// The reply must be an object with an int count and a data array of
							// objects with knowId, title and createTime. A parse failure only
							// prints the stack trace, keeps the rows parsed so far and shows no
							// toast.
							JSONObject jo = new JSONObject(knowledgeJsonStr);
							
							count = jo.getInt("count");
							
							JSONArray data = jo.getJSONArray("data");
							for (int i = 0; i < data.length(); i++) {
								JSONObject knowledgeJson = data.getJSONObject(i);

								Map<String, String> map = new HashMap<String, String>();
								map.put("knowId",knowledgeJson.getString("knowId"));
								map.put("title",knowledgeJson.getString("title"));
								map.put("createTime",knowledgeJson.getString("createTime"));
								list.add(map);
							}
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

					adapter = new dingadapter(SearchKnowListActivity.this,
							list,R.layout.activity_know_listview_items,
							new String[] {}, new int[] {});

					ListView1.setAdapter(adapter);

					ListView1.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {

							// The item at position is the row map the adapter returns; its knowId
							// picks the article to open.
							@SuppressWarnings("unchecked")
							HashMap<String, String> map = (HashMap<String, String>) ListView1.getItemAtPosition(position);
							String knowId = map.get("knowId");

							// 跳转到知识详细界面
							viewactivity(knowId);

						}
					});
				} else {
					// The old rows are cleared, then the raw reply string, "error" included, goes
					// to bindlist.
					adapter.clearList();
					adapter.bindlist(knowledgeJsonStr);
					adapter.notifyDataSetChanged();
				}

				progressDialog1.dismiss();

				if ("error".equals(knowledgeJsonStr)) {
					toast = Toast.makeText(SearchKnowListActivity.this,
							"拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
				// Reset so the next getKnowledge call fetches again.
				knowledgeJsonStr = "";
			}
		};
		
		// Handles both refresh and load-more. Load-more appends the next page, a refreshed page 1
		// (what 1) replaces the rows; then the list's header and footer progress stop through onLoad.
		mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				if (msg.what == 1 && !"error".equals(knowledgeJsonStr)) {
					adapter.clearList();
				}
				adapter.bindlist(knowledgeJsonStr);
				adapter.notifyDataSetChanged();
				onLoad();
				if ("error".equals(knowledgeJsonStr)) {
					toast = Toast.makeText(SearchKnowListActivity.this,
							"拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
				knowledgeJsonStr = "";
			}
		};
		
	}

	/**
	 * Restarts from page 1 for the given label and the current keywords, showing the loading
	 * dialog; the reply lands in webserviceKnowledgeHandler, which replaces the rows if the
	 * adapter already exists.
	 */
	protected void refresh(String id) {
		labelId = id;
		pagerNumber = 1;
		progressDialog1.show();
		thread3 = new Thread(new Runnable() {
			@Override
			public void run() {
				getKnowledge(labelId,1,keywords);
			}
		});
		thread3.start();
	}

	/**
	 * Runs on a worker thread, and labelId and num go in as JSON string values. Calls stop at the
	 * first reply other than "" or "error", with at most three; if knowledgeJsonStr already holds
	 * a reply on entry, no call is made and that reply is posted.
	 */
	protected void getKnowledge(String lId,int num,String keywords) {
		// keywords are quoted so user input cannot break the JSON
		String labelJson = "{\"labelId\":\"" + lId + "\",\"pageNumber\":\""+num+"\",\"keywords\":"+JSONObject.quote(keywords.trim().replace("\n", ""))+"}";

		int i = 3;
		while (i > 0
				&& ("".equals(knowledgeJsonStr) || "error"
						.equals(knowledgeJsonStr))) {
			knowledgeJsonStr = Webservice.getRemoteInfo(Constant.GET_SEARCH_KNOW_LIST_METHOD,labelJson);
			i--;
		}

		webserviceKnowledgeHandler.sendEmptyMessage(0);
		

	}

	/**
	 * The dialog is created here, so refresh and both handlers depend on onCreate having called
	 * threadstart first.
	 */
	private void threadstart() {
		progressDialog1 = new ProgressDialog(this);
		progressDialog1.setMessage("加载中，请稍后...");
		progressDialog1.show();

		thread1 = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				getKnowledge(labelId,1,keywords);
			}
		});
		thread1.start();
	}
	@Override
	public void onRefresh() {

		thread4 = new Thread(new Runnable() {
			@Override
			public void run() {
				// page 1 again; if that fails, the pages shown stay
				int shown = pagerNumber;
				// Example: with pages 1 to 3 shown, 3 is saved and pagerNumber is set to 0;
				// Refreshload raises it to 1 and asks for page 1. On success it stays 1, so the
				// next load-more asks for page 2; on failure Refreshload lowers it to 0 and then 3
				// is restored.
				pagerNumber = 0;
				Refreshload();
				if ("error".equals(knowledgeJsonStr)) {
					pagerNumber = shown;
				}
				mHandler.sendEmptyMessage(1);
			}
		});

		thread4.start();

	}

	@Override
	public void onLoadMore() {

		thread4 = new Thread(new Runnable() {
			public void run() {
				// Example: with pagerNumber 2, page 3 is requested and what 0 makes mHandler
				// append it; on "error" pagerNumber falls back to 2, so the next pull asks for
				// page 3 again.
				Refreshload();
				mHandler.sendEmptyMessage(0);
			}
		});

		thread4.start();

	}

	/**
	 * Ends both the pull-down and the load-more indicators, whichever was running, and stamps the
	 * header with the current time in the default locale's date-time format.
	 */
	public void onLoad() {

		Date now = new Date();
		DateFormat d1 = DateFormat.getDateTimeInstance();

		ListView1.stopRefresh();
		ListView1.stopLoadMore();

		ListView1.setRefreshTime(d1.format(now));
	}


	/**
	 * Makes a single call with no retry and overwrites knowledgeJsonStr itself, so callers read
	 * the outcome from that field.
	 */
	public void Refreshload() {
		
		pagerNumber++;
		// keywords may have been replaced by a search typed into the box.
		String labelJson = "{\"labelId\":\"" + labelId + "\",\"pageNumber\":\""+pagerNumber+"\",\"keywords\":"+JSONObject.quote(keywords.trim().replace("\n", ""))+"}";
		
		
		knowledgeJsonStr = Webservice.getRemoteInfo(Constant.GET_SEARCH_KNOW_LIST_METHOD, labelJson);
		if ("error".equals(knowledgeJsonStr)) {
			pagerNumber--;
		}
	}

	/**
	 * Created as a field, so it runs on the UI thread. Every exception is caught, so a call made
	 * before the adapter exists only prints a NullPointerException.
	 */
	private Handler Handler3 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				adapter.notifyDataSetChanged();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * The worker only posts to Handler3, which refreshes the list on the UI thread; it reuses the
	 * thread1 field.
	 */
	public void reloadadapter() {

		thread1 = new Thread(new Runnable() {
			public void run() {
				Handler3.sendEmptyMessage(0);
			}
		});

		thread1.start();

	}

	/**
	 * Opens ViewActivity for one article, passing messagetype "app" with the knowId.
	 */
	@Override
	public void viewactivity(String id) {
		Intent Intent1 = new Intent();
		Intent1.setClass(SearchKnowListActivity.this, ViewActivity.class);
		Bundle Bundle1 = new Bundle();
		Bundle1.putString("knowId", id);
		Bundle1.putString("messagetype", "app");
		Intent1.putExtras(Bundle1);
		this.startActivity(Intent1);
	}
	/**
	 * searchBtn hides the title bar and slides the search bar down from one own height above;
	 * cancleBtn hides the search bar, slides the title bar back and closes the keyboard if the
	 * window has a decor view; backButton finishes.
	 */
	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.searchBtn:
			
			TranslateAnimation mShowAction = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F );
            
            mShowAction.setDuration(500);
            findViewById(R.id.titleLayout).setVisibility(View.GONE);
            View searchLayout = findViewById(R.id.searchLayout);
            searchLayout.startAnimation(mShowAction);
            searchLayout.setVisibility(View.VISIBLE);
			
			break;
		case R.id.cancleBtn:
			TranslateAnimation mShowAction1 = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F,
                    Animation.RELATIVE_TO_SELF, -1.0F, Animation.RELATIVE_TO_SELF, 0.0F );
            
            mShowAction1.setDuration(500);
            findViewById(R.id.searchLayout).setVisibility(View.GONE);
            View titleLayout = findViewById(R.id.titleLayout);
            titleLayout.startAnimation(mShowAction1);
            titleLayout.setVisibility(View.VISIBLE);
            
            View view = getWindow().peekDecorView();  
	        if (view != null) {  
	            InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);  
	            inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);  
	        }
			break;
		case R.id.backButton:
			this.finish();
			break;
		default:
			break;
		}
		
	}
	

	/**
	 * Reports this screen's resume to Umeng analytics; onPause reports the pause.
	 */
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
