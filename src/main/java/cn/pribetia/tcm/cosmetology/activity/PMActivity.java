/*
 * Shows air quality and matching advice for one city, using a local SQLite database to remember
 * the user's default city and to cache each city's web-service reply. Startup runs dateBaseAction,
 * which either renders a cached reply, starts a worker thread that fetches a fresh one, or sends
 * the user to SelectCityActivity when no default city is stored yet. The chosen city comes back
 * through onActivityResult, which runs dateBaseAction again. The worker thread and the main-thread
 * handlers share the result and cityName fields: readdata writes result, then Handler1 parses it
 * and fills the views. Opening the screen can also award user points once, when AppScoreUtil
 * allows it.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.util.DateUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * PM2.5
 *
 */
@SuppressLint("NewApi")
public class PMActivity extends Activity {
    private TextView mainTitle;
    /**
     * Raw JSON text of the last reply, from the cache or the web service; written by the worker
     * thread in readdata and read by Handler1 on the main thread.
     */
    private String result = "";
    /**
     * City currently shown or being loaded. It is null until a city is picked or loaded from
     * defaultpmcity, and every save button checks it first.
     */
    private String cityName;
    /**
     * Progress dialog created by threadstart; every finishing path null-checks it before
     * dismissing, because a reply served from the cache never creates one.
     */
    private ProgressDialog ProgressDialog1;
    private Thread Thread1;
    private Button nextButton;
    private ImageButton selectCityButton, saveCityButton;
    private LinearLayout saveCityLayout;
    private TextView kongqiTitle;
    private TextView kouzhaoTitle;
    private TextView sportTitle;
    private TextView kaichuangTitle;
    private TextView guominTitle;
    private TextView jhkongqiTitle;
    private TextView chuxingTitle;
    private TextView pm25Title;
    private TextView pm10Title;
    private ImageButton backButton;
    private LinearLayout pmBackLayout;
    /**
     * Set only when dateBaseAction finds no stored default city, so the next dateBaseAction call
     * (after a city is picked) stores that city before fetching.
     */
    private boolean isFirst = false;
    /**
     * Compared in onBackPressed: "app" means just finish, anything else (including null) returns
     * to the main page.
     */
    private String messagetype;
    
    public static String TEST_IMAGE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the layout is set so onBackPressed can use it whichever path this screen was
        // started from.
        messagetype = getIntent().getStringExtra("messagetype");
        PushAgent.getInstance(this).onAppStart();
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_pm);
        mainTitle = (TextView) findViewById(R.id.cityTitle);
        kongqiTitle = (TextView) findViewById(R.id.kongqiTitle);
        kouzhaoTitle = (TextView) findViewById(R.id.kouzhaoTitle);
        sportTitle = (TextView) findViewById(R.id.sportTitle);
        kaichuangTitle = (TextView) findViewById(R.id.kaichuangTitle);
        guominTitle = (TextView) findViewById(R.id.guominTitle);
        jhkongqiTitle = (TextView) findViewById(R.id.jhkongqiTitle);
        chuxingTitle = (TextView) findViewById(R.id.chuxingTitle);
        pm25Title = (TextView) findViewById(R.id.pm25Title);
        pm10Title = (TextView) findViewById(R.id.pm10Title);
        backButton = (ImageButton) findViewById(R.id.backButton);
        selectCityButton = (ImageButton) findViewById(R.id.selectCityButton);
        nextButton = (Button) findViewById(R.id.nextButton);
        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cityId column always holds the literal "cityId". That makes the row a single
                // slot, and the update-or-insert below keeps it that way. The stored name is
                // whatever cityName holds at the time of the click; before any city is chosen the
                // click asks for one instead.
                if (cityName == null || "".equals(cityName)) {
                    Toast.makeText(PMActivity.this, "请先选择默认城市", Toast.LENGTH_LONG).show();
                    return;
                }
                SQLiteDatabase db = openOrCreateDatabase("knowledge.db",
                        Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE if not exists defaultpmcity (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityId varchar(75), cityName nvarchar(75), addTime timestamp )");
                Cursor cur = db.rawQuery(
                        "SELECT * FROM defaultpmcity WHERE cityId = ?",
                        new String[] {"cityId"});
                if (cur.moveToNext()) {
                    db.execSQL(
                            "UPDATE defaultpmcity set cityName=? ,addTime=? where cityId=?",
                            new Object[] {cityName, new Date(), "cityId"});
                } else {
                    db.execSQL(
                            "INSERT INTO defaultpmcity VALUES (NULL, ?, ?, ?)",
                            new Object[] {"cityId", cityName, new Date()});
                }
                cur.close();
                db.close();
                 Toast.makeText(PMActivity.this, "保存默认城市成功！", Toast.LENGTH_LONG).show();
            }
        });
        saveCityButton = (ImageButton) findViewById(R.id.saveCityButton);
        // Same save-as-default logic as nextButton, duplicated; a change to the defaultpmcity
        // schema or key must be made in all three listeners and in dateBaseAction.
        saveCityButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cityName == null || "".equals(cityName)) {
                    Toast.makeText(PMActivity.this, "请先选择默认城市", Toast.LENGTH_LONG).show();
                    return;
                }
                SQLiteDatabase db = openOrCreateDatabase("knowledge.db",
                        Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE if not exists defaultpmcity (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityId varchar(75), cityName nvarchar(75), addTime timestamp )");
                Cursor cur = db.rawQuery(
                        "SELECT * FROM defaultpmcity WHERE cityId = ?",
                        new String[] {"cityId"});
                if (cur.moveToNext()) {
                    db.execSQL(
                            "UPDATE defaultpmcity set cityName=? ,addTime=? where cityId=?",
                            new Object[] {cityName, new Date(), "cityId"});
                } else {
                    db.execSQL(
                            "INSERT INTO defaultpmcity VALUES (NULL, ?, ?, ?)",
                            new Object[] {"cityId", cityName, new Date()});
                }
                cur.close();
                db.close();
                Toast.makeText(PMActivity.this, "保存默认城市成功！", Toast.LENGTH_LONG).show();
            }
        });
        pmBackLayout = (LinearLayout) findViewById(R.id.pmBackLayout);
        saveCityLayout = (LinearLayout) findViewById(R.id.saveCityLayout);
        ButtonClickListener listener = new ButtonClickListener();
        backButton.setOnClickListener(listener);
        selectCityButton.setOnClickListener(listener);
        // Third copy of the save-as-default handler, bound to the layout around the save button so
        // taps on the whole area save too.
        saveCityLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cityName == null || "".equals(cityName)) {
                    Toast.makeText(PMActivity.this, "请先选择默认城市", Toast.LENGTH_LONG).show();
                    return;
                }
                SQLiteDatabase db = openOrCreateDatabase("knowledge.db",
                        Context.MODE_PRIVATE, null);
                db.execSQL("CREATE TABLE if not exists defaultpmcity (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityId varchar(75), cityName nvarchar(75), addTime timestamp )");
                Cursor cur = db.rawQuery(
                        "SELECT * FROM defaultpmcity WHERE cityId = ?",
                        new String[] {"cityId"});
                if (cur.moveToNext()) {
                    db.execSQL(
                            "UPDATE defaultpmcity set cityName=? ,addTime=? where cityId=?",
                            new Object[] {cityName, new Date(), "cityId"});
                } else {
                    db.execSQL(
                            "INSERT INTO defaultpmcity VALUES (NULL, ?, ?, ?)",
                            new Object[] {"cityId", cityName, new Date()});
                }
                cur.close();
                db.close();
                 Toast.makeText(PMActivity.this, "保存默认城市成功！", Toast.LENGTH_LONG).show();
            }
        });
        // First load: with cityName still null this either reads the stored default city or asks
        // the user to pick one.
        dateBaseAction();
        
        // Only when AppScoreUtil reports this score type as still addable does the award request
        // run; the handler gets what 0 on success, with the new total in obj.
        if (AppScoreUtil.scoreAddable(AppScoreUtil.PM, this)) {
            UserUtils.addUserScore(AppScoreUtil.PM, this, new Handler() {
                public void handleMessage(Message msg) {
                    if (msg.what == 0) {
                        // A non-numeric total is ignored, but the toast and the local score record
                        // below still run.
                        try {
                            UserUtils.setUserScore(PMActivity.this,
                                    Integer.parseInt(msg.obj + ""));
                        } catch (Exception ex) {
                        }
                        hideDilogAndShowError("关注每日空气质量，积分+"
                                + AppScoreUtil.getScore(AppScoreUtil.PM));
                        // Records locally that the PM score was given, which is what scoreAddable
                        // checks the next time.
                        AppScoreUtil.addScoreByType(AppScoreUtil.PM, PMActivity.this);
                    } else {
                        // On failure obj carries an error code that UserUtils turns into a
                        // message.
                        hideDilogAndShowError(UserUtils.getErrorDes(msg.obj + ""));
                    }
                }
            });
        }
    }

    /**
     * Only shows msg as a long toast; there is no dialog to hide here.
     */
    void hideDilogAndShowError(String msg) {
        Toast.makeText(PMActivity.this, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Shared listener for the back and select-city buttons, dispatched on view id.
     */
    class ButtonClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.backButton:
                PMActivity.this.finish();
                break;
            case R.id.selectCityButton:
                Intent intent = new Intent();
                intent.setClass(PMActivity.this, SelectCityActivity.class);
                Bundle selectCityBundle = new Bundle();
                selectCityBundle.putBoolean("isTqyb", false);
                intent.putExtras(selectCityBundle);
                // Request code 101 is the only one onActivityResult handles; dateBaseAction uses
                // the same code, so both paths share one result handler.
                startActivityForResult(intent, 101);
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker (any result other than RESULT_OK) leaves cityName and the screen as
        // they were.
        if (requestCode == 101) {
            if (resultCode == RESULT_OK) {
                cityName = data.getStringExtra("cityName");
                if (cityName == null || "".equals(cityName)) {
                    // An empty or missing name falls back to 北京 so the load below always has a
                    // city.
                    cityName = "北京";
                }
                // Reloads for the picked city. When isFirst is false, the picked city is shown but
                // not saved as default; only the save buttons store it.
                dateBaseAction();
            }
        }
    }

    /**
     * Decides where the data comes from. After a first pick it stores the city and fetches.
     * Otherwise, with a default row, it serves the citypm cache when a row matches the city and
     * the current DateUtil hour string, and fetches when none does. With no default row it opens
     * the city picker. Each call opens and closes its own connection.
     */
    private void dateBaseAction() {
        SQLiteDatabase db = openOrCreateDatabase("knowledge.db",
                Context.MODE_PRIVATE, null);
        // Creates the table on first use, so the SELECT below cannot fail on a fresh install.
        db.execSQL("CREATE TABLE if not exists defaultpmcity (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityId varchar(75), cityName nvarchar(75), addTime timestamp )");
        if (isFirst) {
            isFirst = false;
            // Inserts directly without the update check, which is valid because isFirst is only
            // set after the lookup found no default row.
            if (cityName != null && !"".equals(cityName)) {
                db.execSQL("INSERT INTO defaultpmcity VALUES (NULL, ?, ?, ?)",
                        new Object[] {"cityId", cityName, new Date()});
            }
            threadstart();
        } else {
            Cursor cur = db.rawQuery(
                    "SELECT * FROM defaultpmcity WHERE cityId = ?",
                    new String[] {"cityId"});
            if (cur.moveToNext()) {
                // A city already picked in this session wins over the stored default; the stored
                // name only fills an empty cityName.
                if (cityName == null || cityName.equals("")) {
                    cityName = cur.getString(cur.getColumnIndex("cityName"));
                }
                // The cache table may not exist yet if no fetch has succeeded, so it is created
                // before querying.
                db.execSQL("CREATE TABLE if not exists citypm (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityName varchar(75), tqybStr nvarchar(5000), addTime varchar(20) )");
                cur.close();
                // Closes the first cursor and reuses the variable, so the single close after the
                // branches releases whichever cursor is live.
                cur = db.rawQuery(
                        "SELECT * FROM citypm WHERE cityName = ? and addTime= ? ",
                        new String[] {cityName,
                                DateUtil.getFormatDateHourStr(new java.util.Date())});
                if (cur.moveToNext()) {
                    result = cur.getString(cur.getColumnIndex("tqybStr"));
                    // The cached reply goes through the same Handler1 rendering as a fresh one; no
                    // progress dialog was shown on this path.
                    Handler1.sendEmptyMessage(0);
                } else {
                    threadstart();
                }
            } else {
                // No default city stored: mark the next load as the first and open the picker,
                // whose result re-enters via onActivityResult.
                isFirst = true;
                Toast.makeText(PMActivity.this, "请先选择默认城市", Toast.LENGTH_LONG).show();
                Intent intent = new Intent();
                intent.setClass(PMActivity.this, SelectCityActivity.class);
                Bundle selectCityBundle = new Bundle();
                selectCityBundle.putBoolean("isTqyb", false);
                intent.putExtras(selectCityBundle);
                startActivityForResult(intent, 101);
            }
            cur.close();
        }
        db.close();
    }

    /**
     * Shows a blocking progress dialog, then runs readdata off the main thread; Handler1 or
     * HandlerError dismisses the dialog afterwards.
     */
    private void threadstart() {
        ProgressDialog1 = new ProgressDialog(PMActivity.this);
        ProgressDialog1.setMessage("数据加载中，请稍后...");
        ProgressDialog1.show();
        Thread1 = new Thread(new Runnable() {
            public void run() {
                readdata();
            }
        });
        Thread1.start();
    }

    // 网络
    public void readdata() {
        // Runs on the worker thread, so it must not touch views; it only sets result and signals
        // one of the two handlers.
        result = Webservice.getRemoteInfo(Constant.GET_PM_BY_CITYNAME_METHOD, cityName);
        Log.d("pm", result);
        // An empty reply or the literal "error" counts as failure and is neither cached nor
        // parsed.
        if (!"".equals(result) && !"error".equals(result)) {
            SQLiteDatabase db = openOrCreateDatabase("knowledge.db",
                    Context.MODE_PRIVATE, null);
            db.execSQL("CREATE TABLE if not exists citypm (_id INTEGER PRIMARY KEY AUTOINCREMENT, cityName varchar(75), tqybStr nvarchar(5000), addTime varchar(20) )");
            Cursor cur = db.rawQuery(
                    "SELECT * FROM citypm WHERE cityName = ?",
                    new String[] {cityName});
            // One cache row per city: this lookup ignores addTime, so an older row for the city is
            // updated in place with the new reply and hour string instead of adding another.
            if (cur.moveToNext()) {
                db.execSQL(
                        "UPDATE citypm set tqybStr=? ,addTime=? where cityName=?",
                        new Object[] {result,
                                DateUtil.getFormatDateHourStr(new java.util.Date()),
                                cityName});
            } else {
                db.execSQL(
                        "INSERT INTO citypm VALUES (NULL, ?, ?, ?)",
                        new Object[] {cityName, result,
                                DateUtil.getFormatDateHourStr(new java.util.Date())});
            }
            cur.close();
            db.close();
            // Sent only after the cache write and db.close(), so the main thread never renders a
            // reply that failed to store.
            Handler1.sendEmptyMessage(0);
        } else {
            HandlerError.sendEmptyMessage(0);
        }
    }

    /**
     * Renders result on the main thread. It parses a JSON array and reads aqi, pm2_5 and quality
     * from the first element; an empty array or any parse error dismisses the dialog and shows the
     * load-failed toast.
     */
    private Handler Handler1 = new Handler() {
        public void handleMessage(Message msg) {
            try {
                Thread.sleep(500);
                if (ProgressDialog1 != null)
                    ProgressDialog1.dismiss();
                JSONArray jsonArray = new JSONArray(result);
                if (jsonArray.length() > 0) {
                    JSONObject json = jsonArray.getJSONObject(0);
                    String aqi = json.getString("aqi");
                    String pm25 = json.getString("pm2_5");
                    String quality = json.getString("quality");
                    kongqiTitle.setText(aqi);
                    // Maps the quality text to levels 1 to 6; any text that matches none of the
                    // six keeps level 1 and so shows the cleanest-air advice. For example "中度污染"
                    // gives level 4.
                    int level = 1;
                    if ("优".equals(quality)) {
                        level = 1;
                    }
                    if ("良".equals(quality)) {
                        level = 2;
                    }
                    if ("轻度污染".equals(quality)) {
                        level = 3;
                    }
                    if ("中度污染".equals(quality)) {
                        level = 4;
                    }
                    if ("重度污染".equals(quality)) {
                        level = 5;
                    }
                    if ("严重污染".equals(quality)) {
                        level = 6;
                    }
                    // Each level sets the background and six advice lines; every case sets all six
                    // text views, so no text from an earlier city remains.
                    switch (level) {
                    case 1:
                        pmBackLayout.setBackgroundResource(R.drawable.pm_back_you);
                        kouzhaoTitle.setText("大口呼吸自然空气");
                        sportTitle.setText("非常适合户外运动");
                        kaichuangTitle.setText("非常适合开窗通风");
                        guominTitle.setText("空气洁净放心呼吸");
                        jhkongqiTitle.setText("多呼吸自然空气");
                        chuxingTitle.setText("出门呼吸新鲜空气");
                        break;
                    case 2:
                        pmBackLayout.setBackgroundResource(R.drawable.pm_back_liang);
                        kouzhaoTitle.setText("密集场所佩戴口罩");
                        sportTitle.setText("适当减少室外运动");
                        kaichuangTitle.setText("减少开窗通风时间");
                        guominTitle.setText("减少体力消耗大的户外运动");
                        jhkongqiTitle.setText("关闭空气净化器");
                        chuxingTitle.setText("空气清新适合出行");
                        break;
                    case 3:
                        // Levels 3 to 6 share the same polluted background and differ only in the
                        // advice text.
                        pmBackLayout.setBackgroundResource(R.drawable.pm_back_wuran);
                        kouzhaoTitle.setText("需佩戴N95以上口罩");
                        sportTitle.setText("建议在室内做些简单运动");
                        kaichuangTitle.setText("请下午3点后开窗通风");
                        guominTitle.setText("避免外出，需预防过敏源");
                        jhkongqiTitle.setText("建议打开空气净化器");
                        chuxingTitle.setText("应适当减少室外出行");
                        break;
                    case 4:
                        pmBackLayout.setBackgroundResource(R.drawable.pm_back_wuran);
                        kouzhaoTitle.setText("需佩戴N95以上口罩");
                        sportTitle.setText("建议在室内做些简单运动");
                        kaichuangTitle.setText("不适合开窗");
                        guominTitle.setText("避免外出，需预防过敏源");
                        jhkongqiTitle.setText("建议打开空气净化器");
                        chuxingTitle.setText("适当减少室外出行");
                        break;
                    case 5:
                        pmBackLayout.setBackgroundResource(R.drawable.pm_back_wuran);
                        kouzhaoTitle.setText("需佩戴N95以上口罩");
                        sportTitle.setText("建议在室内做些简单运动");
                        kaichuangTitle.setText("不适合开窗");
                        guominTitle.setText("避免外出，需预防过敏源");
                        jhkongqiTitle.setText("打开空气净化器");
                        chuxingTitle.setText("减少室外出行");
                        break;
                    case 6:
                        pmBackLayout.setBackgroundResource(R.drawable.pm_back_wuran);
                        kouzhaoTitle.setText("需佩戴N95以上口罩");
                        sportTitle.setText("建议在室内做些简单运动");
                        kaichuangTitle.setText("不适合开窗");
                        guominTitle.setText("尽量避免外出，需预防过敏源");
                        jhkongqiTitle.setText("打开空气净化器");
                        chuxingTitle.setText("避免室外出行");
                        break;
                    }
                    // The view named for PM2.5 shows the quality text, and the pm10 view shows the
                    // PM2.5 concentration; the AQI number went into kongqiTitle above.
                    pm25Title.setText(quality);
                    pm10Title.setText("PM2.5浓度：" + pm25 + "微克/立方米");
                    mainTitle.setText(cityName);
                } else {
                    if (ProgressDialog1 != null)
                        ProgressDialog1.dismiss();
                    // error
                    Toast toast = Toast.makeText(PMActivity.this,
                            "数据加载失败，请检查网络或重试", Toast.LENGTH_SHORT);
                    toast.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                System.out.print("exception" + e.getMessage());
                if (ProgressDialog1 != null)
                    ProgressDialog1.dismiss();
                // error
                Toast toast = Toast.makeText(PMActivity.this, "数据加载失败，请检查网络或重试",
                        Toast.LENGTH_SHORT);
                toast.show();
            }
        }
    };

    /**
     * Signalled by readdata when the reply is empty or "error"; it shows the same message as the
     * parse-failure path in Handler1.
     */
    private Handler HandlerError = new Handler() {
        public void handleMessage(Message msg) {
            if (ProgressDialog1 != null)
                ProgressDialog1.dismiss();
            Toast.makeText(PMActivity.this, "数据加载失败，请检查网络或重试", Toast.LENGTH_SHORT).show();
        }
    };

    @Override
    protected void onDestroy() {
        // Dismisses any open progress dialog before the activity is destroyed, so it does not
        // outlive its window.
        if (ProgressDialog1 != null)
            ProgressDialog1.dismiss();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // MobclickAgent session tracking is paired here and in onPause so each visible period is
        // counted.
        MobclickAgent.onResume(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    /**
     * 监听返回按钮
     */
    @Override
    public void onBackPressed() {
        // Opened with messagetype "app": just close. Any other case returns to MainPageActivity.
        if ("app".equals(messagetype)) {
            finish();
        } else {
            Intent Intent2 = new Intent();
            Intent2.setClass(PMActivity.this, MainPageActivity.class);
            // CLEAR_TOP reuses an existing MainPageActivity in the task and removes the activities
            // above it, instead of stacking a new copy.
            Intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(Intent2);
            finish();
        }
    }

}
