/*
 * Shows a two-level label browser for one top label. The parent labels fill one list, and tapping
 * a parent loads its children into a second list, or opens KnowListActivity for that parent when
 * it has none. Each fetch runs on a new thread that calls Webservice.getRemoteInfo up to three
 * times and leaves the reply in result or subResult. It then posts to a main-looper handler that
 * parses the reply, fills the list and dismisses the shared progress dialog. The handlers reset
 * the reply field to "" when they finish, and the next fetch needs that reset to call the service
 * again.
 */
package cn.pribetia.tcm.cosmetology.fragment.mainPage;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.pribetia.tcm.cosmetology.activity.KnowListActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.SearchKnowListActivity;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The two-argument constructor also keeps the label in the arguments, which the system hands back
 * to a fragment that it recreates through the empty constructor.
 */
@SuppressLint("ValidFragment")
public class LabelListFragment extends Fragment  implements View.OnClickListener
{

	private ListView parentListView; 
	private ListView subListView; 
	private ProgressDialog progressDialog;
	/**
	 * Raw reply for the parent labels, written by getLabel on the worker thread and read by
	 * webserviceLabelHandler; the retry loop only fetches while this is "" or "error".
	 */
	private String result = "";
	private Toast toast;
	private SimpleAdapter labelAdapter;
	private SimpleAdapter subLabelAdapter;
	private List<Map<String, String>> labelList = new ArrayList<Map<String, String>>();
	private List<Map<String, String>> subLabelList = new ArrayList<Map<String, String>>();
	ImageView memeber_btn,iv_jx,iv_zyys,iv_zymr,iv_grzx;

	private Thread subLabelThread;
	private Thread thredStart;
	private Handler subLabelHandler;
	private Handler webserviceLabelHandler;
	
	private TextView mainTitle;	
	private String subLabelId;
	private String subLabelName;
	/**
	 * Index of the highlighted parent row; it starts at -1 so that the first tap always highlights
	 * a row.
	 */
	private Integer subPosition = -1;
	/**
	 * Parent row last highlighted; it is repainted with the default color when a different row is
	 * tapped.
	 */
	private View lastSelectView;
	/**
	 * Raw reply for the children of the tapped parent, with the same "" or "error" retry rule as
	 * result.
	 */
	private String subResult = "";
	private String bundleLabelId = "";
	private String bundleName = "";
	private ImageButton backButton;
	
	private LinearLayout searchBtn;
	private Button searchBtnB;
	private TextView cancleBtn;
	private EditText etSearch;
	FragmentTransaction transaction;
	ImageView tvhelp;
	public LabelListFragment()
	{
		
	}
	/**
	 * The arguments hold a two-element array with the id first and the name second, and
	 * onActivityCreated reads it in that order.
	 */
	public LabelListFragment(String labelId,String labelName)
	{
		bundleLabelId = labelId;
		bundleName = labelName;
		Bundle label = new Bundle();
		label.putStringArray("label", new String[] {labelId, labelName});
		setArguments(label);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_lablelist, container,
				false);	
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);	
		// When arguments are present they overwrite the fields, so a fragment rebuilt through the
		// empty constructor gets back its id and name.
		if (getArguments() != null) {
			String[] label = getArguments().getStringArray("label");
			bundleLabelId = label[0];
			bundleName = label[1];
		}
		FragmentManager fm = getFragmentManager();
		transaction= fm.beginTransaction();
		memeber_btn = (ImageView) getActivity().findViewById(R.id.member_btn);
		memeber_btn.setOnClickListener(this);
		mainTitle = (TextView) getActivity().findViewById(R.id.mainTitle);
		mainTitle.setText(bundleName);
		iv_jx=(ImageView)getActivity().findViewById(R.id.iv_jx);
		iv_zyys=(ImageView)getActivity().findViewById(R.id.iv_zyys);
		iv_zymr=(ImageView)getActivity().findViewById(R.id.iv_zymr);
		iv_grzx=(ImageView)getActivity().findViewById(R.id.iv_grzx);
		tvhelp = (ImageView) getActivity().findViewById(R.id.tvhelp);	
		
		// The label id picks the help image shown before a parent is chosen, and which bottom tab
		// is drawn selected; any other id only sets the help image and leaves every tab
		// unselected.
		if(bundleLabelId.equals(Constant.yangshengLabelId)){
			tvhelp.setImageDrawable(getResources().getDrawable(R.drawable.label_list_zyys));
			iv_zyys.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_zyys_selected));
		}else if(bundleLabelId.equals(Constant.meirongLabelId)){
			iv_zymr.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_zymr_selected));
			tvhelp.setImageDrawable(getResources().getDrawable(R.drawable.label_list_zymr));
		}else{
			tvhelp.setImageDrawable(getResources().getDrawable(R.drawable.label_list_zgyd));
		}
		
     searchBtn = (LinearLayout) getActivity().findViewById(R.id.searchBtn);
     searchBtn.setOnClickListener(this);
     searchBtnB = (Button) getActivity().findViewById(R.id.searchBtnB);
     searchBtnB.setOnClickListener(this);
     
     cancleBtn = (TextView) getActivity().findViewById(R.id.cancleBtn);
     cancleBtn.setOnClickListener(this);
     etSearch = (EditText) getActivity().findViewById(R.id.etSearch);
     etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			boolean handled = false;
			// Only the keyboard's search action is consumed; for any other action this returns
			// false, so the field handles it as usual.
			if (actionId == EditorInfo.IME_ACTION_SEARCH) {
				InputMethodManager inputManager =  (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
				if (inputManager.isActive())
				{
			        inputManager.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
				}
				
     	        // Slides the title bar in from one full height of itself above (y from -1.0 to
     	        // 0.0, relative to itself) over 500 ms, the reverse of the search button.
     	        TranslateAnimation mShowAction = new TranslateAnimation(
     	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
     	                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
     	                Animation.RELATIVE_TO_SELF, 0.0f);
     	        mShowAction.setDuration(500);
     	        getActivity().findViewById(R.id.searchLayout).setVisibility(View.GONE);
     	       View titleView = getActivity().findViewById(R.id.titleLayout);
     	       titleView.startAnimation(mShowAction);
     	       titleView.setVisibility(View.VISIBLE);
				// The search screen also gets bundleLabelId, so the search stays within this
				// page's top label rather than the parent or child last tapped.
				viewSearchKnowListactivity(etSearch.getText().toString());
				handled = true;
			}
			return handled;
		}
     });
     
     
     
	 parentListView = (ListView) getActivity().findViewById(R.id.lv_parentLabel);
	 subListView = (ListView) getActivity().findViewById(R.id.lv_subLabel);

	 // One dialog serves both fetches; every handler path that runs with an attached activity
	 // dismisses it, including the JSON error paths.
	 progressDialog = new ProgressDialog(getActivity());
     progressDialog.setMessage("分类加载中，请稍后...");
	
	   //webservice获取父级标签
	 webserviceLabelHandler = new Handler(getActivity().getMainLooper()) {	
		 
		@SuppressLint("ResourceAsColor") public void handleMessage(android.os.Message msg) 
		{
			if (getActivity() == null) return; // the page was left before its labels came
			try 
			{
			    // An empty result after three attempts fails like "error".
			    if (!"error".equals(result) && !"".equals(result))
		        {	    	
				   JSONObject labels = new JSONObject(result);				
				   // The row count comes from the "totla" field, not from the array length; a
				   // count past the end of the array makes getJSONObject throw, and the catch
				   // below only dismisses the dialog, with labelList already cleared.
				   int total = labels.getInt("totla");
					JSONArray data = labels.getJSONArray("data");
									
					labelList.clear();
									
					for (int i = 0; i < total; i++) {
						Map<String, String> map = new HashMap<String, String>();										
							
						JSONObject labelJson = data.getJSONObject(i);						
						map.put("labelId", labelJson.getString("labelId"));
						map.put("labelName", labelJson.getString("labelName"));	
						// Kept under "imageUrl", which MySimpleAdapter reads to choose between
						// showing an icon and framing the name with dots.
						map.put("imageUrl", labelJson.getString("iconUrl"));	
						labelList.add(map);
					}
					
					// MySimpleAdapter reads labelList by position to get each icon, so the data
					// passed here must be that same list.
					labelAdapter = new MySimpleAdapter(getActivity(), labelList,
					 R.layout.fragment_labellist_parent_items, new String[] { "labelName" }, new int[] { R.id.labelName });
					parentListView.setAdapter(labelAdapter);
					parentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
					{
						@SuppressLint("NewApi")
	        	        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
	                       
							HashMap<String,String> map = (HashMap<String, String>) parentListView.getItemAtPosition(position);
							String labelId = map.get("labelId");
							String labelName = map.get("labelName");
							// Tapping the row that is already selected keeps its highlight, but
							// its children are still fetched again.
							if (subPosition != position)
							{
								if (lastSelectView != null)
								{
									lastSelectView.setBackground(getResources().getDrawable(R.color.label_list_defalut));
								}
								view.setBackground(getResources().getDrawable(R.color.label_list_selected));
							}

	                       // These fields carry the choice to the worker thread in showSubLabel
	                       // and to subLabelHandler, which opens this label directly when it has
	                       // no children.
	                       subLabelId = labelId;
	                       subLabelName = labelName;
	                       subPosition = position;
	                       lastSelectView = view;
	                       showSubLabel();	                     
	        	        }
	        	        	
	        	    });
					labelAdapter.notifyDataSetChanged();
					progressDialog.dismiss();
		        }
			    else
			    {
			    	progressDialog.dismiss();
					toast = Toast.makeText(getActivity(), "分类获取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
			    	toast.show();
			    }
		    } 
			catch (JSONException e) 
			{
			    progressDialog.dismiss();
				e.printStackTrace();
			}
		    
		    // This runs after a JSONException too, and without it the next refresh would skip the
		    // service call, since getLabel fetches only while result is "" or "error".
		    result = "";	
		}
	 };
	 
	 subLabelHandler =new Handler(getActivity().getMainLooper())
	 {
		@SuppressLint("ResourceAsColor") 
		public void handleMessage(android.os.Message msg){
			if (getActivity() == null) return; // the page was left before its labels came
			try 
			{
				System.out.println(subResult);
			    // The reset before the early return lets the next tap of a parent row fetch again.
			    if ("error".equals(subResult) || "".equals(subResult))
			    {
			    	progressDialog.dismiss();
			    	
					toast = Toast.makeText(getActivity(), "分类获取失败，请检查网络或重试！", Toast.LENGTH_SHORT);
			    	toast.show();
			    	subResult = "";
			    	return;
			    }
			    
			   JSONObject labels = new JSONObject(subResult);				
			   int total = labels.getInt("totla");
			   // With children, the help image gives way to the child list, and each child row
			   // opens KnowListActivity for that child.
			   if (total > 0)
			   {
				   tvhelp.setVisibility(View.GONE);
				   subListView.setVisibility(View.VISIBLE);
				   JSONArray data = labels.getJSONArray("data");
				   
				   subLabelList.clear();
				   for (int i = 0; i < total; i++) {
					   Map<String, String> map = new HashMap<String, String>();										
							
					   JSONObject labelJson = data.getJSONObject(i);						
					   map.put("labelId", labelJson.getString("labelId"));
					   map.put("labelName", labelJson.getString("labelName"));			

					   subLabelList.add(map);
				   }
					
				   subLabelAdapter = new SimpleAdapter(getActivity(), subLabelList,
					 R.layout.fragment_labellist_child_items, new String[] { "labelName" }, new int[] { R.id.subLabelName });
				   subListView.setAdapter(subLabelAdapter);
				   subListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				   @Override  
				   public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
					   HashMap<String,String> map = (HashMap<String, String>) subListView.getItemAtPosition(position);
					   String labelId = map.get("labelId");
					   String labelName = map.get("labelName");
				
					   viewKnowListactivity(labelId,labelName);
	        	   }
	        	});
				labelAdapter.notifyDataSetChanged();
				progressDialog.dismiss();
			   }
			   else
			   {
				   tvhelp.setVisibility(View.VISIBLE);
				   subListView.setVisibility(View.GONE);
				   progressDialog.dismiss();
				   
				   // no child labels: open the list of the selected label itself
				   viewKnowListactivity(subLabelId,subLabelName);
			   }
			} 
			catch (JSONException e) 
			{
				e.printStackTrace();
			    progressDialog.dismiss();
			}
		    
		    // This runs after a successful parse and after a JSONException, so each later tap
		    // starts from an empty subResult.
		    subResult = "";	
		}
	 };
	 refresh();
	}
	
	/**
	 * Shows the dialog and fetches on a new thread; only webserviceLabelHandler closes the dialog
	 * afterwards.
	 */
	protected void refresh() {
		progressDialog.show();
		thredStart = new Thread(new Runnable() {
			public void run() {
				getLabel();
			}
		});
		thredStart.start();
	}

	private void showSubLabel()
	{
		progressDialog.show();
		subLabelThread = new Thread(new Runnable() {
			public void run() {
				System.out.println(subLabelId);
				// The request body is a one-field JSON object built by concatenation; for example,
				// id 7 gives {"labelId":"7"}.
				String labelJson = "{\"labelId\":\"" + subLabelId + "\"}";
				int count = 3;
				while (count > 0)
				{
					if ("".equals(subResult) || "error".equals(subResult))
					{
						subResult = Webservice.getRemoteInfo(Constant.GET_CHILDREN_LABELS_METHOD, labelJson);
					}
					else
					{
						 break;
					}
					count--;
				}
				
	            Message message = new Message();
	            message.what = subPosition;
				// Posted even after three failed attempts, so the handler can dismiss the dialog
				// and show the failure toast.
				subLabelHandler.sendMessage(message);
			}
		});
		subLabelThread.start();	
	}
	
	
	/**
	 * Runs on thredStart and calls the service at most three times. For example, if the first
	 * reply is "error" and the second is JSON text, the loop makes two calls and breaks on its
	 * third pass. Three "error" replies leave result as "error", and the handler then shows the
	 * failure toast.
	 */
	protected void getLabel() {
		String labelJson = "{\"labelId\":\"" + bundleLabelId + "\"}";
		
		//重试三次
		int count = 3;
		
		while (count > 0)
		{
			if ("".equals(result) || "error".equals(result))
			{
				result = Webservice.getRemoteInfo(Constant.GET_CHILDREN_LABELS_METHOD, labelJson);
			}
			else
			{
				break;
			}
			count--;
		}
		
		// The handler reads result itself, so an empty message carries enough.
		webserviceLabelHandler.sendEmptyMessage(0);
	}
	
	/**
	 * Opens the article list for one label; from here "messagetype" is always "app".
	 */
	public void viewKnowListactivity(String id,String labelName)
	{
	    Intent intent = new Intent();		                
	    intent.setClass(getActivity(),KnowListActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putString("messagetype", "app");
	    bundle.putString("labelId", id);									   				   			   
	    bundle.putString("labelName", labelName);
		intent.putExtras(bundle);
	    startActivity(intent);
	}
	
	public void viewSearchKnowListactivity(String keywords)
	{
	    Intent intent = new Intent();		                
	    intent.setClass(getActivity(),SearchKnowListActivity.class);
	    Bundle bundle = new Bundle();
	    bundle.putString("labelId", bundleLabelId);
	    bundle.putString("keywords", keywords);
	    intent.putExtras(bundle);
	    startActivity(intent);
	}
	
	 @Override
     public void onClick(View v) 
     {
          switch(v.getId())
          {
              // searchBtn and searchBtnB do the same thing: hide the title bar and slide the
              // search bar down from one height of itself above over 500 ms.
              case R.id.searchBtn:
            	 TranslateAnimation mShowAction = new TranslateAnimation(
     	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
     	                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
     	                Animation.RELATIVE_TO_SELF, 0.0f);
     	        mShowAction.setDuration(500);
     	       getActivity().findViewById(R.id.titleLayout).setVisibility(View.GONE);
     	       View searchView = getActivity().findViewById(R.id.searchLayout);
     	       searchView.startAnimation(mShowAction);
     	       searchView.setVisibility(View.VISIBLE);
                    break;
              case R.id.searchBtnB:
	           	TranslateAnimation mShowActionV = new TranslateAnimation(
	     	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	     	                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
	     	                Animation.RELATIVE_TO_SELF, 0.0f);
         	        mShowActionV.setDuration(500);
         	       getActivity().findViewById(R.id.titleLayout).setVisibility(View.GONE);
         	       View searchViewV = getActivity().findViewById(R.id.searchLayout);
         	       searchViewV.startAnimation(mShowActionV);
         	       searchViewV.setVisibility(View.VISIBLE);
              	   break;      
              // Hides the search bar the same way the keyboard search action does, then hides the
              // keyboard; when peekDecorView returns null, because the window has no decor view
              // yet, the keyboard step is skipped.
              case R.id.cancleBtn:
	     	        TranslateAnimation mShowAction1 = new TranslateAnimation(
	     	                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
	     	                0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
	     	                Animation.RELATIVE_TO_SELF, 0.0f);
	     	        mShowAction1.setDuration(500);
	     	        getActivity().findViewById(R.id.searchLayout).setVisibility(View.GONE);
	     	       View titleView = getActivity().findViewById(R.id.titleLayout);
	     	       titleView.startAnimation(mShowAction1);
	     	       titleView.setVisibility(View.VISIBLE);
	     	       
	               View view = getActivity().getWindow().peekDecorView();
	               if (view != null) {
	                    InputMethodManager inputmanger = (InputMethodManager) getActivity().getSystemService( Context.INPUT_METHOD_SERVICE);
	                    inputmanger.hideSoftInputFromWindow(view.getWindowToken(), 0);
	                 }
            	 break;
              case R.id.member_btn:
	  		    	// Replaces the whole content container with MemberCenterFragment, then draws
	  		    	// every bottom tab unselected.
	  		    	MemberCenterFragment memberCenterFragment = new  MemberCenterFragment();
	  		        transaction = getFragmentManager().beginTransaction(); // each commit needs its own
	  		        transaction.replace(R.id.id_content, memberCenterFragment);
	  		        transaction.commit();
	  		        this.clear();
	               break;
              default: break;
          }
     }
	   private void clear(){
	    	iv_jx.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_jx));
			iv_zyys.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_zyys));
			iv_zymr.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_zymr));
			iv_grzx.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_grzx));
	    }
	@Override
	public void onResume() {
		super.onResume();
		// Paired with MobclickAgent.onPause below, so the analytics agent sees when this screen is
		// shown and left.
		MobclickAgent.onResume(getActivity());
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(getActivity());
	}
	
	 /**
	  * Inner class, so that getView can read the fragment's labelList at the row position that
	  * SimpleAdapter passes.
	  */
	 class MySimpleAdapter extends SimpleAdapter
	 {

	        public MySimpleAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to)
	            {
	                super(context, data, resource, from, to);
	            }
	            @Override
	            public View getView(int position, View convertView, ViewGroup parent){
	                // super binds the label name first; the empty-URL branch below then overwrites
	                // that text.
	                View v = super.getView(position, convertView, parent);

	                Map<String, String> m = labelList.get(position);
	                String imageUrl = m.get("imageUrl");     
	                System.out.println(imageUrl);
	                ImageView labelIcon = (ImageView) v.findViewById(R.id.labelIcon);
	                TextView labelName = (TextView) v.findViewById(R.id.labelName);
	                // With no icon URL, the name is framed with dots, for example "· Name ·", and
	                // the icon is hidden.
	                if (imageUrl.equals(""))
	                {
	                	labelName.setText("· "+m.get("labelName") +" ·");
	                	labelIcon.setVisibility(View.GONE);
	                }
	                else
	                {
		                // Requested on every call, as a row view handed back for another label
		                // still shows the icon of the label before.
		                ImageLoader.getInstance().displayImage(imageUrl, labelIcon);
		                labelIcon.setVisibility(View.VISIBLE);
	                }
	                return v;
	            }

	     }	
}
