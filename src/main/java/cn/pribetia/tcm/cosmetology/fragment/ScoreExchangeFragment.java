/*
 * Loads the list of score-exchange items and lets the user open one that can still be exchanged.
 * Each onStart clears the shared result and list, shows a progress dialog, and starts a worker
 * thread. The thread calls the web service up to three times and then signals exchangesHandler.
 * The handler parses the JSON reply into maps, binds them through MySimpleAdapter, and hooks item
 * clicks to viewactivity.
 */
package cn.pribetia.tcm.cosmetology.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.ScoreExchangeInfoActivity;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ValidFragment is suppressed because the fragment takes constructor arguments instead of a
 * no-argument constructor with a Bundle.
 */
@SuppressLint("ValidFragment")
public class ScoreExchangeFragment extends Fragment implements View.OnTouchListener 
{
	/**
	 * Sent to the service as the string "true" or "false" to choose which kind of items to fetch,
	 * and passed on to the adapter.
	 */
	private boolean isLimit=true;
	SimpleAdapter adapter;
	ListView listView;
	List<Map<String, String>> list=new ArrayList<Map<String, String>>();
	ProgressDialog progressDialog;
	String result="";
	SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
	public ScoreExchangeFragment(boolean isLimit, Context context) {
		super();
		this.isLimit=isLimit;
		this.context = context;
	}
	private Context context;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragmeng_score_exchange, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		listView = (ListView) getActivity().findViewById(R.id.listView);			
	}
	
	@Override
	public void onStart() {
		super.onStart();
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("加载中，请稍后...");
		progressDialog.show();
		// result must be reset to "" here. Otherwise the retry loop in getExchanges would see the
		// old reply and skip the request.
		result="";
		list.clear();
		getData();
	}
	
	@Override
	public void onStop() {
		// onStart shows a new dialog and fetches again.
		progressDialog.dismiss();
		super.onStop();
	}
	
	private void getData() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				getExchanges(isLimit);
			}
		}).start();
	}
	/**
	 * Raised on every fetch and sent with the request, so each request string differs: the first
	 * fetch sends "1", the next onStart sends "2".
	 */
	int cacheNum=0;
	/**
	 * Runs on the worker thread started by getData. It leaves its reply in the shared result field
	 * for the handler to read.
	 */
	private void getExchanges(boolean isLimit){
		cacheNum++;
		String requestJson = "{\"action\":\"getExchange\",\"isLimit\":\""+isLimit+"\",\"cacheNum\":\""+cacheNum+"\"}";
		// 最多请求3次，直到拿到有效结果
		int number = 3;
		// The loop ends at the first reply that is neither empty nor "error", or after three
		// tries. If all three fail, result stays "error" and the handler shows the failure toast.
		while (number > 0 && ("".equals(result) || "error".equals(result))) {
			number--;
			result = Webservice.getRemoteInfo(Constant.COMMON_METHOD, requestJson);
		}
		exchangesHandler.sendEmptyMessage(0);	
	}
	/**
	 * Created with no Looper argument, so it binds to the looper of the thread that builds the
	 * fragment. handleMessage therefore runs there and not on the worker thread, which lets it
	 * touch views.
	 */
	Handler exchangesHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The fragment has left its activity (tab switched or screen closed) before the reply.
			if(getActivity()==null)
				return;
			try
			{
				System.out.println(result);
				// An empty reply gets past this check, but new JSONArray("") throws, so the catch
				// below leaves the list empty. A JSONException on a later item keeps the items
				// already added.
				if(!"error".equals(result))
				{
					JSONArray jar=new JSONArray(result);
					JSONObject jo=null;
					for(int i=0;i<jar.length();i++)
					{
						jo=jar.getJSONObject(i);
						Map<String, String> map = new HashMap<String, String>();
						map.put("id", jo.getString("id"));
						// The shown name carries the remaining stock: name "A" with total 3
						// becomes "A（剩余3个）".
						map.put("name", jo.getString("name")+"（剩余"+jo.getInt("total")+"个）");
						map.put("imageUrl", jo.getString("imageUrl"));
						map.put("shortDes", jo.getString("shortDes"));
						map.put("description", jo.getString("description"));
						map.put("score", jo.getString("score"));
						map.put("isLimit", jo.getBoolean("isLimit")?"限时":"永久");
						map.put("records", jo.getString("records"));
						if(jo.getBoolean("isLimit"))
						{
							// endTime is parsed as midnight at the start of that day, so an item
							// whose end day is today already counts as expired.
							if(sdf.parse(jo.getString("endTime")).after(new Date()))
							{
								map.put("canExchange", "1");
								map.put("endTime", "结束时间："+jo.getString("endTime"));
							}
							else
							{
								map.put("canExchange", "0");
								map.put("endTime", "结束时间："+jo.getString("endTime")+"（已过期）");
							}
						}
						else
						{
							map.put("endTime", "结束时间：永久生效");
							map.put("canExchange", "1");
						}
						// Stock runs out regardless of date: a permanent or unexpired item with
						// total 0 still gets canExchange "0".
						if(jo.getInt("total")<=0)
							map.put("canExchange", "0");
						list.add(map);
					}
				}
			}
			catch (JSONException e) {
				e.printStackTrace();
			} catch (ParseException e) {
				e.printStackTrace();
			}
			// A new adapter and listener are built on each reply, because onStart refills the list
			// from scratch.
			adapter = new MySimpleAdapter(getActivity(),list,
					R.layout.activity_exchange_score_listview_items,
					new String[]{"name", "score", "endTime"},new int[]{R.id.tv_exchange_name,R.id.tv_exchange_score, R.id.tv_endTime},isLimit);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					@SuppressWarnings("unchecked")
					HashMap<String, Object> map = (HashMap<String, Object>) listView.getItemAtPosition(position);
					// Only items marked "1" above open the detail screen. Expired or sold-out
					// items show a toast instead.
					if("1".equals(map.get("canExchange")))
						viewactivity(map);
					else
						hideDilogAndShowError("抱歉，活动已经结束！");
				}
			});
			adapter.notifyDataSetChanged();
			progressDialog.dismiss(); 
			if("error".equals(result))
				hideDilogAndShowError("拉取失败，请检查网络或重试！");
		}
	};
	/**
	 * Fills the three text fields by SimpleAdapter's from/to mapping, then loads each row's image.
	 */
	class MySimpleAdapter extends SimpleAdapter{
		boolean isLimit=true;
		public MySimpleAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to, boolean isLimit) {
			super(context, data, resource, from, to);
			this.isLimit=isLimit;
		}
		public View getView(int position, View convertView, ViewGroup parent){
			View v = super.getView(position, convertView, parent);
			// Reads the fragment's list directly by position, which is the same list the adapter
			// was built on.
			Map<String, String>m = list.get(position);
			ImageView image = (ImageView)v.findViewById(R.id.image);
			
			// Appending "" turns a missing URL into the string "null" instead of null.
			String imageUrl=m.get("imageUrl")+"";
			ImageLoader.getInstance().displayImage(imageUrl, image);
			return v;
		}
	}
	
	/**
	 * Dismisses the dialog if one exists, then shows the message as a long toast.
	 */
	void hideDilogAndShowError(String msg){
		if(progressDialog!=null)
			progressDialog.dismiss();
		Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
	}
	/**
	 * Copies the row's strings into the extras. name still carries the stock suffix and endTime
	 * its prefix and any expiry note.
	 */
	private void viewactivity(HashMap<String, Object> map) {
		Intent viewExchangeIntent = new Intent();
		viewExchangeIntent.setClass(getActivity(), ScoreExchangeInfoActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("id", (String) map.get("id"));
		bundle.putString("name", (String)map.get("name"));
		bundle.putString("imageUrl", (String)map.get("imageUrl"));
		bundle.putString("description", (String)map.get("description"));
		bundle.putString("score", (String)map.get("score"));
		bundle.putString("endTime", (String)map.get("endTime"));
		bundle.putString("records", (String)map.get("records"));
		viewExchangeIntent.putExtras(bundle);
		startActivityForResult(viewExchangeIntent, 0);
		
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);
	}
	/**
	 * Returns false so touches are never consumed here.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
	
}
