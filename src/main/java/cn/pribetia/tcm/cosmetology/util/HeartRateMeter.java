package cn.pribetia.tcm.cosmetology.util;

import java.util.ArrayList;
import java.util.List;

import cn.pribetia.tcm.cosmetology.inter.CameraCallBack;

/**
 * Measures the heart rate from camera preview frames (NV21) taken with a finger over the lens:
 * each frame's average red level makes the pulse curve, and the rate between 40 and 180 per
 * minute where the curve's spectrum peaks is the heart rate. Reports through CameraCallBack and
 * ends once the frames span MEASURE_MS.
 */
public class HeartRateMeter {
	public static final long MEASURE_MS = 8000;
	private static final int MIN_BPM = 40, MAX_BPM = 180, CURVE_NUM = 256;

	private final CameraCallBack callBack;
	private final List<Long> times = new ArrayList<Long>();
	private final List<Float> reds = new ArrayList<Float>();
	private long lastUpdate;
	private boolean finished;

	public HeartRateMeter(CameraCallBack callBack) {
		this.callBack = callBack;
	}

	/** Average red level (0..255) of an NV21 frame, one pixel of each 2x2 block. */
	public static float averageRed(byte[] nv21, int width, int height) {
		long sum = 0;
		int n = 0;
		for (int j = 0; j < height; j += 2) {
			for (int i = 0; i < width; i += 2) {
				int y = Math.max((nv21[j * width + i] & 0xff) - 16, 0);
				int v = (nv21[width * height + (j >> 1) * width + i] & 0xff) - 128;
				sum += Math.min(255, Math.max(0, (1192 * y + 1634 * v) >> 10));
				n++;
			}
		}
		return (float) sum / n;
	}

	/** Adds a frame taken at time (ms). */
	public void onFrame(byte[] nv21, int width, int height, long time) {
		if (finished) {
			return;
		}
		if (times.isEmpty()) {
			callBack.callbackRunningStatusChanged(true, false);
		}
		times.add(time);
		reds.add(averageRed(nv21, width, height));
		float mean = mean();
		float[] curve = new float[Math.min(reds.size(), CURVE_NUM)];
		for (int i = 0; i < curve.length; i++) {
			curve[i] = reds.get(reds.size() - curve.length + i) - mean;
		}
		callBack.callbackUpdateRealTimeCurve(curve, curve.length);
		long span = time - times.get(0);
		if (span >= MEASURE_MS) {
			finished = true;
			int heartRate = heartRate();
			callBack.callbackRunningStatusChanged(false, true);
			callBack.callbackUpdateFinalHeartrate(heartRate);
		} else if (span >= 3000 && time - lastUpdate >= 1000) {
			lastUpdate = time;
			callBack.callbackUpdateHeartrate(heartRate());
		}
	}

	/** Percent of the measuring time done. */
	public int getProgress() {
		return times.isEmpty() ? 0 : (int) Math.min(100, (times.get(times.size() - 1) - times.get(0)) * 100 / MEASURE_MS);
	}

	private float mean() {
		float sum = 0;
		for (float r : reds) {
			sum += r;
		}
		return sum / reds.size();
	}

	/** Power of the red curve at each rate from MIN_BPM to MAX_BPM; its peak (the beat, not a harmonic), refined between neighbours. */
	private int heartRate() {
		float mean = mean();
		float[] power = new float[MAX_BPM - MIN_BPM + 1];
		int best = 0;
		for (int b = 0; b < power.length; b++) {
			double w = 2 * Math.PI * (MIN_BPM + b) / 60000.0, re = 0, im = 0;
			for (int i = 0; i < reds.size(); i++) {
				double t = w * (times.get(i) - times.get(0));
				re += (reds.get(i) - mean) * Math.cos(t);
				im += (reds.get(i) - mean) * Math.sin(t);
			}
			power[b] = (float) (re * re + im * im);
			if (power[b] > power[best]) {
				best = b;
			}
		}
		callBack.callbackUpdateFFTCurve(power, power.length);
		// a sharp pulse's second harmonic is about as strong as its beat: take the beat then
		int half = (MIN_BPM + best) / 2 - MIN_BPM, sub = -1;
		for (int b = Math.max(half - 2, 0); b <= half + 2; b++) {
			if (sub < 0 || power[b] > power[sub]) {
				sub = b;
			}
		}
		if (sub >= 0 && power[sub] > power[best] / 2) {
			best = sub;
		}
		double shift = 0;
		if (best > 0 && best < power.length - 1) {
			double d = power[best - 1] - 2 * power[best] + power[best + 1];
			shift = d == 0 ? 0 : 0.5 * (power[best - 1] - power[best + 1]) / d;
		}
		return (int) Math.round(MIN_BPM + best + shift);
	}
}
