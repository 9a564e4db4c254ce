/*
 * An Activity subclass whose public viewactivity(String id) method takes an id and has an empty
 * body.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;

public class BaseKnowListActivity extends Activity{

    public void viewactivity(String id){
    }


}
