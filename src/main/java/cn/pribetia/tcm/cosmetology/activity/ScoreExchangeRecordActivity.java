/*
 * Shows the current user's score exchange records in a list and lets the user confirm receipt of
 * an item. onCreate shows a progress dialog and starts a worker thread that sends one request with
 * the user name, type and token, trying up to three times. The raw reply is kept in
 * recordsJsonStr, and recordsHandler parses it on the UI thread into row maps in list.
 * MySimpleAdapter binds those maps and sets each row's status text and which parts are visible.
 * The confirm button calls UserUtils.queRenShowHuo with mHandler and a handler for that row;
 * mHandler, on message 0, signals whichever handler arrives in msg.obj and toasts success, and
 * otherwise toasts an error description.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.constans.AppConstant;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScoreExchangeRecordActivity extends Activity {
	/**
	 * Worker that runs getExchangeRecord; it is started only from threadstart.
	 */
	private Thread thread1;
	private ProgressDialog progressDialog1;
	private Toast toast;
	Handler recordsHandler;
	/**
	 * Raw reply, written by the worker and read by recordsHandler. It starts as "", which lets the
	 * retry loop in getExchangeRecord make its first call.
	 */
	String recordsJsonStr = "";

	private  ListView ListView1;
	Map<Integer, String> map = new HashMap<Integer, String>();
	/**
	 * Row maps whose values are strings; the adapter and getView both read this same list by
	 * position, and getView writes a confirmed row's status back into it.
	 */
	List<Map<String, String>> list = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_exchange_record);
		
		ListView1 = (ListView) findViewById(R.id.listView);
		progressDialog1 = new ProgressDialog(this);
		progressDialog1.setMessage("加载中，请稍后...");

		// This handler is created on the UI thread, so handleMessage runs there. recordsJsonStr
		// must be a JSON array, or "error" once every retry has failed; a reply that fails to parse
		// counts as "error". The adapter is built and the dialog dismissed even then, which leaves
		// the rows parsed so far on screen with the failure toast.
		recordsHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				System.out.println(recordsJsonStr);

				try {
					if (!"error".equals(recordsJsonStr)) {
						JSONArray data = new JSONArray(recordsJsonStr);
						
						for (int i = 0; i < data.length(); i++) {
							JSONObject recordJson = data.getJSONObject(i);
							
							Map<String, String> map = new HashMap<String, String>();
							map.put("id", recordJson.getString("id"));
							// score and status are read as ints and stored as decimal strings;
							// getView later parses status back with Integer.parseInt.
							map.put("score", recordJson.getInt("score") + "");
							map.put("status", recordJson.getInt("status") + "");
							map.put("reason", recordJson.getString("reason"));
							map.put("orderId", recordJson.getString("orderId"));
							map.put("orderType", recordJson.getString("orderType"));
							map.put("exchangeTime",recordJson.getString("exchangeTime"));
							list.add(map);
						}
				
					}

				} catch (JSONException e) {
					e.printStackTrace();
					recordsJsonStr = "error";
				}
				
				// The from and to arrays pair by index, so score goes to exchangeScore, reason to
				// exchangeTitle and so on; id and status are not bound here but are used by
				// getView.
				adapter = new MySimpleAdapter(ScoreExchangeRecordActivity.this,
						list, R.layout.activity_exchange_record_listview_items,
						new String[] { "score","reason","orderId","orderType","exchangeTime" }, new int[] {R.id.exchangeScore, R.id.exchangeTitle,R.id.exchangeOrderId, R.id.exchangeType,R.id.exchangeTime });

				ListView1.setAdapter(adapter);
				adapter.notifyDataSetChanged();

				progressDialog1.dismiss();
				if ("error".equals(recordsJsonStr)) {
					toast = Toast.makeText(ScoreExchangeRecordActivity.this,"拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
			}
		} ;
		threadstart();
	}

	/**
	 * Runs on the worker thread. Calls stop at the first reply that is neither "" nor "error",
	 * with at most three; for example "error" then a JSON array means two calls. Whatever the last
	 * reply was, recordsHandler then gets one empty message.
	 */
	protected void getExchangeRecord() {
		JSONObject json = new JSONObject(); 
		try {
			json.put("action", "getExchangeRecord");
			json.put("userName", UserUtils.getUserName(this));
			json.put("userType", UserUtils.getUserType(this));
			json.put("token", UserUtils.getToken(this));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		int i = 3;
		while (i > 0 && ("".equals(recordsJsonStr) || "error".equals(recordsJsonStr))) {
			recordsJsonStr = Webservice.getRemoteInfo(Constant.COMMON_METHOD, json.toString());
			i--;
		}

		recordsHandler.sendEmptyMessage(0);
	}

	/**
	 * The dialog is shown on the UI thread before the worker starts, and recordsHandler dismisses
	 * it once the reply is handled.
	 */
	private void threadstart() {
		progressDialog1.show();
		thread1 = new Thread(new Runnable() {
			@Override
			public void run() {
				getExchangeRecord();
			}
		});
		thread1.start();
	}
	public void goBack(View v) {
		finish();
	}



	@Override
	protected void onDestroy() {
		// Dismissing here keeps the dialog window from outliving the activity if the screen closes
		// while loading.
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}

		super.onDestroy();
	}
	
	/**
	 * Dismisses the loading dialog if one exists and shows msg as a long toast.
	 */
	void hideDilogAndShowError(String msg) {
		if (progressDialog1 != null) {
			progressDialog1.dismiss();
		}
		
		Toast.makeText(ScoreExchangeRecordActivity.this, msg, Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * For what 0, msg.obj must be a Handler, which gets an empty message before the success toast;
	 * any other what treats msg.obj as a String passed to UserUtils.getErrorDes.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 0) {
				Handler h = (Handler)msg.obj;
				h.sendEmptyMessage(0);
				
				hideDilogAndShowError("操作成功！");
			} else {
				hideDilogAndShowError("操作失败！" + UserUtils.getErrorDes((String)msg.obj));
			}
		}
	};

	
	/**
	 * Adds per-row status text, visibility and the confirm button on top of SimpleAdapter's text
	 * binding.
	 */
	class MySimpleAdapter extends SimpleAdapter{

		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = super.getView(position, convertView, parent);
			
			// The row map comes from the outer list by position, the same list given to the
			// constructor.
			final Map<String, String> map = list.get(position);
			final TextView status = (TextView)v.findViewById(R.id.exchangeStatus);
			final LinearLayout orderTypeLayout = (LinearLayout)v.findViewById(R.id.orderTypeLayout);
			final LinearLayout orderIdLayout = (LinearLayout)v.findViewById(R.id.orderIdLayout);
			final Button btnQrsh = (Button)v.findViewById(R.id.btnQrsh);
			final String recordId = map.get("id");
			// Bound to this row: on any message it sets the row's map to status "2", hides the
			// button and shows the received text, so a later getView for this position reads the
			// new status.
			final Handler uiHandler = new Handler(){
				public void handleMessage(Message msg) {
					map.put("status", "2");
					btnQrsh.setVisibility(View.GONE);
					status.setText("已确认收货");
				};
			};
			Runnable r = new Runnable(){

				@Override
				public void run() {
				}};
			btnQrsh.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// recordId is the id from the row map; mHandler's what 0 path expects a
					// Handler in msg.obj.
					UserUtils.queRenShowHuo(ScoreExchangeRecordActivity.this,recordId, mHandler, uiHandler);
				}});
			// Rows are reused, so every view starts visible and status 0 or received hides its
			// part. Any value other than 0 or 1 is treated as received.
			orderTypeLayout.setVisibility(View.VISIBLE);
			orderIdLayout.setVisibility(View.VISIBLE);
			btnQrsh.setVisibility(View.VISIBLE);
			// status must parse as an integer, or parseInt throws NumberFormatException.
			if (Integer.parseInt(map.get("status")) == AppConstant.TYPE_DAI_SHEN_HE) { //未审核
				status.setText("待审核");
				orderTypeLayout.setVisibility(View.GONE);
				orderIdLayout.setVisibility(View.GONE);
				btnQrsh.setVisibility(View.GONE);
				
			} else if( Integer.parseInt(map.get("status")) == AppConstant.TYPE_FA_HUO) {
				status.setText("已发货");
				
			} else  {
				status.setText("已确认收货");
				btnQrsh.setVisibility(View.GONE);
			}
			
			
			return v;
		}
		
	}
	
}
