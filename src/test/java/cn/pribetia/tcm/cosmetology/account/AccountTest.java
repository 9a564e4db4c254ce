/*
 * Covers the account flows through activities and through UserUtils and AppScoreUtil, all against
 * the test server. State shared between steps is kept in the app's preferences. The helpers type
 * into fields, read the latest toast, register users directly through Webservice and consume the
 * next started intent. Tests that need a user call StandInTestBase.login first, and some change
 * the stored token or clear preferences to force a case. Timed behaviour, such as the code
 * button's countdown and the timer, runs by advancing the main looper's clock with idleFor instead
 * of sleeping.
 */
package cn.pribetia.tcm.cosmetology.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pribetia.tcm.cosmetology.ServerCallsTest;
import cn.pribetia.tcm.cosmetology.StandInTestBase;
import cn.pribetia.tcm.cosmetology.activity.EditUserInfoActivity;
import cn.pribetia.tcm.cosmetology.activity.LoginActivity;
import cn.pribetia.tcm.cosmetology.activity.MainPageActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.RegisterActivity;
import cn.pribetia.tcm.cosmetology.activity.RegisterAgreementActivity;
import cn.pribetia.tcm.cosmetology.activity.ResetPasswordActivity;
import cn.pribetia.tcm.cosmetology.activity.ScoreRuleActivity;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.view.TimeCount;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;
import cn.sharesdk.framework.Platform;

/** Register, login, third-party sign-in, password reset, member centre, user info, daily points. */
public class AccountTest extends StandInTestBase {

	/**
	 * The application context through which UserUtils and AppScoreUtil read and write preferences.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static boolean toastHas(String text) {
		// May be null when no toast has been shown, hence the check.
		String t = ShadowToast.getTextOfLatestToast();
		return t != null && t.contains(text);
	}

	private static void registerOnServer(String phone, String password) {
		// Registers on the server only, without touching local login state; the server answers
		// with the plain string "success".
		assertEquals("success", Webservice.getRemoteInfo("register", "{\"userName\":\"" + phone
				+ "\",\"password\":\"" + password + "\",\"type\":\"default\",\"nickName\":\"\",\"userIcon\":\"\"}"));
	}

	/** The class name of the next activity that a started. */
	private static String started(Activity a) {
		// Consumes the intent, so each call sees the one started after it.
		return shadowOf(a).getNextStartedActivity().getComponent().getClassName();
	}

	private MainPageActivity memberCentre() {
		MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		main.findViewById(R.id.iv_grzx).performClick();
		// Runs the work that the tab click posted, so the member-centre views exist before they
		// are read.
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void registerLogsInAtOnceAndRefusesEmptyOrTakenPhones() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// The agreement text is itself clickable and opens the agreement screen.
		click(a, "注册即表示同意《用户协议》");
		assertEquals(RegisterAgreementActivity.class.getName(), started(a));
		// With both fields empty, the check fails locally with a toast.
		click(a, "注册");
		assertTrue(toastHas("用户名密码不能为空"));
		type(a, R.id.phone, "13800000000");
		// 13800000000 already exists on the server, so this first attempt is refused.
		type(a, R.id.password, "x");
		click(a, "注册");
		assertTrue(waitFor(() -> toastHas("已经存在该用户")));
		// A new number succeeds, and the screen finishes with that user logged in.
		type(a, R.id.phone, "13700000001");
		click(a, "注册");
		assertTrue(waitFor(a::isFinishing));
		assertTrue(UserUtils.isLogin(context));
		assertEquals("13700000001", UserUtils.getUserName(context));
	}

	@Test
	public void loginShowsNicknameAndScoreInTheMemberCentre() {
		MainPageActivity main = memberCentre();
		main.findViewById(R.id.nickName).performClick();
		Intent toLogin = shadowOf(main).getNextStartedActivity();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
		type(login, R.id.phone, "13800000000");
		type(login, R.id.password, "wrong");
		click(login, "登录");
		assertTrue(waitFor(() -> toastHas("用户名或密码不对")));
		type(login, R.id.password, "123456");
		click(login, "登录");
		assertTrue(waitFor(login::isFinishing));
		// The login result is delivered back as cancelled, so the member centre must refresh from
		// the stored login on its own.
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		// This user's score, 120, and nickname come from the server after login.
		assertTrue(waitFor(() -> "120".equals(text(main, R.id.score))));
		assertEquals("小草", text(main, R.id.nickName));
	}

	@Test
	public void thirdPartySignInRegistersOnceAndLogsInEveryTime() {
		for (String button : new String[] {"QQ", "微博", "微信"}) {
			// Each platform runs twice from empty preferences. The test expects the first round to
			// register the account and the second to log into it, and both must finish the screen
			// with a login.
			for (int i = 0; i < 2; i++) {
				UserUtils.clearPreferences(context);
				LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
				click(a, button);
				assertTrue(button + " " + i, waitFor(a::isFinishing));
				assertTrue(UserUtils.isLogin(context));
			}
		}
		// WeChat was the last platform used, so its type is the one stored.
		assertEquals("wechat", UserUtils.getUserType(context));
	}

	@Test
	public void cancelledThirdPartySignInClosesTheWaitingDialog() {
		RegisterActivity a = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		for (String button : new String[] {"QQ", "微博", "微信"}) {
			// Set before each click so that the sign-in ends cancelled. The waiting dialog must
			// then close, a failure toast must show and the screen must stay open.
			Platform.cancelNext();
			click(a, button);
			assertTrue(button, waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
			assertTrue(toastHas("登录失败"));
			assertFalse(a.isFinishing());
		}
		assertFalse(UserUtils.isLogin(context));
	}

	@Test
	public void resetPasswordCountsDownAndReplacesThePassword() {
		registerOnServer("13700000004", "old");
		ResetPasswordActivity a = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
		Button code = (Button) a.findViewById(R.id.btnCode);
		type(a, R.id.phone, "13700000004");
		code.performClick();
		// After 1.5 s of looper time one tick has passed, so the button reads 59 s and cannot be
		// clicked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
		assertEquals("59秒后重新获取", code.getText().toString());
		assertFalse(code.isClickable());
		// Sixty more seconds run the countdown out and restore the button's text.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
		assertEquals("获取验证码", code.getText().toString());
		type(a, R.id.password, "new");
		// The reset uses the typed phone and the new password. Afterwards the old password is
		// refused (1) and the new one accepted (0).
		a.findViewById(R.id.btnReset).performClick();
		assertTrue(waitFor(a::isFinishing));
		assertEquals(1, login("13700000004", "old"));
		assertEquals(0, login("13700000004", "new"));
	}

	@Test
	public void aTimerWithoutAButtonCountsDownToItsEnd() {
		boolean[] finished = {false};
		// A TimeCount with no button to update must still count 2 s in 1 s ticks and reach
		// onFinish.
		new TimeCount(2000, 1000) {
			@Override
			public void onFinish() {
				super.onFinish();
				finished[0] = true;
			}
		}.start();
		// Three seconds of looper time cover the two-second duration.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(finished[0]);
	}

	@Test
	public void memberCentreLoggedOutAsksForLogin() {
		MainPageActivity main = memberCentre();
		assertEquals("请登录账号", text(main, R.id.nickName));
		// Each of these entries needs a login, so while logged out each one starts LoginActivity.
		for (int id : new int[] {R.id.nickName, R.id.myTask, R.id.myFav, R.id.myUserInfo}) {
			main.findViewById(id).performClick();
			assertEquals(LoginActivity.class.getName(), started(main));
		}
		// The score-rule entries open without a login.
		for (int id : new int[] {R.id.jfgz, R.id.showScoreRule}) {
			main.findViewById(id).performClick();
			assertEquals(ScoreRuleActivity.class.getName(), started(main));
		}
		main.findViewById(R.id.joinQQ).performClick();
		// The QQ group entry starts an intent whose data is a mqqopensdkapi URI.
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("mqqopensdkapi://bizAgent/qm/qr"));
	}

	@Test
	public void memberCentreLoggedInShowsTheServersScoreAndLogsOut() {
		assertEquals(0, login("13900000000", "654321"));
		// A local score of 1, which the server's value must replace.
		UserUtils.setUserScore(context, 1);
		// Records today's start-up award as already taken, so opening MainPageActivity does not
		// award it again and change the score.
		AppScoreUtil.initDay(context);
		AppScoreUtil.addScoreByType(AppScoreUtil.START_UP, context);
		MainPageActivity main = memberCentre();
		// 800 is the score the server holds for this user.
		assertTrue(waitFor(() -> "800".equals(text(main, R.id.score))));
		assertEquals("本草", text(main, R.id.nickName));
		main.findViewById(R.id.myUserInfo).performClick();
		assertEquals(EditUserInfoActivity.class.getName(), started(main));
		main.findViewById(R.id.btnLogout).performClick();
		assertTrue(toastHas("注销成功"));
		assertFalse(UserUtils.isLogin(context));
		assertEquals("请登录账号", text(main, R.id.nickName));
		assertEquals(View.GONE, main.findViewById(R.id.btnLogout).getVisibility());
	}

	@Test
	public void memberCentreSaysWhyTheScoreFailed() {
		assertEquals(0, login("13900000000", "654321"));
		// The server rejects this token, so the score request fails with the authorization
		// message.
		UserUtils.setToken(context, "stale");
		memberCentre();
		assertTrue(waitFor(() -> toastHas("获取用户积分失败，用户授权失败")));
	}

	@Test
	public void memberCentreSaysWhenTheScoreIsNoNumber() throws Exception {
		assertEquals(0, login("13900000000", "654321"));
		AppScoreUtil.initDay(context);
		AppScoreUtil.addScoreByType(AppScoreUtil.START_UP, context);
		MainPageActivity main = memberCentre();
		assertTrue(waitFor(() -> "800".equals(text(main, R.id.score))));
		main.findViewById(R.id.jfgz).performClick();
		Intent rule = shadowOf(main).getNextStartedActivity();
		try (AutoCloseable fake = ServerCallsTest.answerEveryCall("")) {
			// Returning from the rule screen fetches the score again. With every call answered by
			// an empty string, the score cannot be read as a number.
			shadowOf(main).receiveResult(rule, Activity.RESULT_CANCELED, null);
			assertTrue(waitFor(() -> toastHas("获取用户积分失败")));
		}
		// The dialog closes and the score stays at the last good value.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("800", text(main, R.id.score));
	}

	@Test
	public void memberCentreLeftWhileItsScoreLoadsClosesItsDialog() throws InterruptedException {
		AppScoreUtil.initDay(context);
		AppScoreUtil.addScoreByType(AppScoreUtil.START_UP, context);
		// Two rounds are run: null keeps the token from login and "stale" replaces it, so both a
		// good answer and a failed one arrive after the centre is left.
		for (String token : new String[] {null, "stale"}) {
			assertEquals(0, login("13900000000", "654321"));
			if (token != null) {
				UserUtils.setToken(context, token);
			}
			MainPageActivity main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
			main.findViewById(R.id.iv_grzx).performClick();
			// Runs the tab switch now, so the centre's waiting dialog is showing.
			main.getFragmentManager().executePendingTransactions();
			Dialog waiting = ShadowDialog.getLatestDialog();
			Thread.sleep(500); // the request is sent; its answer waits in the main looper
			// Switching tabs removes the member centre before its answer is handled, and its
			// dialog must still close.
			main.findViewById(R.id.iv_zyys).performClick();
			main.getFragmentManager().executePendingTransactions();
			assertTrue(token, waitFor(() -> !waiting.isShowing()));
		}
	}

	/** Checks that the dialog is as wide as the screen, clicks its OK and waits for the save's toast. */
	private static void okAndSaved(Dialog d) {
		// The edit dialogs must span the full screen width.
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, d.getWindow().getAttributes().width);
		// Counting toasts, instead of only reading the latest one, tells the new save toast apart
		// from an identical earlier one.
		int toasts = ShadowToast.shownToastCount();
		d.findViewById(R.id.btn_ok).performClick();
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void editedUserInfoIsSavedAndShownAgainOnTheNextLogin() {
		// A new user, so nothing from other tests shows in the edited fields.
		registerOnServer("13700000006", "pw");
		assertEquals(0, login("13700000006", "pw"));
		EditUserInfoActivity a = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
		((RadioButton) a.findViewById(R.id.rbMan)).setChecked(true);
		type(a, R.id.age, "28");
		type(a, R.id.height, "165");
		type(a, R.id.weight, "50");
		// Each field opens its own dialog, and getLatestDialog picks the one that was just shown.
		a.findViewById(R.id.nickName).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editName)).setText("新昵称");
		okAndSaved(d);
		a.findViewById(R.id.phone).performClick();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.editPhone)).setText("13700000016");
		((EditText) d.findViewById(R.id.editPassword)).setText("pw2");
		okAndSaved(d);
		a.findViewById(R.id.address).performClick();
		d = ShadowDialog.getLatestDialog();
		((EditText) d.findViewById(R.id.name)).setText("王五");
		((EditText) d.findViewById(R.id.address)).setText("上海市黄浦区");
		okAndSaved(d);
		a.findViewById(R.id.userIcon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_camera).performClick();
		Intent camera = shadowOf(a).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// The camera result carries a small red bitmap in the data extra.
		Bitmap photo = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		int toasts = ShadowToast.shownToastCount();
		shadowOf(a).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
		assertTrue(waitFor(() -> ShadowToast.shownToastCount() > toasts));
		assertEquals("保存成功！", ShadowToast.getTextOfLatestToast());
		// The icon view must show exactly the bitmap from the result.
		assertSame(photo, ((BitmapDrawable) ((ImageView) a.findViewById(R.id.userIcon)).getDrawable()).getBitmap());
		String icon = UserUtils.getUserIcon(context);
		// After saving, a non-empty icon reference is stored for the user.
		assertFalse(icon.isEmpty());

		// Clearing preferences before logging in with the new phone shows that every field below
		// comes back from the server.
		UserUtils.clearPreferences(context);
		assertEquals(0, login("13700000016", "pw2"));
		assertEquals(icon, UserUtils.getUserIcon(context));
		EditUserInfoActivity b = Robolectric.buildActivity(EditUserInfoActivity.class).setup().get();
		assertEquals("新昵称", text(b, R.id.nickName));
		assertTrue(((RadioButton) b.findViewById(R.id.rbMan)).isChecked());
		assertEquals("28 165 50", text(b, R.id.age) + " " + text(b, R.id.height) + " " + text(b, R.id.weight));
		assertEquals("13700000016", text(b, R.id.phone));
		assertTrue(text(b, R.id.address).contains("王五") && text(b, R.id.address).contains("上海市黄浦区"));
	}

	@Test
	public void dailyStartEarnsOnceADayAndOnlyWhenLoggedIn() {
		// While logged out, the start-up points cannot be earned.
		assertFalse(AppScoreUtil.scoreAddable(AppScoreUtil.START_UP, context));
		registerOnServer("13700000007", "pw");
		assertEquals(0, login("13700000007", "pw"));
		// Opening the main page as this new user earns the start-up award, and the test expects a
		// score of 5.
		Robolectric.buildActivity(MainPageActivity.class).setup();
		assertTrue(waitFor(() -> UserUtils.getUserScore(context) == 5));
		assertEquals(1, AppScoreUtil.getTimesByType(AppScoreUtil.START_UP, context));
		assertFalse(AppScoreUtil.scoreAddable(AppScoreUtil.START_UP, context));
		// Ten knowledge views are allowed in a day, and the eleventh is refused.
		for (int i = 0; i < 10; i++) {
			assertTrue(AppScoreUtil.scoreAddable(AppScoreUtil.VIEW_KNOWLEDGE, context));
			AppScoreUtil.addScoreByType(AppScoreUtil.VIEW_KNOWLEDGE, context);
		}
		assertFalse(AppScoreUtil.scoreAddable(AppScoreUtil.VIEW_KNOWLEDGE, context));
		// Moving the stored day into the past resets the day's counts, so both kinds can be earned
		// again.
		AppScoreUtil.setScoreDay(context, "2000-01-01");
		assertTrue(AppScoreUtil.scoreAddable(AppScoreUtil.START_UP, context));
		assertTrue(AppScoreUtil.scoreAddable(AppScoreUtil.VIEW_KNOWLEDGE, context));
	}
}
