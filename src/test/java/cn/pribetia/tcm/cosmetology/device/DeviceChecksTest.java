/*
 * Robolectric tests for the device checks: heart rate from camera preview frames, the heart-wave
 * animation, breathing strength from a microphone service, and a pedometer driven by accelerometer
 * events. Synthetic input goes in through shadows: YUV frames through the camera preview callback,
 * fixed byte levels through a replaced AudioRecord source, and alternating sensor events through
 * the SensorManager shadow. idleFor advances the main looper's clock, while real-time waits
 * (Thread.sleep, waitFor) are used where the code under test runs on other threads or reads the
 * wall clock. Most checks end on a result screen or a points award, checked through
 * UserUtils.getUserScore and AppScoreUtil's per-type counts.
 */
package cn.pribetia.tcm.cosmetology.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import cn.pribetia.tcm.cosmetology.StandInTestBase;
import cn.pribetia.tcm.cosmetology.activity.BreathingCheckActivity;
import cn.pribetia.tcm.cosmetology.activity.BreathingResultActivity;
import cn.pribetia.tcm.cosmetology.activity.HeartRateCheckActivity;
import cn.pribetia.tcm.cosmetology.activity.HeartRatePrincipleActivity;
import cn.pribetia.tcm.cosmetology.activity.HeartRateResultActivity;
import cn.pribetia.tcm.cosmetology.activity.PedometerActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.db.PedometerDB;
import cn.pribetia.tcm.cosmetology.entity.Step;
import cn.pribetia.tcm.cosmetology.service.VCMicService;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.view.HeartWaveView;

/** The device checks, with Robolectric's camera, microphone and accelerometer feeding them. */
public class DeviceChecksTest extends StandInTestBase {
	private final Application app = RuntimeEnvironment.getApplication();

	private static void idleFor(long ms) {
		// Runs the main-looper tasks that fall due within ms of simulated time and moves the
		// shadow SystemClock forward by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void heartRateCheckReadsThePulseFromCameraFrames() {
		assertEquals(0, login("13800000000", "123456"));
		HeartRateCheckActivity activity = Robolectric.buildActivity(HeartRateCheckActivity.class).setup().get();
		click(activity, "测量原理");
		assertEquals(HeartRatePrincipleActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The flash modes are set through a camera that is opened and released before 开始测量 opens
		// the camera for the check.
		Camera phone = Camera.open(); // this phone's camera has a torch
		shadowOf(phone.getParameters()).setSupportedFlashModes(Camera.Parameters.FLASH_MODE_OFF, Camera.Parameters.FLASH_MODE_TORCH);
		phone.release();
		click(activity, "开始测量");
		// The camera the check uses is read by reflection from the fragment in id_content.
		Camera camera = ReflectionHelpers.getField(activity.getFragmentManager().findFragmentById(R.id.id_content), "camera");
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		Camera.Size size = camera.getParameters().getPreviewSize();
		// A preview frame holds width*height luma bytes followed by half as many chroma bytes,
		// hence 3/2; for 640x480 that is 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2];
		// a finger over the lens: red level 200 +- 20 beating 72 times a minute, 30 frames a second
		for (int i = 0; i < 400 && shadowOf(activity).peekNextStartedActivity() == null; i++) {
			// 72 beats a minute is 1.2 Hz. Time comes from SystemClock.elapsedRealtime, which
			// idleFor(33) advances, so there are about 30 frames per simulated second.
			double red = 200 + 20 * Math.sin(2 * Math.PI * 72 * SystemClock.elapsedRealtime() / 60000.0);
			Arrays.fill(frame, 0, size.width * size.height, (byte) 100);
			// Luma is set to 100 and every chroma byte to the V that gives this red under R =
			// 1.164(Y-16) + 1.596(V-128). For red 200: (200 - 97.776) / 1.596 ≈ 64, so V ≈ 192.
			Arrays.fill(frame, size.width * size.height, frame.length, (byte) Math.round(128 + (red - 1.164 * 84) / 1.596));
			shadowOf(camera).invokePreviewCallback(frame);
			idleFor(33);
		}
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(HeartRateResultActivity.class.getName(), result.getComponent().getClassName());
		// The torch must be off again once the result opens.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		// A delta of 2 accepts any reading from 70 to 74.
		assertEquals(72, Integer.parseInt(result.getStringExtra("result")), 2);

		int score = UserUtils.getUserScore(app);
		HeartRateResultActivity resultScreen = Robolectric.buildActivity(HeartRateResultActivity.class, result).setup().get();
		click(resultScreen, "领取积分");
		assertTrue(waitFor(() -> UserUtils.getUserScore(app) == score + 5));
		// After claiming, the button is hidden and HEART_RATE_CHECK has been counted once.
		assertEquals(View.GONE, resultScreen.findViewById(R.id.btnGetScore).getVisibility());
		assertEquals(1, AppScoreUtil.getTimesByType(AppScoreUtil.HEART_RATE_CHECK, app));
	}

	@Test
	public void heartWaveMovesWhileMeasuringAndStopsTickingWhenItsScreenCloses() {
		ActivityController<HeartRateCheckActivity> controller = Robolectric.buildActivity(HeartRateCheckActivity.class).setup();
		click(controller.get(), "开始测量");
		HeartWaveView wave = controller.get().findViewById(R.id.heartWaveView);
		// mOffset is read before startAnim, and 100 ms of looper time must move it.
		int offset = ReflectionHelpers.getField(wave, "mOffset");
		wave.startAnim();
		idleFor(100);
		assertNotEquals(offset, (int) ReflectionHelpers.getField(wave, "mOffset"));
		controller.pause().stop().destroy();
		// Once the screen is destroyed the wave's handler must have no pending messages or
		// callbacks. hasMessagesOrCallbacks is called by reflection.
		assertEquals(false, ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(wave, "mHandler"), "hasMessagesOrCallbacks"));
	}

	@Test
	public void breathingScoreClimbsWhileBlowingAndEndsAfterASecondOfQuiet() {
		assertEquals(0, login("13800000000", "123456"));
		AtomicInteger loudReads = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				// Each read takes one from the counter. While it was positive the buffer is filled
				// with 100, otherwise with 0, so setting it to 5 gives five loud reads followed by
				// silence.
				Arrays.fill(data, offset, offset + size, (byte) (loudReads.getAndDecrement() > 0 ? 100 : 0));
				try {
					Thread.sleep(5); // a blocking read, as from a microphone
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		// The service is created here and its binder registered, so the activity's bindService
		// connects to this instance.
		VCMicService service = Robolectric.buildService(VCMicService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, VCMicService.class),
				service.onBind(new Intent(app, VCMicService.class)));
		ActivityController<BreathingCheckActivity> breathing = Robolectric.buildActivity(BreathingCheckActivity.class).setup();
		BreathingCheckActivity activity = breathing.get();
		TextView shown = activity.findViewById(R.id.text_scroe);
		// each loud read (byte level 100) adds 100 - 33
		loudReads.set(5);
		assertTrue(waitFor(() -> "335".contentEquals(shown.getText())));
		loudReads.set(5);
		assertTrue(waitFor(() -> "670".contentEquals(shown.getText())));
		// then quiet: after a second of it (wall clock) the result opens
		assertTrue(waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent result = shadowOf(activity).getNextStartedActivity();
		assertEquals(BreathingResultActivity.class.getName(), result.getComponent().getClassName());
		// The score travels to the result screen as an int extra.
		assertEquals(670, result.getIntExtra("score", 0));
		// Pauses the check screen, as the result screen covering it would.
		breathing.pause();

		int score = UserUtils.getUserScore(app);
		BreathingResultActivity resultScreen = Robolectric.buildActivity(BreathingResultActivity.class, result).setup().get();
		assertEquals("670", ((TextView) resultScreen.findViewById(R.id.heartResult)).getText().toString());
		click(resultScreen, "分享");
		assertTrue(waitFor(() -> UserUtils.getUserScore(app) == score + 5));
		assertEquals("分享肺活量检测结果，积分+5", ShadowToast.getTextOfLatestToast());

		// leaving stops the score refresher; back from the result screen it binds and refreshes once
		assertTrue(waitFor(() -> refreshers() == 0));
		// Delivering the result back and resuming binds the service once, and pausing unbinds it.
		shadowOf(activity).receiveResult(result, Activity.RESULT_OK, null);
		breathing.resume();
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
		breathing.pause();
		assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
		assertTrue(waitFor(() -> refreshers() == 0));
	}

	/** The live threads running BreathingCheckActivity's score refresher. */
	private static long refreshers() {
		// Counts live threads with any stack frame in an inner or anonymous class of
		// BreathingCheckActivity (class name prefix plus $), whatever that class does.
		return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
				.anyMatch(frame -> frame.getClassName().startsWith(BreathingCheckActivity.class.getName() + "$"))).count();
	}

	@Test
	public void pedometerCountsWalkingKeepsTheDayAndEarnsPointsPerThousand() throws InterruptedException {
		assertEquals(0, login("13800000000", "123456"));
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		// Registers an accelerometer with the shadow SensorManager so the pedometer has a sensor
		// to listen to.
		shadowOf(sensorManager).addSensor(accelerometer);
		// Day keys are yyyyMMdd in the default time zone. Today's row is seeded at 995 so that the
		// walk crosses 1000.
		String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
		PedometerDB.getInstance(app).updateStep(new Step(today, 995));
		int score = UserUtils.getUserScore(app);
		ActivityController<PedometerActivity> controller = Robolectric.buildActivity(PedometerActivity.class).setup();
		TextView steps = controller.get().findViewById(R.id.stepsText);
		assertEquals("995", steps.getText().toString());
		// walking: the vertical axis swings 6 m/s2 around gravity, a half step every 250 ms
		// (StepDetector times steps with the wall clock, so the test waits in real time too)
		walk(sensorManager, accelerometer, 20);
		// Twenty half steps take the count from 995 to 1003. Passing 1000 earns 1 point and one
		// SPORT record, and notification 123456789 shows the new total.
		assertEquals("1003", steps.getText().toString());
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("您今天已经走了1003步", shadowOf(shadowOf(nm).getNotification(123456789)).getContentText().toString());
		assertTrue(waitFor(() -> UserUtils.getUserScore(app) == score + 1));
		assertEquals(1, AppScoreUtil.getTimesByType(AppScoreUtil.SPORT, app));

		controller.pause().stop().destroy();
		// After destroy, the database holds 1003 for today and a reopened screen shows it.
		assertEquals(1003, PedometerDB.getInstance(app).loadSteps(today).getNumber());
		PedometerActivity reopened = Robolectric.buildActivity(PedometerActivity.class).setup().get();
		assertEquals("1003", ((TextView) reopened.findViewById(R.id.stepsText)).getText().toString());
	}

	@Test
	public void pedometerStartsANewDayFromZeroAtMidnight() throws InterruptedException {
		SensorManager sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensorManager).addSensor(accelerometer);
		// The default zone is saved so the finally block can restore it for other tests.
		TimeZone zone = TimeZone.getDefault();
		try {
			// the same instant is a day apart in these two zones: moving from one to the other passes midnight
			TimeZone.setDefault(TimeZone.getTimeZone("GMT-12:00"));
			String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
			PedometerDB.getInstance(app).updateStep(new Step(day, 995));
			ActivityController<PedometerActivity> controller = Robolectric.buildActivity(PedometerActivity.class).setup();
			// These 8 half steps land on the first day, raising it from 995 to 997.
			walk(sensorManager, accelerometer, 8);
			TimeZone.setDefault(TimeZone.getTimeZone("GMT+12:00"));
			String nextDay = new SimpleDateFormat("yyyyMMdd").format(new Date());
			// After the switch to GMT+12, a new-day row at 0 is seeded, and the next 8 half steps
			// leave 4 on it.
			PedometerDB.getInstance(app).updateStep(new Step(nextDay, 0)); // no steps yet that day
			walk(sensorManager, accelerometer, 8);
			TextView steps = controller.get().findViewById(R.id.stepsText);
			assertEquals("4", steps.getText().toString());
			controller.pause().stop().destroy();
			assertEquals(997, PedometerDB.getInstance(app).loadSteps(day).getNumber());
			assertEquals(4, PedometerDB.getInstance(app).loadSteps(nextDay).getNumber());
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** Walking, as described in the first pedometer test. */
	private static void walk(SensorManager sensorManager, Sensor accelerometer, int halfSteps) throws InterruptedException {
		for (int i = 0; i < halfSteps; i++) {
			// The y value alternates between gravity plus 6 and gravity minus 6, with x and z at
			// 0.
			shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
					.setValues(new float[] { 0, SensorManager.STANDARD_GRAVITY + (i % 2 == 0 ? 6 : -6), 0 }).build());
			Thread.sleep(250);
			// After the real sleep, the looper is also moved on 250 ms so that main-looper work
			// posted after the event runs.
			idleFor(250);
		}
	}
}
