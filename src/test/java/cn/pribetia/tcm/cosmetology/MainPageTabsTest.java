/*
 * Checks MainPageActivity's bottom tab bar, the home page buttons, the wake lock, back handling
 * and the label list. Each tab check reads the fragment class in id_content, the list title for
 * label lists, and which of the four icons shows its selected drawable. click and the TABS, PLAIN
 * and SELECTED arrays share the same tab order, from 0 for home to 3 for the member centre. Races
 * are staged by clicking without idling, so that two taps queue before the first page change runs.
 */
package cn.pribetia.tcm.cosmetology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetia.tcm.cosmetology.activity.MainPageActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.fragment.mainPage.LabelListFragment;
import cn.pribetia.tcm.cosmetology.fragment.mainPage.MainPageFragment;
import cn.pribetia.tcm.cosmetology.fragment.mainPage.MemberCenterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPowerManager;

public class MainPageTabsTest extends StandInTestBase {

	/**
	 * TABS, PLAIN and SELECTED are parallel and indexed by tab position, so index i of each refers
	 * to the same tab.
	 */
	private static final int[] TABS = {R.id.iv_jx, R.id.iv_zyys, R.id.iv_zymr, R.id.iv_grzx};
	private static final int[] PLAIN = {R.drawable.main_page_bottom_jx, R.drawable.main_page_bottom_zyys,
			R.drawable.main_page_bottom_zymr, R.drawable.main_page_bottom_grzx};
	private static final int[] SELECTED = {R.drawable.main_page_bottom_jx_selected,
			R.drawable.main_page_bottom_zyys_selected, R.drawable.main_page_bottom_zymr_selected,
			R.drawable.main_page_bottom_grzx_selected};

	private Activity activity;

	private void click(int id) {
		activity.findViewById(id).performClick();
		// Idling runs the fragment transaction the click queued, so the new page is in place
		// before any assert.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The page in id_content is `page` (a label list with `title`) and only tab `selected` is lit. */
	private void assertShown(Class<? extends Fragment> page, String title, int selected) {
		Fragment f = activity.getFragmentManager().findFragmentById(R.id.id_content);
		// Compares exact classes, so a subclass of the expected page would fail.
		assertEquals(page, f.getClass());
		if (title != null) {
			assertEquals(title, ((TextView) activity.findViewById(R.id.mainTitle)).getText().toString());
		}
		for (int i = 0; i < TABS.length; i++) {
			ImageView icon = (ImageView) activity.findViewById(TABS[i]);
			// A selected value of -1 matches no index, so every icon must show its plain drawable.
			assertEquals(i == selected ? SELECTED[i] : PLAIN[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	private void assertTab(int i) {
		Class<?>[] pages = {MainPageFragment.class, LabelListFragment.class, LabelListFragment.class,
				MemberCenterFragment.class};
		// Tabs 1 and 2 both show a LabelListFragment, and only the title tells them apart.
		String[] titles = {null, "| 中药养生 |", "| 中药美容 |", null};
		assertShown(pages[i].asSubclass(Fragment.class), titles[i], i);
	}

	@Test
	public void bottomBarSwitchesFromEveryTabToEveryOtherAndBack() {
		ActivityController<MainPageActivity> app = Robolectric.buildActivity(MainPageActivity.class).setup();
		activity = app.get();
		assertTab(0);
		// Covers all 12 ordered pairs of different tabs, going there and back for each pair.
		for (int from = 0; from < TABS.length; from++) {
			for (int to = 0; to < TABS.length; to++) {
				if (to != from) {
					click(TABS[from]);
					assertTab(from);
					click(TABS[to]);
					assertTab(to);
					click(TABS[from]);
					assertTab(from);
				}
			}
		}
		click(TABS[1]);
		// The tab chosen before recreation must still be shown after it.
		activity = app.recreate().get(); // the phone is turned
		assertTab(1);
	}

	@Test
	public void homePageButtonsOpenTheirPages() {
		activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// zgydBtn opens a label list that belongs to no tab, so no icon may be lit. member_btn at
		// index 3 maps to tab 3, not 4.
		int[] buttons = {R.id.zyysBtn, R.id.zymrBtn, R.id.zgydBtn, R.id.member_btn};
		for (int i = 0; i < buttons.length; i++) {
			click(R.id.iv_jx);
			assertTab(0);
			click(buttons[i]);
			if (buttons[i] == R.id.zgydBtn) {
				assertShown(LabelListFragment.class, "| 中国药典 |", -1);
			} else {
				assertTab(i == 3 ? 3 : i + 1);
			}
		}
	}

	@Test
	public void aQuickSecondTapOnAHomePageButtonOpensTheSamePage() {
		activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		int[] buttons = {R.id.zyysBtn, R.id.zymrBtn, R.id.member_btn};
		for (int i = 0; i < buttons.length; i++) {
			click(R.id.iv_jx);
			// Without idling, both taps are queued before the first one's transaction runs.
			activity.findViewById(buttons[i]).performClick(); // the second tap comes before this one's page change
			click(buttons[i]);
			assertTab(i + 1);
		}
	}

	@Test
	public void theHomePageKeepsTheCpuAwakeOnlyWhileItIsShown() {
		activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// The lock is held while home is shown and released when another tab is shown. Back on
		// home, the latest lock, which may be a new one, must be held again.
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		click(R.id.iv_zymr);
		assertFalse(lock.isHeld());
		click(R.id.iv_jx);
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void backOnTheHomePageClosesTheApp() {
		ActivityController<MainPageActivity> app = Robolectric.buildActivity(MainPageActivity.class).setup();
		app.get().onBackPressed();
		assertTrue(app.get().isFinishing());
		// After back, the activity is finishing and can be driven through to destroyed.
		app.pause().stop().destroy();
		assertTrue(app.get().isDestroyed());
	}

	/** The colour of a label row's icon, 0 while it has none. */
	private static int iconColour(View row) {
		Drawable icon = ((ImageView) row.findViewById(R.id.labelIcon)).getDrawable();
		// The top-left pixel stands for the icon, and 0 means no icon has been set yet.
		return icon == null ? 0 : ((BitmapDrawable) icon).getBitmap().getPixel(0, 0);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void labelRowHandedBackForAnotherLabelShowsThatLabelsIcon() {
		activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		click(R.id.iv_zymr);
		ListView parents = (ListView) activity.findViewById(R.id.lv_parentLabel);
		// Waits for three parent rows, with icons loaded in the first two.
		assertTrue(waitFor(() -> parents.getChildCount() == 3 && iconColour(parents.getChildAt(0)) != 0
				&& iconColour(parents.getChildAt(1)) != 0));
		int second = iconColour(parents.getChildAt(1));
		assertNotEquals(second, iconColour(parents.getChildAt(0)));
		// as the list does with a row scrolled out of sight
		View row = parents.getAdapter().getView(1, parents.getChildAt(0), parents);
		assertTrue(waitFor(() -> iconColour(row) == second));
	}

	@Test
	public void labelListMemberButtonTappedTwiceOpensTheMemberCentre() {
		activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		click(R.id.iv_zyys);
		View member = activity.findViewById(R.id.member_btn);
		member.performClick();
		member.performClick(); // before the first replace has run
		shadowOf(Looper.getMainLooper()).idle();
		assertTab(3);
	}

	@Test
	public void labelListLeftBeforeItsChildLabelsCameIgnoresThem() {
		activity = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		click(R.id.iv_zymr);
		ListView parents = (ListView) activity.findViewById(R.id.lv_parentLabel);
		assertTrue(waitFor(() -> parents.getChildCount() == 3));
		// Opens the third label's children and then leaves for home before they can arrive.
		parents.performItemClick(parents.getChildAt(2), 2, 2);
		click(R.id.iv_jx);
		long end = System.currentTimeMillis() + 1000; // time for the children to come
		// Waits a full second so a late answer would have had time to change the page.
		assertTrue(waitFor(() -> System.currentTimeMillis() > end));
		assertTab(0);
	}
}
