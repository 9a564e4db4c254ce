package cn.pribetia.tcm.cosmetology.view;

import android.os.CountDownTimer;
import android.widget.Button;

/*计时器*/
public class TimeCount extends CountDownTimer{
    private Button bnt;//按钮

    /**
     * Use this constructor when the button is needed: onTick and onFinish update bnt. A timer
     * built without a button only counts.
     */
    public TimeCount(long millisInFuture, long countDownInterval, Button bnt) {
        super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
        this.bnt=bnt;
    }

    public TimeCount(long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);//参数依次为总时长,和计时的时间间隔
    }

    @Override
    public void onFinish() {//计时完毕时触发
    	if(bnt==null) return;
    	bnt.setClickable(true);
		bnt.setText("获取验证码");
    }
    @Override
    public void onTick(long millisUntilFinished){//计时过程显示
    	if(bnt==null) return;
    	bnt.setClickable(false);
    	// Shows whole seconds, truncated. For example, 59999 ms shows 59.
    	bnt.setText(millisUntilFinished / 1000+"秒后重新获取");
    }
}
