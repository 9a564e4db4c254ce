/*
 * Plots up to 256 float samples as connected line segments across the view's width.
 * updateVisualizer stores a fixed-length copy and requests a redraw. onDraw scales the samples by
 * their largest magnitude, so the peak sits a quarter of the height from the centre line. The
 * point buffer is reused between frames.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import cn.pribetia.tcm.cosmetology.activity.R;

import java.util.Arrays;

public class CardioView extends View {
	private Rect mRect = new Rect();
	private Paint mForePaint = new Paint();
	private int VALUE_NUM = 256 ; // 要展示的点数
	private float[] mPoints;
	private float[] mValues;
	private Context mContext;

	public CardioView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	public CardioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		init();
	}

	public CardioView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		init();
	}

	public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel. For example, 3 dp at density
		// 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (dpValue * scale + 0.5f);
	}

	private void init() {
		mValues = null;
		mForePaint.setStrokeWidth(dip2px(mContext, 3));
		mForePaint.setAntiAlias(true);
		mForePaint.setColor(getResources().getColor(R.color.button_bkg_orange_solid_press));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mValues == null) {
			return;
		}
		int w = getWidth(); // 画布的高度和宽度
		int h = getHeight();
		mRect.set(0, 0, w, h);

		float verticalScale = 0;
		float Coeff = 0f;
		float value = 0f;
		for (int i = 0; i < mValues.length; i++) {
			if (Math.abs(mValues[i]) > value) {
				value = Math.abs(mValues[i]);
			}
		}
		// If every sample is zero, Coeff falls back to 1 instead of dividing by zero, and every
		// point lands on the centre line.
		Coeff = value > 0 ? value : 1; // 全为零时画中心线

		if (mPoints == null || mPoints.length < VALUE_NUM * 4) { // 重新计算
			mPoints = new float[VALUE_NUM * 4];
		}
		verticalScale = h / 4;

		for (int i = VALUE_NUM - mValues.length; i < VALUE_NUM - 1; i++) {
			int k = i - (VALUE_NUM - mValues.length);
			// width * i is divided by 255 in integer arithmetic before it becomes a float, so x
			// snaps to whole pixels. On a 510 px view, segment i runs from 2i to 2i+2.
			mPoints[i * 4] = mRect.width() * i / (VALUE_NUM - 1);
			// With h = 400 and a peak of 2, a sample of 1 is drawn at 200 - 0.5 * 100 = 150.
			mPoints[i * 4 + 1] = (h / 2) - (mValues[k] / Coeff) * verticalScale; // 窗口Y方向坐标，以中心线上下对称
			mPoints[i * 4 + 2] = mRect.width() * (i + 1) / (VALUE_NUM - 1);
			mPoints[i * 4 + 3] = (h / 2) - (mValues[k + 1] / Coeff) * verticalScale;
		}

		// 数据复制
		float pointsLimited[] = Arrays.copyOfRange(mPoints, mPoints.length - mValues.length * 4, mPoints.length);
		canvas.drawLines(pointsLimited, mForePaint); // 直接在窗口显示
	}

	public void updateVisualizer(float[] cardiodata) {
		if (cardiodata.length > VALUE_NUM) {
		}
		// Arrays.copyOf always yields VALUE_NUM entries. Shorter input is padded with zeros and
		// longer input keeps only its first 256 samples, so onDraw's loop starts at index 0.
		mValues = Arrays.copyOf(cardiodata, VALUE_NUM);// 数组复制
		invalidate();
	}
}
