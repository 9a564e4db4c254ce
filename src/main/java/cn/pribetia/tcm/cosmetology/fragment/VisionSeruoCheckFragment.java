/*
 * Shows a two-answer question as two tappable rows and a commit control. Tapping a row stores 1 or
 * 2 in mAnswer and redraws the check marks on both rows. Commit shows a toast when nothing is
 * chosen, and otherwise opens VisionSeruoResultActivity with the answer. On return the choice is
 * reset to 0 and both rows are drawn unchecked.
 */
package cn.pribetia.tcm.cosmetology.fragment;

import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.VisionSeruoResultActivity;

public class VisionSeruoCheckFragment extends Fragment  implements View.OnClickListener{

	private TextView mCommit;
	
	private TextView mRadio1;
	private TextView mRadio2;
	
	/**
	 * 0 means nothing is chosen, and 1 and 2 match answer_1 and answer_2; the commit branch of
	 * onClick refuses to submit while this is 0.
	 */
	public int mAnswer = 0;
	
	private boolean mbShowResult = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.activity_vision_seruo_check, container,
				false);	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The views are looked up through the activity, so the inflated layout must already be
		// attached to the activity's view tree when this runs.
		mCommit = (TextView) getActivity().findViewById(R.id.commit);
		mCommit.setClickable(true);
		mCommit.setOnClickListener(this);
		
		mRadio1 = (TextView) getActivity().findViewById(R.id.answer_1);
		mRadio1.setClickable(true);
		mRadio1.setOnClickListener(this);
		
		mRadio2 = (TextView) getActivity().findViewById(R.id.answer_2);
		mRadio2.setClickable(true);
		mRadio2.setOnClickListener(this);
		
		super.onActivityCreated(savedInstanceState);
	}

	   public void updateRadioGrp()
	    {	
			Drawable  drawable = getActivity().getResources().getDrawable(R.drawable.checkbox_red_select_35);
			// setCompoundDrawables draws nothing unless bounds are set, so each drawable is sized
			// to its own minimum width and height.
			drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
			Drawable drawable1 = getActivity().getResources().getDrawable(R.drawable.checkbox_red_unselect);
			drawable1.setBounds(0, 0, drawable1.getMinimumWidth(), drawable1.getMinimumHeight());
			// For 1 or 2, exactly one row gets the selected mark; any other value, such as the 0
			// set on return, clears both rows.
			if (mAnswer == 1)
			{
				mRadio1.setCompoundDrawables(drawable, null, null, null);
				mRadio2.setCompoundDrawables(drawable1, null, null, null);
			}
			else if (mAnswer == 2)
			{
				mRadio2.setCompoundDrawables(drawable, null, null, null);
				mRadio1.setCompoundDrawables(drawable1, null, null, null);
			}
			else
			{
				mRadio1.setCompoundDrawables(drawable1, null, null, null);
				mRadio2.setCompoundDrawables(drawable1, null, null, null);
			}
	    }
	    
		@Override
		public void onClick(View v) {
			switch (v.getId()){
			case R.id.answer_1:
				mAnswer = 1;
				updateRadioGrp();
				break;
			case R.id.answer_2:
				mAnswer = 2;
				updateRadioGrp();
				break;
			case R.id.commit:
			{
				if (mAnswer == 0)
				{
					Toast.makeText(getActivity(), "请选择选项", Toast.LENGTH_SHORT).show();
					return;
				}
				
				Intent intent = new Intent();		                
	            Bundle mBundle = new Bundle();			                
	            // The result screen reads the choice under the key "visionSeruoResult".
	            mBundle.putInt("visionSeruoResult", mAnswer);  
	            intent.putExtras(mBundle);
	            intent.setClass(getActivity(),VisionSeruoResultActivity.class);
	            
	            startActivityForResult(intent, 0);   
                break;
		     }
			default:
				break;
			}
		}	
	    
	    @Override
	    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    	// The choice is cleared whatever result code comes back, so the question always starts
	    	// fresh.
	    	mAnswer = 0;
	    	updateRadioGrp();
	    	super.onActivityResult(requestCode, resultCode, data);
	    }
}
