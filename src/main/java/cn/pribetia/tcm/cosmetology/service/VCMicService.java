/*
 * Records the microphone while a client is bound and turns loud sound into a running score stored
 * in MyApp. Each bind starts a thread that reads 8 kHz mono 16-bit audio, averages the absolute
 * byte values of each read, and adds to the score whenever that average reaches 40. After a loud
 * stretch, once more than a second passes without loud input and the score is above 500, the
 * thread sends message 1 to the handler from setUihandler, if one is set, and stops. Unbinding
 * stops and joins the thread, releases the recorder and resets the score to 0.
 */
package cn.pribetia.tcm.cosmetology.service;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import cn.pribetia.tcm.cosmetology.application.MyApp;

public class VCMicService extends Service {

	private final IBinder binder = new MyBinder();

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind starts a new thread running the same runnable on the recorder created in
		// onCreate.
		ar_isruning = true;
		recordThread = new Thread(mRunnable);
		recordThread.start();
		System.out.println("------service onbind");
		if (audioRecord != null) {
			System.out.println("audioRecord!=null");
		}
		return binder;

	}

	public VCMicService() {

	}

	/**
	 * Binder handed to clients so they can reach this service.
	 */
	public class MyBinder extends Binder {
		public VCMicService getService() {
			return VCMicService.this;
		}
	}

	/**
	 * Receives message 1 when the sound ends; without it the loop keeps reading past that point.
	 */
	private Handler uihandler;

	public Handler getUihandler() {
		return uihandler;
	}

	public void setUihandler(Handler uihandler) {
		this.uihandler = uihandler;
	}

	int frequency = 8000;
	int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
	int audioSource = MediaRecorder.AudioSource.MIC;

	Handler handler;
	Runnable mRunnable;
	Thread recordThread;
	long lastSoundTime;
	long quietTime;
	/**
	 * volatile so the recording thread sees changes made from onUnbind.
	 */
	volatile boolean ar_isruning = false;

	@Override
	public void onCreate() {
		super.onCreate();
		// The smallest buffer the device allows for this format; each read fills at most this many
		// bytes.
		recsize = AudioRecord.getMinBufferSize(frequency,
				channelConfiguration, audioEncoding);
		audioRecord = new AudioRecord(audioSource, frequency,
				channelConfiguration, audioEncoding, recsize);
		buffer = new byte[recsize];
		handler = new Handler();
		mRunnable = new recordRunnable();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}

	byte buffer[];
	AudioRecord audioRecord;
	int recsize;

	class recordRunnable implements Runnable {
		@Override
		public void run() {
			audioRecord.startRecording();
			int recCount = 0;
			while (ar_isruning) {
				int bufferReadResult = audioRecord.read(buffer, 0, recsize);
				// A zero or negative read result ends the loop.
				if (bufferReadResult < 1) {
					break;
				}
				byte[] tmpBuf = new byte[bufferReadResult];
				// 累加 buffer 中各字节的绝对值
				int sum = 0;
				for (int i = 0; i < bufferReadResult; i++) {
					// Sums raw bytes rather than 16-bit samples, so each value counts from 0 to
					// 128; bytes 50 and -30 give an average of 40.
					sum += Math.abs(buffer[i]);
				}
				// 绝对值之和除以数据长度，得到平均音量。
				int avgVolume = sum / bufferReadResult;
				if (avgVolume >= 40) {
					// Adds avg-33 while the count is at most 3800 and avg-37 above it; e.g. an
					// average of 50 adds 17, then 13.
					if (recCount > 3800) {
						recCount += avgVolume - 37;
					} else {
						recCount += avgVolume - 33;
					}
					MyApp.getInstance().setScroe(recCount);
					isFirstRun = false;
					lastSoundTime = System.currentTimeMillis();
				} else {
					quietTime = System.currentTimeMillis();
					// Needs more than a second since the last loud read and a score above 500; the
					// local count then restarts at 0.
					if (quietTime - lastSoundTime > 1000
							&& MyApp.getInstance().getScroe() > 500) {

						recCount = 0;
						// The end is reported and the loop stopped only after at least one loud
						// read, and only if a UI handler is set.
						if (!isFirstRun) {
							if (uihandler != null) {
								uihandler.sendEmptyMessage(1);
								ar_isruning = false;
							}
						}
					}
				}

			}

		}
	}

	/**
	 * Becomes false at the first loud read.
	 */
	boolean isFirstRun = true;

	@Override
	public boolean onUnbind(Intent intent) {
		// Clears the flag and waits for the loop to end after its current read, then releases the
		// recorder and resets the shared score.
		ar_isruning = false;
		try {
			recordThread.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		audioRecord.release();
		MyApp.getInstance().setScroe(0);
		handler.removeCallbacks(mRunnable);
		System.out.println("------service unbind");
		return super.onUnbind(intent);
	}

	@Override
	public void unbindService(ServiceConnection conn) {
	}

}
