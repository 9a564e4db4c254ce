/*
 * Shows a custom-layout toast by adding its view straight to the WindowManager and removing it
 * after a given number of seconds. makeText builds it, and show adds the view and posts the
 * removal on the main looper. cancel removes the view early and drops the pending removal.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.activity.R;

public class ToastCustom {
	private Handler handler;
	private WindowManager wdm;
	private View mView;
	private android.view.WindowManager.LayoutParams params;
	private double time;

	public static ToastCustom makeText(Context context, String msg, double time) {
		return new ToastCustom(context, msg, time);
	}

	private ToastCustom(Context context, String msg, double time) {
		wdm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		handler = new Handler(context.getMainLooper());
		// context must be an Activity for the cast below. The Toast only supplies the inflated
		// view and is never shown itself.
		Toast toast = new Toast(context);
		View view = ((Activity) context).getLayoutInflater().inflate(
				R.layout.custom_toast_layout, null);
		toast.setView(view);
		mView = toast.getView();

		params = new WindowManager.LayoutParams();
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		// 设置格式
		params.format = PixelFormat.TRANSLUCENT;
		toast.getView().getAnimation();

		params.windowAnimations = -1;
		params.type = WindowManager.LayoutParams.TYPE_TOAST;
		params.setTitle("Toast");
		// LayoutParams.FLAG_KEEP_SCREEN_ON 保持屏幕常亮
		// LayoutParams.FLAG_NOT_FOCUSABLE 不能获得按键输入焦点
		params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
		// 位置
		params.gravity = Gravity.RIGHT | Gravity.TOP;
		// With right-top gravity, x and y are pixel offsets from the right and top edges.
		params.y = 160;
		params.x = 2;
		this.time = time;
	}

	public void show() {
		wdm.addView(mView, params);
		// Removal runs on the main thread after time*1000 ms, e.g. 2.5 gives 2500 ms.
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				wdm.removeView(mView);//把View从windows中移除
			}
		}, (long) (time * 1000));
	}

	public void cancel() {
		if (mView.getParent() != null) { // not yet removed by the delay
			wdm.removeView(mView);//把View从windows中移除
		}
		// Clears the posted removal so it cannot run after an early cancel.
		handler.removeCallbacksAndMessages(null);
	}

}
