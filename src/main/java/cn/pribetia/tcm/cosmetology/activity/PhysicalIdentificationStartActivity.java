/*
 * Runs the questionnaire: a gender screen, then one question at a time, then scoring, with the
 * results handed to PhysicalIdentificationResultActivity. The gender choice filters the question
 * lines read from a raw resource into problems. problemNumber indexes the question on screen, and
 * each AppProblem holds its own answer as a score from 1 to 5. saveProblem turns a checked radio
 * id into a score, and initLayoutProblem turns a score back into a checked button; both reverse
 * the order for questions whose score type is not "Y". On submit, countResult scales each group's
 * scores to 0 to 100, stores them as one comma-separated row in a local database and returns them
 * for the Intent.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.R;
import cn.pribetia.tcm.cosmetology.constans.PhysicalConstant;
import cn.pribetia.tcm.cosmetology.entity.AppProblem;

import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class PhysicalIdentificationStartActivity extends Activity {

	private ImageButton backButton, previousProblem, nextProblem;
	private Button cancelButton, nextButton, submitButton;
	private RadioGroup answerGroup, genderGroup;
	/**
	 * Questions for the chosen gender, in file order. The list position is what countResult uses
	 * for its index-specific rules.
	 */
	private List<AppProblem> problems;
	private HashMap<Integer, Integer> map;
	private boolean isMale;
	/**
	 * problemNumber is the zero-based index into problems of the question on screen. problemCount
	 * is the list size, set by initProblem.
	 */
	private int problemNumber, problemCount;
	private View layoutStart, layoutProblem;

	public PhysicalIdentificationStartActivity() {
		problems = new ArrayList<AppProblem>();
		map = new HashMap<Integer, Integer>();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 启动相关
		PushAgent.getInstance(this).onAppStart();
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// 创建两个view对象，用于显示
		LayoutInflater inflater = LayoutInflater.from(this);
		layoutStart = inflater.inflate(R.layout.activity_physicalidentity_start,
				null);
		layoutProblem = inflater.inflate(
				R.layout.activity_physicalidentity_problem, null);
		previousProblem = (ImageButton) layoutProblem
				.findViewById(R.id.previousProblem);
		nextProblem = (ImageButton) layoutProblem
				.findViewById(R.id.nextProblem);
		submitButton = (Button) layoutProblem.findViewById(R.id.submitButton);
		setContentView(layoutStart);
		answerGroup = (RadioGroup) layoutProblem.findViewById(R.id.answerGroup);
		// Resizes each answer's left drawable to 50x50 pixels. A child that is not a RadioButton,
		// or that has no left drawable, throws, and the catch simply skips it.
		for (int i = 0; i < answerGroup.getChildCount(); i++) {
			try {
				RadioButton rb = (RadioButton) answerGroup.getChildAt(i);
				Drawable drawable = rb.getCompoundDrawables()[0];
				drawable.setBounds(0, 0, 50, 50);
				rb.setCompoundDrawables(drawable, null, null, null);
			} catch (Exception e) {

			}
		}
		genderGroup = (RadioGroup) layoutStart.findViewById(R.id.genderGroup);
		for (int i = 0; i < genderGroup.getChildCount(); i++) {
			try {
				RadioButton rb = (RadioButton) genderGroup.getChildAt(i);
				Drawable drawable = rb.getCompoundDrawables()[0];
				drawable.setBounds(0, 0, 50, 50);
				rb.setCompoundDrawables(drawable, null, null, null);
			} catch (Exception e) {

			}
		}
		backButton = (ImageButton) layoutStart.findViewById(R.id.backButton);
		// Looked up through the activity, which finds these buttons only because layoutStart was
		// made the content view above.
		cancelButton = (Button) findViewById(R.id.cancelButton);
		nextButton = (Button) findViewById(R.id.nextButton);
		ButtonClickListener buttonClickListener = new ButtonClickListener();
		backButton.setOnClickListener(buttonClickListener);
		cancelButton.setOnClickListener(buttonClickListener);
		nextButton.setOnClickListener(buttonClickListener);
		previousProblem.setOnClickListener(buttonClickListener);
		nextProblem.setOnClickListener(buttonClickListener);
		submitButton.setOnClickListener(buttonClickListener);
		// The problem screen has its own button with the same backButton id. The field is
		// reassigned so that this button also gets the listener; the start screen's button keeps
		// the listener set earlier.
		backButton = (ImageButton) layoutProblem.findViewById(R.id.backButton);
		backButton.setOnClickListener(buttonClickListener);
	}

	/**
	 * Shows problems[problemNumber]: it restores the saved answer, sets the question text and the
	 * "n/count" counter, shows "previous" only after the first question and shows submit only on
	 * the last. With 3 questions and problemNumber 2, number is 3, so "next" is hidden and submit
	 * is shown.
	 */
	private void initLayoutProblem() {
		setContentView(layoutProblem);
		AppProblem problem = problems.get(problemNumber);
		// A score of 0 is treated as unanswered. The group is cleared so the previous question's
		// choice does not carry over.
		if (problem.getScore() == 0) {
			answerGroup.clearCheck();
		} else {
			// 正向计分按顺序选中答案，反向计分按倒序选中答案
			if ("Y".equals(problem.getScoreType())) {
				switch (problem.getScore()) {
				case 1:
					((RadioButton) layoutProblem.findViewById(R.id.answer1))
							.setChecked(true);
					break;
				case 2:
					((RadioButton) layoutProblem.findViewById(R.id.answer2))
							.setChecked(true);
					break;
				case 3:
					((RadioButton) layoutProblem.findViewById(R.id.answer3))
							.setChecked(true);
					break;
				case 4:
					((RadioButton) layoutProblem.findViewById(R.id.answer4))
							.setChecked(true);
					break;
				case 5:
					((RadioButton) layoutProblem.findViewById(R.id.answer5))
							.setChecked(true);
					break;
				default:
					break;
				}
			} else {
				// Reverse-scored questions map score 1 to answer5 and score 5 to answer1, the
				// inverse of saveProblem, so a stored 4 re-checks answer2.
				switch (problem.getScore()) {
				case 1:
					((RadioButton) layoutProblem.findViewById(R.id.answer5))
							.setChecked(true);
					break;
				case 2:
					((RadioButton) layoutProblem.findViewById(R.id.answer4))
							.setChecked(true);
					break;
				case 3:
					((RadioButton) layoutProblem.findViewById(R.id.answer3))
							.setChecked(true);
					break;
				case 4:
					((RadioButton) layoutProblem.findViewById(R.id.answer2))
							.setChecked(true);
					break;
				case 5:
					((RadioButton) layoutProblem.findViewById(R.id.answer1))
							.setChecked(true);
					break;
				default:
					break;
				}
			}
		}
		TextView problemContent = (TextView) layoutProblem
				.findViewById(R.id.problemContent);
		problemContent.setText(problem.getProblem());
		TextView problemNumber = (TextView) layoutProblem
				.findViewById(R.id.problemNumber);
		// The local TextView named problemNumber shadows the field, so this.problemNumber is
		// needed to reach the index.
		int number = this.problemNumber + 1;
		problemNumber.setText(number + "/" + this.problemCount + "题");
		Button submitButton = (Button) layoutProblem
				.findViewById(R.id.submitButton);
		if (number == 1) {
			previousProblem.setVisibility(View.INVISIBLE);
		} else {
			previousProblem.setVisibility(View.VISIBLE);
		}
		if (number < problemCount) {
			nextProblem.setVisibility(View.VISIBLE);
			submitButton.setVisibility(View.GONE);
		} else {
			nextProblem.setVisibility(View.GONE);
			submitButton.setVisibility(View.VISIBLE);
		}
	}

	// 事件处理类
	class ButtonClickListener implements View.OnClickListener {

		public void onClick(View v) {
			switch (v.getId()) {
			// 此页面返回键
			case R.id.backButton:
				finish();
				break;
			// 取消按钮
			case R.id.cancelButton:
				finish();
				break;
			// 性别选择页面的下一步
			case R.id.nextButton:
				// Resets to the first question before initProblem rebuilds the list.
				problemNumber = 0;
				switch (genderGroup.getCheckedRadioButtonId()) {
				// 未选择性别
				case -1:
					Toast toast = Toast.makeText(
							PhysicalIdentificationStartActivity.this, "请先选择性别!",
							Toast.LENGTH_LONG);
					toast.setGravity(Gravity.BOTTOM, 0, 260);
					toast.show();
					break;
				// 选择了男性
				case R.id.male:
					isMale = true;
					initProblem();
					setContentView(layoutProblem);
					initLayoutProblem();
					break;
				// 选择了女性
				case R.id.female:
					isMale = false;
					initProblem();
					setContentView(layoutProblem);
					initLayoutProblem();
					break;
				}
				break;
			// 上一题
			case R.id.previousProblem:
				// The current selection is not stored here. Only nextProblem and submitButton call
				// saveProblem.
				problemNumber--;
				initLayoutProblem();
				break;
			// 下一题
			case R.id.nextProblem:
				// An answer is required before moving on; -1 means no button in the group is
				// checked.
				if (answerGroup.getCheckedRadioButtonId() != -1) {
					saveProblem(answerGroup.getCheckedRadioButtonId());
					problemNumber++;
					initLayoutProblem();
				} else {
					Toast toastAnswer = Toast.makeText(
							PhysicalIdentificationStartActivity.this, "请选择答案！",
							Toast.LENGTH_LONG);
					toastAnswer.setGravity(Gravity.BOTTOM, 0, 260);
					toastAnswer.show();
				}
				break;
			// 提交结果
			case R.id.submitButton:
				if (answerGroup.getCheckedRadioButtonId() != -1) {
					saveProblem(answerGroup.getCheckedRadioButtonId());
					Intent intent = new Intent();
					intent.setClass(PhysicalIdentificationStartActivity.this,
							PhysicalIdentificationResultActivity.class);
					// countResult also writes the database row, so that row is rewritten on each
					// submit.
					ArrayList<String> results = countResult();
					intent.putStringArrayListExtra("results", results);
					startActivity(intent);
				} else {
					Toast toastAnswer = Toast.makeText(
							PhysicalIdentificationStartActivity.this, "请选择答案！",
							Toast.LENGTH_LONG);
					toastAnswer.setGravity(Gravity.BOTTOM, 0, 260);
					toastAnswer.show();
				}
				break;
			default:
				break;
			}
		}

	}

	/**
	 * 解析得分点赞成情况和对应的id号
	 * 
	 * @param answerId
	 */
	private void saveProblem(int answerId) {
		// Stores the answer on the current question. For "Y" questions, answer1 to answer5 score 1
		// to 5. For any other type the order is reversed, so answer2 scores 4. An unknown id
		// leaves the score unchanged.
		AppProblem problem = problems.get(problemNumber);
		if ("Y".equals(problem.getScoreType())) {
			switch (answerId) {
			case R.id.answer1:
				problem.setScore(1);
				break;
			case R.id.answer2:
				problem.setScore(2);
				break;
			case R.id.answer3:
				problem.setScore(3);
				break;
			case R.id.answer4:
				problem.setScore(4);
				break;
			case R.id.answer5:
				problem.setScore(5);
				break;
			default:
				break;
			}
		} else {
			switch (answerId) {
			case R.id.answer1:
				problem.setScore(5);
				break;
			case R.id.answer2:
				problem.setScore(4);
				break;
			case R.id.answer3:
				problem.setScore(3);
				break;
			case R.id.answer4:
				problem.setScore(2);
				break;
			case R.id.answer5:
				problem.setScore(1);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Reads the raw question resource line by line and splits each line on "&&&" into score type,
	 * gender, group and text. Questions marked "C" are kept for everyone, "Y" only for male and
	 * "N" only for female, so isMale must be set before this call. A line with fewer than four
	 * fields throws ArrayIndexOutOfBoundsException, which is not caught here.
	 */
	private void initProblem() {
		InputStream inputStream = getResources().openRawResource(R.raw.problem);
		BufferedReader reader = new BufferedReader(new InputStreamReader(
				inputStream));
		String data = null;
		String[] datas = null;
		try {
			while ((data = reader.readLine()) != null) {
				datas = data.split("&&&");
				AppProblem problem = new AppProblem();
				problem.setScoreType(datas[0]);
				problem.setGender(datas[1]);
				problem.setPhysique(datas[2]);
				problem.setProblem(datas[3]);
				if ("C".equals(problem.getGender())) {
					problems.add(problem);
				} else if (isMale && "Y".equals(problem.getGender())) {
					problems.add(problem);
				} else if (!isMale && "N".equals(problem.getGender())) {
					problems.add(problem);
				}
			}
			// Set only after the whole resource has been read; after an IOException the field
			// keeps its earlier value.
			problemCount = problems.size();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// Closing the reader in finally also closes the wrapped raw resource stream.
				reader.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	// 计算分数
	private ArrayList<String> countResult() {
		// Nine groups, A to I, each with a running score sum and a count of the questions added to
		// it. The returned list keeps this order.
		float scoreA = 0, scoreB = 0, scoreC = 0, scoreD = 0, scoreE = 0, scoreF = 0, scoreG = 0, scoreH = 0, scoreI = 0;
		int countA = 0, countB = 0, countC = 0, countD = 0, countE = 0, countF = 0, countG = 0, countH = 0, countI = 0;
		AppProblem problem;
		for (int i = 0; i < problems.size(); i++) {
			problem = problems.get(i);
			// Besides counting in its own group, the question at list index 1 or 6 also counts
			// toward C with a reversed score of 6 minus the answer, so an answer of 5 adds 1. In
			// the same way, index 8 counts toward H, 20 toward A and 7 toward F, while index 22
			// adds its plain score to C. These indexes are positions in the gender-filtered list.
			if (i == 1 || i == 6) {
				scoreC = scoreC + 6 - problem.getScore();
				countC++;
			}
			if (i == 8) {
				scoreH = scoreH + 6 - problem.getScore();
				countH++;
			}
			if (i == 20) {
				scoreA = scoreA + 6 - problem.getScore();
				countA++;
			}
			if (i == 7) {
				scoreF = scoreF + 6 - problem.getScore();
				countF++;
			}
			if (i == 22) {
				scoreC = scoreC + problem.getScore();
				countC++;
			}
			// A switch on a String: the group name read from the resource is matched against the
			// PhysicalConstant values, and an unknown name adds to no group.
			switch (problem.getPhysique()) {
			case PhysicalConstant.YANGXUZHI:
				scoreA = scoreA + problem.getScore();
				countA++;
				break;
			case PhysicalConstant.YINXUZHI:
				scoreB = scoreB + problem.getScore();
				countB++;
				break;
			case PhysicalConstant.QIXUZHI:
				scoreC = scoreC + problem.getScore();
				countC++;
				break;
			case PhysicalConstant.TANSHIZHI:
				scoreD = scoreD + problem.getScore();
				countD++;
				break;
			case PhysicalConstant.SHIREZHI:
				scoreE = scoreE + problem.getScore();
				countE++;
				break;
			case PhysicalConstant.XUEYUZHI:
				scoreF = scoreF + problem.getScore();
				countF++;
				break;
			case PhysicalConstant.TEBINGZHI:
				scoreG = scoreG + problem.getScore();
				countG++;
				break;
			case PhysicalConstant.QIYUZHI:
				scoreH = scoreH + problem.getScore();
				countH++;
				break;
			case PhysicalConstant.PINGHEZHI:
				scoreI = scoreI + problem.getScore();
				countI++;
				break;
			default:
				break;
			}
		}
		// Scales each group to 0 to 100. With count questions scored 1 to 5, sum minus count
		// ranges from 0 to 4 times count. For example, answers of 5, 4 and 3 give (12 - 3) * 100 /
		// 12 = 75.
		scoreA = (scoreA - countA) * 100 / (countA * 4);
		scoreB = (scoreB - countB) * 100 / (countB * 4);
		scoreC = (scoreC - countC) * 100 / (countC * 4);
		scoreD = (scoreD - countD) * 100 / (countD * 4);
		scoreE = (scoreE - countE) * 100 / (countE * 4);
		scoreF = (scoreF - countF) * 100 / (countF * 4);
		scoreG = (scoreG - countG) * 100 / (countG * 4);
		scoreH = (scoreH - countH) * 100 / (countH * 4);
		scoreI = (scoreI - countI) * 100 / (countI * 4);
		ArrayList<String> results = new ArrayList<String>();
		results.add(scoreA + "");
		results.add(scoreB + "");
		results.add(scoreC + "");
		results.add(scoreD + "");
		results.add(scoreE + "");
		results.add(scoreF + "");
		results.add(scoreG + "");
		results.add(scoreH + "");
		results.add(scoreI + "");

		String resultStr = scoreA + "," + scoreB + "," + scoreC + "," + scoreD
				+ "," + scoreE + "," + scoreF + "," + scoreG + "," + scoreH
				+ "," + scoreI;

		// The app's private database file. The INSERT below supplies four values to tzbsresult:
		// NULL for the first column, then the fixed key, the result string and the current Date.
		SQLiteDatabase db = this.openOrCreateDatabase("knowledge.db", MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("SELECT * FROM tzbsresult WHERE resultId = ?",
				new String[] { "tzbsresult" });
		// One row keyed by the fixed resultId "tzbsresult" is kept: it is updated if present and
		// inserted otherwise, so the table holds only the latest result under that key.
		if (cursor.moveToNext()) {
			db.execSQL("UPDATE tzbsresult set resultStr=? where resultId=?",
					new Object[] { resultStr, "tzbsresult" });
		} else {
			db.execSQL("INSERT INTO tzbsresult VALUES (NULL, ?, ?, ?)",
					new Object[] { "tzbsresult", resultStr, new Date() });
		}
		cursor.close();
		db.close();
		return results;
	}
	 /**
	  * Paired with onPause so the Umeng analytics agent sees when this screen is shown and when it
	  * is hidden.
	  */
	 public void onResume() {
			super.onResume();
			MobclickAgent.onResume(this);
		}
		public void onPause() {
			super.onPause();
			MobclickAgent.onPause(this);
		}
}
