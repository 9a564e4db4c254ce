package cn.pribetia.tcm.cosmetology.fragment;

import android.app.Fragment;

public class HeartRateCheckFragment extends Fragment {
}
