/*
 * Calls the app's login and web-service entry points directly, without any activity, against the
 * server that StandInTestBase starts. Login replies reach a Handler on the main looper that copies
 * each Message into messages, and waitFor runs the looper until one has arrived. answerEveryCall
 * replaces the server with a local HttpServer that returns a fixed body by repointing
 * http.proxyPort. The AutoCloseable it returns stops that server and restores the proxy, so it has
 * to be closed before other tests run. AccountTest uses answerEveryCall as well.
 */
package cn.pribetia.tcm.cosmetology;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ServerCallsTest extends StandInTestBase {

	/**
	 * Filled on the main looper by recorder's handler. JUnit creates a new instance for each test,
	 * so every test starts with an empty list.
	 */
	private final List<Message> messages = new ArrayList<Message>();

	private Handler recorder() {
		return new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because the looper recycles the original once
				// handleMessage returns.
				messages.add(Message.obtain(msg));
			}
		};
	}

	@Test
	public void loginWithTheRightPasswordStoresTheUser() {
		Context context = RuntimeEnvironment.getApplication();
		UserUtils.login(context, "13800000000", "123456", "default", recorder());
		assertTrue(waitFor(() -> !messages.isEmpty()));
		// what 0 means success, and the stored nickname then comes from the server's reply.
		assertEquals(0, messages.get(0).what);
		assertTrue(UserUtils.isLogin(context));
		assertEquals("小草", UserUtils.getUserNickName(context));
	}

	@Test
	public void loginWithAWrongPasswordIsRefused() {
		Context context = RuntimeEnvironment.getApplication();
		UserUtils.login(context, "13800000000", "wrong", "default", recorder());
		assertTrue(waitFor(() -> !messages.isEmpty()));
		// A refusal arrives as what 1, with the reason in obj.
		assertEquals(1, messages.get(0).what);
		assertEquals("noUser", messages.get(0).obj);
		assertTrue(!UserUtils.isLogin(context));
	}

	/** Until closed, every SOAP call of the app is answered with this text instead of the stand-in's answer. */
	public static AutoCloseable answerEveryCall(String text) throws IOException {
		// Port 0 takes any free port; it is read back below to set the proxy.
		HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		fake.createContext("/", ex -> {
			// The reply element is named after the first ns1-prefixed element of the request. For
			// example, a body containing <ns1:login gets
			// <loginResponse><return>text</return></loginResponse>. With no match the element is
			// just Response.
			Matcher m = Pattern.compile("<ns1:(\\w+)").matcher(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String r = (m.find() ? m.group(1) : "") + "Response";
			// text is inserted without XML escaping, so callers must pass text that contains no
			// markup characters.
			byte[] out = ("<Envelope><Body><" + r + "><return>" + text + "</return></" + r + "></Body></Envelope>").getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, so replies in Chinese are sized correctly.
			ex.sendResponseHeaders(200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		fake.start();
		System.setProperty("http.proxyPort", String.valueOf(fake.getAddress().getPort()));
		return () -> {
			fake.stop(0);
			server.useAsProxy();
		};
	}

	@Test
	public void aLoginReplyWithoutTheUsersFieldsIsAFailureAndLogsNoOneIn() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The reply carries only a token and none of the user's fields.
		try (AutoCloseable fake = answerEveryCall("{\"accessToken\":\"t1\"}")) {
			UserUtils.login(context, "13800000000", "123456", "default", recorder());
			assertTrue(waitFor(() -> !messages.isEmpty()));
		}
		// This is checked after the close, when the shared server serves again. The login must
		// still be reported as a failure and leave no user logged in.
		assertEquals(1, messages.get(0).what);
		assertFalse(UserUtils.isLogin(context));
	}

	@Test
	public void childLabelsComeThroughTheWebservice() throws Exception {
		// The answer is JSON whose data array is expected to hold three child labels, the first
		// with the id mr-meibai.
		String answer = Webservice.getRemoteInfo("getChildrenLabels",
				"{\"labelId\":\"" + Constant.meirongLabelId + "\"}");
		JSONObject json = new JSONObject(answer);
		assertEquals(3, json.getJSONArray("data").length());
		assertEquals("mr-meibai", json.getJSONArray("data").getJSONObject(0).getString("labelId"));
	}
}
