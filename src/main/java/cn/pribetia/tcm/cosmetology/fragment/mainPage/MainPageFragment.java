/*
 * Runs the app's home page. onActivityCreated binds every tile and button to onClick, fills the ad
 * carousel child fragment from the ADSURL array, and starts the launch-time jobs: download
 * counting, one-time table setup, a version check, share SDK setup, a partial wake lock and the
 * daily start-up score. Each network call runs on a plain thread that writes a String field and
 * then posts an empty message to a Handler, which parses the JSON on the main thread. The update
 * path runs checkUpdate, then checkUpdateHandler, showUpdataDialog, downLoadApk, getFileFromServer
 * and installApk, and these share progressDialog, pd and downUrl. onDestroyView releases the wake
 * lock and removes the carousel.
 */
package cn.pribetia.tcm.cosmetology.fragment.mainPage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.onekeyshare.OnekeyShare;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.pribetia.tcm.cosmetology.activity.BreathingCheckActivity;
import cn.pribetia.tcm.cosmetology.activity.CustomActivity;
import cn.pribetia.tcm.cosmetology.activity.HeartRateCheckActivity;
import cn.pribetia.tcm.cosmetology.activity.MyFavActivity;
import cn.pribetia.tcm.cosmetology.activity.PMActivity;
import cn.pribetia.tcm.cosmetology.activity.PedometerActivity;
import cn.pribetia.tcm.cosmetology.activity.PhysicalIdentificationActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.activity.SearchPageActivity;
import cn.pribetia.tcm.cosmetology.activity.SettingActivity;
import cn.pribetia.tcm.cosmetology.activity.TqybActivity;
import cn.pribetia.tcm.cosmetology.activity.VisionCheckActivity;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.constans.Constant;
import cn.pribetia.tcm.cosmetology.entity.ADInfo;
import cn.pribetia.tcm.cosmetology.util.CustomUtil;
import cn.pribetia.tcm.cosmetology.util.UserUtils;
import cn.pribetia.tcm.cosmetology.util.ViewFactory;
import cn.pribetia.tcm.cosmetology.view.ToastCustom;
import cn.pribetia.tcm.cosmetology.view.cycleView.CycleViewPager;
import cn.pribetia.tcm.cosmetology.webservice.Webservice;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MainPageFragment extends Fragment implements View.OnClickListener {
/**
 * Tiles found in onActivityCreated and registered with this fragment as click listener; onClick
 * tells them apart only by view id.
 */
private LinearLayout tzbsLayout,pmLayout, tqybLayout, breathingLayout,searchLayout, aboutLayout, suggestLayout,shoucangLayout,shareLayout;
private LinearLayout visionCheckLayout,heartTestLayout,pedometer;
private LinearLayout updateLayout,supermarketLayout;
/**
 * Bottom-bar icons of the host activity; clear resets the first four, while iv_ddy only gets a
 * click listener.
 */
ImageView iv_jx,iv_zyys,iv_zymr,iv_grzx,iv_ddy;
/**
 * Holds the most recently begun transaction; each navigation case in onClick begins a new one
 * before replace, since a committed transaction cannot be committed again.
 */
FragmentTransaction transaction;
ImageView zyysBtn,zymrBtn,zgydBtn;

ImageView memeber_btn;
ImageView searchButton;
//广告栏
private List<ImageView> views = new ArrayList<ImageView>();
private List<ADInfo> infos = new ArrayList<ADInfo>();
private CycleViewPager cycleViewPager;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned view to
		// container itself.
		return inflater.inflate(R.layout.fragmeng_main_page, container, false);
	}
	
	/**
	 * Resets the four bottom icons to their unselected drawables; called after the content
	 * container is replaced, so the home icon selected in onActivityCreated no longer shows as
	 * active.
	 */
	private void clear(){
		iv_jx.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_jx));
		iv_zyys.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_zyys));
		iv_zymr.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_zymr));
		iv_grzx.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_grzx));
	}
	
	private PowerManager.WakeLock mWakeLock;
	
	@SuppressWarnings("deprecation")
	private void acquireWakeLock() {
		// Creates and acquires a lock only when none is held, so repeated calls never stack
		// acquisitions; PARTIAL_WAKE_LOCK keeps the CPU running while the screen is off.
		if (null == wakeLock) {
			PowerManager pm = (PowerManager) getActivity()
					.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
					| PowerManager.ON_AFTER_RELEASE,
					"StepServiceRun");
			if (null != wakeLock) {
				wakeLock.acquire();
			}
		}
	}

	// 释放电源锁
	private void releaseWakeLock() {
		// Nulling the field lets a later acquireWakeLock create a fresh lock and makes a second
		// release a no-op.
		if (null != wakeLock) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	/**
	 * The views are looked up through getActivity().findViewById, so they must already be in the
	 * activity's hierarchy; that is why the wiring happens here and not in onCreateView.
	 */
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		initADInfo();
		FragmentManager fm = getFragmentManager(); 
		
		iv_jx = (ImageView)getActivity().findViewById(R.id.iv_jx);
		iv_zyys = (ImageView)getActivity().findViewById(R.id.iv_zyys);
		iv_zymr = (ImageView)getActivity().findViewById(R.id.iv_zymr);
		iv_grzx = (ImageView)getActivity().findViewById(R.id.iv_grzx);
		iv_ddy = (ImageView)getActivity().findViewById(R.id.iv_ddy);
		
		iv_ddy.setOnClickListener(this);
		// Marks the home tab as selected on entry; clear undoes this when another content fragment
		// is shown.
		iv_jx.setImageDrawable(getResources().getDrawable(R.drawable.main_page_bottom_jx_selected));
		transaction = fm.beginTransaction(); 
		// 体质辩识
		tzbsLayout = (LinearLayout) getActivity().findViewById(R.id.tzbsLayout);
		tzbsLayout.setOnClickListener(this);
		//收藏
		shoucangLayout = (LinearLayout) getActivity().findViewById(R.id.shoucangLayout);
		shoucangLayout.setOnClickListener(this);
		tqybLayout = (LinearLayout) getActivity().findViewById(R.id.tqybLayout);
		tqybLayout.setOnClickListener(this);
		pmLayout = (LinearLayout) getActivity().findViewById(R.id.pmLayout);
		pmLayout.setOnClickListener(this);
		// 搜索
		searchLayout = (LinearLayout) getActivity().findViewById(R.id.searchLayout);
		searchLayout.setOnClickListener(this);
		// 关于
		aboutLayout = (LinearLayout) getActivity().findViewById(R.id.aboutLayout);
		aboutLayout.setOnClickListener(this);
		// 建议
		suggestLayout = (LinearLayout) getActivity().findViewById(R.id.suggestLayout);
		suggestLayout.setOnClickListener(this);
		// 检查更新
		updateLayout = (LinearLayout) getActivity().findViewById(R.id.updateLayout);
		updateLayout.setOnClickListener(this);
		//分享
		shareLayout = (LinearLayout) getActivity().findViewById(R.id.shareLayout);
		shareLayout.setOnClickListener(this);

		//视力检测
		visionCheckLayout = (LinearLayout) getActivity().findViewById(R.id.visionCheckLayout);
		visionCheckLayout.setOnClickListener(this);
		
		//心率检测
		heartTestLayout = (LinearLayout) getActivity().findViewById(R.id.heartTestLayout);
		heartTestLayout.setOnClickListener(this);

		//呼吸测试
		breathingLayout = (LinearLayout) getActivity().findViewById(R.id.breathingLayout);
		breathingLayout.setOnClickListener(this);
		pedometer = (LinearLayout) getActivity().findViewById(R.id.pedometer);
		pedometer.setOnClickListener(this);
		
		//中药养生
		zyysBtn = (ImageView)getActivity().findViewById(R.id.zyysBtn);
		zyysBtn.setOnClickListener(this);
		//中药美容
		zymrBtn = (ImageView)getActivity().findViewById(R.id.zymrBtn);
		zymrBtn.setOnClickListener(this);
		//中国药典
		zgydBtn = (ImageView)getActivity().findViewById(R.id.zgydBtn);
		zgydBtn.setOnClickListener(this);
		//会员中心
		memeber_btn = (ImageView)getActivity().findViewById(R.id.member_btn);
		memeber_btn.setOnClickListener(this);
		//搜索按钮
		searchButton = (ImageView)getActivity().findViewById(R.id.searchButton);
		searchButton.setOnClickListener(this);
		
		// The "phone" preferences hold the two launch flags, firststart and initDb, both read with
		// a default of true, so a missing key counts as not yet done.
		preferences = getActivity().getSharedPreferences("phone",
				Context.MODE_PRIVATE);
		// 下载次数统计成功后记录已非首次启动
		addDownCountHandler = new Handler(getActivity().getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (!"error".equals(downCountResult)) {
					try {
						JSONObject result = new JSONObject(downCountResult);
						String errorCode = result.getString("errorCode");
						if ("success".equals(errorCode)) {
							editor = preferences.edit();
							editor.putBoolean("firststart", false);
							editor.commit();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		};
		// 首次启动统计下载次数
		if (preferences.getBoolean("firststart", true)) {
			addDowncount();
		}
		// 数据库的创建
		if (preferences.getBoolean("initDb", true)) {
			initDb();
		}
		// Created without a Looper argument, so it binds to the thread running onActivityCreated,
		// the main thread. This launch-time variant stays silent when no update exists; it shows a
		// toast only when the reply is "error". It resets checkUpdateStr to "" at the end, because
		// checkUpdate's retry loop only runs while the field is "" or "error".
		checkUpdateHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (getActivity() == null) return; // the page was left before the answer came
				if (!"error".equals(checkUpdateStr)) {
					try {
						JSONObject result = new JSONObject(checkUpdateStr);
						Boolean isUpdate = result.getBoolean("isUpdate");
						if (isUpdate) {
							progressDialog.dismiss();
							downUrl = result.getString("url");
							showUpdataDialog();
						} else {
							progressDialog.dismiss();
						}
					} catch (JSONException e) {
						progressDialog.dismiss();
						e.printStackTrace();
					}
				} else {
					progressDialog.dismiss();
					Toast toast = Toast.makeText(getActivity(),
							"版本检测失败，请检查网络或者重试！", Toast.LENGTH_SHORT);
					toast.show();
				}
				checkUpdateStr = "";
			}
		};
		// Posted by the download thread on any exception; it dismisses the horizontal progress
		// dialog pd if one was made and tells the user the download failed.
		downloadFailedHandler = new Handler(getActivity()
				.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (pd != null) {
					pd.dismiss();
				}
				Toast toast = Toast.makeText(getActivity(),
						"下载失败，请检查网络或者去中药世界www.herbal-app.example手动下载！",
						Toast.LENGTH_SHORT);
				toast.show();
			}
		};
		// Runs on every onActivityCreated, so the version check repeats each time this page is
		// rebuilt, not only on app start.
		checkUpdate();
		//分享sdk初始化
		// 初始化社会化分享
		ShareSDK.initSDK(getActivity());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.format(new Date());
		// 保持CPU唤醒
        acquireWakeLock();
        
      //每日登陆判断是否可以积分
		if(AppScoreUtil.scoreAddable(AppScoreUtil.START_UP, getActivity())){
			UserUtils.addUserScore(AppScoreUtil.START_UP, getActivity(), new Handler(){   
				  
		            @Override  
		            public void handleMessage(Message msg) {  
		            	if (getActivity() == null) return; // the page was left before the answer came
		            	if(msg.what==0){
		        			try {
			       				UserUtils.setUserScore(getActivity(), Integer.parseInt(msg.obj+""));
			       			} catch (Exception e) {
			       			}
		        			hideDilogAndShowError("每日登陆，积分+"+AppScoreUtil.getScore(AppScoreUtil.START_UP));
		        			//将积分添加到历史
		        			AppScoreUtil.addScoreByType(AppScoreUtil.START_UP,getActivity());
		        		}else{
		        			hideDilogAndShowError(UserUtils.getErrorDes(msg.obj+""));
		        		}
		            }  
		        });	
		}
	}
	private SharedPreferences preferences;
	PowerManager.WakeLock wakeLock = null;//定义全局电源锁
	private SharedPreferences.Editor editor;
					/**
					 * Drops and recreates the knowledge and tzbsresult tables, so any rows in them
					 * are lost; it only runs while initDb is true. The flag is cleared only after
					 * both tables exist. Any exception is swallowed, which leaves the flag true so
					 * setup runs again next launch, and finally always closes the database.
					 */
					private void initDb() {
						SQLiteDatabase db = getActivity().openOrCreateDatabase("knowledge.db", Context.MODE_PRIVATE,
								null);
						try {
							db.execSQL("DROP TABLE IF EXISTS knowledge");
							db.execSQL("CREATE TABLE knowledge (_id INTEGER PRIMARY KEY AUTOINCREMENT, knowId varchar(75), title nvarchar(75), addTime timestamp )");
	
							db.execSQL("DROP TABLE IF EXISTS tzbsresult");
							db.execSQL("CREATE TABLE tzbsresult (_id INTEGER PRIMARY KEY AUTOINCREMENT, resultId varchar(75), resultStr nvarchar(75), addTime timestamp )");
							editor = preferences.edit();
							editor.putBoolean("initDb", false);
							editor.commit();
						} catch (Exception e) {
						} finally {
							if (db != null) {
								db.close();
							}
						}
					}
					private String downCountResult;
					private Handler addDownCountHandler;
					private Thread firstThead;

				/**
				 * Sends the app type to the download-count method on a new thread and stores the
				 * raw reply in downCountResult before signalling addDownCountHandler; the handler
				 * reads the field only after the message arrives, so it sees the finished value.
				 */
				protected void addDowncount() {
					firstThead = new Thread(new Runnable() {
						public void run() {
							String type = "{\"type\":\"tcm_meirong\"}";
							downCountResult = Webservice.getRemoteInfo(Constant.ADD_DOWNLOAD_COUNT_METHOD, type);
							addDownCountHandler.sendEmptyMessage(0);
						}
					});
					firstThead.start();
				}
				/**
				 * Writes the share image once, from the share_logo resource as a JPEG at quality
				 * 100, to the external storage root when mounted, otherwise to the app's files
				 * directory; later calls reuse the existing file. On any failure the partial file
				 * is deleted and the path set to null, so the share still opens, just without an
				 * image.
				 */
				private void showShare(String title, String link,String content) {
					String FILE_NAME = "/share_pic30.jpg";
					String TEST_IMAGE = null;
					try {
						if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) && Environment.getExternalStorageDirectory().exists()) {
							TEST_IMAGE = Environment.getExternalStorageDirectory().getAbsolutePath() + FILE_NAME;
						} else {
							TEST_IMAGE = getActivity().getApplication().getFilesDir().getAbsolutePath() + FILE_NAME;
						}
						File file = new File(TEST_IMAGE);
						if (!file.exists()) {
							file.createNewFile();
							Bitmap pic = BitmapFactory.decodeResource(this.getResources(), R.drawable.share_logo);
							FileOutputStream fos = new FileOutputStream(file);
							try {
								pic.compress(Bitmap.CompressFormat.JPEG, 100, fos);
								fos.flush();
							} finally {
								fos.close();
							}
						}
					} catch (Throwable t) {
						t.printStackTrace();
						if (TEST_IMAGE != null) new File(TEST_IMAGE).delete(); // written again next time
						TEST_IMAGE = null;
					}
					System.out.println("Share::" + TEST_IMAGE);
					OnekeyShare oks = new OnekeyShare();
					// Only onComplete does work: after a finished share it awards the
					// SHARE_TO_FRIENDS score, with the same what/obj handling as the start-up
					// score in onActivityCreated.
					oks.setCallback(new PlatformActionListener(){
						@Override  
					    public void onError(Platform platform, int action, Throwable t) {  
					    }  
					    @Override  
					    public void onComplete(Platform platform, int action,  
					            HashMap<String, Object> res) {  
					    	System.out.println("分享成功=============");
					    	//判断积分加积分
					    	if(AppScoreUtil.scoreAddable(AppScoreUtil.SHARE_TO_FRIENDS, getActivity())){
					    		UserUtils.addUserScore(AppScoreUtil.SHARE_TO_FRIENDS, getActivity(), new Handler(){   
							            @Override  
							            public void handleMessage(Message msg) {  
							            	if (getActivity() == null) return; // the page was left before the answer came
							            	if(msg.what==0){
							        			try {
								       				UserUtils.setUserScore(getActivity(), Integer.parseInt(msg.obj+""));
								       			} catch (Exception e) {
								       			}
							        			hideDilogAndShowError("分享给好友，积分+"+AppScoreUtil.getScore(AppScoreUtil.SHARE_TO_FRIENDS));
							        			//将积分添加到历史
							        			AppScoreUtil.addScoreByType(AppScoreUtil.SHARE_TO_FRIENDS,getActivity());
							        		}else{
							        			hideDilogAndShowError(UserUtils.getErrorDes(msg.obj+""));
							        		}
							            }  
							        });
							}
					    }  
					   
					    @Override  
					    public void onCancel(Platform platform, int action) {  
					    }  
					});  
					// 关闭sso授权
					oks.disableSSOWhenAuthorize();

					// title标题
					oks.setTitle("中药世界APP，期待您的关注！");

					// titleUrl是标题的网络链接
					oks.setTitleUrl(link);

					// text是分享文本
					oks.setText(content);

					// imagePath是图片的本地路径
					// 重要 我们这里的图片所有渠道都分享的是这一个
					oks.setImagePath(TEST_IMAGE);

					// url是分享的链接
					oks.setUrl(link);

					// comment是我对这条分享的评论
					oks.setComment(content);

					// site是分享此内容的网站名称
					oks.setSite("中药世界");

					// siteUrl是分享此内容的网站地址
					oks.setSiteUrl(link);
					oks.setSilent(true);
					
					// 去掉新浪微博和腾讯微博的分享
					oks.addHiddenPlatform(SinaWeibo.NAME);
					oks.addHiddenPlatform(TencentWeibo.NAME);

					// 启动分享GUI
					oks.show(getActivity());
				}
				private ProgressDialog progressDialog;
				private String checkUpdateStr = "";
				private Handler checkUpdateHandler;
				private Thread checkUpdateThead;
				/**
				 * Shows the progress dialog first, then queries the server from a thread, sending
				 * the installed version code. The loop makes up to three calls and stops at the
				 * first reply that is neither "" nor "error": for example "error" then a JSON body
				 * means two calls. A message is posted even after three failures, so the handler
				 * always dismisses the dialog. Precondition: checkUpdateStr must be "" or "error"
				 * on entry, otherwise no request is made.
				 */
				public void checkUpdate() {
					progressDialog = new ProgressDialog(getActivity());
					progressDialog.setMessage("正在检测版本...");
					progressDialog.show();
					checkUpdateThead = new Thread(new Runnable() {
						public void run() {
							String type = "{\"type\":\"tcm_meirong\",\"versionCode\":\""
									+ CustomUtil.getVersionCode(getActivity()) + "\"}";
							int index = 3;

							// 最多重试3次
							while (index > 0
									&& ("".equals(checkUpdateStr) || "error"
											.equals(checkUpdateStr))) {
								checkUpdateStr = Webservice.getRemoteInfo(Constant.CHECK_UPDATE_METHOD, type);
								index--;
							}
							checkUpdateHandler.sendEmptyMessage(0);
						}
					});
					checkUpdateThead.start();
				}
				protected AlertDialog dlg;
					/**
					 * Reuses the exit_window layout for the prompt; the custom content is set on
					 * the dialog window after show. OK starts the download and Cancel only closes
					 * the dialog.
					 */
					protected void showUpdataDialog() {
						this.dlg = new AlertDialog.Builder(getActivity()).create();
						this.dlg.show();
						Window window = this.dlg.getWindow();
						window.setContentView(R.layout.exit_window);
						TextView querentuichu = (TextView) window
								.findViewById(R.id.querentuichu);
						querentuichu.setText("中药世界存在新版本，是否更新？建议在wifi环境下下载！");
						Button btnOK = (Button) window.findViewById(R.id.btn_ok);
						btnOK.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								downLoadApk();
							}
						});
						Button btnCancel = (Button) window
								.findViewById(R.id.btn_cancel);
						btnCancel.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								dlg.cancel();
							}
						});
					}
				private String downUrl;
				private ProgressDialog pd;
				private Handler downloadFailedHandler;
				/**
				 * downUrl is the relative path from the last update reply and is appended to the
				 * fixed site base. The thread waits one second after the download before handing
				 * the file to installApk. Any exception, network or file, goes to
				 * downloadFailedHandler.
				 */
				protected void downLoadApk() {
					pd = new ProgressDialog(getActivity());
					pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					pd.setMessage("正在下载更新");
					pd.show();
					new Thread() {
						@Override
						public void run() {
							try {
								File file = MainPageFragment.getFileFromServer(
										"http://www.herbal-app.example"+downUrl, pd);
								sleep(1000);
								installApk(file);
								pd.dismiss();
							} catch (Exception e) {
								downloadFailedHandler.sendEmptyMessage(0);
								e.printStackTrace();
							}
						}
					}.start();
				}

				// 安装apk
				protected void installApk(File file) {
					Intent intent = new Intent();
					// 执行动作
					intent.setAction(Intent.ACTION_VIEW);
					// 执行的数据类型
					intent.setDataAndType(Uri.fromFile(file),
							"application/vnd.android.package-archive");
					startActivity(intent);
				}
				/**
				 * Static, and works only when external storage is mounted; otherwise it returns
				 * null. It streams the response in 1024-byte reads into updata.apk in the storage
				 * root, overwriting an earlier download. The dialog's max and progress are in
				 * bytes, while the label is in megabytes: with a length of 5,242,880 bytes, all is
				 * 5.00, and after 1,048,576 bytes the label reads "1.00M/5.00M". The 5000 ms
				 * timeout covers only connecting.
				 */
				@SuppressLint("NewApi")
				public static File getFileFromServer(String path, ProgressDialog pd)
						throws Exception {
					// 如果相等的话表示当前的sdcard挂载在手机上并且是可用的
					if (Environment.getExternalStorageState().equals(
							Environment.MEDIA_MOUNTED)) {
						URL url = new URL(path);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setConnectTimeout(5000);
						// 获取到文件的大小
						pd.setMax(conn.getContentLength());
						InputStream is = conn.getInputStream();

						File file = new File(Environment.getExternalStorageDirectory(),
								"updata.apk");
						FileOutputStream fos = new FileOutputStream(file);
						BufferedInputStream bis = new BufferedInputStream(is);
						byte[] buffer = new byte[1024];
						int len;
						int total = 0;
						float kb = conn.getContentLength()/1024F;
						float all = kb/1024F;
						while ((len = bis.read(buffer)) != -1) {
							fos.write(buffer, 0, len);
							total += len;
							pd.setProgress(total);
							float per = total/1024F;
							float pers = per/1024F;
							pd.setProgressNumberFormat(String.format("%.2fM/%.2fM",pers,all));
						}
						fos.close();
						bis.close();
						is.close();
						return file;
					} else {
						return null;
					}
				}
				/**
				 * Used for success messages as well as errors: it dismisses the version-check
				 * dialog if one exists, then shows msg as a long toast.
				 */
				void hideDilogAndShowError(String msg) {
					if (progressDialog != null) {// 关闭数据加载提示框
						progressDialog.dismiss();
					}
					Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
				}
			/**
			 * The carousel is the fragment declared in the layout under
			 * fragment_cycle_viewpager_content. Each ADSURL entry becomes one ADInfo, so the array
			 * must not be empty, or infos.get fails. With URLs A, B and C, views becomes C, A, B,
			 * C, A: five images for three ads, so the pager can wrap both ways. Slides advance
			 * every 3000 ms.
			 */
			private void initADInfo() {
				FragmentManager fgm = getFragmentManager(); 
				Fragment fgmTop = fgm.findFragmentById(R.id.fragment_cycle_viewpager_content);
				this.cycleViewPager = (CycleViewPager) fgmTop;
				for(int i=0;i<getResources().getStringArray(R.array.ADSURL).length;i++){
					ADInfo info = new ADInfo();
					info.setUrl(getResources().getStringArray(R.array.ADSURL)[i]);
					info.setContent("图片-->" + i);
					infos.add(info);
				}
				// 将最后一个ImageView添加进来
				views.add(ViewFactory.getImageView(getActivity(),
						infos.get(infos.size() - 1).getUrl()));
				for (int i = 0; i < infos.size(); i++) {
					views.add(ViewFactory.getImageView(getActivity(), infos.get(i).getUrl()));
				}
				// 将第一个ImageView添加进来
				views.add(ViewFactory.getImageView(getActivity(), infos.get(0).getUrl()));
				// 设置循环，在调用setData方法前调用
				cycleViewPager.setCycle(true);
				// 设置数据
				cycleViewPager.setData(views, infos, mAdCycleViewListener);
				//设置轮播
				cycleViewPager.setWheel(true);

				// 设置轮播时间
				cycleViewPager.setTime(3000);
				// 设置圆点指示图标组居中显示
				cycleViewPager.setIndicatorCenter();
			}
			
			/**
			 * When cycling is on, the pager's position counts the padded copy at the front, so one
			 * is subtracted to make it an index into infos.
			 */
			private CycleViewPager.ImageCycleViewListener mAdCycleViewListener = new CycleViewPager.ImageCycleViewListener() {

				@Override
				public void onImageClick(ADInfo info, int position, View imageView) {
					System.out.println();
					if (cycleViewPager.isCycle()) {
						position = position - 1;
					}
				}
			};
			
			/**
			 * Dispatches by view id. Feature tiles start their own activities. The member button
			 * and the three label buttons replace id_content in the host activity and then call
			 * clear. updateLayout swaps in handlers that also report when the app is already
			 * current, then reruns checkUpdate.
			 */
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// 搜索BUTTON
				case R.id.searchLayout:
					Intent Intent5 = new Intent();
					Intent5.setClass(getActivity(), SearchPageActivity.class);
					startActivity(Intent5);
					break;

				// 体质辨识
				case R.id.tzbsLayout:
					Intent tzbsIntent = new Intent();
					tzbsIntent.setClass(getActivity(), PhysicalIdentificationActivity.class);
					startActivity(tzbsIntent);
					break;

				case R.id.tqybLayout:
					Intent Intent7 = new Intent();
					Intent7.setClass(getActivity(), TqybActivity.class);
					startActivity(Intent7);
					break;

				case R.id.pmLayout:
					Intent Intent8 = new Intent();
					Intent8.setClass(getActivity(), PMActivity.class);
					startActivity(Intent8);
					break;

				// 建议
				case R.id.suggestLayout:
					Intent Intent9 = new Intent();
					Intent9.setClass(getActivity(), CustomActivity.class);
					startActivity(Intent9);
					break;
					
				// 收藏
				case R.id.shoucangLayout:
					Intent Intent4 = new Intent();
					Intent4.setClass(getActivity(), MyFavActivity.class);
					startActivity(Intent4);
					break;

				// 版本更新
				case R.id.updateLayout:
					// This variant, triggered by the user, differs from the launch-time one: it
					// toasts when the version is already the latest, and also when the reply
					// cannot be parsed.
					checkUpdateHandler = new Handler() {
						@Override
						public void handleMessage(Message msg) {
							if (getActivity() == null) return; // the page was left before the answer came
							if (!"error".equals(checkUpdateStr)) {
								try {
									JSONObject result = new JSONObject(checkUpdateStr);
									Boolean isUpdate = result.getBoolean("isUpdate");
									if (isUpdate) {
										progressDialog.dismiss();
										downUrl = result.getString("url");
										showUpdataDialog();
									} else {
										progressDialog.dismiss();
										Toast toast = Toast.makeText(getActivity(),
												"当前版本是最新版本无需下载！",
												Toast.LENGTH_LONG);
										toast.show();
									}
								} catch (JSONException e) {
									progressDialog.dismiss();
									Toast.makeText(getActivity(), "版本检测失败，请检查网络或者重试！", Toast.LENGTH_SHORT).show();
									e.printStackTrace();
								}
							} else {
								progressDialog.dismiss();
								Toast toast = Toast.makeText(getActivity(),
										"版本检测失败，请检查网络或者重试！",
										Toast.LENGTH_SHORT);
								toast.show();
							}
							checkUpdateStr = "";
						}
					};
					// Rebuilt against the main looper together with the check handler, so a
					// download started from this manual check reports failures in the same way.
					downloadFailedHandler = new Handler(getActivity()
							.getMainLooper()) {
						@Override
						public void handleMessage(Message msg) {
							if (pd != null) {
								pd.dismiss();
							}
							Toast toast = Toast.makeText(getActivity(),
									"下载失败，请检查网络或者去中药世界www.herbal-app.example手动下载！",
									Toast.LENGTH_SHORT);
							toast.show();
						}
					};
					checkUpdate();
					break;

				// 分享
				case R.id.shareLayout:
					// Shares a fixed link and description; the first argument is passed in, but
					// showShare sets its own title.
					showShare("中药世界","http://www.herbal-app.example/web/10446/appInfoShow/-/appInfoShow/358feaa0-0aa8-4279-bf99-6eb0fd66b7a8","涵盖了中国药典、中药美容、中药养生、中医体质辨识等全方位的知识和应用。");
					break;

				// 关于
				case R.id.aboutLayout:
					Intent Intent6 = new Intent();
					Intent6.setClass(getActivity(), SettingActivity.class);
					startActivity(Intent6);
					break;

				// 视力检测
				case R.id.visionCheckLayout:

					Intent visionIntent = new Intent();
					visionIntent.setClass(getActivity(),
							VisionCheckActivity.class);
					startActivity(visionIntent);
					break;
					
					
				// 心率检测
				case R.id.heartTestLayout:

					Intent heartIntent = new Intent();
					heartIntent.setClass(getActivity(),
							HeartRateCheckActivity.class);
					startActivity(heartIntent);
					break;
				//计步器
				case R.id.pedometer:
					Intent pedometerIntent = new Intent();
					pedometerIntent.setClass(getActivity(),
							PedometerActivity.class);
					startActivity(pedometerIntent);
					break;					
				// 呼吸测试
				case R.id.breathingLayout:
					Intent breathIntent = new Intent();
					breathIntent.setClass(getActivity(),
							BreathingCheckActivity.class);
					startActivity(breathIntent);
					break;

				//会员中心
				case R.id.member_btn:
					// Replacing id_content removes this fragment's view, which triggers
					// onDestroyView and so releases the wake lock and the carousel.
					MemberCenterFragment memberCenterFragment = new MemberCenterFragment();  
		            transaction = getFragmentManager().beginTransaction();
		            transaction.replace(R.id.id_content, memberCenterFragment);  
		            transaction.commit(); 
					clear();
					break;
					
				//搜索BUTTON
				case R.id.searchButton:
					Intent searchIntent = new Intent();
					searchIntent.setClass(getActivity(), SearchPageActivity.class);
					startActivity(searchIntent);
					break;
				case R.id.zgydBtn:
					// Each LabelListFragment gets a label id from Constant and the title it shows;
					// the three cases differ only in these two values.
					LabelListFragment zgydFragment = new LabelListFragment(Constant.yaodianLabelId, "| 中国药典 |");  
		            transaction = getFragmentManager().beginTransaction();
		            transaction.replace(R.id.id_content, zgydFragment);  
		            transaction.commit();  
		            clear();
					break;
				case R.id.zymrBtn:
					LabelListFragment zymrFragment = new LabelListFragment(Constant.meirongLabelId, "| 中药美容 |");  
		            transaction = getFragmentManager().beginTransaction();
		            transaction.replace(R.id.id_content, zymrFragment);  
		            transaction.commit();  
		            clear();
					break;
				case R.id.zyysBtn:
					LabelListFragment zyysFragment = new LabelListFragment(Constant.yangshengLabelId, "| 中药养生 |");  
		            transaction = getFragmentManager().beginTransaction();
		            transaction.replace(R.id.id_content, zyysFragment);  
		            transaction.commit();  
		            clear();
					break;
			    //复制公众号名称并打开微信
				case R.id.iv_ddy:
					//1.取得剪切板
					ClipboardManager clipboardManager = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
					//2.将内容丢入剪切板
					clipboardManager.setPrimaryClip(ClipData.newPlainText(null, "青松药房"));//第一个参数是标签，第二个参数是要复制到粘贴板的内容
					Intent superIntent = new Intent();  
			        ComponentName cmp=new ComponentName("com.tencent.mm","com.tencent.mm.ui.LauncherUI");  
			        superIntent.setAction(Intent.ACTION_MAIN);  
			        superIntent.addCategory(Intent.CATEGORY_LAUNCHER);  
			        superIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			        superIntent.setComponent(cmp);   
			        startActivity(superIntent);
			        //显示代码复制成功
					ToastCustom.makeText(getActivity(), "", 10).show();
				default:
					break;
				}
			}

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				super.onActivityResult(requestCode, resultCode, data);
			}
			
			@Override  
			public void onDestroyView() {  
			    super.onDestroyView();  	
			    super.onDestroyView();
			    releaseWakeLock();
				if(cycleViewPager!=null && !getActivity().isFinishing() && !getActivity().isDestroyed()){
					getFragmentManager().beginTransaction().remove(cycleViewPager).commit();
					views.clear();  
					infos.clear();  
				}
			}
	
}
