// Stand-in for ShareSDK's Platform (a third-party sign-in service that can't be reached):
// showUser authorizes at once with the platform's one fixed account and reports it to the
// listener on the main thread; after a test's cancelNext(), the next showUser is cancelled instead.
package cn.sharesdk.framework;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public class Platform {

	/** The action reported for a showUser call. */
	static final int ACTION_USER_INFOR = 8;

	private final String name;
	private final PlatformDb db = new PlatformDb();
	private PlatformActionListener listener;
	private boolean valid = false;
	private static boolean cancelNext;

	/** For tests: the user cancels the next authorization, of whichever platform. */
	public static void cancelNext() {
		cancelNext = true;
	}

	protected Platform(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public PlatformDb getDb() {
		return db;
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		this.listener = listener;
	}

	public boolean isValid() {
		return valid;
	}

	public void removeAccount() {
		valid = false;
		db.clear();
	}

	/**
	 * Authorizes with the fixed account and completes with its profile. The account argument is
	 * not used.
	 */
	public void showUser(String account) {
		final boolean cancel = cancelNext;
		cancelNext = false;
		valid = true;
		db.fill(name.toLowerCase() + "_standin_0001", name + " user",
				"http://www.service-host.example/images/" + name + ".png");
		final HashMap<String, Object> res = new HashMap<String, Object>();
		res.put("id", db.getUserId());
		res.put("nickname", db.getUserName());
		res.put("icon", db.getUserIcon());
		final PlatformActionListener target = listener;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (target != null && cancel) {
					target.onCancel(Platform.this, ACTION_USER_INFOR);
				} else if (target != null) {
					target.onComplete(Platform.this, ACTION_USER_INFOR, res);
				}
			}
		});
	}
}
