package cn.pribetia.tcm.cosmetology;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StandInServer;

/**
 * Runs each test class against a freshly started stand-in server, which every http:// URL of the
 * app reaches through the JVM's proxy settings.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class StandInTestBase {
	protected static StandInServer server;

	@BeforeClass
	public static void startServer() {
		server = StandInServer.start(0);
		server.useAsProxy();
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Runs what worker threads post to the main looper until the condition holds (at most 10 s);
	 * returns whether it held.
	 */
	protected static boolean waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Logs in through the app's UserUtils.login; returns its handler's what (0 logged in, 1 refused). */
	protected static int login(String userName, String password) {
		final int[] what = {-1};
		UserUtils.login(RuntimeEnvironment.getApplication(), userName, password, "default",
				new Handler(Looper.getMainLooper()) {
					@Override
					public void handleMessage(Message msg) {
						what[0] = msg.what;
					}
				});
		Assert.assertTrue(waitFor(() -> what[0] >= 0));
		return what[0];
	}

	/** The view in the tree that shows exactly this text, a clickable one first. */
	protected static View withText(View root, String text) {
		View found = withText(root, text, true);
		return found != null ? found : withText(root, text, false);
	}

	private static View withText(View v, String text, boolean clickable) {
		if (v instanceof TextView && (!clickable || v.isClickable()) && text.contentEquals(((TextView) v).getText())) {
			return v;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = withText(((ViewGroup) v).getChildAt(i), text, clickable);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks the view of the activity that shows this text, and runs what the click posts. */
	protected static void click(Activity a, String text) {
		View v = withText(a.getWindow().getDecorView(), text);
		Assert.assertTrue(text, v != null && v.performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}
}
