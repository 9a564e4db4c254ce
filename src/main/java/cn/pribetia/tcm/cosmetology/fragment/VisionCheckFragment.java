/*
 * Runs a visual-acuity test in which each swipe direction is an answer about the symbol drawn by
 * eyesItem. onTouch feeds events to a GestureDetector, and onFling maps the dominant swipe axis to
 * an answer code (up 0, left 1, down 2, right 3). It counts tries and correct answers, then calls
 * isGotoNext. isGotoNext keeps a window of the last three answers and the running ratio to choose
 * between a level up, ending the test, or drawing a new symbol. Returning from the result screen
 * resets every counter and the chart.
 */
package cn.pribetia.tcm.cosmetology.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.VisionResultActivity;
import cn.pribetia.tcm.cosmetology.view.EyesItem;

/**
 * 视力测试
 */
@SuppressLint("ValidFragment")
public class VisionCheckFragment extends Fragment implements
		View.OnTouchListener {

	GestureDetector mGesture = null;
	/**
	 * 视力表
	 */
	EyesItem eyesItem;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.activity_vision_check, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The chart view is looked up in the activity's hierarchy, so this needs the inflated
		// layout to be attached already.
		eyesItem = (EyesItem) getActivity().findViewById(R.id.eyeItem);
		eyesItem.setOnTouchListener(this);
		mGesture = new GestureDetector(getActivity().getApplicationContext(),
				new GestureListener());
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// The detector's return value decides whether the view keeps receiving the rest of the
		// gesture.
		return mGesture.onTouchEvent(event);
	}

	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			// Returning true on down makes onTouch report the down event as handled, so the later
			// move and up events arrive and a fling can be detected.
			return true;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			return super.onDoubleTap(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			// Deltas run from start to end point: a positive tempX means the finger moved left,
			// and a positive tempY means it moved up.
			float tempX = e1.getX() - e2.getX();
			float tempY = e1.getY() - e2.getY();

			// 水平滑动为主时判断左右，否则判断上下
			if (tempX * tempX > tempY * tempY) {
				// A move of more than 20 px is required. With minVelocity 0, any nonzero speed
				// passes. In the example above, e2.x - e1.x = 50 picks answer 3.
				if (e1.getX() - e2.getX() > verticalMinDistance
						&& Math.abs(velocityX) > minVelocity) {
					
					if (eyesItem.isRightAnswser(1)) {
						totalTime++;
						totalValue++;
					} else {
						totalTime++;
					}
					
					isGotoNext(eyesItem.isRightAnswser(1));
				} else if (e2.getX() - e1.getX() > verticalMinDistance
						&& Math.abs(velocityX) > minVelocity) {
					
					if (eyesItem.isRightAnswser(3)) {
						totalTime++;
						totalValue++;
					} else {
						totalTime++;
					}
					
					isGotoNext(eyesItem.isRightAnswser(3));
					
				}

			} else {
				if (e1.getY() - e2.getY() > verticalMinDistance
						&& Math.abs(velocityY) > minVelocity) {
					
					if (eyesItem.isRightAnswser(0)) {
						totalTime++;
						totalValue++;
					} else {
						totalTime++;
					}
					
					isGotoNext(eyesItem.isRightAnswser(0));
				} else if (e2.getY() - e1.getY() > verticalMinDistance
						&& Math.abs(velocityY) > minVelocity) {
					
					if (eyesItem.isRightAnswser(2)) {
						totalTime++;
						totalValue++;
					} else {
						totalTime++;
					}
					
					isGotoNext(eyesItem.isRightAnswser(2));
				}
			}
			// Returning false leaves the fling unconsumed by the detector.
			return false;

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return super.onSingleTapUp(e);
		}

	}
	private int verticalMinDistance = 20;
	private int minVelocity = 0;

	/**
	 * totalTime counts answers on the current level and totalValue counts the correct ones. They
	 * are reset only on level change or a new test.
	 */
	int totalTime = 0;
	int totalValue = 0;

	/**
	 * A sliding window of the last three answers, newest first: 1 right, 0 wrong, -1 not yet
	 * filled.
	 */
	int result1 = -1;
	int result2 = -1;
	int result3 = -1;

	public void isGotoNext(boolean isRight) {
		result3 = result2;
		result2 = result1;

		if (isRight) {
			result1 = 1;
		} else {
			result1 = 0;
		}

		// Three right answers in a row move up a level at once, and three wrong ones end the test
		// with eyesItem.getResult().
		if (result3 == 1 && result2 == 1 && result1 == 1) {
			result1 = -1;
			result2 = -1;
			result3 = -1;
			totalTime = 0;
			totalValue = 0;
			levelUp();
		} else if (result3 == 0 && result2 == 0 && result1 == 0) {
			Intent intent = new Intent();
			Bundle mBundle = new Bundle();
			mBundle.putString("visionResult", eyesItem.getResult());
			intent.putExtras(mBundle);
			intent.setClass(getActivity(), VisionResultActivity.class);
			startActivityForResult(intent, 0);
		} else if (result3 != -1) {
			float avg = (float) totalValue / (float) totalTime;
			if (avg > 0.75) {
				result1 = -1;
				result2 = -1;
				result2 = -1;
				totalTime = 0;
				totalValue = 0;
				levelUp();
			} else if (avg < 0.3) {
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putString("visionResult", eyesItem.getResult());
				intent.putExtras(mBundle);
				intent.setClass(getActivity(), VisionResultActivity.class);
				startActivityForResult(intent, 0);
			} else {
				eyesItem.newStep();
			}
		} else {
			// Until the window holds three answers, no decision is made and another symbol is
			// drawn.
			eyesItem.newStep();
		}
	}
	/**
	 * Moves to the next, smaller line. Passing the last line (5.2) ends the test with the best
	 * acuity, since there is no smaller line to draw.
	 */
	private void levelUp() {
		if (!eyesItem.isTheBossLevel()) {
			eyesItem.gradeLevel();
			eyesItem.newStep();
			return;
		}
		// At the top level, the result is sent as the decimal-form string from
		// getResultStrXiaoshu, not from getResult.
		Intent intent = new Intent(getActivity(), VisionResultActivity.class);
		intent.putExtra("visionResult", eyesItem.getResultStrXiaoshu(true));
		startActivityForResult(intent, 0);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Coming back from the result screen starts a fresh test: the window and counters are
		// cleared and the chart returns to level 0.
		result1 = -1;
		result2 = -1;
		result3 = -1;
		totalTime = 0;
		totalValue = 0;
		eyesItem.gotoLevel(0);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
