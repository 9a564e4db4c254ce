package cn.pribetia.tcm.cosmetology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.pribetia.tcm.cosmetology.activity.CustomActivity;
import cn.pribetia.tcm.cosmetology.activity.MainPageActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.SettingActivity;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.fragment.mainPage.MainPageFragment;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.view.ToastCustom;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StandInServer;

public class MainPageExtrasTest extends StandInTestBase {

	private final Context context = RuntimeEnvironment.getApplication();
	private Activity main;

	/**
	 * Each call builds a fresh activity and replaces main, so later next calls read the new one's
	 * launches.
	 */
	private Activity start() {
		main = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		return main;
	}

	private void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Idling runs whatever the click posted, such as fragment changes, before the caller
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the screen that the last click on the home page opened. */
	private <T extends Activity> T next(Class<T> type) {
		// The intent is taken, not peeked, and must name exactly the expected class.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	private static int downloadCount() throws Exception {
		// Calls the service the same way the app does, with the same type argument, and reads the
		// count from its JSON reply.
		return new JSONObject(Webservice.getRemoteInfo("addDownloadCount", "{\"type\":\"tcm_meirong\"}")).getInt("count");
	}

	private static boolean updateOffered() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// True only for a visible dialog that has the update button. That tells the update offer
		// apart from the "checking" progress dialog.
		return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.btn_ok) != null;
	}

	/** Waits for the home page's update check under way to get its answer, then runs what it posted. */
	private static void answerUpdateCheck(Fragment page) throws Exception {
		// The home fragment keeps its check thread in a private field, reached here by name. The
		// field must already hold a started thread.
		Field thread = MainPageFragment.class.getDeclaredField("checkUpdateThead");
		thread.setAccessible(true);
		((Thread) thread.get(page)).join();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Whether the official-account toast (公众号名称已复制…) is on the screen. */
	private static boolean accountToastShown() {
		boolean shown = false;
		// Custom toasts are added as windows, so each window root is checked for a TextView with
		// that opening text.
		for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
			View root = WindowManagerGlobal.getInstance().getRootView(name);
			shown |= root instanceof TextView && ((TextView) root).getText().toString().startsWith("公众号名称已复制");
		}
		return shown;
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bannerShowsTheAdImagesAndTurnsByItself() throws Exception {
		List<Integer> ads = new ArrayList<Integer>();
		for (String url : context.getResources().getStringArray(R.array.ADSURL)) {
			// Each ad is identified by the colour of its top-left pixel. NATIVE graphics make the
			// decoded pixels real.
			ads.add(BitmapFactory.decodeStream(new URL(url).openStream()).getPixel(0, 0));
		}
		start();
		final ViewGroup pager = (ViewGroup) ((ViewGroup) main.getFragmentManager()
				.findFragmentById(R.id.fragment_cycle_viewpager_content).getView()).getChildAt(0);
		// Waits until there are at least three pages and each has finished loading its image.
		assertTrue(waitFor(() -> {
			for (int i = 0; i < pager.getChildCount(); i++) {
				if (((ImageView) pager.getChildAt(i)).getDrawable() == null) {
					return false;
				}
			}
			return pager.getChildCount() >= 3;
		}));
		for (int i = 0; i < pager.getChildCount(); i++) {
			Bitmap shown = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap();
			assertTrue(ads.contains(shown.getPixel(0, 0)));
		}
		android.support.v4.view.ViewPager viewPager = (android.support.v4.view.ViewPager) pager;
		// The pager starts on item 1 and moves one item every 3000 ms of main-looper time.
		assertEquals(1, viewPager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(2, viewPager.getCurrentItem());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
		assertEquals(3, viewPager.getCurrentItem());
	}

	@Test
	public void firstStartReportsTheDownloadOnce() throws Exception {
		int before = downloadCount();
		start();
		// The flag in the "phone" preferences turns false once the first start has been handled.
		assertTrue(waitFor(() -> !context.getSharedPreferences("phone", Context.MODE_PRIVATE).getBoolean("firststart", true)));
		start();
		shadowOf(Looper.getMainLooper()).idle();
		// before + 2 counts the app's single report plus this call itself, since each call of the
		// method adds one. The second start added none.
		assertEquals(before + 2, downloadCount());
	}

	@Test
	public void aNewerVersionIsOfferedDownloadedAndInstalled() throws Exception {
		// External storage must read as mounted for the update to be downloaded.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		start();
		assertTrue(waitFor(MainPageExtrasTest::updateOffered));
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_ok).performClick();
		assertTrue(waitFor(() -> shadowOf(main).peekNextStartedActivity() != null));
		Intent install = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] apk = Files.readAllBytes(new File(install.getData().getPath()).toPath());
		// "PK" is the zip signature, so the installed file is a real APK archive.
		assertEquals("PK", new String(apk, 0, 2, "ISO-8859-1"));
	}

	@Test
	public void theLatestVersionShowsNothingOnStartAndSaysSoOnCheck() {
		// The installed versionCode is raised to 2 so that the check finds no newer version.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionCode = 2;
		start();
		// The "checking" progress dialog must close without being followed by an offer.
		assertTrue(waitFor(() -> !ShadowDialog.getLatestDialog().isShowing()));
		assertFalse(updateOffered());
		click(main, R.id.updateLayout);
		assertTrue(waitFor(() -> "当前版本是最新版本无需下载！".equals(ShadowToast.getTextOfLatestToast())));
		assertFalse(updateOffered());
	}

	@Test
	public void updateAnswersThatComeAfterTheHomePageIsLeftAreIgnored() throws Exception {
		// Only created, so the update check is under way while the activity is not yet started.
		ActivityController<MainPageActivity> app = Robolectric.buildActivity(MainPageActivity.class).create();
		main = app.get();
		Fragment page = main.getFragmentManager().findFragmentById(R.id.id_content);
		ShadowDialog.getLatestDialog().cancel(); // Back on 正在检测版本…, then another tab
		main.findViewById(R.id.iv_zyys).performClick();
		// Leaving the home tab before the looper runs means the check's answer arrives after the
		// page has gone.
		app.start().resume().visible(); // the tab changes here, before the main looper runs the answer
		answerUpdateCheck(page);
		assertFalse(updateOffered());

		// Second case: the home page is shown again and its new check is answered and dismissed.
		// Then a manual check is started and the page is left before its answer.
		click(main, R.id.iv_jx);
		page = main.getFragmentManager().findFragmentById(R.id.id_content);
		answerUpdateCheck(page);
		ShadowAlertDialog.getLatestAlertDialog().cancel();
		page.getView().findViewById(R.id.updateLayout).performClick(); // 检查更新
		ShadowDialog.getLatestDialog().cancel();
		main.findViewById(R.id.iv_zyys).performClick();
		// Running the pending replace detaches the home fragment before its answer is run.
		main.getFragmentManager().executePendingTransactions();
		answerUpdateCheck(page);
		assertFalse(updateOffered());
	}

	@Test
	public void shareEarnsPointsWhenLoggedIn() {
		assertEquals(0, login("13800000000", "123456"));
		start();
		// Waits for the start-up points so they are already in the baseline score.
		assertTrue(waitFor(() -> AppScoreUtil.getTimesByType(AppScoreUtil.START_UP, context) == 1));
		int before = UserUtils.getUserScore(context);
		click(main, R.id.shareLayout);
		assertTrue(waitFor(() -> AppScoreUtil.getTimesByType(AppScoreUtil.SHARE_TO_FRIENDS, context) == 1));
		// Sharing adds 2 points and records one SHARE_TO_FRIENDS time.
		assertEquals(before + 2, UserUtils.getUserScore(context));
		assertEquals("分享给好友，积分+2", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutShowsNameAndVersion() {
		start();
		click(main, R.id.aboutLayout);
		Activity about = next(SettingActivity.class);
		assertEquals("中药世界", ((TextView) about.findViewById(R.id.appName)).getText().toString());
		assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.appVersion)).getText().toString());
	}

	@Test
	public void suggestionIsSentAndAnEmptyOneRefused() {
		start();
		click(main, R.id.suggestLayout);
		final Activity custom = next(CustomActivity.class);
		int before = StandInServer.suggestions().size();
		click(custom, R.id.btnSubmit);
		assertEquals("请输入您的建议", ShadowToast.getTextOfLatestToast());
		((EditText) custom.findViewById(R.id.suggestion)).setText("  多些养生知识  ");
		click(custom, R.id.btnSubmit);
		assertTrue(waitFor(custom::isFinishing));
		assertEquals("提交成功，感谢您的建议！", ShadowToast.getTextOfLatestToast());
		assertEquals(before + 1, StandInServer.suggestions().size());
		// The surrounding spaces are trimmed before sending.
		assertEquals("多些养生知识", StandInServer.suggestions().get(before));
	}

	@Test
	public void accountEntryCopiesTheNameOpensWeChatAndShowsTheToast() {
		start();
		click(main, R.id.iv_ddy);
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		// The name is copied to the clipboard and an activity in another app's package is
		// launched.
		assertEquals("青松药房", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("com.tencent.mm", shadowOf(main).getNextStartedActivity().getComponent().getPackageName());
		assertTrue(accountToastShown());
		// Ten seconds of main-looper time is enough for the toast window to be removed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertFalse(accountToastShown());
	}

	@Test
	public void aCustomToastCancelledAfterItHasGoneDoesNothing() throws Exception {
		start();
		ToastCustom toast = ToastCustom.makeText(main, "", 0.1);
		toast.show();
		assertTrue(accountToastShown());
		// The sleep lets the 0.1 s pass in real time, and the idle runs the removal that was
		// posted.
		Thread.sleep(300); // past its 0.1 s
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertFalse(accountToastShown());
		// Cancelling after the window has gone is the case under test. The test passes only if
		// this does not throw.
		toast.cancel();
	}
}
