/*
 * Counts steps from accelerometer readings by averaging the three axes into one value. Each large
 * enough swing between a trough and a peak, at least 300 ms after the last counted step, is one
 * step. The count and its day live in static fields shared by every instance. The constructor
 * loads today's stored count from PedometerDB, and later readings roll it over when the date
 * changes. Counts are saved at most once a second, score is requested at every thousand steps up
 * to 5000, and each counted step refreshes a notification.
 */
package cn.pribetia.tcm.cosmetology.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;

import cn.pribetia.tcm.cosmetology.activity.MainPageActivity;
import cn.pribetia.tcm.cosmetology.activity.R;
import cn.pribetia.tcm.cosmetology.constans.AppScoreUtil;
import cn.pribetia.tcm.cosmetology.db.PedometerDB;
import cn.pribetia.tcm.cosmetology.entity.Step;
import cn.pribetia.tcm.cosmetology.util.UserUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StepDetector implements SensorEventListener {
  /**
   * Static, so the count is shared by every instance; each constructor reloads it from the
   * database.
   */
  public static int CURRENT_SETP = 0;// 纪录步数
  public static String CURRENT_DAY;// CURRENT_SETP 所属的日期 (yyyyMMdd)

  /**
   * Minimum swing, in the scaled units of onSensorChanged, between two opposite extremes.
   */
  public static float SENSITIVITY = 10;// 灵敏度

  // 保存三轴重力加速度
  private float mLastValues[] = new float[3 * 2];
  private float mScale[] = new float[2];
  private float mYOffset;
  private Context context;

  // 触发操作才记步

  private static long end = 0;
  private static long start = 0;
  /**
   * Times of the last save and of the latest save attempt, used to limit saves to one per second.
   */
  private static long saveEnd = 0;
  private static long saveStart = 0;

  /**
   * 传入上下文
   * 
   * @param context
   */

  public StepDetector(Context context) {
    super();
    this.context = context;
    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
    String today = sdf.format(new Date());
    PedometerDB pedometerDB = PedometerDB.getInstance(context);
    Step step = pedometerDB.loadSteps(today);
    CURRENT_SETP = step.getNumber();
    CURRENT_DAY = today;
    // With h 480, mYOffset is 240 and mScale[1] is -240/60 = -4, so each axis maps to 240 - 4a. A
    // phone lying still with readings (0, 0, 9.8) averages (720 - 39.2)/3 ≈ 226.9.
    int h = 480;
    mYOffset = h * 0.5f;
    mScale[0] = -(h * 0.5f * (1.0f / (SensorManager.STANDARD_GRAVITY * 2)));
    mScale[1] = -(h * 0.5f * (1.0f / (SensorManager.MAGNETIC_FIELD_EARTH_MAX)));
  }

  @Override
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  @Override
  public void onSensorChanged(SensorEvent event) {
    Sensor sensor = event.sensor;
    synchronized (this) {
      if (sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
        float vSum = 0;
        for (int i = 0; i < 3; i++) {
          final float v = mYOffset + event.values[i] * mScale[1];
          vSum += v;
        }
        // Only slot 0 of each history array is used, holding the averaged value.
        int k = 0;
        float v = vSum / 3;

        // +1 while rising, -1 while falling, 0 when equal to the previous value.
        float direction = (v > mLastValues[k] ? 1
            : (v < mLastValues[k] ? -1 : 0));
        if (direction == -mLastDirections[k]) {
          // Direction changed
          int extType = (direction > 0 ? 0 : 1); // minumum or maximum?
          mLastExtremes[extType][k] = mLastValues[k];
          float diff = Math.abs(mLastExtremes[extType][k]
              - mLastExtremes[1 - extType][k]);

          // Since v = 240 - (4/3)·(sum of axes), the default 10 needs a swing of 7.5 m/s² in the
          // summed axes.
          if (diff > SENSITIVITY) {
            // The swing must exceed two thirds of the previous one, and the previous one must
            // exceed a third of this one. The last matched extreme must not be the opposite type.
            // E.g. previous 30, now 25: 25 > 20 and 30 > 8.3, so it passes.
            boolean isAlmostAsLargeAsPrevious = diff > (mLastDiff[k] * 2 / 3);
            boolean isPreviousLargeEnough = mLastDiff[k] > (diff / 3);
            boolean isNotContra = (mLastMatch != 1 - extType);
            if (isAlmostAsLargeAsPrevious && isPreviousLargeEnough
                && isNotContra) {
              end = System.currentTimeMillis();
              // Swings closer than 300 ms to the last counted step are not counted; start moves
              // only when a step is counted.
              if (end - start > 300) {// 此时判断为走了一步
                System.out.println(end - start);
                String today = new SimpleDateFormat("yyyyMMdd").format(new Date(end));
                // The first step after midnight saves yesterday's total under its own date and
                // continues from whatever is stored for the new day.
                if (!today.equals(CURRENT_DAY)) {// 过了零点：前一天的步数存好，今天从今天的记录计起
                  PedometerDB.getInstance(context).updateStep(new Step(CURRENT_DAY, CURRENT_SETP));
                  CURRENT_SETP = PedometerDB.getInstance(context).loadSteps(today).getNumber();
                  CURRENT_DAY = today;
                }
                CURRENT_SETP++;
                // Score is requested at 1000, 2000, 3000, 4000 and 5000 steps, each only when
                // AppScoreUtil allows it for the SPORT type.
                if (CURRENT_SETP > 0 && CURRENT_SETP % 1000 == 0&&CURRENT_SETP<5005) {
                    if(AppScoreUtil.scoreAddable(AppScoreUtil.SPORT, context)){
                        UserUtils.addUserScore(AppScoreUtil.SPORT, context, new Handler() {
                            public void handleMessage(Message msg) {
                                // On success the returned score is stored if it parses, and the
                                // award is recorded even when parsing fails.
                                if (msg.what == 0) {
                                    try {
                                        UserUtils.setUserScore(context, Integer.parseInt("" + msg.obj));
                                    } catch (Exception e) {
                                    }
                                    AppScoreUtil.addScoreByType(AppScoreUtil.SPORT, context);
                                }

                            }

                        });
                        
                    }
                } 
                mLastMatch = extType;
                start = end;
                NotificationManager nm = (NotificationManager) context
                    .getSystemService(android.content.Context.NOTIFICATION_SERVICE);
                        Notification notification = new Notification(R.drawable.ic_applogo,"中药世界运动计步", System.currentTimeMillis());
                        Intent notificationIntent = new Intent(context, MainPageActivity.class);
                        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,notificationIntent, 0);
                        notification.setLatestEventInfo(context, context.getText(R.string.app_name), "您今天已经走了" + CURRENT_SETP + "步", pendingIntent);
                        // Same id each time, so the notification is replaced rather than stacked.
                        nm.notify(123456789, notification);
              
              

              }
              // 此处进行存储操作
              saveEnd = System.currentTimeMillis();
              // Saves at most once per second, into the row of the day the count belongs to.
              if (saveEnd - saveStart > 1000) {
                PedometerDB pedometerDB = PedometerDB.getInstance(context);
                Step step = pedometerDB.loadSteps(CURRENT_DAY);
                step.setNumber(CURRENT_SETP);
                pedometerDB.updateStep(step);
                saveStart = saveEnd;

              }

            } else {
              // A failed shape check clears the match, so the next swing is not rejected as
              // contrary.
              mLastMatch = -1;
            }
          }
          // Stored on every direction change, even below SENSITIVITY, for comparison with the next
          // swing.
          mLastDiff[k] = diff;
        }
        mLastDirections[k] = direction;
        mLastValues[k] = v;

      }

    }

  }

  // 纪录各个轴加速度最大、最小值
  private float mLastDirections[] = new float[3 * 2];
  private float mLastExtremes[][] = { new float[3 * 2], new float[3 * 2] };
  private float mLastDiff[] = new float[3 * 2];
  private int mLastMatch = -1;
}
