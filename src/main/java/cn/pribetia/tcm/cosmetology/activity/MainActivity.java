/*
 * Lists the child labels of the label named in the starting intent, and lets the user drill into
 * them or search within it. refresh runs getLabel on a worker thread, which calls Webservice up to
 * three times and leaves the reply in result; webserviceLabelHandler parses it on the main looper
 * into the ListView. Tapping a row calls showSubLabel, whose thread fetches that label's children
 * into subResult. subLabelHandler then expands a nested list under the row, collapses it, or opens
 * KnowListActivity for a label without children. Both handlers reset their reply string to empty
 * afterwards, so the next fetch retries.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.entity.SubLabelItem;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements OnClickListener{

	private LinearLayout searchBtn;
	private Button searchBtnB;
	private TextView cancleBtn;
	private ImageButton backButton;
	private EditText etSearch;
	private TextView mainTitle; 

	/**
	 * Raw reply of the top-level fetch, written by the worker thread and read by
	 * webserviceLabelHandler. Empty means no reply yet, and getLabel keeps calling while it is
	 * empty or "error".
	 */
	private String result = "";
	private Toast toast;
	private ListView listView;
	private List<Map<String, String>> labelList = new ArrayList<Map<String, String>>();
	private AlertDialog dlg;
	private ProgressDialog progressDialog;
	private Thread thredStart;
	private Handler webserviceLabelHandler;
	private SimpleAdapter labelAdapter;
	private Handler subLabelHandler;
	/**
	 * Same role as result, for the child fetch started in showSubLabel and read by
	 * subLabelHandler.
	 */
	private String subResult = "";
	/**
	 * subLabelId, subLabelName and subPosition describe the row tapped last. The row click
	 * listener sets all three before calling showSubLabel.
	 */
	private String subLabelId;
	private String subLabelName;
	private Integer subPosition;
	private Thread subLabelThread;
	/**
	 * Per-row state of the nested lists, keyed by row position. An entry is added on a row's first
	 * tap. All entries are dropped when the top list reloads, since positions then refer to new
	 * rows.
	 */
	private Map<Integer, SubLabelItem> subLabelItems = new HashMap<Integer, SubLabelItem>();
    private SharedPreferences preferences;
    private String bundleLabelId = "";
    private String bundleName = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		PushAgent mPushAgent = PushAgent.getInstance(this);
		// Reports an app start to the push agent each time this screen is created.
		mPushAgent.onAppStart();
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		Bundle bundle = this.getIntent().getExtras();
		// The starting intent must carry extras, since getExtras gives null without them.
		// bundleLabelId is the parent label for both the fetch and the search; bundleName becomes
		// the title.
		bundleLabelId = bundle.getString("bundleLabelId");
		bundleName = bundle.getString("bundleName");

		mainTitle = (TextView) findViewById(R.id.mainTitle);
		mainTitle.setText(bundleName);
		
		searchBtn = (LinearLayout) findViewById(R.id.searchBtn);
		searchBtn.setOnClickListener(this);
		searchBtnB = (Button) findViewById(R.id.searchBtnB);
		searchBtnB.setOnClickListener(this);
		cancleBtn = (TextView) findViewById(R.id.cancleBtn);
		cancleBtn.setOnClickListener(this);
		backButton = (ImageButton) findViewById(R.id.backButton);
		backButton.setOnClickListener(this);
		etSearch = (EditText) findViewById(R.id.etSearch);
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
	        public boolean onEditorAction(TextView v, int actionId,KeyEvent event) {
	            // Only the keyboard's search action is handled; returning false leaves every other
	            // action to default handling.
	            if (actionId == EditorInfo.IME_ACTION_SEARCH){
	            	// hide the soft keyboard
	            	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	                if (imm.isActive()) {
	                 imm.hideSoftInputFromWindow( v.getApplicationWindowToken() , 0);
	                }
	                // Starts one full own height above its final place and slides down over 500
	                // ms, bringing the title bar back as the search bar is hidden.
	                TranslateAnimation shake=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,0f,
	                        Animation.RELATIVE_TO_SELF,-1f,Animation.RELATIVE_TO_SELF,0f);
	                shake.setDuration(500);
	                MainActivity.this.findViewById(R.id.searchLayout).setVisibility(View.GONE);
	                View titleLayout = MainActivity.this.findViewById(R.id.titleLayout);
	                titleLayout.startAnimation(shake);
	                titleLayout.setVisibility(View.VISIBLE);
	    			// The raw text is passed on, so an empty query still opens the search screen.
	    			viewSearchKnowListactivity(etSearch.getText().toString());
	                return true;
	            }
	            return false;
	        }
	    });	
		listView = (ListView) findViewById(R.id.activity_main_listView);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("\u5206\u7c7b\u52a0\u8f7d\u4e2d\uff0c\u8bf7\u7a0d\u540e...");
		// Bound to the main looper because getLabel sends its message from a worker thread, while
		// this handler builds adapters and touches views.
		webserviceLabelHandler = new Handler(getMainLooper()) {
			@SuppressLint("ResourceAsColor")
			@SuppressWarnings("unchecked")
			public void handleMessage(Message msg) {
				try {
					// an empty reply after three attempts fails like "error"
					if (!"error".equals(result) && !"".equals(result)){
						JSONObject labels = new JSONObject(result);
						// The loop runs totla times rather than data.length(). If totla exceeds
						// the array, getJSONObject throws, and the catch below only dismisses the
						// dialog.
						int totla = labels.getInt("totla");
						JSONArray data = labels.getJSONArray("data");
						labelList.clear();
						// Old expansion state is dropped along with the rows, since it is keyed by
						// position.
						subLabelItems.clear();
						for (int i = 0; i < totla; i++) {
							Map<String, String> map = new HashMap<String, String>();
							JSONObject labelJson = data.getJSONObject(i);
							map.put("labelId", labelJson.getString("labelId"));
							map.put("labelName", labelJson.getString("labelName"));

							labelList.add(map);
						}
						labelAdapter = new SimpleAdapter(MainActivity.this, labelList,
								R.layout.activity_main_listview_items, new String[] { "labelName"},
								new int[] { R.id.activity_main_listView_items_textView});

						listView.setAdapter(labelAdapter);
						listView.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> parent, View v, int position,long id) {
								// Each item is one of the HashMaps put into labelList, so the cast
								// holds.
								HashMap<String, String> map = (HashMap<String, String>) listView.getItemAtPosition(position);
								String labelId = map.get("labelId");
								String labelName = map.get("labelName");
								// The nested ListView lives inside the tapped row's own layout.
								ListView sub = (ListView) v.findViewById(R.id.activity_sub_label);
								SubLabelItem subLabelItem = new SubLabelItem();
								subLabelItem.setSubListView(sub);
								subLabelItem.setParentView(v);
								// Only the first SubLabelItem for a position is kept, so later
								// taps reuse its open flag, list and adapter, and the one just
								// built is discarded.
								if (subLabelItems.get(position) == null) {
									subLabelItems.put(position, subLabelItem);
								}
								subLabelId = labelId;
								subLabelName = labelName;
								subPosition = position;
								showSubLabel();
							}
						});
						labelAdapter.notifyDataSetChanged();
						progressDialog.dismiss();
					} else {
						progressDialog.dismiss();
						toast = Toast.makeText(MainActivity.this, "\u5206\u7c7b\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u91cd\u8bd5\uff01", Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (JSONException e) {
					progressDialog.dismiss();
					e.printStackTrace();
				}
				// Cleared after every branch, so a later refresh starts its retries from an empty
				// reply.
				result = "";
			}
		};

		subLabelHandler = new Handler(getMainLooper()) {
			@SuppressLint("ResourceAsColor")
			public void handleMessage(Message msg) {
				// The row position travels in msg.what; showSubLabel copied it before its thread
				// started.
				Integer position = msg.what;
				try {
					// Only "error" is rejected here because the collapse path sends no reply and
					// leaves subResult empty. An empty reply on the expand path instead makes the
					// JSONObject constructor throw, and the catch below handles it.
					if(!"error".equals(subResult)){
						ListView subLableView = subLabelItems.get(position).getSubListView();
						View parentView = subLabelItems.get(position).getParentView();
						// A closed row expands; an open row takes the collapse branch at the end.
						if (!subLabelItems.get(position).isOpen()) {
							// collapse every other expanded sub list first
							Set<Integer> key = subLabelItems.keySet();
							for (Iterator<Integer> it = key.iterator(); it
									.hasNext();) {
								Integer subkey = it.next();
								SubLabelItem si = subLabelItems.get(subkey);
								// The loop also covers the tapped row itself. It changes heights
								// in place through getLayoutParams, while the expand steps below
								// apply the new height with setLayoutParams.
								si.getParentView().findViewById(R.id.sub_moreButton).setBackgroundResource(R.drawable.downjiantou);
								if (si.getSubLabelList() != null)
									si.getSubLabelList().clear();
								if(si.getSubAdapter()!=null)
									si.getSubAdapter().notifyDataSetChanged();
								ViewGroup.LayoutParams layoutParams = si.getSubListView().getLayoutParams();
								layoutParams.height = 0;
								si.setOpen(false);
							}
							JSONObject labels = new JSONObject(subResult);
							int totla = labels.getInt("totla");
							// A positive count means the label has children. Zero means a leaf,
							// which opens its knowledge list with the tapped row's id and name
							// instead of expanding.
							if(totla > 0){
								JSONArray data = labels.getJSONArray("data");
								List<Map<String, String>> subLabelList = new ArrayList<Map<String, String>>();
								for (int i = 0; i < totla; ++i) {
									Map<String, String> map = new HashMap<String, String>();
									JSONObject labelJson = data.getJSONObject(i);
									map.put("labelId",labelJson.getString("labelId"));
									map.put("labelName",labelJson.getString("labelName"));
									subLabelList.add(map);
								}
								SimpleAdapter subLabelAdapter = new SimpleAdapter(MainActivity.this,subLabelList, R.layout.activity_main_sublabel_listview_items
										, new String[] {"labelName"},
										new int[] { R.id.activity_main_sublabel_listView_items_textView});
								subLableView.setAdapter(subLabelAdapter);
								// measure all rows so the nested list shows at full height
								int i = subLableView.getDividerHeight();
								// Height is the divider height, plus one pixel and the measured
								// height for each row, minus two. With a divider of 1 and three
								// rows of 40 px: i = 1 + 3 × 41 = 124, and realHeight = 122.
								for (int j = 0; j < subLabelAdapter.getCount(); ++j) {
									View itemView = subLabelAdapter.getView(j,null, subLableView);
									// Both zero specs mean UNSPECIFIED, so each row reports its
									// natural size.
									itemView.measure(0, 0);
									i += 1 + itemView.getMeasuredHeight();
								}
								ViewGroup.LayoutParams layoutParams = subLableView.getLayoutParams();
								int realHeight = i - 2;
								layoutParams.height = realHeight;
								subLableView.setLayoutParams(layoutParams);
								// The open flag, list and adapter are stored so the collapse
								// branch and the loop above can clear them later.
								subLabelItems.get(position).setOpen(true);
								subLabelItems.get(position).setSubLabelList(subLabelList);
								subLabelItems.get(position).setSubAdapter(subLabelAdapter);
								subLableView.setOnItemClickListener(new
										OnItemClickListener() {
									@Override
									public void onItemClick(AdapterView<?> adapterView,View view, int itemPosition, long id) {
										HashMap<String, String> map = (HashMap<String, String>) adapterView.getItemAtPosition(itemPosition);
										String labelId = map.get("labelId");
										String labelName = map.get("labelName");
										viewKnowListactivity(labelId,labelName);
									}
								});
								subLabelAdapter.notifyDataSetChanged();
								// Slides the nested list down from one own height above over 300
								// ms. The arrow icon set below then marks the row as open.
								TranslateAnimation shake=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,0f,
				                        Animation.RELATIVE_TO_SELF,-1f,Animation.RELATIVE_TO_SELF,0f);
				                shake.setDuration(300);
								subLableView.startAnimation(shake);
								progressDialog.dismiss();
								parentView.findViewById(R.id.sub_moreButton).setBackgroundResource(R.drawable.rightjiantou);
							}else{
								progressDialog.dismiss();
								viewKnowListactivity(subLabelId,subLabelName);
							}
						} else {
							// Collapse relies on an earlier expansion having set the list and
							// adapter. It empties the list, sets the height to 0 and restores the
							// down arrow.
							subLabelItems.get(position).getSubLabelList().clear();
							ViewGroup.LayoutParams layoutParams = subLableView.getLayoutParams();
							layoutParams.height = 0;
							subLableView.setLayoutParams(layoutParams);
							subLabelItems.get(position).getSubAdapter().notifyDataSetChanged();
							subLabelItems.get(position).setOpen(false);
							parentView.findViewById(R.id.sub_moreButton).setBackgroundResource(R.drawable.downjiantou);
						}
					}else{
						progressDialog.dismiss();
						toast = Toast.makeText(MainActivity.this, "\u5206\u7c7b\u83b7\u53d6\u5931\u8d25\uff0c\u8bf7\u68c0\u67e5\u7f51\u7edc\u6216\u91cd\u8bd5\uff01", Toast.LENGTH_SHORT);
						toast.show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					progressDialog.dismiss();
				}
				// Reset so that the next fetch in showSubLabel calls the service at least once.
				subResult = "";
			}
		};
		refresh();
	}
	
	protected void refresh() {
		// Shown before the thread starts; every branch of webserviceLabelHandler dismisses it.
		progressDialog.show();
		thredStart= new Thread(new Runnable(){
			public void run() {
				getLabel();
			}
		});
		thredStart.start();
	}

	/**
	 * Chooses by the tapped row's open flag. A closed row gets a fetch of its children; an open
	 * row gets only a message, so subLabelHandler collapses it on the main looper.
	 */
	private void showSubLabel() {
		// the tapped row, kept for the message: subPosition changes with the next tap
		final Integer position = subPosition;
		// The click listener has stored an entry for subPosition before this call, so the lookup
		// finds one.
		if (!subLabelItems.get(subPosition).isOpen()) {
			progressDialog.show();
			subLabelThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String labelJson = "{\"labelId\":\""+subLabelId+"\"}";
					// up to three attempts until a usable answer arrives
					int rc = 3;  
				    while (rc > 0) {  
					    // With rc = 3, an empty reply calls the service, an "error" reply calls it
					    // again, and any other reply breaks out. At most three calls happen, and
					    // the last reply, even "error" or empty, is what the handler sees.
					    if ("".equals(subResult)||"error".equals(subResult)) {
					       subResult = Webservice.getRemoteInfo(Constant.GET_CHILDREN_LABELS_METHOD,labelJson);
				        } else {  
						    break;  
					    }  
					    rc--;  
					}
				    Message subLabelMsg = new Message();
				    subLabelMsg.what = position;
				    subLabelHandler.sendMessage(subLabelMsg);  
				}
			});
		} else {
			// No network call here, since the collapse needs only the position.
			subLabelThread = new Thread(new Runnable(){	
				@Override
				public void run() {
					Message subLabelMsg = new Message();
				    subLabelMsg.what = position;
				    subLabelHandler.sendMessage(subLabelMsg);
				}
			});
		} 
		subLabelThread.start();
	}
	
	protected void getLabel(){
		String labelJson = "{\"labelId\":\""+bundleLabelId+"\"}";
		// up to three attempts until a usable answer arrives
		int rc = 3;  
		while (rc > 0) {  
		    // Same retry rule as in showSubLabel; result is empty at the start because the handler
		    // clears it after each reply.
		    if ("".equals(result)||"error".equals(result)) {  
		       result = Webservice.getRemoteInfo(Constant.GET_CHILDREN_LABELS_METHOD,labelJson);  
		    } else {  
				break;  
			}  
			rc--;  
		}  
		// Sent whatever the outcome; the handler decides from result whether to build the list or
		// show the failure toast.
		webserviceLabelHandler.sendEmptyMessage(0);
		
	}
	
	public void viewKnowListactivity(String id,String labelName){
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, KnowListActivity.class);
		Bundle bundle = new Bundle();  
		// The knowledge list receives messagetype "app" plus the label's id and name.
		bundle.putString("messagetype","app" );
		bundle.putString("labelId",id);
		bundle.putString("labelName",labelName);
		intent.putExtras(bundle);
		MainActivity.this.startActivity(intent);
	}
	
	public void viewSearchKnowListactivity(String keyworks){
		Intent intent = new Intent();
		intent.setClass(MainActivity.this, SearchKnowListActivity.class);
		Bundle bundle = new Bundle();  
		// The search stays scoped to the parent label from the intent, not to any tapped row.
		bundle.putString("labelId",bundleLabelId);
		bundle.putString("keywords",keyworks);
		intent.putExtras(bundle);
		MainActivity.this.startActivity(intent);
	}
		

	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backButton:
			MainActivity.this.finish();
			break;
			
		// searchBtn and searchBtnB do the same thing: hide the title bar and slide the search bar
		// down from one own height above over 500 ms.
		case R.id.searchBtn:
			TranslateAnimation showAction=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,0f,
	                        Animation.RELATIVE_TO_SELF,-1f,Animation.RELATIVE_TO_SELF,0f);
			showAction.setDuration(500);
			View title = this.findViewById(R.id.titleLayout);
			title.setVisibility(View.GONE);
			View search = this.findViewById(R.id.searchLayout);
			search.startAnimation(showAction);
			search.setVisibility(View.VISIBLE);
			break;
			
		case R.id.searchBtnB:
			TranslateAnimation showActionB=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,0f,
	                        Animation.RELATIVE_TO_SELF,-1f,Animation.RELATIVE_TO_SELF,0f);
			showActionB.setDuration(500);
			View titleB = this.findViewById(R.id.titleLayout);
			titleB.setVisibility(View.GONE);
			View searchB = this.findViewById(R.id.searchLayout);
			searchB.startAnimation(showActionB);
			searchB.setVisibility(View.VISIBLE);
			break;
		case R.id.cancleBtn:
			// Reverses the search bar swap. It then hides the keyboard through the decor view's
			// window token; peekDecorView gives null before the decor exists, hence the check.
			TranslateAnimation shake=new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,Animation.RELATIVE_TO_SELF,0f,
	                        Animation.RELATIVE_TO_SELF,-1f,Animation.RELATIVE_TO_SELF,0f);
	                shake.setDuration(500);
	                this.findViewById(R.id.searchLayout).setVisibility(View.GONE);
	                View titleLayout = this.findViewById(R.id.titleLayout);
	                titleLayout.startAnimation(shake);
	                titleLayout.setVisibility(View.VISIBLE);
	                
	                // hide the soft keyboard
	    			View view = getWindow().peekDecorView();
	    	        if(view!=null){
	    	        	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
	    	            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	    	        }
			break;
		}

	}

	public void onResume() {
		super.onResume();
		// The analytics session is opened here and closed in onPause, so the two calls stay paired
		// with the lifecycle.
		MobclickAgent.onResume(this);
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
}
