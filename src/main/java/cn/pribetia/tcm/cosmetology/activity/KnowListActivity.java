/*
 * Lists knowledge items for the label given in the extras "messagetype", "labelId" and
 * "labelName", with paging, pull-to-refresh and a search bar. The first load (threadstart) and
 * refresh(id) run getKnowledge on a worker thread for page 1. webserviceKnowledgeHandler then
 * parses that reply on the main thread and builds a new dingadapter. Pull-to-refresh and load-more
 * run Refreshload on a worker thread and pass the raw reply to adapter.bindlist through mHandler.
 * Both flows share knowledgeJsonStr and pagerNumber, which worker threads write before posting a
 * message. "messagetype" decides whether going back simply finishes or returns to
 * MainPageActivity.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.adapter.dingadapter;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.view.XListView;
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
 * 知识的列表
 */
public class KnowListActivity extends BaseKnowListActivity implements View.OnClickListener, XListView.IXListViewListener {
	// 创建控件
	private ImageButton backButton;
	private TextView title;
	private XListView ListView1;
	private EditText etSearch;
	private TextView cancleBtn;
	private LinearLayout searchBtn;
	private Button searchBtnB;
	private Bundle bundle; // 上一页面传来的参数
	private String messagetype;
	private String labelId;
	private String labelName;
	private Thread thread1;
	private dingadapter adapter;
	private Thread thread3;
	private Thread thread4;
	/**
	 * Last server reply: "" before a reply arrives, "error" when the request failed, otherwise
	 * JSON. Workers set it before sending their message, and the handlers read it.
	 */
	String knowledgeJsonStr = "";
	/**
	 * Overwritten with the "count" field of each page-1 reply parsed by
	 * webserviceKnowledgeHandler.
	 */
	private int count = 15;
	private int totalPage = 0;
	/**
	 * Highest page loaded so far; it starts at 1 because the first load asks for page 1.
	 */
	private int pagerNumber = 1;
	private Toast toast;

	private ProgressDialog progressDialog1;
	Map<Integer, String> map = new HashMap<Integer, String>();

	@Override
	protected void onDestroy() {
		// Dismissing here keeps a still-showing dialog from outliving its window when the activity
		// is destroyed mid-load.
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent.getInstance(this).onAppStart();
		//去除标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_know_listview);
		// The activity expects extras: without them getExtras returns null and the getString calls
		// fail.
		bundle = this.getIntent().getExtras();
		messagetype = bundle.getString("messagetype");
		labelId = bundle.getString("labelId");
		labelName = bundle.getString("labelName");
		title = (TextView) findViewById(R.id.mainTitle);
		title.setText(labelName);
		//返回按钮
		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);

		//这是搜索的view
		searchBtn = (LinearLayout) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		cancleBtn = (TextView) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		etSearch = (EditText) findViewById(R.id.etSearch);
		searchBtnB = (Button) findViewById(R.id.searchBtnB);
		searchBtnB.setOnClickListener(this);
		//这是软键盘的搜索按钮
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean rtn = false;
				// Only the search action is consumed; other actions return false so the editor
				// handles them itself.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm.isActive()) {
						imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
					}
					// Y goes from -1 (one own height above) to 0, so the title bar slides down
					// into place over 500 ms.
					Animation mShowAction = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
					mShowAction.setDuration(500);
					//隐藏搜索栏
					findViewById(R.id.searchLayout).setVisibility(View.GONE);
					//这是现在显示的
					View titleView = findViewById(R.id.titleLayout);
					//带有动画效果的现实
					titleView.startAnimation(mShowAction);
					titleView.setVisibility(View.VISIBLE);
					//跳转到搜索页面
					viewSearchKnowListactivity(etSearch.getText().toString());
					rtn = true;
				}
				return rtn;
			}
		});
		ListView1 = (XListView) findViewById(R.id.activity_main_listView1);
		ListView1.setPullLoadEnable(true);
		ListView1.setXListViewListener(this);
		ListView1.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					if (view.getLastVisiblePosition() == view.getCount() - 1) {
					}
				}
				// The adapter is flagged busy only while flinging; on idle the flag is cleared and
				// reloadadapter posts a redraw.
				switch (scrollState) {
				// 当不滚动时
				case SCROLL_STATE_IDLE:
					adapter.setFlagBusy(false);
					reloadadapter();
					break;
				// 获取焦点状态
				case SCROLL_STATE_TOUCH_SCROLL:
					adapter.setFlagBusy(false);
					break;
				// 滑动状态
				case SCROLL_STATE_FLING:
					adapter.setFlagBusy(true);
					break;
				}
			}
			//滚动
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});

		// Runs on the main thread after getKnowledge. Each row map holds knowId, title and
		// createTime. On "error" the list stays empty, yet the adapter is still replaced; a
		// JSONException keeps the rows parsed before it.
		webserviceKnowledgeHandler = new Handler() {
			public void handleMessage(Message msg) {
				//将知识集合放置到Map中 然后传递出去
				List<Map<String, String>> list = new ArrayList<Map<String, String>>();
				try {
					if (!"error".equals(knowledgeJsonStr)) {
						JSONObject labels = new JSONObject(knowledgeJsonStr);
						count = labels.getInt("count");
						JSONArray data = labels.getJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							JSONObject knowledgeJson = data.getJSONObject(i);
							Map<String, String> map = new HashMap<String, String>();
							map.put("knowId", knowledgeJson.getString("knowId"));
							map.put("title", knowledgeJson.getString("title"));
							map.put("createTime", knowledgeJson.getString("createTime"));
							list.add(map);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// The from/to arrays are empty, so dingadapter binds row views itself rather than
				// by key mapping.
				adapter = new dingadapter(KnowListActivity.this, list, R.layout.activity_know_listview_items, new String[]{}, new int[]{});

				ListView1.setAdapter(adapter);
				ListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						//ListView1的某个子项
						HashMap<String, String> newsItem = (HashMap<String, String>) ListView1.getItemAtPosition(position);
						//获取KnowID
						String knowId = newsItem.get("knowId");
						//跳转到详情页面
						viewactivity(knowId);
					}
				});
				adapter.notifyDataSetChanged();
				// This single dismiss closes the dialog for both threadstart and refresh.
				progressDialog1.dismiss();
				if ("error".equals(knowledgeJsonStr)) {
					toast = Toast.makeText(KnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
			}

		};

		mHandler = new Handler() {
			@SuppressLint("HandlerLeak")
			@Override
			public void handleMessage(Message msg) {
				// The raw reply string, possibly "error", is passed to the adapter as it is. A
				// refreshed page 1 (what 1) replaces the rows shown.
				if (msg.what == 1 && !"error".equals(knowledgeJsonStr)) {
					adapter.clearList();
				}
				adapter.bindlist(knowledgeJsonStr);
				adapter.notifyDataSetChanged();
				//拉刷新完成后
				onLoad();
				if ("error".equals(knowledgeJsonStr)) {
					toast = Toast.makeText(KnowListActivity.this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		};
		threadstart();
	}

	Handler webserviceKnowledgeHandler;
	//搜索跳转
	public void viewSearchKnowListactivity(String keywords) {
		Intent Intent1 = new Intent(); Intent1.setClass(this,
				SearchKnowListActivity.class); Bundle Bundle1 = new Bundle();
		// 封装数据
		Bundle1.putString("labelId", labelId);
		Bundle1.putString("keywords", keywords);
		Intent1.putExtras(Bundle1);
		// 启动activity
		startActivity(Intent1);
	}

	/**
	 * Switches to another label and restarts paging at 1. The result goes through
	 * webserviceKnowledgeHandler, which rebuilds the adapter instead of appending. It reuses
	 * progressDialog1, so threadstart must already have run.
	 */
	protected void refresh(String id) {
		labelId = id;
		pagerNumber = 1;
		progressDialog1.show();
		thread3 = new Thread(new Runnable() {
			@Override
			public void run() {
				// 进行网络操作，等待结果
				getKnowledge(labelId, 1);
			}
		});
		thread3.start();
	}


	protected void getKnowledge(String lId, int num) {
		//提交的json字符串
		String labelJson = "{\"labelId\":\"" + lId + "\",\"pageNumber\":\"" + num + "\"}";
		knowledgeJsonStr = "";
		// 最多尝试3次，直到取到数据
		int i = 3;
		while (i > 0) {
			if ("".equals(knowledgeJsonStr) || "error".equals(knowledgeJsonStr)) {
				knowledgeJsonStr = Webservice.getRemoteInfo(Constant.GET_KNOWLEDGES_BY_LABEL_METHOD, labelJson);
				i--;
			} else {
				break;
			}
		}
		// Sent whatever the outcome, so the handler always dismisses the dialog and reports a
		// failure.
		webserviceKnowledgeHandler.sendEmptyMessage(0);
	}

	private void threadstart() {
		// The dialog made here is the one refresh and webserviceKnowledgeHandler use later.
		progressDialog1 = new ProgressDialog(this);
		progressDialog1.setMessage("加载中，请稍后...");
		progressDialog1.show();
		thread1 = new Thread(new Runnable() {
			@Override
			public void run() {
				getKnowledge(labelId, 1);
			}
		});
		thread1.start();
	}


	@Override
	public void onRefresh() {
		thread4 = new Thread(new Runnable() {
			@Override
			public void run() {
				// Pull-to-refresh asks for page 1 again; if that fails, the pages shown stay.
				int shown = pagerNumber;
				// Trace: with pages 1–3 shown, pagerNumber 3 becomes 0. Refreshload raises it to 1
				// and fetches page 1; on error it drops back to 0 and is restored to 3 here.
				pagerNumber = 0;
				Refreshload();
				if ("error".equals(knowledgeJsonStr)) {
					pagerNumber = shown;
				}
				// what 1 makes mHandler clear the old rows before binding page 1.
				mHandler.sendEmptyMessage(1);

			}
		});
		thread4.start();
	}

	@Override
	public void onLoadMore() {
		thread4 = new Thread(new Runnable() {
			@Override
			public void run() {
				Refreshload();
				// what 0 binds the reply without clearing, so the next page is appended.
				mHandler.sendEmptyMessage(0);
			}
		});
		thread4.start();
	}

	private Handler mHandler;

	@SuppressLint("SimpleDateFormat")
	public void onLoad() {
		Date now = new Date();
		// The refresh time is shown in the default locale's date-time format.
		DateFormat d1 = DateFormat.getDateTimeInstance();
		ListView1.stopRefresh();
		ListView1.stopLoadMore();
		ListView1.setRefreshTime(d1.format(now));
	}

	public void Refreshload() {
		// The first load uses page 1, so the first call here asks for page 2; count and totalPage
		// are not consulted. A failed page is asked for again next time.
		pagerNumber++;
		String labelJson = "{\"labelId\":\"" + labelId + "\",\"pageNumber\":\"" + pagerNumber + "\"}";
		knowledgeJsonStr = Webservice.getRemoteInfo(Constant.GET_KNOWLEDGES_BY_LABEL_METHOD, labelJson);
		if ("error".equals(knowledgeJsonStr)) {
			pagerNumber--;
		}

	}

	/**
	 * The worker thread only posts a message; Handler3 then calls notifyDataSetChanged on the main
	 * thread.
	 */
	public void reloadadapter() {
		thread1 = new Thread(new Runnable() {
			@Override
			public void run() {
				Handler3.sendEmptyMessage(0);
			}
		});
		thread1.start();
	}

	/**
	 * Created by the field initializer when the activity is constructed, so it is tied to that
	 * thread's looper. Any exception from the adapter is printed and swallowed.
	 */
	private Handler Handler3 = new Handler() {
		public void handleMessage(Message msg) {
			try {
				adapter.notifyDataSetChanged();

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	//显示跳转界面
	@Override
	public void viewactivity(String id) {
		Intent Intent1 = new Intent(); Intent1.setClass(this,
				ViewActivity.class); Bundle Bundle1 = new Bundle();
		// 封装数据
		Bundle1.putString("messagetype", "app");
		// The detail page gets the item id together with messagetype "app".
		Bundle1.putString("knowId", id);
		Intent1.putExtras(Bundle1);
		// 启动activity
		startActivity(Intent1);
	}
	//监听按钮事件
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 当点击返回按钮退回前页的时候，应该先判断是由哪个页面调用的目前页面
		case R.id.backButton: {
			//对应了有两个入口，如果是推送则进入首页
			if ("app".equals(messagetype)) {
				Log.e("test", "app");
				finish();

			} else {
				Log.e("test", "tuisong");

				Intent Intent2 = new Intent(); Intent2.setClass(this,
						MainPageActivity.class); Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(Intent2);
				finish();
			}
			break;
				}

			//这是搜索时的关闭按钮，隐藏搜索栏并显示标题栏
		case R.id.cancleBtn: {

			Animation mShowAction = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
			mShowAction.setDuration(500);
			findViewById(R.id.searchLayout).setVisibility(View.GONE);
			View titleView = findViewById(R.id.titleLayout);
			titleView.startAnimation(mShowAction);
			titleView.setVisibility(View.VISIBLE);
			// peekDecorView returns null while the decor view does not exist yet, hence the check
			// before hiding the keyboard.
			View view = getWindow().peekDecorView();//为了隐藏输入法！
			if (view != null) {
				InputMethodManager inputmanger = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
				inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
			break;
		}
		//显示搜索栏
		case R.id.searchBtn: {
			Animation mShowActionV = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
			mShowActionV.setDuration(500);

			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchView = findViewById(R.id.searchLayout);
			searchView.startAnimation(mShowActionV);
			searchView.setVisibility(View.VISIBLE);

			break;
		}
		//同样显示搜索栏
		case R.id.searchBtnB: {
			// Same slide-in as searchBtn: either control opens the search bar.
			Animation mShowActionV = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0.0f);
			mShowActionV.setDuration(500);
			//隐藏标题栏
			findViewById(R.id.titleLayout).setVisibility(View.GONE);
			View searchView = findViewById(R.id.searchLayout);
			searchView.startAnimation(mShowActionV);
			searchView.setVisibility(View.VISIBLE);
			break;
		}
		default:
			break;
		}

	}
	//友盟统计
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause so Umeng analytics can time this page's session.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);

	}
	/**
	 * 监听返回键。
	 */
	@Override
	public void onBackPressed() {
		// 当点击返回按钮退回前页的时候，应该先判断是由哪个页面调用的目前页面
		//对应了有两个入口，如果是推送则进入首页
		if ("app".equals(messagetype)) {
			finish();
		} else {
			// 如果是从通知页面进行的该页面，则回到首页
			Intent Intent2 = new Intent(); Intent2.setClass(this,
					MainPageActivity.class); Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); startActivity(Intent2);
			finish();
		}
	}
}
