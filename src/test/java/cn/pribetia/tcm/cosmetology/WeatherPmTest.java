/*
 * Checks the weather and air-quality screens; with no saved city, each starts SelectCityActivity
 * for a result. pick takes that started intent, checks its isTqyb flag and builds the picker from
 * it. It then chooses a city from the list or by typing, and hands the picker's result back with
 * receiveResult. The screen then fetches on a worker thread, so shows waits for the city title.
 * Several tests point http.proxyPort at port 1 to make fetches fail or to show that a stored
 * answer is used, and restore it in finally.
 */
package cn.pribetia.tcm.cosmetology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import cn.pribetia.tcm.cosmetology.activity.PMActivity;
import cn.pribetia.tcm.cosmetology.activity.SelectCityActivity;
import cn.pribetia.tcm.cosmetology.activity.TqybActivity;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.view.HorizontalListView;

/** Weather and PM2.5, each asking for a city through SelectCityActivity. */
public class WeatherPmTest extends StandInTestBase {

	/** The user picks the city in the picker the screen started (from the list, or typed). */
	private static void pick(Activity screen, boolean isTqyb, String city, boolean typed) {
		// This reads the next started activity, so it must be called while the picker intent is
		// still the next one recorded.
		Intent ask = shadowOf(screen).getNextStartedActivity();
		assertEquals(SelectCityActivity.class.getName(), ask.getComponent().getClassName());
		// The default is the opposite of the expected value, so a missing extra fails the check.
		assertEquals(isTqyb, ask.getBooleanExtra("isTqyb", !isTqyb));
		Activity picker = Robolectric.buildActivity(SelectCityActivity.class, ask).setup().get();
		if (typed) {
			((EditText) picker.findViewById(R.id.cityInput)).setText(city);
			picker.findViewById(R.id.cityConfirm).performClick();
		} else {
			ListView cities = picker.findViewById(R.id.cityList);
			int i = 0;
			// Finds the city by comparing item values in order, so the city must be present in the
			// list.
			while (!city.equals(cities.getItemAtPosition(i))) {
				i++;
			}
			shadowOf(cities).performItemClick(i);
		}
		ShadowActivity chosen = shadowOf(picker);
		// The picker must have set RESULT_OK itself, so that the chosen path ends with a result.
		assertEquals(Activity.RESULT_OK, chosen.getResultCode());
		shadowOf(screen).receiveResult(ask, chosen.getResultCode(), chosen.getResultIntent());
	}

	/** The screen shows each city that the picker lists, once the user picks it there. */
	private static void showsEveryListedCity(Activity screen, boolean isTqyb) {
		// Walks the same string array the picker lists, so every listed city is covered.
		for (String city : screen.getResources().getStringArray(R.array.select_city_names)) {
			screen.findViewById(R.id.selectCityButton).performClick();
			pick(screen, isTqyb, city, false);
			assertTrue(city, shows(screen, city));
		}
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static boolean shows(Activity a, String city) {
		return waitFor(() -> city.equals(text(a, R.id.cityTitle)));
	}

	@Test
	public void weatherAsksForACityShowsItKeepsItAndSwitches() {
		assertEquals(0, login("13800000000", "123456"));
		// The score before the visit, kept to check the daily +3 for viewing the weather.
		int score = UserUtils.getUserScore(org.robolectric.RuntimeEnvironment.getApplication());
		TqybActivity first = Robolectric.buildActivity(TqybActivity.class).setup().get();
		pick(first, true, "北京", false);
		assertTrue(shows(first, "北京"));
		assertEquals("26°", text(first, R.id.wenduTitle));
		assertEquals("多云", text(first, R.id.infoTitle));
		assertEquals("北风3级  湿度40%", text(first, R.id.weatherContent));
		assertEquals("热,天气热，建议着短裙、短裤、短T恤等夏季服装。", text(first, R.id.chuanyiTitle));
		assertTrue(text(first, R.id.sportTitle).startsWith("较适宜,"));
		assertTrue(text(first, R.id.ganmaoTitle).startsWith("少发,"));
		assertTrue(text(first, R.id.xicheTitle).startsWith("较适宜,"));
		// The five-day list is expected to label its first day as today and later days with a
		// weekday.
		ListAdapter days = ((HorizontalListView) first.findViewById(R.id.daysList)).getAdapter();
		assertEquals(5, days.getCount());
		assertTrue(((Map<?, ?>) days.getItem(0)).get("dateTitle").toString().endsWith(" 今天"));
		assertTrue(((Map<?, ?>) days.getItem(1)).get("dateTitle").toString().contains(" 周"));
		assertTrue(ShadowToast.showedToast("关注每日天气，积分+3"));
		assertEquals(score + 3, UserUtils.getUserScore(first));

		// Within the hour the default city's stored answer shows with the server out of reach.
		String port = System.getProperty("http.proxyPort");
		// With the proxy unusable, a second screen can only show Beijing from its stored answer.
		System.setProperty("http.proxyPort", "1");
		TqybActivity again;
		try {
			again = Robolectric.buildActivity(TqybActivity.class).setup().get();
			assertTrue(shows(again, "北京"));
			// No picker is started, because the city from the first visit is reused.
			assertNull(shadowOf(again).getNextStartedActivity());
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		again.findViewById(R.id.selectCityButton).performClick();
		pick(again, true, "上海", false);
		assertTrue(shows(again, "上海"));
		assertEquals("小雨", text(again, R.id.infoTitle));
		// Saves the city currently shown as the default, so a new screen opens on Shanghai.
		again.findViewById(R.id.saveCityLayout).performClick();
		assertEquals("保存默认城市成功！", ShadowToast.getTextOfLatestToast());
		assertTrue(shows(Robolectric.buildActivity(TqybActivity.class).setup().get(), "上海"));
		// Continues on the same screen through every listed city.
		showsEveryListedCity(again, true);
	}

	@Test
	public void aCityTheWeatherServiceDoesNotKnowGivesTheFailureToast() {
		TqybActivity screen = Robolectric.buildActivity(TqybActivity.class).setup().get();
		// The name is typed because it is not in the list.
		pick(screen, true, "火星", true);
		assertTrue(waitFor(() -> "非常抱歉 火星 获取天气预报数据失败！".equals(ShadowToast.getTextOfLatestToast())));
	}

	@Test
	public void aFailedWeatherFetchIsTriedAgainOnTheNextOpen() {
		TqybActivity first = Robolectric.buildActivity(TqybActivity.class).setup().get();
		String port = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", "1");
		try {
			// The city is chosen while fetches fail. The next screen below must fetch again and
			// show it, so the failure leaves no broken cached state.
			pick(first, true, "北京", false);
			assertTrue(waitFor(() -> "非常抱歉 北京 获取天气预报数据失败！".equals(ShadowToast.getTextOfLatestToast())));
		} finally {
			System.setProperty("http.proxyPort", port);
		}
		assertTrue(shows(Robolectric.buildActivity(TqybActivity.class).setup().get(), "北京"));
	}

	@Test
	public void savingBeforeAnyCityIsPickedAsksForOneOnEitherScreen() {
		for (Class<? extends Activity> type : Arrays.asList(TqybActivity.class, PMActivity.class)) {
			Activity screen = Robolectric.buildActivity(type).setup().get();
			// The picker is cancelled, so the screen has no city at all.
			shadowOf(screen).receiveResult(shadowOf(screen).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
			screen.findViewById(R.id.saveCityLayout).performClick();
			assertEquals("请先选择默认城市", ShadowToast.getTextOfLatestToast());
			// There is still no default, so a new screen asks for a city again.
			Activity again = Robolectric.buildActivity(type).setup().get();
			assertEquals(SelectCityActivity.class.getName(),
					shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void pmAsksForACityThenShowsItsAqiQualityAndAdvice() {
		assertEquals(0, login("13800000000", "123456"));
		PMActivity first = Robolectric.buildActivity(PMActivity.class).setup().get();
		// Typed this time instead of being picked from the list.
		pick(first, false, "北京", true);
		assertTrue(shows(first, "北京"));
		assertEquals("156", text(first, R.id.kongqiTitle));
		assertEquals("中度污染", text(first, R.id.pm25Title));
		assertEquals("需佩戴N95以上口罩", text(first, R.id.kouzhaoTitle));
		assertEquals("建议在室内做些简单运动", text(first, R.id.sportTitle));
		assertEquals("不适合开窗", text(first, R.id.kaichuangTitle));
		assertEquals("避免外出，需预防过敏源", text(first, R.id.guominTitle));
		assertEquals("建议打开空气净化器", text(first, R.id.jhkongqiTitle));
		assertEquals("适当减少室外出行", text(first, R.id.chuxingTitle));
		assertTrue(ShadowToast.showedToast("关注每日空气质量，积分+3"));

		// The second screen opens on Beijing without the picker, so the typed city was kept.
		PMActivity again = Robolectric.buildActivity(PMActivity.class).setup().get();
		assertTrue(shows(again, "北京"));
		assertNull(shadowOf(again).getNextStartedActivity());
		showsEveryListedCity(again, false);
	}

	@Test
	public void aFailedPmFetchSaysDataFailedToLoad() {
		PMActivity screen = Robolectric.buildActivity(PMActivity.class).setup().get();
		pick(screen, false, "火星", true);
		// A failed air-quality fetch shows its own toast, different from the weather one.
		assertTrue(waitFor(() -> "数据加载失败，请检查网络或重试".equals(ShadowToast.getTextOfLatestToast())));
	}
}
