/*
 * Draws one E-shaped eye-chart symbol for the current level and checks answers against its
 * randomly chosen direction. Construction loads two parallel string tables (labels and decimal
 * values) and 23 sizes, then computes a screen-dependent scale. onDraw sizes the E by
 * mDimen[mCurLevel] relative to mDimen[0]. Callers move the level with gotoLevel, gradeLevel,
 * reduceLevel or resetCheck and pick a new direction with newStep; of these, only gotoLevel and
 * newStep repaint. The result getters map the level back into the tables read from the end, so
 * level 0 uses the last entry.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import cn.pribetia.tcm.cosmetology.activity.R;

import java.util.Random;

public class EyesItem extends View {
	private Context mContext = null;
	public int mCurLevel = 0;
	/**
	 * Direction code 0..3 of the E being shown; isRightAnswser compares answers against it.
	 */
	public int mCurRandom = 0;
	/**
	 * One size per level, 0..22; onDraw indexes it with mCurLevel, so the level must stay in that
	 * range.
	 */
	private float mDimen[] = new float[23];
	private Paint mPaint;
	private String[] mStrEyeTab;
	private String[] mStrEyeTabXiaoshu;
	private float mScale;

	public EyesItem(Context context) {
		super(context);
		this.mContext = context;
		init(context);
	}

	public EyesItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init(context);
	}

	public static float dip2px(Context context, float dpValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		return dpValue * scale + 0.5f;
	}

	private void init(Context context) {
		Resources mResources = this.getResources();
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);
		mPaint.setColor(getResources().getColor(R.color.black));
		mPaint.setTextSize(getResources().getDimension(R.dimen.text_tiny));
		mStrEyeTab = mResources.getStringArray(R.array.str_eye_table);
		mStrEyeTabXiaoshu = mResources
				.getStringArray(R.array.str_eye_table2);
		mDimen[22] = mResources.getDimension(R.dimen.eye_5_2);
		mDimen[21] = mResources.getDimension(R.dimen.eye_5_1);
		mDimen[20] = mResources.getDimension(R.dimen.eye_5_0);
		mDimen[19] = mResources.getDimension(R.dimen.eye_4_9);
		mDimen[18] = mResources.getDimension(R.dimen.eye_4_8);
		mDimen[17] = mResources.getDimension(R.dimen.eye_4_7);
		mDimen[16] = mResources.getDimension(R.dimen.eye_4_6);
		mDimen[15] = mResources.getDimension(R.dimen.eye_4_5);
		mDimen[14] = mResources.getDimension(R.dimen.eye_4_4);
		mDimen[13] = mResources.getDimension(R.dimen.eye_4_3);
		mDimen[12] = mResources.getDimension(R.dimen.eye_4_2);
		mDimen[11] = mResources.getDimension(R.dimen.eye_4_1);
		mDimen[10] = mResources.getDimension(R.dimen.eye_4_0);
		mDimen[9] = mResources.getDimension(R.dimen.eye_3_9);
		mDimen[8] = mResources.getDimension(R.dimen.eye_3_8);
		mDimen[7] = mResources.getDimension(R.dimen.eye_3_7);
		mDimen[6] = mResources.getDimension(R.dimen.eye_3_6);
		mDimen[5] = mResources.getDimension(R.dimen.eye_3_5);
		mDimen[4] = mResources.getDimension(R.dimen.eye_3_4);
		mDimen[3] = mResources.getDimension(R.dimen.eye_3_3);
		mDimen[2] = mResources.getDimension(R.dimen.eye_3_2);
		mDimen[1] = mResources.getDimension(R.dimen.eye_3_1);
		mDimen[0] = mResources.getDimension(R.dimen.eye_3_0);
		for (int index = 0; index < mDimen.length; index++) {
			mDimen[index] = EyeDrawUtil.formatDm(mDimen[index]);
		}
		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

		// 屏幕宽度（像素）
		DisplayMetrics dm = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		float density = dm.density;

		// Example: width 720 px at density 3 gives 480/720*3/1.5 = 1.333, and the loop below
		// scales it by 0.95 six times to about 0.98; width 1080 at density 3 gives 0.889, which
		// the 5% step raises to 0.933. After the loop the scale is at most 1.
		mScale = 480f / width;
		mScale = mScale * density;
		mScale = mScale / 1.5f;
		if (mScale < 1) {
			mScale = mScale * 1.05f;
		}
		while (!(mScale <= 1)) {
			mScale = mScale * 0.95f;
		}
		// mCurRandom is still 0 here, so the first direction is 1, 2 or 3.
		newRandom();
	}

	/**
	 * Label and decimal of the level before the current one (index length-1-(level-1)); level 0
	 * falls back to the last entry, the same one that level 1 gives.
	 */
	public String getResultStr() {
		if (mCurLevel > 0) {
			return mStrEyeTab[mStrEyeTab.length - 1 - (mCurLevel - 1)] + "<"
					+ mStrEyeTabXiaoshu[mStrEyeTab.length - 1 - (mCurLevel - 1)] + ">";
		}
		return mStrEyeTab[mStrEyeTab.length - 1 - mCurLevel] + "<"
				+ mStrEyeTabXiaoshu[mStrEyeTab.length - 1 - mCurLevel] + ">";
	}

	/**
	 * Same index as getResultStr, but level 0 yields the fixed "0.01" instead of a table entry.
	 */
	public String getResult() {
		if (mCurLevel > 0) {
			return mStrEyeTabXiaoshu[mStrEyeTab.length - 1 - (mCurLevel - 1)];
		} else {
			return "0.01";
		}
	}

	/**
	 * length - mCurLevel equals length-1-(level-1); for example, 23 entries at level 5 give index
	 * 18. isWuzhen short-circuits to the first entry.
	 */
	public String getResultStrXiaoshu(boolean isWuzhen) {
		if (isWuzhen) {
			return mStrEyeTabXiaoshu[0];
		}
		if (mCurLevel == 0) {
			return mStrEyeTabXiaoshu[mStrEyeTab.length - 1];
		}
		return mStrEyeTabXiaoshu[mStrEyeTab.length - mCurLevel];
	}

	/**
	 * Linear search mapping a label to the decimal at the same index; it returns an empty string
	 * when no label matches and throws NullPointerException on a null str.
	 */
	public String getStringXiaoshu(String str) {
		for (int index = 0; index < mStrEyeTab.length; index++) {
			if (str.equals(mStrEyeTab[index])) {
				return mStrEyeTabXiaoshu[index];
			}
		}
		return "";
	}

	/**
	 * 跳到第几关.*/
	public void gotoLevel(int level) {
		this.mCurLevel = level;
		this.newRandom();
		invalidate();
	}

	public void gradeLevel() {
		mCurLevel++;
	}

	/**
	 * Three quarters of the display width scaled by mScale, the same 3/4-width basis onDraw uses
	 * to size the E.
	 */
	public int heightHint() {

		WindowManager wm = (WindowManager) getContext().getSystemService(
				Context.WINDOW_SERVICE);

		int width = wm.getDefaultDisplay().getWidth() * 3 / 4;

		return (int) (width * mScale);
	}

	public boolean isRightAnswser(int answer) {
		return (answer == mCurRandom);
	}

	/**
	 * True at level 22, the largest index into mDimen.
	 */
	public boolean isTheBossLevel() {
		return mCurLevel == mDimen.length - 1;
	}

	/**
	 * Draws again until the new direction differs from the current one, so two successive E shapes
	 * never face the same way.
	 */
	public void newRandom() {
		Random rd = new Random();
		int direction = rd.nextInt(4);
		while (mCurRandom == direction) {
			System.out.println("i=" + direction);
			direction = rd.nextInt(4);
		}
		mCurRandom = direction;
	}

	public void newStep() {
		this.newRandom();
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The two 8 px white bars sit at 1/8 and 7/8 of the width, and the E is centred between
		// them.
		int fourZero = 3 * this.getWidth() / 4;
		mPaint.setColor(getResources().getColor(R.color.whilte));
		canvas.drawRect(this.getWidth() / 8 + fourZero - 4, 0,
				this.getWidth() / 8 + fourZero + 4, this.getHeight(), mPaint);
		canvas.drawRect(this.getWidth() / 8 - 4, 0, this.getWidth() / 8 + 4,
				this.getHeight(), mPaint);
		mPaint.setColor(getResources().getColor(R.color.black));
		// At level 0 the ratio is 1, so the E spans (3/4 width - 40) * mScale; width 800 with
		// mScale 1 gives 560 px. length/5 is passed on as the unit size.
		float length = (fourZero - 40) * mScale * mDimen[mCurLevel]
				/ mDimen[0];
		float startX = (this.getWidth() / 2 - length / 2.0f);
		float startY = (this.getHeight() / 2 - length / 2.0f);
		// 画E型
		System.out.println(mCurRandom);
		EyeDrawUtil.drawEye_E(canvas, mPaint, mCurRandom, startX, startY,
				length / 5f, true);

		// The label goes 5 dp right of the right bar and the decimal 5 dp from the left edge, both
		// at mid-height and both from the same reversed index.
		float startX2 = dip2px(mContext, 5)+ fourZero + this.getWidth() / 8;;

		canvas.drawText(mStrEyeTab[mStrEyeTab.length - 1 - (mCurLevel)],
				startX2, this.getHeight() / 2, mPaint);
		canvas.drawText(mStrEyeTabXiaoshu[mStrEyeTab.length - 1 - (mCurLevel)],
				dip2px(mContext, 5), this.getHeight() / 2, mPaint);
	}

	public void reduceLevel() {
		mCurLevel--;
	}

	public void resetCheck() {
		mCurLevel = 0;
	}
}
