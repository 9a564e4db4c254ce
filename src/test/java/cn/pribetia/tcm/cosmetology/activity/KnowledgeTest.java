/*
 * Robolectric tests for the knowledge screens: the home page's label lists, MainActivity's inline
 * sub-label rows, paged knowledge lists, search, the detail screen and favourites. Each test
 * builds or starts an activity, drives its views directly, and uses the base class's waitFor to
 * poll until asynchronous server responses reach the UI. Started screens are read back one at a
 * time from the shadow's intent queue and checked for class and string extras. Server failures are
 * simulated by pointing http.proxyPort at a closed port, and a finally block always restores it
 * with server.useAsProxy(). Expected row counts and ids such as k112 depend on the data that
 * server returns.
 */
package cn.pribetia.tcm.cosmetology.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.pribetia.tcm.cosmetology.StandInTestBase;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.view.XListView;

import java.net.ServerSocket;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Categories, lists, search, detail and favourites against the stand-in server. */
public class KnowledgeTest extends StandInTestBase {
	/**
	 * Application context used to read the user's score and to open the favourites database.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	/**
	 * Removes and returns the next started-activity intent, or null if none was started, so each
	 * intent can be checked only once.
	 */
	private static Intent next(Activity a) {
		return shadowOf(a).getNextStartedActivity();
	}

	/**
	 * Extras are key/value pairs read two at a time, and an odd count fails on extras[i + 1]. Only
	 * the listed keys are compared, and with no extras only the target class is checked.
	 */
	private static void assertOpens(Intent intent, Class<?> screen, String... extras) {
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		for (int i = 0; i < extras.length; i += 2) {
			assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
		}
	}

	/** Types the keyword into the screen's search bar and presses the keyboard's search key. */
	private static Intent searchFrom(Activity a, String keywords) {
		EditText et = (EditText) a.findViewById(R.id.etSearch);
		et.setText(keywords);
		// Sends IME_ACTION_SEARCH straight to the field's editor-action handling, as the
		// keyboard's search key would, with no IME involved.
		et.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		// Returns whatever the search started, which is null when the screen re-queries in place
		// instead of opening a new one.
		return next(a);
	}

	private static void tap(ListView list, int position) {
		// getChildAt takes an index among the visible child views, not an adapter position, so the
		// first visible position is subtracted; the row must be on screen. The position is also
		// passed as the item id.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, position);
	}

	private static int rows(XListView list) {
		// XListView wraps its data adapter in a HeaderViewListAdapter to add the header and
		// footer, so the wrapped adapter is counted to get data rows only. -1 means no adapter has
		// been set yet.
		return list.getAdapter() == null ? -1 : ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Taps 查看更多 at the end of the list and waits until the page has come in. */
	private static void loadMore(XListView list) {
		HeaderViewListAdapter adapter = (HeaderViewListAdapter) list.getAdapter();
		// The footer is the last item of the wrapping adapter, and its first child holds the
		// footer text.
		TextView footer = (TextView) ((ViewGroup) adapter.getView(adapter.getCount() - 1, null, list)).getChildAt(0);
		footer.performClick();
		// The wait ends only when the footer text reads 查看更多 again.
		assertTrue(waitFor(() -> "查看更多".equals(footer.getText().toString())));
	}

	/** Pulls the list down from its top and waits until the refresh has come in. */
	private static void pullDown(XListView list) {
		long t = SystemClock.uptimeMillis();
		// The drag starts at y 10, near the top, and moves to y 400 with an ACTION_UP there, which
		// is a 390-pixel pull delivered straight to onTouchEvent.
		list.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 10, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 50, 400, 0));
		// The header is position 0 of the wrapping adapter, and its text sits two ViewGroups deep.
		View header = ((HeaderViewListAdapter) list.getAdapter()).getView(0, null, list);
		TextView text = (TextView) ((ViewGroup) ((ViewGroup) header).getChildAt(0)).getChildAt(0);
		// The header must already read 正在刷新... as soon as the finger lifts, before the test waits
		// for it to return to 下拉刷新.
		assertEquals("正在刷新...", text.getText().toString());
		assertTrue(waitFor(() -> "下拉刷新".equals(text.getText().toString())));
	}

	/**
	 * Extras are key/value string pairs, as in assertOpens. setup() takes the activity through
	 * create, start and resume before it is returned.
	 */
	private static <T extends Activity> T start(Class<T> screen, String... extras) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	private static ViewActivity view(String knowId, String messagetype) {
		ViewActivity v = start(ViewActivity.class, "knowId", knowId, "messagetype", messagetype);
		TextView title = (TextView) v.findViewById(R.id.knowTitle);
		// A non-empty title is taken as the sign that the detail has loaded.
		assertTrue(waitFor(() -> title.length() > 0));
		return v;
	}

	@Test
	public void labelListsShowChildrenWithIconsAndOpenTheirLists() {
		Activity home = Robolectric.buildActivity(MainPageActivity.class).setup().get();
		// the home page's 药典, then the 养生 and 美容 tabs
		int[][] entries = { { R.id.zgydBtn, R.drawable.label_list_zgyd }, { R.id.iv_zyys, R.drawable.label_list_zyys },
				{ R.id.iv_zymr, R.drawable.label_list_zymr } };
		for (int[] entry : entries) {
			home.findViewById(entry[0]).performClick();
			// Runs the work the click posted to the main looper before the list is checked.
			shadowOf(Looper.getMainLooper()).idle();
			ListView parents = (ListView) home.findViewById(R.id.lv_parentLabel);
			assertTrue(waitFor(() -> parents.getChildCount() == 3));
			ImageView help = (ImageView) home.findViewById(R.id.tvhelp);
			assertEquals(entry[1], shadowOf(help.getDrawable()).getCreatedFromResId());
		}
		// After the loop the parent list shows the last entry, the 美容 tab.
		ListView parents = (ListView) home.findViewById(R.id.lv_parentLabel);
		assertEquals("护发", ((TextView) parents.getChildAt(2).findViewById(R.id.labelName)).getText().toString());
		ImageView icon = (ImageView) parents.getChildAt(2).findViewById(R.id.labelIcon);
		assertTrue(waitFor(() -> icon.getDrawable() != null));

		// Tapping 护发 shows its two children in lv_subLabel, and tapping child 1 opens that child's
		// list with its id and name.
		tap(parents, 2);
		ListView children = (ListView) home.findViewById(R.id.lv_subLabel);
		assertTrue(waitFor(() -> children.getVisibility() == View.VISIBLE && children.getChildCount() == 2));
		tap(children, 1);
		assertOpens(next(home), KnowListActivity.class, "labelId", "mr-hufa-fangtuo", "labelName", "防脱发");
		// Tapping row 1 hides the child list again and opens mr-qudou's list directly.
		tap(parents, 1);
		assertTrue(waitFor(() -> children.getVisibility() == View.GONE));
		assertOpens(next(home), KnowListActivity.class, "labelId", "mr-qudou");
		// Search from the home page is scoped to meirongLabelId while the 美容 tab is showing.
		assertOpens(searchFrom(home, "美白"), SearchKnowListActivity.class, "labelId", Constant.meirongLabelId);
	}

	@Test
	public void mainActivityOpensOneRowInlineAtATime() throws Exception {
		MainActivity a = start(MainActivity.class, "bundleLabelId", Constant.genjiedianLabelId, "bundleName", "中医药知识");
		ListView list = (ListView) a.findViewById(R.id.activity_main_listView);
		assertTrue(waitFor(() -> list.getChildCount() == 3));
		// Each row holds its own nested sub-label list, and a layout height of 0 means the row is
		// closed.
		ListView yaodian = (ListView) list.getChildAt(0).findViewById(R.id.activity_sub_label);
		ListView yangsheng = (ListView) list.getChildAt(1).findViewById(R.id.activity_sub_label);
		tap(list, 0);
		assertTrue(waitFor(() -> yaodian.getLayoutParams().height > 0 && yaodian.getAdapter().getCount() == 3));
		// Opening row 1 must close row 0, and opening row 0 again must close row 1. Tapping the
		// open row a second time closes it.
		tap(list, 1);
		assertTrue(waitFor(() -> yangsheng.getLayoutParams().height > 0));
		assertEquals(0, yaodian.getLayoutParams().height);
		tap(list, 0);
		assertTrue(waitFor(() -> yaodian.getLayoutParams().height > 0));
		assertEquals(0, yangsheng.getLayoutParams().height);
		tap(list, 0);
		assertTrue(waitFor(() -> yaodian.getLayoutParams().height == 0));
		assertOpens(searchFrom(a, "菊花"), SearchKnowListActivity.class, "labelId", Constant.genjiedianLabelId);
		// a row whose children can't be fetched leaves the open row's children working
		tap(list, 0);
		assertTrue(waitFor(() -> yaodian.getLayoutParams().height > 0));
		// Port 0 makes the OS choose a free port, and closing the socket leaves nothing listening
		// there, so HTTP sent through this proxy port fails to connect.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		try {
			tap(list, 1);
			assertTrue(waitFor(() -> "分类获取失败，请检查网络或重试！".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			// This runs in finally so that the later steps and later tests reach the server again.
			server.useAsProxy();
		}
		// After the failed fetch, row 0's children still open their list.
		tap(yaodian, 0);
		assertOpens(next(a), KnowListActivity.class, "labelId", "yd-jiebiao");

		// Rooted at yaodianLabelId, tapping row 0 opens a list instead of expanding the row.
		// peekNextStartedActivity waits without taking the intent off the queue, so next() can
		// still read it.
		MainActivity yd = start(MainActivity.class, "bundleLabelId", Constant.yaodianLabelId, "bundleName", "药典");
		ListView ydList = (ListView) yd.findViewById(R.id.activity_main_listView);
		assertTrue(waitFor(() -> ydList.getChildCount() == 3));
		tap(ydList, 0);
		assertTrue(waitFor(() -> shadowOf(yd).peekNextStartedActivity() != null));
		assertOpens(next(yd), KnowListActivity.class, "labelId", "yd-jiebiao");
	}

	@Test
	public void knowListAddsPagesAndOpensAnItem() {
		KnowListActivity a = start(KnowListActivity.class, "messagetype", "app", "labelId", "mr-meibai", "labelName", "美白祛斑");
		assertEquals("美白祛斑", ((TextView) a.findViewById(R.id.mainTitle)).getText().toString());
		XListView list = (XListView) a.findViewById(R.id.activity_main_listView1);
		// The first page has 10 rows and the second adds 2. A third load adds none, so the count
		// stays at 12.
		assertTrue(waitFor(() -> rows(list) == 10));
		loadMore(list);
		assertEquals(12, rows(list));
		loadMore(list);
		assertEquals(12, rows(list));
		pullDown(list); // page 1 again, in place of the pages shown
		assertEquals(10, rows(list));
		loadMore(list);
		assertEquals(12, rows(list));
		list.getChildAt(1).performClick();
		assertOpens(next(a), ViewActivity.class, "knowId", "k112");
		assertOpens(searchFrom(a, "美白"), SearchKnowListActivity.class, "labelId", "mr-meibai");
		a.refresh("mr-qudou");
		// refresh is called directly to reload the same list for another label, and that label has
		// 2 rows.
		assertTrue(waitFor(() -> withText(list, "金银花祛痘") != null));
		assertEquals(2, rows(list));
	}

	@Test
	public void knowListReportsAnUnreachableServerAndGoesHomeFromANotification() throws Exception {
		// Uses the same closed-port proxy as above, so the list's first fetch fails while the
		// activity is being created.
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		System.setProperty("http.proxyPort", String.valueOf(socket.getLocalPort()));
		KnowListActivity a;
		try {
			a = start(KnowListActivity.class, "messagetype", "push", "labelId", "mr-meibai", "labelName", "美白祛斑");
			assertTrue(waitFor(() -> "拉取失败，请检查网络或重试！".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			server.useAsProxy();
		}
		// With messagetype push, back opens MainPageActivity and finishes this screen.
		a.onBackPressed();
		assertOpens(next(a), MainPageActivity.class);
		assertTrue(a.isFinishing());
	}

	@Test
	public void searchFromTheHomePageAddsPagesAndSearchesAgain() {
		SearchPageActivity page = start(SearchPageActivity.class);
		((EditText) page.findViewById(R.id.etSearch)).setText("菊花");
		page.findViewById(R.id.searchBtn).performClick();
		Intent intent = next(page);
		assertOpens(intent, SearchKnowListActivity.class, "labelId", Constant.genjiedianLabelId);
		// Builds the result screen from the captured intent so that it receives the same extras.
		SearchKnowListActivity s = Robolectric.buildActivity(SearchKnowListActivity.class, intent).setup().get();
		XListView list = (XListView) s.findViewById(R.id.activity_main_listView1);
		// 菊花 gives 3 rows and its title quotes the keyword.
		assertTrue(waitFor(() -> rows(list) == 3));
		assertEquals("\"菊花\"的搜索结果", ((TextView) s.findViewById(R.id.title)).getText().toString());
		loadMore(list);
		// Searching again from the result screen reloads this list in place, which is checked
		// through its row count rather than through an intent.
		searchFrom(s, "粥");
		assertTrue(waitFor(() -> rows(list) == 10));
		loadMore(list);
		assertEquals(11, rows(list));
		pullDown(list);
		assertEquals(10, rows(list));
		// A keyword with no matches leaves 0 rows, not -1, so an adapter is still set.
		searchFrom(s, "没有这个词");
		assertTrue(waitFor(() -> rows(list) == 0));
	}

	@Test
	public void viewingAndKeepingAnItemEarnPointsOnce() {
		// login must return 0 here before the score baseline is read.
		assertEquals(0, login("13800000000", "123456"));
		int score = UserUtils.getUserScore(app);
		ViewActivity v = view("k101", "push");
		assertEquals("白芷美白面膜", ((TextView) v.findViewById(R.id.knowTitle)).getText().toString());
		assertTrue(((TextView) v.findViewById(R.id.knowContent)).getText().toString().startsWith("白芷研末"));
		// Viewing while logged in earns 2 points, and the first keep earns 1 more.
		assertTrue(waitFor(() -> UserUtils.getUserScore(app) == score + 2));
		v.findViewById(R.id.favButton).performClick();
		assertTrue(waitFor(() -> UserUtils.getUserScore(app) == score + 3));
		// A second keep only shows 已经收藏过了, and the knowledge table still holds one row.
		v.findViewById(R.id.favButton).performClick();
		assertEquals("已经收藏过了", ShadowToast.getTextOfLatestToast());
		SQLiteDatabase db = ViewActivity.openFavDb(app);
		assertEquals(1, DatabaseUtils.queryNumEntries(db, "knowledge"));
		db.close();
		v.onBackPressed();
		assertOpens(next(v), MainPageActivity.class);
	}

	@Test
	@SuppressWarnings("unchecked")
	public void favouritesListNewestFirstAndOpen() {
		// No login is needed to keep items. k101 is kept first and k201 second.
		view("k101", "app").findViewById(R.id.favButton).performClick();
		view("k201", "app").findViewById(R.id.favButton).performClick();
		MyFavActivity f = start(MyFavActivity.class);
		ListView list = (ListView) f.findViewById(R.id.favList);
		assertEquals(2, list.getAdapter().getCount());
		// Rows are maps keyed by "title", newest first, so k201 is at position 0 and tapping it
		// opens k201.
		assertEquals("金银花祛痘", ((Map<String, String>) list.getItemAtPosition(0)).get("title"));
		assertEquals("白芷美白面膜", ((Map<String, String>) list.getItemAtPosition(1)).get("title"));
		tap(list, 0);
		assertOpens(next(f), ViewActivity.class, "knowId", "k201", "messagetype", "app");
	}
}
