/*
 * TextView subclass that adds only a one-argument constructor.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.content.Context;
import android.widget.TextView;

public class MyTextView extends TextView {

	public MyTextView(Context context) {
		super(context);
		
	}

}
