package cn.pribetia.tcm.cosmetology.fragment;

import android.app.Fragment;

public class HeartRateStartFragment extends Fragment {
}
