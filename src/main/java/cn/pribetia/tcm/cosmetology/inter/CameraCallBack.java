/*
 * Callbacks for a heart-rate measurement: live signal and spectrum curves with their counts,
 * current and final heart rate, and running-state changes.
 */
package cn.pribetia.tcm.cosmetology.inter;

public interface CameraCallBack {
	public  void callbackUpdateRealTimeCurve(float[] fRealTimeCurve, int iSampleCnt) ;
	public  void callbackUpdateFFTCurve(float[] fFFTCurve, int iFreCnt) ;
	public  void callbackUpdateHeartrate(int iHeartrate) ;	
	public  void callbackRunningStatusChanged(boolean bRunning, boolean bFinished) ;
	public  void callbackUpdateFinalHeartrate(int iHeartrate);  
}
