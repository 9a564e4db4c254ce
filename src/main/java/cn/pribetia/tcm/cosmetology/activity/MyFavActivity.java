/*
 * Lists the saved favourites. onCreate binds favList to a SimpleAdapter showing each entry's
 * "title". On each onResume the list is reloaded from the knowledge table opened through
 * ViewActivity.openFavDb. A tap opens ViewActivity for the entry's knowId.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The favourites kept in knowledge.db's knowledge table, newest first; a tap opens the item.
 */
public class MyFavActivity extends Activity {
	/**
	 * Shared with the adapter. Each map holds "knowId" (passed on a tap) and "title" (the only key
	 * shown).
	 */
	private final List<Map<String, String>> favList = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_my_fav);
		ListView listView = (ListView) findViewById(R.id.favList);
		listView.setEmptyView(findViewById(R.id.favEmpty));
		adapter = new SimpleAdapter(this, favList, R.layout.activity_know_listview_items,
				new String[] { "title" }, new int[] { R.id.activity_main_listView1_items_textView1 });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MyFavActivity.this, ViewActivity.class);
				// Marked as "app" so that back in ViewActivity simply returns here instead of
				// opening the home page.
				intent.putExtra("knowId", favList.get(position).get("knowId"));
				intent.putExtra("messagetype", "app");
				startActivity(intent);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list is rebuilt on every resume, so favourites added in ViewActivity appear on
		// return; clearing it first avoids showing rows twice.
		favList.clear();
		SQLiteDatabase db = ViewActivity.openFavDb(this);
		// addTime is stored as "yyyy-MM-dd HH:mm:ss", which sorts correctly as text. _id breaks
		// ties between items added within the same second, so the later insert comes first.
		Cursor cursor = db.rawQuery("SELECT knowId, title FROM knowledge ORDER BY addTime DESC, _id DESC", null);
		while (cursor.moveToNext()) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("knowId", cursor.getString(0));
			map.put("title", cursor.getString(1));
			favList.add(map);
		}
		cursor.close();
		db.close();
		adapter.notifyDataSetChanged();
	}

	public void goBack(View v) {
		finish();
	}
}
