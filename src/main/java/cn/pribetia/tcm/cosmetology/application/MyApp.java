package cn.pribetia.tcm.cosmetology.application;

import android.app.Application;

import cn.sharesdk.framework.ShareSDK;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application. Sets up the image loader and the share SDK once, and holds the breathing
 * score that VCMicService writes and BreathingCheckActivity reads.
 */
public class MyApp extends Application {

	private static MyApp instance;

	/** Written by the microphone thread, read on the UI thread. */
	private volatile int scroe = 0;

	public static MyApp getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		// The sign-in screens ask for platforms without initialising the SDK themselves.
		ShareSDK.initSDK(this);
	}

	public int getScroe() {
		return scroe;
	}

	public void setScroe(int scroe) {
		this.scroe = scroe;
	}
}
