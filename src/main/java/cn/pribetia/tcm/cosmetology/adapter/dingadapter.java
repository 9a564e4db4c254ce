/*
 * Shows a shared list of string maps (knowId, title, createTime) in a list view and passes row
 * clicks to the owning activity. bindlist parses a JSON reply and appends rows to that list.
 * getView lets SimpleAdapter bind each row, then resets the title text as a span unless the busy
 * flag is set, and attaches a click listener. setList changes only the list this class reads in
 * getCount, getView and bindlist, not the list the superclass binds from.
 */
package cn.pribetia.tcm.cosmetology.adapter;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TypefaceSpan;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.pribetia.tcm.cosmetology.activity.BaseKnowListActivity;
import cn.pribetia.tcm.cosmetology.activity.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class dingadapter extends  SimpleAdapter{

	private BaseKnowListActivity context;

	private List<Map<String, String>> list;
	/**
	 * While true, getView skips the span step and leaves the title as SimpleAdapter bound it.
	 */
	private boolean mBusy = false;
	
	public void setFlagBusy(boolean busy) {
        this.mBusy = busy;
    }
	
	public void setList(List<Map<String, String>> list){
		
		this.list=list;
	}
	
	public void clearList(){
		
		list.clear();
		System.out.println(list.size());
	}
	
	public dingadapter(BaseKnowListActivity context, List<Map<String, String>> list,
			int resource, String[] from, int[] to) {
		super(context, list, resource, from, to);
		this.context=context;
		this.list=list;
		
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the boxed position, not the row's map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView,
			ViewGroup parent) {

		// The superclass inflates or reuses the row and binds the mapped columns, so the view is
		// never built here.
		View v = super.getView(position, convertView, parent);
		try {
			dingViewHolder viewHolder = new dingViewHolder();
			viewHolder.textview1 = (TextView) v
					.findViewById(R.id.activity_main_listView1_items_textView1);
			try {
				if (!mBusy) {
					// If the map has no "title" key this throws, the inner catch logs it, and the
					// click listener below is then not set.
					SpannableString msp=new SpannableString(list.get(position).get("title").toString());
					// The span covers the first two characters, or the whole of a shorter title.
					msp.setSpan(new TypefaceSpan("微软雅黑"), 0, Math.min(2, msp.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					viewHolder.textview1.setText(msp);
				}else {
					Log.e("busy","正在刷新。。。");
				}
				// A new listener is set on every call, so a recycled row never keeps the position
				// of its earlier row.
				v.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						Log.e("list==null",list==null?"true":"false");
						Log.e("list.get(position)==null",list.get(position)==null?"true":"false");
						Log.e("list.get(position).get(knowId)==null",list.get(position).get("knowId")==null?"true":"false");
						// A missing "knowId" throws here, inside onClick and outside both try
						// blocks.
						context.viewactivity(list.get(position).get("knowId").toString());
					}
				});
				

			} catch (Exception e) {
				e.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return v;
	}
	
	
	
	/**
	 * A new holder is made on every call and never stored on the view, so it only names the text
	 * view locally.
	 */
	static class dingViewHolder {
		TextView textview1;
	}

	
	public void bindlist(final String result){


		try {
			// The literal reply "error" marks a failed request and adds nothing.
			if(!"error".equals(result)){
				JSONObject obj = new JSONObject(result);
				// Expects {"data":[{...},...]}; if an item lacks a key, JSONException ends the
				// loop and the items before it stay added.
				JSONArray array = obj.getJSONArray("data");
				
				for(int i =0;i<array.length();i++){
					JSONObject knowledgeJson = array.getJSONObject(i);
					
					Map<String,String> map = new HashMap<String,String>();
					
					map.put("knowId", knowledgeJson.getString("knowId"));
					map.put("title",knowledgeJson.getString("title"));
					map.put("createTime", knowledgeJson.getString("createTime"));
					// Rows are appended, so earlier rows remain unless clearList runs first.
					list.add(map);
					
				}
			
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

}
