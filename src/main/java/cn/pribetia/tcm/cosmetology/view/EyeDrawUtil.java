package cn.pribetia.tcm.cosmetology.view;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws the tumbling E of the vision chart.
 */
public class EyeDrawUtil {

	/**
	 * Rounds an optotype size to a whole pixel, at least 1, so sizes stay exact and non-zero.
	 */
	public static float formatDm(float dm) {
		return Math.max(1, Math.round(dm));
	}

	/**
	 * Draws an E five units square with its top-left corner at (x, y): a spine and three bars
	 * one unit thick, the opening facing up (0), left (1), down (2) or right (3), as the swipes
	 * of VisionCheckFragment answer. fill false draws only the outlines of the bars.
	 */
	public static void drawEye_E(Canvas canvas, Paint paint, int direction, float x, float y,
			float unit, boolean fill) {
		Paint.Style style = paint.getStyle();
		paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
		float side = unit * 5;
		switch (direction) {
		case 0: // spine at the bottom, bars pointing up
			canvas.drawRect(x, y + side - unit, x + side, y + side, paint);
			for (int i = 0; i < 3; i++) {
				canvas.drawRect(x + 2 * i * unit, y, x + (2 * i + 1) * unit, y + side, paint);
			}
			break;
		case 1: // spine on the right, bars pointing left
			canvas.drawRect(x + side - unit, y, x + side, y + side, paint);
			for (int i = 0; i < 3; i++) {
				canvas.drawRect(x, y + 2 * i * unit, x + side, y + (2 * i + 1) * unit, paint);
			}
			break;
		case 2: // spine at the top, bars pointing down
			canvas.drawRect(x, y, x + side, y + unit, paint);
			for (int i = 0; i < 3; i++) {
				canvas.drawRect(x + 2 * i * unit, y, x + (2 * i + 1) * unit, y + side, paint);
			}
			break;
		default: // 3: spine on the left, bars pointing right
			canvas.drawRect(x, y, x + unit, y + side, paint);
			for (int i = 0; i < 3; i++) {
				canvas.drawRect(x, y + 2 * i * unit, x + side, y + (2 * i + 1) * unit, paint);
			}
			break;
		}
		paint.setStyle(style);
	}
}
