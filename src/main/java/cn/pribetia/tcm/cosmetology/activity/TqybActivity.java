/*
 * Shows a city's current weather and a multi-day forecast, using the SQLite database knowledge.db
 * both to remember a default city and to cache one weather reply per city per hour. On creation
 * dateBaseAction reads the stored default city. If there is none, it opens SelectCityActivity with
 * request code 101, and onActivityResult passes the chosen name back into dateBaseAction, where
 * the isFirst flag makes it store that name as the default. A reply cached for the current hour is
 * shown at once; otherwise threadstart runs readdata on a worker thread. Both paths leave the JSON
 * text in the shared result field and send message 0 to Handler1, which fills the views on the
 * main thread.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.util.DateUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.view.HorizontalListView;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi") public class TqybActivity extends Activity {
	private TextView mainTitle,wenduTitle, infoTitle, chuanyiTitle, sportTitle, ganmaoTitle, xicheTitle ;
	private LinearLayout backLayout,saveCityLayout;
	private ImageButton backButton, selectCityButton ,saveCityButton;
	private TextView weatherContent ;
	private ProgressDialog ProgressDialog1;
	/**
	 * messagetype comes from the launching intent and only decides what onBackPressed does.
	 * cityName is the city that is shown, fetched and saved; it stays empty until it is read from
	 * the database or picked.
	 */
	private String messagetype,cityName;
	private Thread Thread1;
	/**
	 * JSON text of the reply being shown. It is written by readdata on the worker thread or by the
	 * cache lookup in dateBaseAction, and read by Handler1.
	 */
	private String result = "";
	private String knowId;
	private ScrollView scrollView;
	private Bundle Bundle1;
	private HorizontalListView lv; 
	private Button nextButton;
	private String adverStr = "";
	private Handler mHandler = new Handler(); 
	/**
	 * True only between opening the city picker (because no default row exists) and the next
	 * dateBaseAction call, which then inserts the picked name as the default.
	 */
	private boolean isFirst = false ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {//activity创建时调用方法
		super.onCreate(savedInstanceState);// 调用父类的onCreate()
		messagetype = getIntent().getStringExtra("messagetype");
		PushAgent mPushAgent = PushAgent.getInstance(this);
        mPushAgent.onAppStart();
		// Must run before setContentView, because Android rejects window features requested after
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_tqyb);// 设置布局文件
		//根据id获取页面控件
		mainTitle = (TextView) findViewById(R.id.cityTitle);  
		wenduTitle = (TextView) findViewById(R.id.wenduTitle);
		infoTitle = (TextView) findViewById(R.id.infoTitle);
		chuanyiTitle = (TextView) findViewById(R.id.chuanyiTitle);
		sportTitle = (TextView) findViewById(R.id.sportTitle);
		ganmaoTitle = (TextView) findViewById(R.id.ganmaoTitle);
		xicheTitle = (TextView) findViewById(R.id.xicheTitle);
		weatherContent = (TextView) findViewById(R.id.weatherContent);

		backButton = (ImageButton) findViewById(R.id.backButton);
		selectCityButton = (ImageButton) findViewById(R.id.selectCityButton);
		nextButton = (Button)findViewById(R.id.nextButton);
		nextButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The three save listeners run identical logic. Each stores the current cityName
				// and reports success without checking the result; with no city yet it asks for one.
				if (cityName == null || "".equals(cityName)) {
					Toast.makeText(TqybActivity.this, "请先选择默认城市", Toast.LENGTH_LONG).show();
					return;
				}
				SQLiteDatabase db = TqybActivity.this.openOrCreateDatabase(
						"knowledge.db", Context.MODE_PRIVATE, null);
				db.execSQL("CREATE TABLE if not exists " + "defaultcity"
						+ " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "cityId" + " varchar(75), "
						+ "cityName" + " nvarchar(75), "
						+ "addTime" + " timestamp "
						+ ")");
				// The cityId column always holds the literal text "cityId", so this lookup finds
				// the stored default row. Repeated saves then update that one row instead of
				// adding more.
				Cursor cur = db.rawQuery("SELECT * FROM "
						+ "defaultcity" + " WHERE "
						+ "cityId" + " = ?",
						new String[] { "cityId" });
				if (cur.moveToNext()) {
					db.execSQL(
							"UPDATE "
									+ "defaultcity"
									+ " set "
									+ "cityName"
									+ "=? ,"
									+ "addTime"
									+ "=? where "
									+ "cityId" + "=?",
							new Object[] { cityName, new Date(),
									"cityId" });
				} else {
					db.execSQL(
							"INSERT INTO "
									+ "defaultcity"
									+ " VALUES (NULL, ?, ?, ?)",
							new Object[] { "cityId",
									cityName, new Date() });
				}
				cur.close();
				db.close();
				Toast.makeText(TqybActivity.this, "保存默认城市成功！", Toast.LENGTH_LONG)
						.show();
			}
		});
		saveCityButton = (ImageButton) findViewById(R.id.saveCityButton);
		saveCityButton.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (cityName == null || "".equals(cityName)) {
					Toast.makeText(TqybActivity.this, "请先选择默认城市", Toast.LENGTH_LONG).show();
					return;
				}
				SQLiteDatabase db = TqybActivity.this.openOrCreateDatabase(
						"knowledge.db", Context.MODE_PRIVATE, null);
				db.execSQL("CREATE TABLE if not exists " + "defaultcity"
						+ " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "cityId" + " varchar(75), "
						+ "cityName" + " nvarchar(75), "
						+ "addTime" + " timestamp "
						+ ")");
				Cursor cur = db.rawQuery("SELECT * FROM "
						+ "defaultcity" + " WHERE "
						+ "cityId" + " = ?",
						new String[] { "cityId" });
				if (cur.moveToNext()) {
					db.execSQL(
							"UPDATE "
									+ "defaultcity"
									+ " set "
									+ "cityName"
									+ "=? ,"
									+ "addTime"
									+ "=? where "
									+ "cityId" + "=?",
							new Object[] { cityName, new Date(),
									"cityId" });
				} else {
					db.execSQL(
							"INSERT INTO "
									+ "defaultcity"
									+ " VALUES (NULL, ?, ?, ?)",
							new Object[] { "cityId",
									cityName, new Date() });
				}
				cur.close();
				db.close();
				Toast.makeText(TqybActivity.this, "保存默认城市成功！", Toast.LENGTH_LONG)
						.show();
			}
		});
		backLayout = (LinearLayout) findViewById(R.id.backLayout);
		saveCityLayout = (LinearLayout) findViewById(R.id.saveCityLayout);
		ButtonClickListener listener = new ButtonClickListener();
		backButton.setOnClickListener(listener);
		selectCityButton.setOnClickListener(listener);
		saveCityLayout.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (cityName == null || "".equals(cityName)) {
					Toast.makeText(TqybActivity.this, "请先选择默认城市", Toast.LENGTH_LONG).show();
					return;
				}
				SQLiteDatabase db = TqybActivity.this.openOrCreateDatabase(
						"knowledge.db", Context.MODE_PRIVATE, null);
				db.execSQL("CREATE TABLE if not exists " + "defaultcity"
						+ " ("
						+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
						+ "cityId" + " varchar(75), "
						+ "cityName" + " nvarchar(75), "
						+ "addTime" + " timestamp "
						+ ")");
				Cursor cur = db.rawQuery("SELECT * FROM "
						+ "defaultcity" + " WHERE "
						+ "cityId" + " = ?",
						new String[] { "cityId" });
				if (cur.moveToNext()) {
					db.execSQL(
							"UPDATE "
									+ "defaultcity"
									+ " set "
									+ "cityName"
									+ "=? ,"
									+ "addTime"
									+ "=? where "
									+ "cityId" + "=?",
							new Object[] { cityName, new Date(),
									"cityId" });
				} else {
					db.execSQL(
							"INSERT INTO "
									+ "defaultcity"
									+ " VALUES (NULL, ?, ?, ?)",
							new Object[] { "cityId",
									cityName, new Date() });
				}
				cur.close();
				db.close();
				Toast.makeText(TqybActivity.this, "保存默认城市成功！", Toast.LENGTH_LONG)
						.show();
			}
		});

		lv = (HorizontalListView) findViewById(R.id.daysList);
		scrollView = (ScrollView) findViewById(R.id.mainScrollView);
		// 横向列表滑动时阻止外层ScrollView拦截触摸事件
		lv.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Every event except ACTION_UP stops the ScrollView from intercepting, so a
				// horizontal swipe stays with the list until the finger lifts. Returning false
				// lets the list still handle the event itself.
				if(event.getAction() == MotionEvent.ACTION_UP){
					scrollView.requestDisallowInterceptTouchEvent(false);
				}else{
					scrollView.requestDisallowInterceptTouchEvent(true);
				}
				return false;
			}
		});
		
		// Depending on the stored state, this shows cached data, starts a fetch, or opens the city
		// picker.
		dateBaseAction();
		
		// Points are requested only when AppScoreUtil allows it for the TQYB type. The Handler is
		// created on the main thread, so its replies run there.
		if(AppScoreUtil.scoreAddable(AppScoreUtil.TQYB, this)){
			UserUtils.addUserScore(AppScoreUtil.TQYB, this, new Handler(){
				@Override
				public void handleMessage(Message msg) {
					if(msg.what == 0){
						try{
					     // On success msg.obj is parsed as the new score total. A parse failure is
					     // ignored, and the toast and addScoreByType still run.
					     UserUtils.setUserScore(TqybActivity.this, Integer.parseInt(""+msg.obj));
						}catch(Exception E){}
						hideDilogAndShowError("关注每日天气，积分+"+AppScoreUtil.getScore(AppScoreUtil.TQYB));
						AppScoreUtil.addScoreByType(AppScoreUtil.TQYB, TqybActivity.this);
					}else{
						hideDilogAndShowError(UserUtils.getErrorDes(""+msg.obj));
					}
				}
				
			});
		}
	}
	// 显示提示信息
		void hideDilogAndShowError(final String msg) {
					Toast.makeText(this,
							msg,
							Toast.LENGTH_LONG).show();
			}
			
		@Override
		protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// 101 is the request code used by both picker launches. A cancelled pick (not
			// RESULT_OK) leaves cityName and the screen unchanged, and an empty returned name
			// falls back to 北京.
			if(requestCode == 101 && resultCode == RESULT_OK){
				cityName = data.getStringExtra("cityName");
				if(cityName == null || "".equals(cityName)){
					cityName = "北京";
				}
				// With isFirst set, this stores the city as the default. Otherwise the existing
				// default row is kept and, because cityName is now non-empty, the picked city is
				// only looked up in the cache or fetched, not saved.
				dateBaseAction();
			}
		}
	    /**
	     * Ensures the defaultcity table exists, then either inserts the just-picked first default,
	     * serves or fetches weather for cityName, or sends the user to pick a city.
	     */
	    private void dateBaseAction(){
	    	SQLiteDatabase db = this.openOrCreateDatabase("knowledge.db",
					Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE if not exists " + "defaultcity" + " ("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "cityId" + " varchar(75), "
					+ "cityName" + " nvarchar(75), "
					+ "addTime" + " timestamp " + ")");
			if(isFirst){
				isFirst = false ;
				if(cityName != null &&  !"".equals(cityName)){
					db.execSQL(
							"INSERT INTO " + "defaultcity" + " VALUES (NULL, ?, ?, ?)",
							new Object[] { "cityId", cityName, new Date() });
				}
				// A first-time city is always fetched, without checking the citytqyb cache.
				threadstart();
			}else{
				Cursor cur = db.rawQuery("SELECT * FROM " + "defaultcity" + " WHERE "
						+ "cityId" + " = ?",
						new String[] { "cityId" });
				if (cur.moveToNext()){
					// The stored default fills cityName only when nothing is set yet, so a city
					// picked through the select button wins over the stored one.
					if(cityName == null || cityName.equals("")){
						cityName = cur.getString(cur.getColumnIndex("cityName"));
					}
					db.execSQL("CREATE TABLE if not exists citytqyb (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityName varchar(75), tqybStr nvarchar(5000), addTime varchar(20) )");
					// 当前小时内已缓存的天气数据直接使用
					cur.close();
					// The cache key is the city name plus the hour string from
					// DateUtil.getFormatDateHourStr. A row stamped in an earlier hour misses,
					// which triggers a fetch, and readdata then overwrites that row.
					cur = db.rawQuery("SELECT * FROM " + "citytqyb" + " WHERE "
		                    + "cityName" + " = ? and "+"addTime"+"= ? ",
		                    new String[] { cityName 
			                    ,  DateUtil.getFormatDateHourStr(new Date())});
			        if (cur.moveToNext()) {
			            result = cur.getString(cur.getColumnIndex("tqybStr"));
			            // The message is queued rather than handled here, so Handler1 runs after
			            // this method has closed the database.
			            Handler1.sendEmptyMessage(0);
			        } else {
			        	threadstart();
			        }
				}else{
					// Lets the next dateBaseAction call, made from onActivityResult, save the
					// picked city as the default.
					isFirst = true ;
					Toast.makeText(this, "请先选择默认城市", Toast.LENGTH_LONG).show();
					Intent intent=new Intent();
					intent.setClass(TqybActivity.this, SelectCityActivity.class);
					Bundle selectCityBundle = new Bundle();
					selectCityBundle.putBoolean("isTqyb", true);
					intent.putExtras(selectCityBundle);
					// The isTqyb extra and request code 101 match the select button's launch, so
					// the result comes back through onActivityResult.
					startActivityForResult(intent,101 );
				}
				// The default-city cursor is closed above; this closes the last one.
				cur.close();
			}
			db.close();
	    }
		private void threadstart() {
			// The dialog is shown before the thread starts, and Handler1 dismisses it on both
			// success and failure.
			ProgressDialog1 = new ProgressDialog(TqybActivity.this);
			ProgressDialog1.setMessage("数据加载中，请稍后...");
			ProgressDialog1.show();
			Thread1 = new Thread(new Runnable() {
				@Override
				public void run() {
					readdata();
					// Sent whether or not readdata cached the reply; Handler1 decides from
					// error_code what to show.
					Handler1.sendEmptyMessage(0);
				}
			});
			Thread1.start();
		}

		public void readdata() {
			// Only a reply with error_code 0 is cached and served for the rest of the hour. A
			// failure or an error reply is fetched again on the next load.
			result = Webservice.getJuheTqybByCityName(cityName);// 与webservice对接，获取相应的数据
			try {
				// A reply that is not JSON, or that lacks error_code, throws and also returns
				// early. result still holds it, so Handler1 can report the failure.
				if (new JSONObject(result).getInt("error_code") != 0)
					return;
			} catch (Exception e) {
				return;
			}
			SQLiteDatabase db = this.openOrCreateDatabase("knowledge.db",
					Context.MODE_PRIVATE, null);
			db.execSQL("CREATE TABLE if not exists citytqyb (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityName varchar(75), tqybStr nvarchar(5000), addTime varchar(20) )");
			// Keeps one row per city name: an existing row is updated in place with the new reply
			// and hour stamp.
			Cursor cur = db.rawQuery("SELECT * FROM " + "citytqyb"
					+ " WHERE " + "cityName"+" = ?",
					new String[] { cityName});
			if (cur.moveToNext()) {
				db.execSQL(
						"UPDATE " + "citytqyb"+" set " + "tqybStr"+"=? ,"
				                + "addTime" + "=? where "
				                + "cityName" + "=?",
					    new Object[] { result,DateUtil.getFormatDateHourStr(new Date()) 
						    ,cityName});
			} else {
				db.execSQL(
						"INSERT INTO " + "citytqyb"
								+ " VALUES (NULL, ?, ?, ?)",
						new Object[] { cityName, result,DateUtil.getFormatDateHourStr(new Date()) });
			}
			cur.close();
			db.close();
		}

		/**
		 * Created while the activity is being constructed on the main thread, so its messages,
		 * including those sent from the worker thread, are handled on the main thread.
		 */
		private Handler Handler1 = new Handler() {//用于后台向前台传递数据
			@Override
			public void handleMessage(Message msg) {
				try {
					// This 500 ms pause runs on the main thread before the dialog is dismissed.
					Thread.sleep(500);
					if (ProgressDialog1 != null)//关闭等待对话框
						ProgressDialog1.dismiss();
					JSONObject json=new JSONObject(result);
					int error_code = json.getInt("error_code");
					// With a non-zero error_code the dialog closes but the views stay as they
					// were, and no message is shown.
					if( error_code== 0){
						JSONObject resultJson = json.getJSONObject("result");
						JSONObject dataJson = resultJson.getJSONObject("data");
						JSONObject lifeJson = dataJson.getJSONObject("life");
						JSONObject realtimeJson = dataJson.getJSONObject("realtime");
						JSONObject weatherJson = realtimeJson.getJSONObject("weather");
						JSONObject windJson = realtimeJson.getJSONObject("wind");
						String temperature = weatherJson.getString("temperature");
						wenduTitle.setText(temperature+"°");
						infoTitle.setText(weatherJson.getString("info"));
						String tianqi = weatherJson.getString("info");
						// 根据天气情况切换背景
						if(tianqi.indexOf("阴")!=-1||tianqi.indexOf("多云")!=-1){
		                  	backLayout.setBackgroundResource(R.drawable.tqyb_yin);
		                   }else{
		                  	 if(tianqi.indexOf("雨")!=-1){
				                  	backLayout.setBackgroundResource(R.drawable.tqyb_yu);
			                   }else{
			                  	 if(tianqi.indexOf("雾")!=-1){
					                  	backLayout.setBackgroundResource(R.drawable.tqyb_wu);
				                   }else{
				                  	 if(tianqi.indexOf("雪")!=-1){
						                  	backLayout.setBackgroundResource(R.drawable.tqyb_xue);
					                   }else{
				                      backLayout.setBackgroundResource(R.drawable.tqyb_back);
					                   }
			                   }
		                   }
		                   }
						// Wind direction and power are joined with no separator, then followed by
						// the humidity percentage.
						weatherContent.setText(windJson.getString("direct")+windJson.getString("power")+"  湿度"+weatherJson.getString("humidity")+"%");
						JSONArray weatherArray = dataJson.getJSONArray("weather");
						JSONObject infoJson = lifeJson.getJSONObject("info");
						System.out.println("infoJson:"+infoJson);
						// Each life index shows its first two entries joined by a comma. An array
						// with fewer than two entries throws, which jumps to the failure toast
						// after some views are already filled.
						chuanyiTitle.setText(infoJson.getJSONArray("chuanyi").getString(0)+","+infoJson.getJSONArray("chuanyi").getString(1));
						sportTitle.setText(infoJson.getJSONArray("yundong").getString(0)+","+infoJson.getJSONArray("yundong").getString(1));
						ganmaoTitle.setText(infoJson.getJSONArray("ganmao").getString(0)+","+infoJson.getJSONArray("ganmao").getString(1));
						xicheTitle.setText(infoJson.getJSONArray("xiche").getString(0)+","+infoJson.getJSONArray("xiche").getString(1));
						ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
						for (int i = 0; i < weatherArray.length(); i++) {
							 JSONObject obj = weatherArray.getJSONObject(i);
							 String currDate = obj.getString("date");
							 // Keeps only the text after the first hyphen of the date, which
							 // becomes the list row's date title.
							 currDate = currDate.substring(currDate.indexOf("-") + 1);
							 JSONObject infoObj = obj.getJSONObject("info");
							 JSONArray dayArray = infoObj.getJSONArray("day");
							 JSONArray nightArray = infoObj.getJSONArray("night");
							 String week = "周" + obj.getString("week");
							 // The full date string is compared with today's date formatted by
							 // DateUtil.getFormatDateStr, and a match shows 今天 instead of the
							 // weekday.
							 if(DateUtil.getFormatDateStr(new Date()).equals(obj.getString("date"))){
								 week = "今天";
							 }
							 String wind ;
							 JSONArray dawnArray = null ;
							 try{
								 // A missing dawn key throws here; the exception is swallowed, so
								 // dawnArray stays null and the day entries are used.
								 dawnArray = infoObj.getJSONArray("dawn");
							 }catch(Exception e){
								 
							 }
							 // Elements 3 and 4 form the wind text. A non-empty dawn array wins
							 // over the day array, and an empty day element 3 is replaced by
							 // 无持续风向.
							 if(dawnArray == null||dawnArray.length()==0){
								 if(dayArray.getString(3).equals("")){
									 wind = "无持续风向 "+ dayArray.getString(4);
								}else{
									 wind = dayArray.getString(3)+" "+ dayArray.getString(4);
								}
							 }else{
								 wind = dawnArray.getString(3)+" "+ dawnArray.getString(4);
							 }
							 // Element 2 of the day and night arrays gives the range, for example
							 // "28° ~ 19°".
							 String wendu = dayArray.getString(2)+"° ~ "+nightArray.getString(2)+"°";
							 currDate = currDate +" "+week;
						 HashMap<String, Object> map = new HashMap<String, Object>();
		                    map.put("dateTitle", currDate);
		                    String dayIconName = dayArray.getString(0) ;
		                    String nightIconName = nightArray.getString(0) ;
		                    // Icon codes are padded to two characters, so "7" becomes "07" and
		                    // loads the asset day/07.png.
		                    if(dayIconName.length()<2){
		                    	dayIconName = "0"+dayIconName;
		                    }
		                    if(nightIconName.length()<2){
		                    	nightIconName = "0"+nightIconName;
		                    }
		                    try {
		        				map.put("dayImage", Drawable.createFromStream(getAssets().open("day/"+dayIconName+".png"), null));
		                          map.put("nightImage",Drawable.createFromStream(getAssets().open("night/"+nightIconName+".png"), null));
		        			}
		        			catch(Exception e) {
		        				// One catch covers both opens, so if only the night icon fails,
		        				// both images become undefined.png. A failure of these fallback
		        				// opens escapes to the outer catch.
		        				map.put("dayImage", Drawable.createFromStream(getAssets().open("day/undefined.png"), null));
		                          map.put("nightImage",Drawable.createFromStream(getAssets().open("night/undefined.png"), null));
		        			}
		                    map.put("wendu", wendu);
		                    map.put("wind", wind);
		                    
		                    
		                    listItem.add(map);
						 }
						 System.out.println("listItem:::"+listItem.size());
						 // Each key in the array binds to the view id at the same position in
						 // dayitem.
						 SimpleAdapter mSimpleAdapter = new SimpleAdapter(TqybActivity.this,listItem , R.layout.dayitem,
					                new String[] { "dateTitle","dayImage","nightImage","wendu","wind"}, new int[] {
					                         R.id.dateTitle,R.id.dayImage,R.id.nightImage,R.id.wendu,R.id.wind});
					        lv.setAdapter(mSimpleAdapter);
					        // Drawable values go straight into ImageViews. Returning false for
					        // anything else leaves SimpleAdapter's default text binding in place.
					        mSimpleAdapter.setViewBinder(new SimpleAdapter.ViewBinder() {
								
								@Override
								public boolean setViewValue(View view, Object data,
										String textRepresentation) {
									if ((view instanceof ImageView) && (data instanceof Drawable)) {
				    					ImageView iv = (ImageView) view;
				    					Drawable d = (Drawable) data;
				    					iv.setImageDrawable(d);
				    					return true;
				    				} else {
				    					return false;  
				    				}
								}
							});
					        // The city title changes only after the whole reply has been parsed
					        // without error.
					        mainTitle.setText(cityName);
					        
					}
				}catch(Exception e){
					// Any JSON, index or asset failure ends here: the dialog is closed and a toast
					// names the city. Views filled before the failure keep their new values.
					e.printStackTrace();
					 System.out.print("exception" +e.getMessage());
					if (ProgressDialog1 != null)//关闭等待对话框
						ProgressDialog1.dismiss();
					Toast.makeText(TqybActivity.this, "非常抱歉 "+cityName+" 获取天气预报数据失败！", Toast.LENGTH_SHORT).show();
				}
			}
			};
		@Override
		protected void onDestroy()
			    {
				// Dismisses a dialog that may still be showing if the activity is destroyed during
				// a load, so its window is not left attached to a finished activity.
				if (ProgressDialog1 != null)//关闭等待对话框
					ProgressDialog1.dismiss();
			super.onDestroy();
		}
		
		@Override
		    public void onResume() {
		        super.onResume();
		        // Paired with MobclickAgent.onPause below so the analytics session tracks this
		        // screen.
		        MobclickAgent.onResume(this);
		    }

		    @Override
		    public void onPause() {
		        super.onPause();
		        MobclickAgent.onPause(this);
		    }
		    @Override
			public void onBackPressed() {
				// When opened with messagetype "app", back only closes this screen. Otherwise
				// MainPageActivity is started with FLAG_ACTIVITY_CLEAR_TOP, which clears
				// activities above it if it is already in the task.
				if("app".equals(messagetype)){
					this.finish();
				}else{
					final Intent Intent2 = new Intent();
					Intent2.setClass(this, MainPageActivity.class);
					Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP) ;
					startActivity(Intent2);
					this.finish() ;
				}
			}
	    class ButtonClickListener implements View.OnClickListener {
			@Override
			public void onClick(View view) {
				switch (view.getId()) {
				case R.id.backButton:
					TqybActivity.this.finish();
					break;
				// Same picker launch as in dateBaseAction, but isFirst is left unchanged, so the
				// picked city is shown without being saved as the default.
				case R.id.selectCityButton:
					Intent intent=new Intent();
					intent.setClass(TqybActivity.this, SelectCityActivity.class);
					Bundle selectCityBundle = new Bundle();
					selectCityBundle.putBoolean("isTqyb", true);
					intent.putExtras(selectCityBundle);
					startActivityForResult(intent,101 );
					break;
				default:
					break;
				}
			}
		}
	    private static final String FILE_NAME = "/share_pic.jpg";
	    public static String TEST_IMAGE;
	    private static final int MSG_TOAST = 1;
	    @SuppressWarnings("unused")
	private static final int MSG_ACTION_CCALLBACK = 2;
	    private static final int MSG_CANCEL_NOTIFY = 3;
}
