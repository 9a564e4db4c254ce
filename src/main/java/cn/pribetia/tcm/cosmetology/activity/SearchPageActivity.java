/*
 * Takes a keyword and opens SearchKnowListActivity to search it under the root label,
 * Constant.genjiedianLabelId. The search runs from either the button or the keyboard's search
 * action.
 */
package cn.pribetia.tcm.cosmetology.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import cn.pribetia.tcm.cosmetology.constans.Constant;

/**
 * The home page's search: the keyword is searched in the whole knowledge tree (the root label)
 * by SearchKnowListActivity.
 */
public class SearchPageActivity extends Activity {
	private EditText etSearch;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_page);
		etSearch = (EditText) findViewById(R.id.etSearch);
		// The keyboard's search key runs the same search as the button. Returning true consumes
		// that action, while other actions return false and keep their default behaviour.
		etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					search(v);
					return true;
				}
				return false;
			}
		});
	}

	public void search(View v) {
		Intent intent = new Intent(this, SearchKnowListActivity.class);
		intent.putExtra("labelId", Constant.genjiedianLabelId);
		// The keyword is sent as typed, without trimming, and may be empty.
		intent.putExtra("keywords", etSearch.getText().toString());
		startActivity(intent);
	}

	public void goBack(View v) {
		finish();
	}
}
