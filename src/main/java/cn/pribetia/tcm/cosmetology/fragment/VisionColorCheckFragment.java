/*
 * Runs a five-plate colour-vision test. Plates are drawn at random without repeats, and the user
 * enters each plate's number on two digit pickers, with the tens picker hidden for one-digit
 * plates. Enter scores the input against the plate number, and Ignore counts the plate as wrong.
 * Each right answer adds 20 to visionValue and each step appends "1" or "0" to visionColorResult.
 * After the fifth plate, both go to the result screen, and on return initView restarts with new
 * plates.
 */
package cn.pribetia.tcm.cosmetology.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;

import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.VisionColorResultActivity;

import java.util.Arrays;
import java.util.Random;

/**
 * 色盲Fragment
 */

public class VisionColorCheckFragment extends Fragment implements
		View.OnClickListener {
	/**
	 * Step indicator dots, one per plate, indexed by mCurStep from 0 to 4.
	 */
	private static final int[] mStepTopIds = { R.id.semang_step_1_dot,
			R.id.semang_step_2_dot, R.id.semang_step_3_dot,
			R.id.semang_step_4_dot, R.id.semang_step_5_dot };
	private ImageView mCurImage;
	private View mEnterBtn;
	private View mIgnorBtn;
	private NumberPicker mNumberPickerTen;
	private NumberPicker mNumberPickerDigit;
	private int[] mAnswerArray = new int[5];
	private int mCurStep = 0;

	private String[] mImageArray = new String[5];

	private int visionValue = 0;
	private String visionColorResult = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_vision_color_check,
				container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		mCurImage = (ImageView) getActivity().findViewById(R.id.semang_img);

		mNumberPickerTen = (NumberPicker) getActivity().findViewById(R.id.number_picker_ten);
		mNumberPickerTen.setMaxValue(9);
		mNumberPickerTen.setMinValue(0);

		mNumberPickerDigit = (NumberPicker) getActivity().findViewById(R.id.number_picker_digit);
		mNumberPickerDigit.setMaxValue(9);
		mNumberPickerDigit.setMinValue(0);

		mEnterBtn = getActivity().findViewById(R.id.enter_btn);
		mEnterBtn.setOnClickListener(this);

		mIgnorBtn = getActivity().findViewById(R.id.ignor_btn);
		mIgnorBtn.setOnClickListener(this);

		initView();
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * With plate "42" and pickers 4 and 2 this gives "42". For a one-digit plate the hidden tens
	 * picker is skipped, giving just the digit. A visible tens picker at 0 yields "05" and
	 * similar, which never matches a two-digit plate.
	 */
	public String getUsrInput() {
		String tenStr = "";
		if (mNumberPickerTen.getVisibility() == View.VISIBLE) {
			tenStr = mNumberPickerTen.getValue() + "";
		}
		String digitStr = mNumberPickerDigit.getValue() + "";
		String res = tenStr + digitStr;
		return res.trim();
	}

	public boolean isRightAnswer() {
		return getUsrInput().equals(mImageArray[mCurStep]);
	}

	// 随机选出5张互不相同的色盲图
	private void generateImageArray() {
		String[] mImageStrArray = { "2", "5", "6", "7", "8", "10", "12", "15",
				"16", "18", "29", "42", "57", "74", "96" };
		for (int i = 0; i < 5; ++i) {
			Random mRandom = new Random();
			int j = mRandom.nextInt(mImageStrArray.length);
			// Redraws until the number is not already in the array. On a repeat run, slots not yet
			// overwritten still hold the previous run's numbers, so those are avoided too. The 15
			// candidates leave enough room for five distinct picks.
			while (Arrays.asList(mImageArray).contains(mImageStrArray[j])) {
				j = mRandom.nextInt(mImageStrArray.length);
			}
			mImageArray[i] = mImageStrArray[j];
		}
	}

	/**
	 * Resets score, result string and step, draws new plates, and marks dot 0 current and the
	 * other four unfinished before showing plate 0.
	 */
	protected void initView() {
		mCurStep = 0;
		visionValue = 0;
		visionColorResult = "";
		generateImageArray();
		ImageView mCurStepDot = (ImageView) getActivity().findViewById(
				mStepTopIds[0]);
		mCurStepDot.setImageResource(R.drawable.dot_steps_current);
		for (int i = 1; i < 5; ++i) {
			mCurStepDot = (ImageView) getActivity().findViewById(
					mStepTopIds[i]);
			mCurStepDot.setImageResource(R.drawable.dot_steps_unfinished);
		}
		gotoStep(mCurStep);
	}

	public void gotoStep(int step) {
		// The drawable is looked up by name from the plate number, so plate "42" loads
		// "daltonismo42".
		int imageId = getResources().getIdentifier(
				"daltonismo" + mImageArray[step], "drawable",
				getActivity().getPackageName());
		mCurImage.setImageResource(imageId);
		// Plates of 10 or more need the tens picker. Both pickers then restart at 5 so the last
		// answer does not carry over.
		if (Integer.parseInt(mImageArray[step]) >= 10) {
			mNumberPickerTen.setVisibility(View.VISIBLE);
		} else {
			mNumberPickerTen.setVisibility(View.GONE);
		}
		mNumberPickerTen.setValue(5);
		mNumberPickerDigit.setValue(5);
	}

	@Override
	public void onClick(View v) {
		// The separator goes in before each entry after the first, so three answers read
		// "1##0##1".
		if (visionColorResult.length() > 0) {
			visionColorResult = visionColorResult + "##";
		}

		switch (v.getId()) {
		case R.id.enter_btn:
			// On the last plate the dot is marked and the result screen opens without advancing,
			// since mStepTopIds has only five entries.
			if (mCurStep == 4) {
				if (isRightAnswer()) {
					((ImageView) getActivity().findViewById(
							mStepTopIds[mCurStep]))
							.setImageResource(R.drawable.img_right);
					visionValue = visionValue + 20;
					visionColorResult = visionColorResult + "1";
				} else {
					((ImageView) getActivity().findViewById(
							mStepTopIds[mCurStep]))
							.setImageResource(R.drawable.img_wrong);
					visionColorResult = visionColorResult + "0";
				}
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putInt("visionValue", visionValue);
				mBundle.putString("visionColorResult", visionColorResult);
				intent.putExtras(mBundle);
				intent.setClass(getActivity(), VisionColorResultActivity.class);
				startActivityForResult(intent, 0);
			} else {
				// For earlier plates, the current dot is marked right or wrong, then the next dot
				// becomes current and its plate is loaded.
				if (isRightAnswer()) {
					((ImageView) getActivity().findViewById(
							mStepTopIds[mCurStep]))
							.setImageResource(R.drawable.img_right);
					mCurStep += 1;
					ImageView mCurStepDot = (ImageView) getActivity()
							.findViewById(mStepTopIds[mCurStep]);
					mCurStepDot.setImageResource(R.drawable.dot_steps_current);
					gotoStep(mCurStep);
					// Each right plate is worth 20, so a full score is 100 and three right answers
					// give 60.
					visionValue = visionValue + 20;
					visionColorResult = visionColorResult + "1";
				} else {
					((ImageView) getActivity().findViewById(
							mStepTopIds[mCurStep]))
							.setImageResource(R.drawable.img_wrong);
					mCurStep += 1;
					ImageView mCurStepDot = (ImageView) getActivity()
							.findViewById(mStepTopIds[mCurStep]);
					mCurStepDot.setImageResource(R.drawable.dot_steps_current);
					gotoStep(mCurStep);
					visionColorResult = visionColorResult + "0";
				}
			}
			break;
		case R.id.ignor_btn:
			// Skipping counts as a wrong answer and adds nothing to visionValue.
			if (mCurStep == 4) {
				((ImageView) getActivity().findViewById(mStepTopIds[mCurStep]))
						.setImageResource(R.drawable.img_wrong);
				visionColorResult = visionColorResult + "0";
				Intent intent = new Intent();
				Bundle mBundle = new Bundle();
				mBundle.putInt("visionValue", visionValue);
				mBundle.putString("visionColorResult", visionColorResult);
				intent.putExtras(mBundle);
				intent.setClass(getActivity(), VisionColorResultActivity.class);
				startActivityForResult(intent, 0);
			} else {
				((ImageView) getActivity().findViewById(mStepTopIds[mCurStep]))
						.setImageResource(R.drawable.img_wrong);
				mCurStep += 1;
				ImageView mCurStepDot = (ImageView) getActivity()
						.findViewById(mStepTopIds[mCurStep]);
				mCurStepDot.setImageResource(R.drawable.dot_steps_current);
				gotoStep(mCurStep);
				visionColorResult = visionColorResult + "0";
			}
			break;
		default:
			break;
		}

	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A new test starts when the result screen returns, with fresh plates and a cleared score.
		initView();
		super.onActivityResult(requestCode, resultCode, data);
	}
}
