package cn.pribetia.tcm.cosmetology.entity;

import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * The expandable state of one top-level label row: its nested child list, the row view, whether
 * it is open, and the child labels with their adapter.
 */
public class SubLabelItem {

	private ListView subListView;
	private View parentView;
	private boolean open = false;
	private List<Map<String, String>> subLabelList;
	private SimpleAdapter subAdapter;

	public ListView getSubListView() {
		return subListView;
	}

	public void setSubListView(ListView subListView) {
		this.subListView = subListView;
	}

	public View getParentView() {
		return parentView;
	}

	public void setParentView(View parentView) {
		this.parentView = parentView;
	}

	public boolean isOpen() {
		return open;
	}

	public void setOpen(boolean open) {
		this.open = open;
	}

	public List<Map<String, String>> getSubLabelList() {
		return subLabelList;
	}

	public void setSubLabelList(List<Map<String, String>> subLabelList) {
		this.subLabelList = subLabelList;
	}

	public SimpleAdapter getSubAdapter() {
		return subAdapter;
	}

	public void setSubAdapter(SimpleAdapter subAdapter) {
		this.subAdapter = subAdapter;
	}
}
