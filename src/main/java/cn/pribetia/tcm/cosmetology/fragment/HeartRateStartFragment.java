/*
 * Inflates the start layout without attaching it to the container and keeps no state. No click
 * handling is set up in this class, so the start action is reached through the layout and its
 * activity.
 */
package cn.pribetia.tcm.cosmetology.fragment;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.pribetia.tcm.cosmetology.activity.R;

/**
 * 心率检测开始页：开始测量 calls the activity's startCheck.
 */
public class HeartRateStartFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_heart_rate_start, container, false);
	}
}
