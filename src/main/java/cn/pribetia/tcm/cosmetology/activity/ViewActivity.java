/*
 * Shows one knowledge item. onCreate reads knowId and messagetype, shows progressDialog and
 * fetches the item on a background thread into result. A handler then calls showKnowledge on the
 * UI thread, which parses the reply, fills the views and awards viewing points. addFav stores the
 * loaded title in knowledge.db once per knowId. addScore awards points only when AppScoreUtil
 * allows it and the server accepts the request.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A knowledge item's detail (extras knowId, messagetype): title and content from the server.
 * Viewing earns the VIEW_KNOWLEDGE points, 收藏 keeps the item once in knowledge.db's knowledge
 * table and earns the ADD_MY_FAV points.
 */
public class ViewActivity extends Activity {
	private String knowId;
	private String messagetype;
	private String title;
	/**
	 * Starts as "", so if the handler ever runs before a reply arrives, parsing fails into the
	 * error toast instead of throwing.
	 */
	private String result = "";
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_view);
		Bundle bundle = getIntent().getExtras();
		// Both values come from the launching intent; MyFavActivity passes "app" as messagetype.
		knowId = bundle.getString("knowId");
		messagetype = bundle.getString("messagetype");
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("加载中，请稍后...");
		progressDialog.show();
		// Runs showKnowledge on the UI thread; the message content is ignored because the reply is
		// in result.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				showKnowledge();
			}
		};
		new Thread(new Runnable() {
			public void run() {
				// The request body is built by string concatenation; for example, knowId 12 gives
				// {"knowId":"12"}.
				result = Webservice.getRemoteInfo(Constant.GET_KNOWLEDGE_INFO, "{\"knowId\":\"" + knowId + "\"}");
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	private void showKnowledge() {
		progressDialog.dismiss();
		try {
			// A reply that is not a JSON object, or that lacks title or content, takes the catch
			// branch, leaving title null and awarding no points.
			JSONObject json = new JSONObject(result);
			title = json.getString("title");
			((TextView) findViewById(R.id.knowTitle)).setText(title);
			((TextView) findViewById(R.id.knowTime)).setText(json.optString("createTime"));
			((TextView) findViewById(R.id.knowContent)).setText(json.getString("content"));
			// Viewing points are awarded only after the content has been shown successfully.
			addScore(AppScoreUtil.VIEW_KNOWLEDGE);
		} catch (JSONException e) {
			Toast.makeText(this, "拉取失败，请检查网络或重试！", Toast.LENGTH_SHORT).show();
		}
	}

	/** Earns the type's points when logged in and under the day's cap. */
	private void addScore(final int type) {
		// When this check fails, no request is sent and no message is shown.
		if (AppScoreUtil.scoreAddable(type, this)) {
			UserUtils.addUserScore(type, this, new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what == 0) {
						try {
							// The reply is taken as the user's new total score; text that is not a
							// number leaves the stored score as it was.
							UserUtils.setUserScore(ViewActivity.this, Integer.parseInt(msg.obj + ""));
						} catch (NumberFormatException e) {
						}
						// The local daily count and the toast still follow a successful reply,
						// even when the total could not be parsed.
						AppScoreUtil.addScoreByType(type, ViewActivity.this);
						Toast.makeText(ViewActivity.this, AppScoreUtil.getReason(type) + "，积分+" + AppScoreUtil.getScore(type), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	/** knowledge.db with the knowledge table as MainPageFragment.initDb makes it. */
	static SQLiteDatabase openFavDb(Context context) {
		SQLiteDatabase db = context.openOrCreateDatabase("knowledge.db", Context.MODE_PRIVATE, null);
		// Created when missing, so the first favourite and the MyFavActivity query also work on a
		// fresh install.
		db.execSQL("CREATE TABLE if not exists knowledge (_id INTEGER PRIMARY KEY AUTOINCREMENT, knowId varchar(75), title nvarchar(75), addTime timestamp )");
		return db;
	}

	public void addFav(View v) {
		// title is set only after a successful load, so tapping 收藏 earlier does nothing.
		if (title == null) {
			return;
		}
		SQLiteDatabase db = openFavDb(this);
		try {
			// Looks up the knowId; when it is already stored, the item is not inserted again and
			// no points are awarded.
			Cursor cursor = db.rawQuery("SELECT _id FROM knowledge WHERE knowId = ?", new String[] { knowId });
			boolean stored = cursor.moveToFirst();
			cursor.close();
			if (stored) {
				Toast.makeText(this, "已经收藏过了", Toast.LENGTH_SHORT).show();
				return;
			}
			// The time is saved as "yyyy-MM-dd HH:mm:ss", the text that MyFavActivity sorts by.
			db.execSQL("INSERT INTO knowledge (knowId, title, addTime) VALUES (?, ?, ?)",
					new Object[] { knowId, title, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) });
		} finally {
			// The finally block closes the database on both the early return and the insert path.
			db.close();
		}
		// Reached only after an insert, because the duplicate case returns inside the try block.
		Toast.makeText(this, "收藏成功", Toast.LENGTH_SHORT).show();
		addScore(AppScoreUtil.ADD_MY_FAV);
	}

	public void goBack(View v) {
		onBackPressed();
	}

	/** Opened from a notification (messagetype other than "app"), back goes to the home page. */
	@Override
	public void onBackPressed() {
		// Any messagetype other than "app", null included, opens MainPageActivity; CLEAR_TOP
		// reuses an existing copy in the stack.
		if (!"app".equals(messagetype)) {
			Intent intent = new Intent(this, MainPageActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window goes away, including when the screen closes while the item
		// is still loading.
		progressDialog.dismiss();
		super.onDestroy();
	}
}
