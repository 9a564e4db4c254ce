/*
 * Interpolates Points for an animator, treating each Point as a range. x runs from startValue.x to
 * startValue.y, and y from endValue.x to endValue.y; both are truncated to int.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.animation.TypeEvaluator;
import android.annotation.TargetApi;
import android.graphics.Point;

@TargetApi(11)
class MyTypeEvaluator implements TypeEvaluator<Point>
{
    @Override
    public Point evaluate(float fraction, Point startValue, Point endValue)
    {
        return new Point((int) (startValue.x + fraction * (startValue.y - startValue.x)), (int) (endValue.x + fraction
                * (endValue.y - endValue.x)));
    }
}
