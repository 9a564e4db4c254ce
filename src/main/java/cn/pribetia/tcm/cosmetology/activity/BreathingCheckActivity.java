/*
 * Main breathing-check screen, which shows a live score read from MyApp while the screen is in the
 * foreground. onResume binds VCMicService and starts a background loop that posts message 0 to the
 * UI handler every refreshRate milliseconds, and onPause unbinds the service and stops the loop.
 * On connect, the service is given the same handler. A message with what 1, which this class never
 * sends itself, opens BreathingResultActivity with the current score under the key "score".
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cn.pribetia.tcm.cosmetology.application.MyApp;
import cn.pribetia.tcm.cosmetology.service.VCMicService;

/**
 * 气息检测主界面
 * 
 */
public class BreathingCheckActivity extends Activity {

	private Button btn_continue; // 继续检测
	private Button btn_history_main;// 检测历史
	private Button btn_history_main2;

	/**
	 * Pause in milliseconds between score refreshes, passed to Thread.sleep.
	 */
	private int refreshRate = 100; // 每次刷新时间
	/**
	 * Volatile because it is written on the main thread and read by the refresh thread, which must
	 * see the false set in onPause to leave its loop.
	 */
	private volatile boolean flag = false;// 用来判断

	private Intent intentService, intentHistory;
	private TextView text_scroe;

	private VCMicService vcMicService;
	Handler handler;
	Runnable refreshText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.activity_breathing_check);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在操作，请稍后...");
		findView();
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Binding happens here and unbinding in onPause, so each resume and pause pair binds and
		// unbinds once.
		bindService(intentService, conn, Context.BIND_AUTO_CREATE);// 绑定Service
		// The flag must be true before the thread starts, or the loop would test false and exit at
		// once.
		flag = true;
		new Thread(refreshText).start();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// 解绑service
		unbindService(conn);
		// The refresh thread notices this only after its current sleep, so at most one more
		// message 0 may arrive after pausing.
		flag = false;
	}

	public ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			vcMicService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is cast to VCMicService.MyBinder, so this works only when the service
			// runs in the same process and returns that binder type.
			vcMicService = ((VCMicService.MyBinder) service).getService();
			vcMicService.setUihandler(handler);
		}
	};

	/**
	 * 初始化变量
	 */
	private void init() {
		intentService = new Intent(BreathingCheckActivity.this, VCMicService.class);
		// A Handler built with no looper uses the current thread's looper, and init runs from
		// onCreate on the main thread, so handleMessage may touch views.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Appending "" turns the int into text, because setText(int) would treat the
					// number as a string resource id.
					text_scroe.setText(MyApp.getInstance().getScroe() + "");
					break;
				case 1:
					Intent breathIntent = new Intent();
					breathIntent.setClass(BreathingCheckActivity.this, BreathingResultActivity.class);
					Bundle bundle = new Bundle();
					bundle.putInt("score", MyApp.getInstance().getScroe());
					breathIntent.putExtras(bundle);
					// Request code 0; the result comes back to onActivityResult, which only passes
					// it to super.
					startActivityForResult(breathIntent, 0);
					break;
				}
			}
		};
		refreshText = new Runnable() {
			public void run() {
				// An interrupt during sleep is printed and the loop goes on, so only clearing flag
				// ends the thread.
				while (flag) {
					handler.sendEmptyMessage(0);
					try {
						Thread.sleep(refreshRate);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	ProgressDialog progressDialog;

	private void findView() {
		text_scroe = (TextView) findViewById(R.id.text_scroe);
	}

	/**
	 * 点击返回按钮关闭窗口
	 * 
	 * @param v
	 */
	public void goBack(View v) {
		this.finish();
	}

}
