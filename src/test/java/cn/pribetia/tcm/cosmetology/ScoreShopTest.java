/*
 * Drives the points-shop screens with Robolectric against the local HTTP server that
 * StandInTestBase starts and routes the app to through the JVM proxy settings. The shop loads its
 * list on a worker thread, so items polls the main looper through waitFor until the adapter holds
 * the expected count, and row has the ListView shadow lay out its children before one is read. The
 * tests follow the app's own path: a list click yields a detail intent, the detail screen makes
 * the exchange, and the record screen shows the result. Login state and the user's name and
 * address live in the app's preferences, which carry over between steps within a test. Two tests
 * point http.proxyPort at a port that does not serve, and restore it afterwards so later requests
 * reach the server again.
 */
package cn.pribetia.tcm.cosmetology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import cn.pribetia.tcm.cosmetology.activity.EditUserInfoActivity;
import cn.pribetia.tcm.cosmetology.activity.ScoreExchangeActivity;
import cn.pribetia.tcm.cosmetology.activity.ScoreExchangeInfoActivity;
import cn.pribetia.tcm.cosmetology.activity.ScoreExchangeRecordActivity;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

/** The points shop's tabs, exchange and records against the stand-in server. */
public class ScoreShopTest extends StandInTestBase {

	/** The shop's list once its fragment has shown count items. */
	private static ListView items(Activity shop, int count) {
		// Waiting for the exact count, and not just for an adapter, is what tells the second tab's
		// list (2 items) apart from the first tab's (3) right after a tab switch.
		assertTrue(waitFor(() -> {
			ListView l = shop.findViewById(R.id.listView);
			return l.getAdapter() != null && l.getAdapter().getCount() == count;
		}));
		return shop.findViewById(R.id.listView);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static View row(ListView l, int position) {
		// Without populateItems the ListView has no laid-out children in Robolectric, and
		// getChildAt would return null. The position is a child index, so it equals the adapter
		// position only while the list is scrolled to its top.
		shadowOf(l).populateItems();
		return l.getChildAt(position);
	}


	@Test
	public void tabsListItemsWithStockAndEndAndRefuseEndedOnes() {
		Activity shop = Robolectric.buildActivity(ScoreExchangeActivity.class).setup().get();
		// The limited-time tab is the one the shop opens on, and three items are expected in it.
		ListView limited = items(shop, 3);
		assertEquals("中药养生茶礼盒（剩余10个）", text(row(limited, 0), R.id.tv_exchange_name));
		assertEquals("结束时间：2099-12-31", text(row(limited, 0), R.id.tv_endTime));
		// Row 2's end date lies in the past, so its end-time text carries the expired suffix.
		assertEquals("结束时间：2015-12-31（已过期）", text(row(limited, 2), R.id.tv_endTime));
		// Rows 1 and 2 count as ended, so a click on either only shows a toast. ShadowToast is
		// reset on each round so that the assertion cannot pass on the previous round's toast.
		for (int ended : new int[] {1, 2}) {
			ShadowToast.reset();
			shadowOf(limited).performItemClick(ended);
			assertEquals("抱歉，活动已经结束！", ShadowToast.getTextOfLatestToast());
		}
		// Row 0 is still open, so its click starts the detail activity with that item's id as an
		// extra.
		shadowOf(limited).performItemClick(0);
		Intent detail = shadowOf(shop).getNextStartedActivity();
		assertEquals(ScoreExchangeInfoActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("e1", detail.getStringExtra("id"));

		// Clicking this view switches the shop to its second tab, where items show a permanent end
		// time.
		shop.findViewById(R.id.tv_vision_color_check).performClick();
		ListView forever = items(shop, 2);
		assertEquals("草本香囊（剩余1个）", text(row(forever, 1), R.id.tv_exchange_name));
		assertEquals("结束时间：永久生效", text(row(forever, 0), R.id.tv_endTime));
	}

	@Test
	public void aListThatComesAfterTheShopClosedIsDropped() throws Exception {
		// The first request waits on a proxy that never answers until the shop is closed.
		ServerSocket silent = new ServerSocket(0);
		// The socket is bound but never accepts or answers, so the first shop's list request hangs
		// until after the shop is destroyed.
		System.setProperty("http.proxyPort", String.valueOf(silent.getLocalPort()));
		try {
			Robolectric.buildActivity(ScoreExchangeActivity.class).setup().pause().stop().destroy();
		} finally {
			// The proxy is restored before the socket closes, so every request made after this
			// point goes to the server.
			server.useAsProxy();
			silent.close();
		}
		// A second shop must still show its normal three items, which shows that the destroyed
		// shop's late answer did not break anything.
		items(Robolectric.buildActivity(ScoreExchangeActivity.class).setup().get(), 3);
	}

	@Test
	public void exchangeNeedsAnAddressAndEnoughPointsThenDeductsAndRecords() throws Exception {
		// 0 is the login handler's success code; this user's points are spent below.
		assertEquals(0, login("13800000000", "123456"));
		Context c = RuntimeEnvironment.getApplication();
		Activity shop = Robolectric.buildActivity(ScoreExchangeActivity.class).setup().get();
		shop.findViewById(R.id.tv_vision_color_check).performClick();
		ListView forever = items(shop, 2);
		// Each click records one started intent and the two are taken in order, so handbook holds
		// item 0's extras and sachet holds item 1's.
		shadowOf(forever).performItemClick(0);
		Intent handbook = shadowOf(shop).getNextStartedActivity();
		shadowOf(forever).performItemClick(1);
		Intent sachet = shadowOf(shop).getNextStartedActivity();

		// No name or address is stored yet, so exchanging from this screen sends the user to
		// EditUserInfoActivity instead.
		Activity info = Robolectric.buildActivity(ScoreExchangeInfoActivity.class, handbook).setup().get();
		click(info, "立即兑换");
		assertEquals(EditUserInfoActivity.class.getName(),
				shadowOf(info).getNextStartedActivity().getComponent().getClassName());
		// Writing the name and address straight into preferences meets the address requirement
		// without driving the edit screen.
		UserUtils.setName(c, "张三");
		UserUtils.setAddress(c, "北京市东城区1号");

		// Item 1 costs more points than this user has, so its exchange stops at the
		// not-enough-points toast.
		Activity tooDear = Robolectric.buildActivity(ScoreExchangeInfoActivity.class, sachet).setup().get();
		click(tooDear, "立即兑换");
		assertEquals("你的积分不够，赶快努力赚取积分吧^_^", ShadowToast.getTextOfLatestToast());

		// This retries on the first detail screen, which is still alive, and the screen finishes
		// once the exchange succeeds.
		click(info, "立即兑换");
		assertTrue(waitFor(info::isFinishing));
		// The deduction shows up in the score kept in local preferences, not only on the server.
		assertEquals(40, UserUtils.getUserScore(c));
		// Asks the server directly for the permanent list ("isLimit" false) to see that the
		// exchanged item's stock dropped to 19.
		JSONArray items = new JSONArray(Webservice.getRemoteInfo("commonService",
				"{\"action\":\"getExchange\",\"isLimit\":\"false\"}"));
		assertEquals(19, items.getJSONObject(0).getInt("total"));
		Activity records = Robolectric.buildActivity(ScoreExchangeRecordActivity.class).setup().get();
		// The new record screen lists one record, the exchange just made, which is still awaiting
		// review.
		View record = row(items(records, 1), 0);
		assertEquals("中医养生手册", text(record, R.id.exchangeTitle));
		assertEquals("待审核", text(record, R.id.exchangeStatus));
	}

	@Test
	public void anExchangeWithTheServerOutOfReachSaysItFailed() {
		assertEquals(0, login("13900000000", "654321"));
		// A hand-built intent that carries the same three extras the shop passes to the detail
		// screen.
		Intent handbook = new Intent().putExtra("id", "e4").putExtra("score", "80").putExtra("endTime", "结束时间：永久生效");
		Activity info = Robolectric.buildActivity(ScoreExchangeInfoActivity.class, handbook).setup().get();
		// The port is saved so that finally can put it back; without that, every later test in the
		// class would miss the server.
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			click(info, "立即兑换");
			// The failure toast is posted from a worker thread, hence waitFor.
			assertTrue(waitFor(() -> "兑换失败，请检查网络或重试！".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		// The progress dialog opened for the exchange has to close on failure as well.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	/** The list scrolled to its oldest record, r1 (shipped), in a row that another record's view is reused for. */
	private static View oldestRow(ListView l) {
		// Selecting the last position before populateItems makes layout fill from the end, so the
		// last child is the last adapter item and the children are not positions 0 onward.
		l.setSelection(l.getCount() - 1);
		shadowOf(l).populateItems();
		return l.getChildAt(l.getChildCount() - 1);
	}

	@Test
	public void confirmingReceiptOfAShippedRecordMarksItReceivedAndARefusalSaysWhy() {
		assertEquals(0, login("13900000000", "654321"));
		Activity records = Robolectric.buildActivity(ScoreExchangeRecordActivity.class).setup().get();
		// Two independent screens for the same user each get their own row for the shipped record,
		// so one can confirm while the other still shows the old state.
		Activity other = Robolectric.buildActivity(ScoreExchangeRecordActivity.class).setup().get();
		View shipped = oldestRow(items(records, 9));
		View r1 = oldestRow(items(other, 9));
		assertEquals("已发货", text(shipped, R.id.exchangeStatus));
		assertEquals("SF1000000001", text(shipped, R.id.exchangeOrderId));
		// A shipped record shows its carrier row, its order number row and the confirm-receipt
		// button.
		for (int id : new int[] {R.id.orderTypeLayout, R.id.orderIdLayout, R.id.btnQrsh}) {
			assertEquals(View.VISIBLE, shipped.findViewById(id).getVisibility());
		}
		// Confirming on the second screen updates that row in place once the reply arrives, and
		// hides its button.
		r1.findViewById(R.id.btnQrsh).performClick();
		assertTrue(waitFor(() -> "已确认收货".equals(text(r1, R.id.exchangeStatus))));
		assertEquals(View.GONE, r1.findViewById(R.id.btnQrsh).getVisibility());

		// The first screen still shows the record as shipped, and its repeated confirm is answered
		// with the unknown-error toast.
		shipped.findViewById(R.id.btnQrsh).performClick();
		assertTrue(waitFor(() -> "操作失败！未知错误！".equals(ShadowToast.getTextOfLatestToast())));
		// A fresh screen reads the status from the server, which proves the first confirmation was
		// kept.
		Activity again = Robolectric.buildActivity(ScoreExchangeRecordActivity.class).setup().get();
		assertEquals("已确认收货", text(oldestRow(items(again, 9)), R.id.exchangeStatus));
	}
}
