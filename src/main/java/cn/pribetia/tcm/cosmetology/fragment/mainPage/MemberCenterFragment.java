/*
 * Shows the member page: the user's nickname, icon and score when logged in, or a login prompt
 * otherwise, and sends each row's click to the matching activity. onActivityCreated finds the
 * views in the host activity. It then fills them from UserUtils through setUserInfo and asks the
 * server for the current score through getUserScore. The icon and the score arrive from worker
 * threads and reach the views through two Handlers, setIconHandler and scoreHandler. Every child
 * activity is started with request code 0, and each return to this fragment reloads both the user
 * info and the score.
 */
package cn.pribetia.tcm.cosmetology.fragment.mainPage;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.activity.EditUserInfoActivity;
import cn.pribetia.tcm.cosmetology.activity.LoginActivity;
import cn.pribetia.tcm.cosmetology.activity.MyFavActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.ScoreExchangeActivity;
import cn.pribetia.tcm.cosmetology.activity.ScoreRuleActivity;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import de.hdodenhof.circleimageview.CircleImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberCenterFragment extends Fragment implements View.OnClickListener{
	
	ImageView iv_grzx;
	ImageView iv_jx;
	ImageView iv_zymr;
	ImageView iv_zyys;
	
	
	TextView nickName;
	RelativeLayout jfgz;
	CircleImageView userIcon;
	Button btnLogout;
	TextView score;
	RelativeLayout layoutScore;
    Bitmap bitmap;
    Handler setIconHandler;
    RelativeLayout myUserInfo;
    RelativeLayout myFav;
    RelativeLayout joinQQ;
    RelativeLayout myTask;
    /**
     * Created anew by each getUserScore call that finds the user logged in; stays null until the
     * first such call.
     */
    private ProgressDialog progressDialog;

    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	        // The views are looked up later in onActivityCreated through the activity, which works
	        // only once this inflated layout is attached to it.
	        return inflater.inflate(R.layout.activity_member_center, container, false);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are searched in the host activity's hierarchy rather than this fragment's root, so
        // the ids must be unique across the whole activity. Marks the member tab of the bottom bar
        // as selected.
        iv_grzx=(ImageView)getActivity().findViewById(R.id.iv_grzx);
        iv_grzx.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_grzx_selected));

        userIcon=(CircleImageView)getActivity().findViewById(R.id.userIcon);
        userIcon.setOnClickListener(this);
        
        nickName=(TextView)getActivity().findViewById(R.id.nickName);
        nickName.setOnClickListener(this);
        
        jfgz=(RelativeLayout)getActivity().findViewById(R.id.jfgz);
        jfgz.setOnClickListener(this);
        getActivity().findViewById(R.id.showScoreRule).setOnClickListener(this);
        score=(TextView)getActivity().findViewById(R.id.score);
        layoutScore=(RelativeLayout)getActivity().findViewById(R.id.layout_score);
        
        myFav=(RelativeLayout)getActivity().findViewById(R.id.myFav);
        joinQQ=(RelativeLayout)getActivity().findViewById(R.id.joinQQ);
        myTask=(RelativeLayout)getActivity().findViewById(R.id.myTask);
        btnLogout=(Button)getActivity().findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(this);
        
        
        myUserInfo=(RelativeLayout)getActivity().findViewById(R.id.myUserInfo);
        
        myFav.setOnClickListener(this);
        joinQQ.setOnClickListener(this);
        myTask.setOnClickListener(this);
        myUserInfo.setOnClickListener(this);
        // Bound to the main looper so the bitmap from the UserUtils loaders is set on the view
        // there; what 0 carries the Bitmap. It must exist before setUserInfo, which hands it to
        // those loaders.
        setIconHandler=new Handler(getActivity().getMainLooper()){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what==0){
                    bitmap=(Bitmap)msg.obj;
                    userIcon.setImageBitmap(bitmap);
                }
            }
        };
        // The cached score is shown first, then replaced when the server reply arrives.
        setUserInfo();
        getUserScore();
        
    }
    
    /**
     * Receives the outcome of getUserScore from its worker thread. what 0 carries the response
     * text, which is parsed and stored as an int before it is shown; a text that is no number is
     * shown as a failure. Any other what is a failure, and obj holds the response text.
     */
    Handler scoreHandler=new Handler(){
    	public void handleMessage(android.os.Message msg) {
    		if(msg.what==0){
    			try {
    				// Parsing comes first, so a non-numeric reply throws before the dialog is
    				// dismissed and the catch reports the generic failure. For example, "35"
    				// stores 35 and shows "35".
    				UserUtils.setUserScore(getActivity(), Integer.parseInt(msg.obj+""));
    				if(progressDialog!=null){
    					progressDialog.dismiss();
    				}
    				score.setText(msg.obj+"");
				} catch (Exception e) {
					hideDilogAndShowError("获取用户积分失败，"+UserUtils.getErrorDes("error"));
				}
    			
    		}else{
    			// Here obj is "auth_fail" or "error", which UserUtils maps to a readable reason.
    			hideDilogAndShowError("获取用户积分失败，"+UserUtils.getErrorDes(msg.obj+""));
    		}
    		
    	}
    	
    };
    
    
	/**
	 * The dialog exists only if getUserScore has run at least once, hence the null check. Once the
	 * user has left this page the fragment has no activity, and no toast is shown.
	 */
	void hideDilogAndShowError(String msg){
		if(progressDialog!=null){
			progressDialog.dismiss();
		}
		if(getActivity()!=null){
			Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
		}
	}
    
    public void getUserScore(){
		// Does nothing when logged out, leaving progressDialog as it was.
		if (UserUtils.isLogin(getActivity())) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setMessage("正在获取用户信息...");
			progressDialog.show();
			// The request runs off the main thread; the result goes back through scoreHandler,
			// which updates the views on its own looper.
			new Thread(new Runnable() {
				@Override
				public void run() {
					JSONObject json = new JSONObject();
					try {
						json.put("action", "getUserScore");
						json.put("userName",UserUtils.getUserName(getActivity()));
						json.put("userType",UserUtils.getUserType(getActivity()));
						json.put("token",UserUtils.getToken(getActivity()));
						// The request carries the action name plus the stored user name, type and
						// token as one JSON string.
						scoreStr = Webservice.getRemoteInfo(Constant.COMMON_METHOD,
								json.toString());
						// Only these two replies count as failures; any other text, including an
						// empty one, is passed on as a score and parsed in scoreHandler.
						if ("auth_fail".equals(scoreStr)
								|| "error".equals(scoreStr)) {
							Message msg = new Message();
							msg.what = 1;
							msg.obj = scoreStr;
							scoreHandler.sendMessage(msg);
							
						} else {
							Message msg = new Message();
							msg.what = 0;
							msg.obj = scoreStr;
							scoreHandler.sendMessage(msg);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			}).start();
		}
	}
    
    /**
     * Last raw reply from the score request, written by the worker thread.
     */
    String scoreStr="";
    
    void setUserInfo(){
        boolean isLogin=UserUtils.isLogin(getActivity());
        if(isLogin){
            String userNickName=UserUtils.getUserNickName(getActivity());
            String icon=UserUtils.getUserIcon(getActivity());
            int userScore=UserUtils.getUserScore(getActivity());
            // A blank or whitespace-only nickname shows a prompt to set one instead.
            if(!"".equals(userNickName.trim())){
            	nickName.setText(userNickName);
            }else{
            	nickName.setText("您善未设置昵称");
            }
            userIcon.setClickable(true);
            // Turned off after setOnClickListener made it clickable, so tapping the name does
            // nothing while logged in; when logged out it opens the login screen.
            nickName.setClickable(false);
            if(!"".equals(icon.trim())){
                if(icon.trim().startsWith("http://")){
                	UserUtils.setHttpBitmap(icon, setIconHandler);
                }else{
                	UserUtils.setBase64Bitmap(icon, setIconHandler);
                }
            }
            score.setText(userScore+"");
            layoutScore.setVisibility(View.VISIBLE);
            btnLogout.setVisibility(View.VISIBLE);
        }else{
        	String userNickName=UserUtils.getUserNickName(getActivity());
        	String icon=UserUtils.getUserIcon(getActivity());
        	int userScore=UserUtils.getUserScore(getActivity());
            // Logged-out state: login prompt, default icon, and score 0, with the score row and
            // logout button hidden.
            nickName.setText("请登录账号");
            nickName.setClickable(true);
            userIcon.setClickable(true);
            userIcon.setImageResource(R.drawable.ic_launcher);
            score.setText("0");
            layoutScore.setVisibility(View.GONE);
            btnLogout.setVisibility(View.GONE);
            
        }
    }
    
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	System.out.println("============");
    	// Reloads for every request and result code, so returning from login, profile edit,
    	// favorites, score exchange or the rules page refreshes the page.
    	setUserInfo();
    	getUserScore();
        super.onActivityResult(requestCode, resultCode, data);
    }

public void logout(View v){
	// Clearing preferences makes isLogin false, so setUserInfo switches to the logged-out layout.
	UserUtils.clearPreferences(getActivity());
	Toast.makeText(getActivity(),"注销成功！", Toast.LENGTH_LONG).show();
	setUserInfo();
	
}
public void showScoreRule(View v){
	Intent intent=new Intent();
	intent.setClass(getActivity(), ScoreRuleActivity.class);
	startActivityForResult(intent, 0);
}
public void login(View v){
    Intent intent=new Intent();
    intent.setClass(getActivity(), LoginActivity.class);
    startActivityForResult(intent, 0);
}
	@Override
	public void onClick(View v) {
		// Profile, task and favorites rows need a login and otherwise open LoginActivity; both
		// score-rule views open the rules page.
		switch (v.getId()) {
		case R.id.userIcon:
			if (UserUtils.isLogin(getActivity())) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), EditUserInfoActivity.class);
				startActivityForResult(intent, 0);
			} else {
				login(v);
			}
			break;
		case R.id.nickName:
			login(v);
			break;
		case R.id.myUserInfo:
			if (UserUtils.isLogin(getActivity())) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), EditUserInfoActivity.class);
				startActivityForResult(intent, 0);
			} else {
				login(v);
			}
			break;
		case R.id.myTask:
			if (UserUtils.isLogin(getActivity())) {
				Intent i = new Intent();
				i.setClass(getActivity(), ScoreExchangeActivity.class);
				startActivityForResult(i, 0);
			} else {
				login(v);
			}
			break;
		case R.id.jfgz:
			showScoreRule(v);
			break;
		case R.id.showScoreRule:
			showScoreRule(v);
			break;
		case R.id.joinQQ:
			String key="YOUR_QQ_GROUP_KEY";
			joinQQGroup(key);
			break;
		case R.id.myFav:
			if (UserUtils.isLogin(getActivity())) {
				Intent i = new Intent();
				i.setClass(getActivity(), MyFavActivity.class);
				startActivityForResult(i, 0);
			} else {
				login(v);
			}
			break;
		case R.id.btnLogout:
			logout(v);
			break;	
		}
	}
	
	public boolean joinQQGroup(String key) {
	    Intent intent = new Intent();
	    // Builds a deep link with the key appended as the last parameter of the encoded URL.
	    // startActivity throws when no installed app handles the link, and false is returned then.
	    intent.setData(Uri.parse("mqqopensdkapi://bizAgent/qm/qr?url=http%3A%2F%2Fqm.qq.com%2Fcgi-bin%2Fqm%2Fqr%3Ffrom%3Dapp%26p%3Dandroid%26k%3D" + key));
	    try {
	        startActivity(intent);
	        return true;
	    } catch (Exception e) {
	        // 未安装手Q或安装的版本不支持
	        return false;
	    }
	}
	
	
	

}
