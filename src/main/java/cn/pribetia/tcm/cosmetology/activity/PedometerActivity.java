/*
 * Counts steps while the screen is open. onCreate registers StepDetector on the accelerometer and
 * starts showSteps, which redraws StepDetector's static step count every 500 ms. onDestroy
 * unregisters the detector, stops the redraw and writes the count into PedometerDB for
 * StepDetector's current day.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import cn.pribetia.tcm.cosmetology.db.PedometerDB;
import cn.pribetia.tcm.cosmetology.entity.Step;
import cn.pribetia.tcm.cosmetology.service.StepDetector;

/**
 * 运动计步：StepDetector counts on the accelerometer while the screen is open; today's steps are
 * shown and, on closing, stored for the day.
 */
public class PedometerActivity extends Activity {
	private SensorManager sensorManager;
	private StepDetector stepDetector;
	private TextView stepsText;
	private final Handler handler = new Handler();
	/**
	 * Reposts itself every 500 ms until onDestroy removes it; it only reads the count and does not
	 * change it.
	 */
	private final Runnable showSteps = new Runnable() {
		@Override
		public void run() {
			stepsText.setText(String.valueOf(StepDetector.CURRENT_SETP));
			handler.postDelayed(this, 500);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pedometer);
		stepsText = (TextView) findViewById(R.id.stepsText);
		stepDetector = new StepDetector(this);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		sensorManager.registerListener(stepDetector, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_GAME);
		handler.post(showSteps);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops both the sensor and the redraw before saving, so the count cannot change after it
		// has been stored.
		sensorManager.unregisterListener(stepDetector);
		handler.removeCallbacks(showSteps);
		PedometerDB pedometerDB = PedometerDB.getInstance(this);
		// loadSteps returns a Step of 0 when the day has no row yet. Its number is then replaced,
		// not added to, so the stored value equals the detector's current count.
		Step step = pedometerDB.loadSteps(StepDetector.CURRENT_DAY);
		step.setNumber(StepDetector.CURRENT_SETP);
		pedometerDB.updateStep(step);
	}

	public void goBack(View v) {
		finish();
	}
}
