/*
 * Scrolls a horizontally tiled heart-wave bitmap. A handler tick every 25 ms, started in each
 * constructor, advances mOffset by a frequency-dependent step while isRunning is true and then
 * repaints. onDraw tiles the bitmap across the width starting from that offset. startAnim and
 * stopAnim only toggle the flag.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import cn.pribetia.tcm.cosmetology.activity.R;

public class HeartWaveView extends View {

	private Bitmap mBitmap;

	// 是否播放动画
	private boolean isRunning = false;

	private int mFrequency = 70;

	private Handler mHandler = new Handler();

	private int mOffset = 0;

	public HeartWaveView(Context context) {
		super(context);
		runAnim();
	}

	public HeartWaveView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		runAnim();
	}

	public HeartWaveView(Context context, AttributeSet attrs) {
		super(context, attrs);
		runAnim();
	}

	/**
	 * Decoded once on first use and cached for later draws and ticks.
	 */
	protected Bitmap getBitmap() {
		if (mBitmap == null) {
			mBitmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.heart_wave);
		}

		return mBitmap;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		int viewWidth = getWidth();
		int wPic = getBitmap().getWidth();

		// The modulo in the tick keeps mOffset within 0 up to the bitmap width, so this loop fills
		// the gap left of the first tile: width 100 with offset 30 draws a tile at -70, then the
		// loop below draws tiles at 30, 130, and so on.
		int llen = 0;

		if (mOffset < viewWidth) {
			llen = mOffset;
		}

		// 往左画
		while (llen > 0) {
			Paint p = new Paint();
			canvas.drawBitmap(getBitmap(), llen - wPic, (getHeight() - getBitmap().getHeight()) / 2, p);
			llen -= wPic;
		}

		int x = (mOffset % wPic);

		while (x < viewWidth) {
			canvas.drawBitmap(getBitmap(), x, (getHeight() - getBitmap().getHeight()) / 2, new Paint());
			x = x + wPic;
		}

	}

	protected void runAnim() {
		// Starts at construction. run() reposts before checking isRunning, so the tick runs until
		// the view is detached and only invalidation depends on isRunning.
		mHandler.postDelayed(new WaveRunnable(this), 25);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// A null token removes every pending tick, which ends the self-reposting loop.
		mHandler.removeCallbacksAndMessages(null);
	}

	/**
	 * The step uses integer arithmetic: a bitmap width of 30 at 70 gives 30*70*25/60000 = 0, and
	 * the wave stays still.
	 */
	public void setFrequency(int freq) {
		mFrequency = freq;
	}

	public void startAnim() {
		isRunning = true;
	}

	public void stopAnim() {
		isRunning = false;
	}

	class WaveRunnable implements Runnable {

		HeartWaveView waveView;

		WaveRunnable(HeartWaveView heartWaveView) {
			waveView = heartWaveView;
		}

		@Override
		public void run() {
			waveView.runAnim();

			if (isRunning) {

				// One bitmap width per beat: 70 a minute with bitmap width 100 moves 2 px a tick.
				mOffset = (mOffset + waveView.getBitmap().getWidth() * mFrequency * 25 / 60000) % waveView.getBitmap().getWidth();
				waveView.invalidate();
			}
		}
	}
}
