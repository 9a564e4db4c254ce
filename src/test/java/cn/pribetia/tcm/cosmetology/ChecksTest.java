/*
 * Drives the constitution questionnaire and the three vision checks through their real activities
 * under Robolectric. It moves from screen to screen by taking the intent each screen started and
 * building that activity with the same intent. Results are read from view text and from drawable
 * resource names. Points are checked through toasts and through AppScoreUtil counts after logging
 * in with the base class's login, whose 0 result the tests require. Asserting that no toast
 * appeared needs settle, because waiting for a condition cannot prove something is absent.
 */
package cn.pribetia.tcm.cosmetology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import cn.pribetia.tcm.cosmetology.activity.MainPageActivity;
import cn.pribetia.tcm.cosmetology.activity.PhysicalIdentificationActivity;
import cn.pribetia.tcm.cosmetology.activity.PhysicalIdentificationResultActivity;
import cn.pribetia.tcm.cosmetology.activity.PhysicalIdentificationStartActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.VisionCheckActivity;
import cn.pribetia.tcm.cosmetology.activity.VisionColorResultActivity;
import cn.pribetia.tcm.cosmetology.activity.VisionResultActivity;
import cn.pribetia.tcm.cosmetology.activity.VisionSeruoResultActivity;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.fragment.VisionCheckFragment;
import cn.pribetia.tcm.cosmetology.fragment.VisionColorCheckFragment;
import cn.pribetia.tcm.cosmetology.fragment.VisionSeruoCheckFragment;
import cn.pribetia.tcm.cosmetology.view.EyesItem;

/** The constitution questionnaire and the three vision checks, driven through their screens. */
public class ChecksTest extends StandInTestBase {

	/**
	 * The application context, where AppScoreUtil keeps its per-type counts.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	private static void waitToast(String text) {
		// The wait is followed by an assert so that a timeout fails with the expected and actual
		// toast text rather than a bare false.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(text, ShadowToast.getTextOfLatestToast());
	}

	/** Lets a worker that might have been started finish and post. */
	private static void settle() {
		// Ten rounds of letting posted work run, each with a 100 ms sleep, take about a second. An
		// interrupt just ends the wait early.
		for (int i = 0; i < 10; i++) {
			waitFor(() -> true);
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private static Activity start(Activity from) {
		// getNextStartedActivity removes the intent it returns, so two calls in a row take two
		// different launches. The class is looked up by name and built with that same intent so
		// its extras reach the new screen.
		Intent next = shadowOf(from).getNextStartedActivity();
		try {
			return Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
					.setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String drawableName(Activity a, int id) {
		// The shadow records which resource the drawable came from. Turning that id into its entry
		// name lets asserts compare names such as "img_right".
		int res = shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
		return a.getResources().getResourceEntryName(res);
	}

	/** Answers the remaining questions: 总是 for the 阳虚 ones of the male list, 没有 for the rest. */
	private static void answerFrom(Activity q, int from) {
		// Positions are 0-based question indexes of the 60-question list. Only these six get
		// answer5; every other question gets answer1.
		List<Integer> yangxu = Arrays.asList(18, 19, 21, 22, 23, 24);
		for (int i = from; i < 60; i++) {
			q.findViewById(yangxu.contains(i) ? R.id.answer5 : R.id.answer1).performClick();
			// Index 59 is the last question, so its click is submit rather than next.
			q.findViewById(i < 59 ? R.id.nextProblem : R.id.submitButton).performClick();
		}
	}

	@Test
	public void questionnaireGivesScoresTypeAndCarePageAndKeepsTheResult() {
		Activity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		main.findViewById(R.id.tzbsLayout).performClick();
		Activity entry = start(main);
		assertTrue(entry instanceof PhysicalIdentificationActivity);
		assertEquals(View.GONE, entry.findViewById(R.id.lastResultButton).getVisibility());
		entry.findViewById(R.id.startTestButton).performClick();
		Activity q = start(entry);
		assertTrue(q instanceof PhysicalIdentificationStartActivity);

		// Pressing next before choosing a gender must only show the toast and stay on the gender
		// step.
		q.findViewById(R.id.nextButton).performClick();
		assertEquals("请先选择性别!", ShadowToast.getTextOfLatestToast());
		q.findViewById(R.id.male).performClick();
		q.findViewById(R.id.nextButton).performClick();
		assertEquals("1/60题", text(q, R.id.problemNumber));
		q.findViewById(R.id.nextProblem).performClick();
		assertEquals("请选择答案！", ShadowToast.getTextOfLatestToast());
		q.findViewById(R.id.answer1).performClick();
		q.findViewById(R.id.nextProblem).performClick();
		assertEquals("2/60题", text(q, R.id.problemNumber));
		// Going back must restore the answer already chosen for question 1.
		q.findViewById(R.id.previousProblem).performClick();
		assertTrue(((RadioButton) q.findViewById(R.id.answer1)).isChecked());
		q.findViewById(R.id.nextProblem).performClick();
		// Starts at index 1 because question 0 was answered above.
		answerFrom(q, 1);

		Activity result = start(q);
		assertEquals("您的主要体质类型是阳虚质，属偏颇体质（非平和质）。", text(result, R.id.main_type));
		// These are the scores those answers lead to: high in the one group answered 总是, 0 where
		// everything was 没有, and 50 for the balanced type.
		assertEquals("85", text(result, R.id.tzbs_yxzScore));
		assertEquals("12", text(result, R.id.tzbs_qxzScore));
		assertEquals("50", text(result, R.id.tzbs_phzScore));
		assertEquals("0", text(result, R.id.tzbs_tbzScore));
		result.findViewById(R.id.tzbs_heal).performClick();
		assertEquals("file:///android_asset/html/tzbs/yangxu.html",
				shadowOf((WebView) result.findViewById(R.id.tzbs_webView)).getLastLoadedUrl());
		// Back while the care page is shown must keep the result screen, not finish it.
		result.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(result.findViewById(R.id.main_type) != null);
		assertFalse(result.isFinishing());

		// Logged in, the kept result reopens from the entry without earning points.
		assertEquals(0, login("13800000000", "123456"));
		// The toast count before reopening, so that a toast from the reopened result would show up
		// as a difference.
		int toasts = ShadowToast.shownToastCount();
		entry = Robolectric.buildActivity(PhysicalIdentificationActivity.class).setup().get();
		entry.findViewById(R.id.lastResultButton).performClick();
		Activity last = start(entry);
		assertTrue(last instanceof PhysicalIdentificationResultActivity);
		assertEquals("85", text(last, R.id.tzbs_yxzScore));
		settle();
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertEquals(0, AppScoreUtil.getTimesByType(AppScoreUtil.TIZHIBIANSHI, app));

		// A new result earns type 4 once a day.
		q.findViewById(R.id.submitButton).performClick();
		start(q);
		waitToast("完成今日体质辨识测试，积分+10");
		// Submitting again on the same day must add neither a count nor a toast, which settle
		// gives time to show.
		q.findViewById(R.id.submitButton).performClick();
		start(q);
		settle();
		assertEquals(1, AppScoreUtil.getTimesByType(AppScoreUtil.TIZHIBIANSHI, app));
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
	}

	/** Swipes across the view: 0 up, 1 left, 2 down, 3 right. */
	private static void swipe(View v, int direction) {
		// Each swipe covers 200 px from (300, 300), with one move halfway. For example, direction
		// 1 gives dx = -200 and dy = 0, which is a leftward stroke.
		float dx = direction == 1 ? -200 : direction == 3 ? 200 : 0;
		float dy = direction == 0 ? -200 : direction == 2 ? 200 : 0;
		long t = SystemClock.uptimeMillis();
		float x = 300, y = 300;
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x + dx / 2, y + dy / 2, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
	}

	@Test
	public void visionChartEndsOnTheResultWhichEarnsPointsAndShares() {
		Activity check = Robolectric.buildActivity(VisionCheckActivity.class).setup().get();
		EyesItem eye = (EyesItem) check.findViewById(R.id.eyeItem);
		// Three swipes in the direction the chart shows count as passing a level. Twenty levels
		// passed give mCurLevel 20.
		for (int level = 0; level < 20; level++) {
			for (int i = 0; i < 3; i++) {
				swipe(eye, eye.mCurRandom);
			}
		}
		assertEquals(20, eye.mCurLevel);
		for (int i = 0; i < 3; i++) {
			assertEquals(null, shadowOf(check).peekNextStartedActivity());
			// (r + 1) % 4 always differs from r, so each swipe is wrong. No result starts until
			// the third.
			swipe(eye, (eye.mCurRandom + 1) % 4);
		}
		Activity result = start(check);
		assertTrue(result instanceof VisionResultActivity);
		// Failing at level 20 is what gives 0.8 and the description with 100 degrees.
		assertEquals("0.8", text(result, R.id.visionResult));
		assertEquals("正常", text(result, R.id.isJinshi));
		assertEquals("您的视力是0.8，近视度数为100度\n您的用眼习惯有点问题，请改进您的用眼习惯",
				text(result, R.id.visionDes));
		result.findViewById(R.id.btnGetScore).performClick();
		assertEquals("请先登录!", ShadowToast.getTextOfLatestToast());

		assertEquals(0, login("13800000000", "123456"));
		result.findViewById(R.id.btnGetScore).performClick();
		waitToast("完成今日视力检测，积分+3");
		assertEquals(View.GONE, result.findViewById(R.id.btnGetScore).getVisibility());
		click(result, "分享");
		waitToast("分享视力检测结果，积分+1");
	}

	@Test
	public void passingTheLastLineEndsWithTheBestAcuity() {
		Activity check = Robolectric.buildActivity(VisionCheckActivity.class).setup().get();
		EyesItem eye = (EyesItem) check.findViewById(R.id.eyeItem);
		// 69 right swipes are enough for 23 lines. The level stops at 22, and the result starts
		// after the last line.
		for (int i = 0; i < 3 * 23; i++) {
			swipe(eye, eye.mCurRandom);
		}
		assertEquals(22, eye.mCurLevel);
		Activity result = start(check);
		assertEquals("1.5", text(result, R.id.visionResult));
		assertEquals("健康", text(result, R.id.isJinshi));
	}

	/** Sets the pickers to the plate's number, or to another one when wrong. */
	private static void pick(Activity a, boolean right) {
		// The drawable name is "daltonismo" followed by the plate's number. For 74 the pickers get
		// 7 and 4, or 7 and 5 when wrong. For 79 the wrong digit wraps to 0.
		int n = Integer.parseInt(drawableName(a, R.id.semang_img).substring("daltonismo".length()));
		((NumberPicker) a.findViewById(R.id.number_picker_ten)).setValue(n / 10);
		((NumberPicker) a.findViewById(R.id.number_picker_digit)).setValue(right ? n % 10 : (n + 1) % 10);
	}

	@Test
	public void colourPlatesGiveTheScoreAndEachPlatesMark() {
		assertEquals(0, login("13800000000", "123456"));
		Activity check = Robolectric.buildActivity(VisionCheckActivity.class).setup().get();
		check.findViewById(R.id.tv_vision_color_check).performClick();
		// Lets the tab's fragment transaction run before its views are used.
		waitFor(() -> true);
		pick(check, true);
		check.findViewById(R.id.enter_btn).performClick();
		assertEquals("img_right", drawableName(check, R.id.semang_step_1_dot));
		pick(check, false);
		check.findViewById(R.id.enter_btn).performClick();
		assertEquals("img_wrong", drawableName(check, R.id.semang_step_2_dot));
		// A skipped plate is marked wrong at the result, like the answered-wrong second plate.
		check.findViewById(R.id.ignor_btn).performClick();
		pick(check, true);
		check.findViewById(R.id.enter_btn).performClick();
		pick(check, true);
		check.findViewById(R.id.enter_btn).performClick();

		Activity result = start(check);
		assertTrue(result instanceof VisionColorResultActivity);
		// Right, wrong, skipped, right, right make three of five correct. That shows as 60 and 疑似.
		assertEquals("60", text(result, R.id.visionResult));
		assertEquals("疑似", text(result, R.id.isJinshi));
		assertEquals("您有患色盲的可能，多测量几次吧", text(result, R.id.visionDes));
		String[] marks = { "img_right", "img_wrong", "img_wrong", "img_right", "img_right" };
		int[] dots = { R.id.semang_step_1_dot, R.id.semang_step_2_dot, R.id.semang_step_3_dot,
				R.id.semang_step_4_dot, R.id.semang_step_5_dot };
		for (int i = 0; i < 5; i++) {
			assertEquals(marks[i], drawableName(result, dots[i]));
		}
		result.findViewById(R.id.btnGetScore).performClick();
		waitToast("完成今日色盲检测，积分+3");
		click(result, "分享");
		waitToast("分享色盲检测结果，积分+1");
	}

	@Test
	public void astigmatismNeedsAChoiceThenGivesTheResult() {
		assertEquals(0, login("13800000000", "123456"));
		Activity check = Robolectric.buildActivity(VisionCheckActivity.class).setup().get();
		check.findViewById(R.id.tv_vision_seruo_check).performClick();
		waitFor(() -> true);
		// Committing with no option chosen must only show the toast and start nothing.
		check.findViewById(R.id.commit).performClick();
		assertEquals("请选择选项", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(check).peekNextStartedActivity());
		check.findViewById(R.id.answer_1).performClick();
		check.findViewById(R.id.commit).performClick();

		Activity result = start(check);
		assertTrue(result instanceof VisionSeruoResultActivity);
		assertEquals("疑似", text(result, R.id.visionResult));
		assertEquals("您有散光的症状", text(result, R.id.visionDes));
		result.findViewById(R.id.btnGetScore).performClick();
		waitToast("完成今日散光检测，积分+3");
		click(result, "分享");
		waitToast("分享散光检测结果，积分+1");
	}

	@Test
	public void tabsSwitchBetweenTheChecks() {
		VisionCheckActivity check = Robolectric.buildActivity(VisionCheckActivity.class).setup().get();
		int[] tabs = { R.id.tv_vision_color_check, R.id.tv_vision_seruo_check, R.id.tv_vision_check };
		int[] lines = { R.id.colorRedLine, R.id.seruoRedLine, R.id.visionRedLine };
		Class<?>[] shown = { VisionColorCheckFragment.class, VisionSeruoCheckFragment.class,
				VisionCheckFragment.class };
		// The plain acuity chart is the page shown before any tab is pressed.
		assertTrue(check.getFragmentManager().findFragmentById(R.id.id_content) instanceof VisionCheckFragment);
		for (int i = 0; i < 3; i++) {
			check.findViewById(tabs[i]).performClick();
			waitFor(() -> true);
			assertTrue(shown[i].isInstance(check.getFragmentManager().findFragmentById(R.id.id_content)));
			for (int j = 0; j < 3; j++) {
				// Only the red line under the pressed tab is visible, and the other two are GONE.
				assertEquals(i == j ? View.VISIBLE : View.GONE, check.findViewById(lines[j]).getVisibility());
			}
		}
	}
}
