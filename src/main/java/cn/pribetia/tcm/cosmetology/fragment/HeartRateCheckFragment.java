/*
 * Runs one heart-rate measurement per visit. onResume opens the camera with its torch and streams
 * preview frames into a fresh HeartRateMeter. The meter calls back through CameraCallBack to draw
 * the pulse curve and the spectrum, show the running rate and drive the wave animation, while each
 * frame also advances the progress arc. When the final rate is reported, the camera is released
 * and the result activity starts. onPause also releases the camera, so leaving the page ends the
 * measurement and returning starts a new one.
 */
package cn.pribetia.tcm.cosmetology.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.IOException;
import java.util.List;

import cn.pribetia.tcm.cosmetology.activity.HeartRateResultActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.inter.CameraCallBack;
import cn.pribetia.tcm.cosmetology.util.HeartRateMeter;
import cn.pribetia.tcm.cosmetology.view.ArcView;
import cn.pribetia.tcm.cosmetology.view.CameraPaint;
import cn.pribetia.tcm.cosmetology.view.CardioView;
import cn.pribetia.tcm.cosmetology.view.HeartWaveView;

/**
 * 心率测量：reads the camera's preview frames into a HeartRateMeter, shows its curves, rate and
 * progress, and opens HeartRateResultActivity with the final rate.
 */
public class HeartRateCheckFragment extends Fragment implements CameraCallBack, Camera.PreviewCallback {
	/**
	 * Null whenever no camera is held; stopCamera tests it, so a second release does nothing.
	 */
	Camera camera;
	private HeartRateMeter meter;
	private CameraPaint cameraPaint;
	private ArcView arcView;
	private HeartWaveView heartWaveView;
	private CardioView cardioView, fftView;
	private TextView heartRateText;
	/**
	 * Preview frame size, read once in onResume; onPreviewFrame passes it to the meter to index
	 * the NV21 buffer.
	 */
	private int width, height;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_heart_rate_check, container, false);
		arcView = (ArcView) v.findViewById(R.id.arcView);
		heartWaveView = (HeartWaveView) v.findViewById(R.id.heartWaveView);
		cardioView = (CardioView) v.findViewById(R.id.cardioView);
		fftView = (CardioView) v.findViewById(R.id.fftView);
		heartRateText = (TextView) v.findViewById(R.id.heartRateText);
		cameraPaint = new CameraPaint(getActivity());
		((ViewGroup) v.findViewById(R.id.cameraLayout)).addView(cameraPaint);
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A new meter on each resume drops any samples from an earlier, interrupted run.
		meter = new HeartRateMeter(this);
		camera = Camera.open();
		// Read before the preview starts, so width and height are already set when the first
		// onPreviewFrame arrives.
		Camera.Size size = camera.getParameters().getPreviewSize();
		width = size.width;
		height = size.height;
		try {
			camera.setPreviewDisplay(cameraPaint.getHolder());
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.setPreviewCallback(this);
		camera.startPreview();
		setTorch(true);
	}

	@Override
	public void onPause() {
		super.onPause();
		stopCamera();
		heartWaveView.stopAnim();
	}

	/**
	 * Runs from both callbackUpdateFinalHeartrate and onPause. The torch goes off and the frame
	 * callback is cleared before release, so no frame reaches the meter after the camera is gone.
	 */
	private void stopCamera() {
		if (camera != null) {
			setTorch(false);
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/** Lights the finger held over the lens while measuring, where the camera has a torch. */
	private void setTorch(boolean on) {
		Camera.Parameters parameters = camera.getParameters();
		List<String> modes = parameters.getSupportedFlashModes();
		if (modes != null && modes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
			parameters.setFlashMode(on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF);
			camera.setParameters(parameters);
		}
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		meter.onFrame(data, width, height, SystemClock.elapsedRealtime());
		// The value rises from 270 by 3.6 per percent: progress 25 gives 270 + 9000/100 = 360 and
		// progress 100 gives 630. Integer division drops fractions, so progress 1 gives 273.
		arcView.setDegreeTo(270 + meter.getProgress() * 360 / 100);
		arcView.invalidate();
	}

	@Override
	public void callbackUpdateRealTimeCurve(float[] fRealTimeCurve, int iSampleCnt) {
		cardioView.updateVisualizer(fRealTimeCurve);
	}

	@Override
	public void callbackUpdateFFTCurve(float[] fFFTCurve, int iFreCnt) {
		fftView.updateVisualizer(fFFTCurve);
	}

	@Override
	public void callbackUpdateHeartrate(int iHeartrate) {
		heartRateText.setText(String.valueOf(iHeartrate));
		heartWaveView.setFrequency(iHeartrate);
	}

	@Override
	public void callbackRunningStatusChanged(boolean bRunning, boolean bFinished) {
		if (bRunning) {
			heartWaveView.startAnim();
		} else {
			heartWaveView.stopAnim();
		}
	}

	@Override
	public void callbackUpdateFinalHeartrate(int iHeartrate) {
		// Releases the camera first, so no more frames arrive while the result activity opens.
		stopCamera();
		heartRateText.setText(String.valueOf(iHeartrate));
		Intent intent = new Intent(getActivity(), HeartRateResultActivity.class);
		// The rate travels as a String extra under the key "result".
		intent.putExtra("result", String.valueOf(iHeartrate));
		// the activity's onActivityResult brings the start page back
		getActivity().startActivityForResult(intent, 0);
	}
}
