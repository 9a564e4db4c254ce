/*
 * Hosts three check screens in one content area and switches among them with three tab labels.
 * onCreate binds the labels and six indicator lines, then shows the first screen. Each tap goes
 * through onClick, which creates that tab's fragment on first use and reuses it afterwards,
 * replaces the content with it, and moves the visible indicator through setRedLine. The three
 * fragment fields are the shared state that keeps one instance per tab.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.fragment.VisionCheckFragment;
import cn.pribetia.tcm.cosmetology.fragment.VisionColorCheckFragment;
import cn.pribetia.tcm.cosmetology.fragment.VisionSeruoCheckFragment;

public class VisionCheckActivity extends Activity implements View.OnClickListener{
    View visionRedLine;
    View visionLine;
    View colorRedLine;
    View colorLine;
    View seruoRedLine;
    View seruoLine;
    TextView tvVisionCheck;
    TextView tvVisionColorCheck;
    TextView tvVisionSeruoCheck;
    
    private VisionCheckFragment visionCheckFragment = null;
    VisionColorCheckFragment visionColorCheckFragment = null;
    VisionSeruoCheckFragment visionSeruoCheckFragment = null;
    /**
     * Built in onCreate with a waiting message; the dismiss calls below still check it for null.
     */
    ProgressDialog progressDialog;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setContentView(R.layout.activity_vision_check_main);
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("正在操作，请稍后...");
		
		visionRedLine = findViewById(R.id.visionRedLine);
		visionLine = findViewById(R.id.visionLine);
		colorRedLine = findViewById(R.id.colorRedLine);
		colorLine = findViewById(R.id.colorLine);
		seruoRedLine = findViewById(R.id.seruoRedLine);
		seruoLine = findViewById(R.id.seruoLine);
		
		tvVisionCheck = (TextView)findViewById(R.id.tv_vision_check);
		tvVisionCheck.setOnClickListener(this);
		tvVisionColorCheck = (TextView)findViewById(R.id.tv_vision_color_check);
		tvVisionColorCheck.setOnClickListener(this);
		tvVisionSeruoCheck = (TextView)findViewById(R.id.tv_vision_seruo_check);
		tvVisionSeruoCheck.setOnClickListener(this);
		
		// Must run after the six indicator views are bound, because setRedLine touches every one
		// of them.
		setDefaultFragment();
	}
	
    /**
     * Stores the first tab's fragment in visionCheckFragment, so a later tap on that tab reuses
     * this instance instead of building a second one.
     */
    private void setDefaultFragment()
    {
        setRedLine(visionRedLine);
    	FragmentManager fm = getFragmentManager();  
    	FragmentTransaction transaction = fm.beginTransaction();  
        visionCheckFragment = new VisionCheckFragment();
        transaction.replace(R.id.id_content, visionCheckFragment);
        transaction.commit();
    }
    
	public void goBack(View v){
		finish();
	}
	
	/**
	 * Dismisses the waiting dialog if it exists, then shows err as a long toast.
	 */
	void hideDilogAndShowError(String err){
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		Toast.makeText(this, err, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(progressDialog != null){
			progressDialog.dismiss();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
    	FragmentManager fm = getFragmentManager();  
    	FragmentTransaction transaction = fm.beginTransaction();  
	    System.out.println(v.getId());
	      switch (v.getId())     
	      {     
	      	case R.id.tv_vision_check:
			      // Each branch builds its fragment only when the field is still null, so
			      // switching back and forth shows the same instance again.
			      if (visionCheckFragment == null)     
			        {     
			    	  visionCheckFragment = new VisionCheckFragment();     
			        }     
			        setRedLine(visionRedLine);
			        transaction.replace(R.id.id_content, visionCheckFragment);
	      		break;
	      	case R.id.tv_vision_color_check:
			      if (visionColorCheckFragment == null)     
			        {     
			    	  visionColorCheckFragment = new VisionColorCheckFragment();     
			        }     
			        setRedLine(colorRedLine);
			        transaction.replace(R.id.id_content, visionColorCheckFragment);
	      		break;
	      	case R.id.tv_vision_seruo_check:
			      if (visionSeruoCheckFragment == null)     
			        {     
			    	  visionSeruoCheckFragment = new VisionSeruoCheckFragment();     
			        }     
			        setRedLine(seruoRedLine);
			        transaction.replace(R.id.id_content, visionSeruoCheckFragment);
	      		break;
	      default:
	    	  break;
	      }
	      transaction.commit();
	}
	
    
    /**
     * Hides all six lines, grey ones included, and then shows only v; for example, passing
     * colorRedLine leaves that one red line as the only visible indicator.
     */
    void setRedLine(View v){
        visionRedLine.setVisibility(View.GONE);
        visionLine.setVisibility(View.GONE);
        colorRedLine.setVisibility(View.GONE);
        colorLine.setVisibility(View.GONE);
        seruoRedLine.setVisibility(View.GONE);
        seruoLine.setVisibility(View.GONE);
        v.setVisibility(View.VISIBLE);
    }
}
