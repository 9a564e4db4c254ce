package cn.pribetia.tcm.cosmetology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.robolectric.RuntimeEnvironment;

import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class ServerCallsTest extends StandInTestBase {

	private final List<Message> messages = new ArrayList<Message>();

	private Handler recorder() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				messages.add(Message.obtain(msg));
			}
		};
	}

	@Test
	public void loginWithTheRightPasswordStoresTheUser() {
		Context context = RuntimeEnvironment.getApplication();
		UserUtils.login(context, "13800000000", "123456", "default", recorder());
		assertTrue(waitFor(() -> !messages.isEmpty()));
		assertEquals(0, messages.get(0).what);
		assertTrue(UserUtils.isLogin(context));
		assertEquals("小草", UserUtils.getUserNickName(context));
	}

	@Test
	public void loginWithAWrongPasswordIsRefused() {
		Context context = RuntimeEnvironment.getApplication();
		UserUtils.login(context, "13800000000", "wrong", "default", recorder());
		assertTrue(waitFor(() -> !messages.isEmpty()));
		assertEquals(1, messages.get(0).what);
		assertEquals("noUser", messages.get(0).obj);
		assertTrue(!UserUtils.isLogin(context));
	}

	@Test
	public void childLabelsComeThroughTheWebservice() throws Exception {
		String answer = Webservice.getRemoteInfo("getChildrenLabels",
				"{\"labelId\":\"" + Constant.meirongLabelId + "\"}");
		JSONObject json = new JSONObject(answer);
		assertEquals(3, json.getJSONArray("data").length());
		assertEquals("mr-meibai", json.getJSONArray("data").getJSONObject(0).getString("labelId"));
	}
}
