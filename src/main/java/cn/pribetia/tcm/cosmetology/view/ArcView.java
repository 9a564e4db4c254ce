/*
 * Draws one stroked arc that fills the view, running clockwise from a start angle to an end angle.
 * The angles come from XML attributes or setters, which normalize them, and onDraw turns the pair
 * into a positive sweep. Both animation methods drive the angles through ValueAnimator update
 * listeners that call the setters and invalidate. animate moves both ends between two points,
 * while animateNew grows only the end angle. A new animation cancels the one held in mAnimator,
 * and stopAnimation cancels it and restores the stroke saved by animateNew.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.animation.Animator;
import android.animation.Animator.AnimatorListener;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import cn.pribetia.tcm.cosmetology.activity.R;

public class ArcView extends View {
	private boolean bAdd = true;
	private final int[] colorAdd = new int[] { 0x020000, 0x040000, 0x060000, 0x080000 };

	private Animator mAnimator;
	private int mDegreeFrom = 0 ;
	private int mDegreeTo = 270 ;
	private Paint mPaint = new Paint() ;
	private RectF mRectF = new RectF() ;
	private int mStrokeColor = Color.BLACK ;
	private int mStrokeColor_bak = Color.BLACK ;
	private float mStrokeWidth = 1.0f ;
	private int mStrokeWidthFlashIdx = 0 ;
	/**
	 * These hold the width and color that animateNew saves and restore_StrokeWidth writes back.
	 * Before any animateNew they still hold black and 1 px.
	 */
	private float mStrokeWidth_bak = 1.0f ;

	public ArcView(Context context) {
		super(context) ;
	}
	
	public ArcView(Context context, AttributeSet attrs) {
		super(context, attrs) ;
		parseAttr(attrs) ;
	}
	
	public ArcView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        parseAttr(attrs) ;
    }

	/**
	 * Missing values fall back to black, 1 px, 0 and 360.
	 */
	private void parseAttr(AttributeSet attrs) {
		// The setters apply the same normalization here as they do at runtime, and recycle must
		// follow the last read.
		TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.myArcView) ;
		setStrokeColor(typedArray.getColor(R.styleable.myArcView_strokeColor, Color.BLACK)) ;
		setStrokeWidth(typedArray.getDimensionPixelSize(R.styleable.myArcView_strokeWidth, 1)) ;
		setDegreeFrom(typedArray.getInt(R.styleable.myArcView_degreeFrom, 0)) ;
		setDegreeTo(typedArray.getInt(R.styleable.myArcView_degreeTo, 360)) ;
		typedArray.recycle() ;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void animate(int fromSource, int toSource, int fromTarge, int toTarge, long time) {
		animate(fromSource, toSource, fromTarge, toTarge, time, null) ;
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void animate(int fromSource, int toSource, int fromTarge, int toTarge, long time, AnimatorListener listener) {
		// Below Honeycomb there is no ValueAnimator, so the arc jumps straight to its final
		// angles, toSource and toTarge.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (null != mAnimator) mAnimator.cancel() ;
			MyTypeEvaluator evaluator = new MyTypeEvaluator() ;
			// Each Point packs the start angle in x and the end angle in y, so the Source pair
			// drives the start and the Targe pair drives the end. MyAnimatorUpdateListener unpacks
			// them the same way.
			Object first = new Point(fromSource,fromTarge) ;
			Object last = new Point(toSource, toTarge) ;
			Object values[] = new Object[]{first, last};
			ValueAnimator animator = ValueAnimator.ofObject(evaluator, values) ;
			animator.addUpdateListener(new MyAnimatorUpdateListener(this)) ;
			animator.setDuration(time) ;
			if (null != listener) {
				animator.addListener(listener) ;
			}
			animator.start() ;
			// Kept so that a later animate, animateNew or stopAnimation can cancel it.
			mAnimator = animator ;
		} else {
			setDegreeFrom(toSource) ;
			setDegreeTo(toTarge) ;		
			invalidate() ;
		}		
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void animateNew(int fromDegree, int toDegree, long time, AnimatorListener listener) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			if (null != mAnimator) mAnimator.cancel() ;
			// Saved before animating so that stopAnimation can put the stroke back.
			mStrokeWidth_bak = mStrokeWidth ;
			mStrokeColor_bak = mStrokeColor ;
			mStrokeWidthFlashIdx = 0 ;
			bAdd = true;
			// Only the end angle animates. The start is pinned by the setDegreeFrom call below,
			// which runs before start() so the first frame already uses it.
			ValueAnimator animator = ValueAnimator.ofInt(fromDegree, toDegree) ;
			animator.addUpdateListener(new MyAnimatorUpdateListener1(this)) ;
			setDegreeFrom(fromDegree) ;
			animator.setDuration(time) ;
			if (null != listener) {
				animator.addListener(listener) ;
			}
			animator.start() ;
			mAnimator = animator ;
		} else {
			setDegreeFrom(fromDegree) ;
			setDegreeTo(toDegree) ;		
			invalidate() ;
		}
	}

	public int getDegreeFrom() {
		return mDegreeFrom ; 
	}

	public int getDegreeTo() {
		return mDegreeTo ; 
	}

	public int getStrokeColor()	{
		return mStrokeColor ;
	}
	
	public float getStrokeWidth() {
		return mStrokeWidth ;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		mPaint.setAntiAlias(true) ;
		mPaint.setColor(mStrokeColor) ;
		mPaint.setStyle(Style.STROKE) ;
		mPaint.setColor(mStrokeColor) ;
		// The stroke is centred on the oval's outline, so insetting by half its width keeps it
		// inside the view. For example, width 10 on a 100x100 view gives an oval from 5 to 95.
		mRectF.left = mStrokeWidth / 2 ;
		mRectF.top = mStrokeWidth / 2 ;
		mRectF.right = getWidth() - mStrokeWidth / 2 ;
		mRectF.bottom = getHeight() - mStrokeWidth / 2 ;
		mPaint.setStrokeWidth(mStrokeWidth) ;
		// The sweep is end minus start, raised into (0, 360]. From 300 to 30 gives -270, which
		// becomes 90. Equal angles give a full circle, not an empty arc.
		int angle = (mDegreeTo - mDegreeFrom) ;
		while(angle <= 0) angle += 360 ;
		canvas.drawArc(mRectF, mDegreeFrom, angle, false, mPaint) ;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void restore_StrokeWidth() {
		setStrokeWidth(mStrokeWidth_bak) ;	
		setStrokeColor(mStrokeColor_bak) ;
	}
	
	public void setDegreeFrom(int degree) {
		// The result lies in [0, 360). For example, -450 % 360 is -90, which the loop raises to
		// 270.
		mDegreeFrom = degree % 360 ;
		while(mDegreeFrom < 0) mDegreeFrom += 360 ;
	}
	
	public void setDegreeTo(int degree) {
		// The result lies in [0, 360], and 360 is kept so that a start of 0 and an end of 360
		// draws a full turn. For example, 720 becomes 360 and -30 becomes 330.
		mDegreeTo = degree ;
		while(mDegreeTo < 0) mDegreeTo += 360 ;
		while(mDegreeTo > 360) mDegreeTo -= 360 ;
	}

	public void setStrokeColor(int color) {
		mStrokeColor = color ;
	}

	public void setStrokeWidth(float width) {
		mStrokeWidth = width ;
	}

	public void stopAnimation() { // 停止动画
		// The stroke is restored only when an animation is held. The field is then cleared, so a
		// repeated call does nothing.
		if(null != mAnimator)  {
			mAnimator.cancel() ;
			restore_StrokeWidth() ;
		}
		mAnimator = null ;
	}
	
	// ========================================================================
	// === 动画处理

	class MyAnimatorUpdateListener implements AnimatorUpdateListener {
		private ArcView arcView ;
		
		public MyAnimatorUpdateListener(ArcView av) {
			arcView = av ;
		}
		
		public void onAnimationUpdate(ValueAnimator animation) {	
			Point curLoc = (Point) animation.getAnimatedValue() ;
			// Both ends pass through the setters, so every frame is normalized before the redraw.
			arcView.setDegreeFrom(curLoc.x) ;
			arcView.setDegreeTo(curLoc.y) ;
			arcView.invalidate() ;
		}
	}
	
	class MyAnimatorUpdateListener1 implements AnimatorUpdateListener {
		private ArcView arcView ;
		
		MyAnimatorUpdateListener1(ArcView av) {
			arcView = av ;
		}
		
		public void onAnimationUpdate(ValueAnimator animation) {	
			// ofInt yields Integer values, which unbox into setDegreeTo.
			Integer curLoc  = (Integer) animation.getAnimatedValue() ;
			arcView.setDegreeTo(curLoc) ;
			arcView.invalidate() ;
		}
	}
}
