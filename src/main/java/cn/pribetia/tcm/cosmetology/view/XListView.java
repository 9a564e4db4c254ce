/*
 * Wraps the list items in a zero-height header and a hidden footer and drives both from
 * onTouchEvent. A downward drag at the top grows the header and, if released past the threshold,
 * enters the refreshing state. An upward drag ending at the last row, or a footer tap, enters the
 * loading state. Each state blocks repeats until the owner calls stopRefresh or stopLoadMore.
 * Every touch is still passed to ListView, so ordinary scrolling keeps working.
 */
package cn.pribetia.tcm.cosmetology.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView with pull-to-refresh and load-more. Pulling down at the top past a threshold calls
 * onRefresh; pulling up at the end or tapping the footer calls onLoadMore. Each stays busy until
 * stopRefresh / stopLoadMore.
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	/** Pull distance in dp past which a release starts the action. */
	private static final int PULL_DP = 60;

	private IXListViewListener listener;
	private final LinearLayout header;
	private final TextView headerText;
	private final TextView headerTime;
	private final TextView footer;
	/**
	 * threshold and busyHeight are pixel values converted from dp. At density 2 a pull must pass
	 * 120 px, and the refreshing header stays 80 px tall.
	 */
	private final int threshold;
	private final int busyHeight;
	private boolean pullLoadEnable = false;
	private boolean refreshing = false;
	private boolean loading = false;
	/**
	 * -1 means no press has been seen; the first move then takes its own position as the start.
	 */
	private float downY = -1;

	public XListView(Context context) {
		this(context, null);
	}

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		threshold = (int) (PULL_DP * density);
		busyHeight = (int) (40 * density);
		int pad = (int) (10 * density);

		header = new LinearLayout(context);
		header.setOrientation(LinearLayout.VERTICAL);
		header.setGravity(Gravity.CENTER);
		headerText = new TextView(context);
		headerText.setText("下拉刷新");
		headerText.setGravity(Gravity.CENTER);
		headerTime = new TextView(context);
		headerTime.setGravity(Gravity.CENTER);
		headerTime.setVisibility(View.GONE);
		header.addView(headerText);
		header.addView(headerTime);
		LinearLayout headerBox = new LinearLayout(context);
		// The header sits in a wrapper at height 0, so it stays hidden until setHeaderHeight gives
		// it height. The false selectable flag keeps the wrapper from acting as a clickable row.
		headerBox.addView(header, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
		addHeaderView(headerBox, null, false);

		footer = new TextView(context);
		footer.setText("查看更多");
		footer.setGravity(Gravity.CENTER);
		footer.setPadding(pad, pad, pad, pad);
		// The footer stays hidden, and load-more is refused, until setPullLoadEnable(true).
		footer.setVisibility(View.GONE);
		footer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		LinearLayout footerBox = new LinearLayout(context);
		footerBox.addView(footer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		addFooterView(footerBox, null, false);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	public void setPullLoadEnable(boolean enable) {
		pullLoadEnable = enable;
		footer.setVisibility(enable ? View.VISIBLE : View.GONE);
	}

	public void stopRefresh() {
		refreshing = false;
		headerText.setText("下拉刷新");
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footer.setText("查看更多");
	}

	public void setRefreshTime(String time) {
		headerTime.setText(time);
		headerTime.setVisibility(View.VISIBLE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0) {
				downY = ev.getRawY();
			}
			float pulled = ev.getRawY() - downY;
			if (!refreshing && getFirstVisiblePosition() == 0 && pulled > 0) {
				// The header grows at half the finger's travel, but the label compares the full
				// travel. With a 120 px threshold, a 200 px pull shows a 100 px header reading
				// 松开刷新.
				setHeaderHeight((int) (pulled / 2));
				headerText.setText(pulled > threshold ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			float distance = downY < 0 ? 0 : ev.getRawY() - downY;
			downY = -1;
			if (!refreshing) {
				// Only an ACTION_UP at the top past the threshold starts a refresh; a cancel or a
				// short pull folds the header back to 0. Nothing changes here while a refresh is
				// already running.
				if (ev.getAction() == MotionEvent.ACTION_UP && getFirstVisiblePosition() == 0
						&& distance > threshold) {
					startRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			// An upward pull gives a negative distance: moving up 150 px gives -distance = 150,
			// which passes a 120 px threshold. getCount() includes the header and footer wrappers,
			// so the last position is the footer.
			if (ev.getAction() == MotionEvent.ACTION_UP && -distance > threshold
					&& getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void startRefresh() {
		refreshing = true;
		headerText.setText("正在刷新...");
		setHeaderHeight(busyHeight);
		if (listener != null) {
			listener.onRefresh();
		}
	}

	private void startLoadMore() {
		// Covers footer taps and pulls alike, so onLoadMore fires only once until stopLoadMore is
		// called.
		if (!pullLoadEnable || loading) {
			return;
		}
		loading = true;
		footer.setText("正在加载...");
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		// Relies on the header having received LayoutParams when it was added to its wrapper in
		// the constructor.
		ViewGroup.LayoutParams params = header.getLayoutParams();
		params.height = height;
		header.setLayoutParams(params);
	}
}
