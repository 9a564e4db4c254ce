/*
 * Owns a ViewPager and an indicator row, both built in code. setData copies the page views, keeps
 * the info list and rebuilds the adapter and dots through bind. bind does nothing until
 * onCreateView has run, and onCreateView calls it again. A Handler re-posts wheelRunnable after
 * each turn and restarts the wait after each hand drag. wheelRunnable and the idle scroll state
 * call jumpFromCopy to move the pager off a copy page. onDestroyView stops the timer and drops the
 * pager, which turns later bind and scheduling calls into no-ops.
 */
package cn.pribetia.tcm.cosmetology.view.cycleView;

import android.app.Fragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.pribetia.tcm.cosmetology.entity.ADInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A banner fragment: pages through the given images with a row of indicator dots, turns to the
 * next one every time ms while wheel is on, and reports taps to its ImageCycleViewListener.
 * With cycle on, the views hold a copy of the last image first and of the first image last
 * (views.size() == infos.size() + 2); landing on a copy jumps to the image it copies, and
 * positions reported are view positions, 1 for the first image.
 */
public class CycleViewPager extends Fragment {

	public interface ImageCycleViewListener {
		void onImageClick(ADInfo info, int position, View imageView);
	}

	private FrameLayout root;
	private ViewPager viewPager;
	private LinearLayout indicatorLayout;
	/**
	 * Holds the caller's views in its own list. infos, by contrast, is the caller's list itself,
	 * so later changes to it reach tap handling at once, while the dot count only follows at the
	 * next bind.
	 */
	private final List<ImageView> views = new ArrayList<ImageView>();
	private final List<ImageView> indicators = new ArrayList<ImageView>();
	private List<ADInfo> infos = new ArrayList<ADInfo>();
	private ImageCycleViewListener listener;
	private boolean cycle = false;
	private boolean wheel = false;
	private int time = 5000;
	private final Handler handler = new Handler();

	private final Runnable wheelRunnable = new Runnable() {
		@Override
		public void run() {
			if (wheel && viewPager != null && views.size() > 1) {
				jumpFromCopy();
				// Jumping off a copy first keeps next in range. With three images (five views) and
				// the pager on view 4, it moves to 1 and then turns to 2.
				int next = viewPager.getCurrentItem() + 1;
				if (next >= views.size()) {
					next = 0;
				}
				viewPager.setCurrentItem(next, true);
			}
			// Re-posting on every run keeps the wheel going; scheduleWheel posts nothing once
			// wheel is off or the pager is gone.
			scheduleWheel();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		root = new FrameLayout(getActivity());
		viewPager = new ViewPager(getActivity());
		root.addView(viewPager, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		indicatorLayout = new LinearLayout(getActivity());
		indicatorLayout.setOrientation(LinearLayout.HORIZONTAL);
		int pad = dp(6);
		indicatorLayout.setPadding(pad, pad, pad, pad);
		root.addView(indicatorLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.RIGHT));
		viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showIndicator(position);
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				// The copy jump waits for the idle state, so the pager settles on the copy before
				// switching to the real page without animation.
				if (state == ViewPager.SCROLL_STATE_IDLE) {
					jumpFromCopy();
				} else if (state == ViewPager.SCROLL_STATE_DRAGGING) {
					// A drag by hand restarts the wait for the next turn.
					scheduleWheel();
				}
			}
		});
		// Covers a setData call made before the view existed, when bind returned early.
		bind();
		return root;
	}

	@Override
	public void onDestroyView() {
		// Stops the timer before dropping the pager; clearing viewPager also makes later bind and
		// scheduleWheel calls do nothing.
		handler.removeCallbacks(wheelRunnable);
		if (viewPager != null) {
			viewPager.setAdapter(null);
		}
		viewPager = null;
		super.onDestroyView();
	}

	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	public boolean isCycle() {
		return cycle;
	}

	/**
	 * Call setCycle first: with cycle on, views must hold the two copies around the images.
	 */
	public void setData(List<ImageView> views, List<ADInfo> infos, ImageCycleViewListener listener) {
		this.views.clear();
		this.views.addAll(views);
		this.infos = infos;
		this.listener = listener;
		for (int i = 0; i < this.views.size(); i++) {
			final int position = i;
			this.views.get(i).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (CycleViewPager.this.listener != null && !CycleViewPager.this.infos.isEmpty()) {
						// cycle and infos are read at tap time. With cycle on and three images,
						// view 0 maps to index 2 and reports 3, and view 4 maps to 0 and reports
						// 1. With cycle off, the index itself is reported, 0 for the first image.
						int index = infoIndex(position);
						CycleViewPager.this.listener.onImageClick(CycleViewPager.this.infos.get(index),
								cycle ? index + 1 : index, v);
					}
				}
			});
		}
		bind();
	}

	public void setWheel(boolean wheel) {
		this.wheel = wheel;
		scheduleWheel();
	}

	public void setTime(int time) {
		this.time = time;
		scheduleWheel();
	}

	public void setIndicatorCenter() {
		if (indicatorLayout != null) {
			// Has effect only after onCreateView; before that indicatorLayout is null and the call
			// is ignored.
			FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) indicatorLayout.getLayoutParams();
			params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			indicatorLayout.setLayoutParams(params);
		}
	}

	private void bind() {
		if (viewPager == null) {
			return;
		}
		indicators.clear();
		indicatorLayout.removeAllViews();
		// One dot per info, not per view, so the copy pages add no dots.
		for (int i = 0; i < infos.size(); i++) {
			ImageView dot = new ImageView(getActivity());
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(8), dp(8));
			params.leftMargin = dp(3);
			params.rightMargin = dp(3);
			indicatorLayout.addView(dot, params);
			indicators.add(dot);
		}
		viewPager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return views.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = views.get(position);
				// The same ImageView objects are reused across adapters, so a view still attached
				// to an old container is detached before it is added.
				if (view.getParent() != null) {
					((ViewGroup) view.getParent()).removeView(view);
				}
				container.addView(view);
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		// With cycle on, the pager starts on view 1, the first real image, not on the copy at 0.
		int first = cycle && views.size() > 1 ? 1 : 0;
		viewPager.setCurrentItem(first, false);
		showIndicator(first);
		scheduleWheel();
	}

	/** With cycle on, moves off a copy onto the image it copies. */
	private void jumpFromCopy() {
		// Fewer than three views cannot hold both copies and an image, so no jump is made.
		if (!cycle || viewPager == null || views.size() < 3) {
			return;
		}
		int current = viewPager.getCurrentItem();
		if (current == 0) {
			viewPager.setCurrentItem(views.size() - 2, false);
		} else if (current == views.size() - 1) {
			viewPager.setCurrentItem(1, false);
		}
	}

	private int infoIndex(int position) {
		int n = infos.size();
		// With cycle on, view p maps to p - 1 wrapped into 0..n-1; with n = 3 this gives 0→2, 1→0
		// and 4→0. With cycle off, the position is clamped to the last info.
		return cycle ? ((position - 1) % n + n) % n : Math.min(position, n - 1);
	}

	private void showIndicator(int position) {
		if (indicators.isEmpty()) {
			return;
		}
		int selected = infoIndex(position);
		for (int i = 0; i < indicators.size(); i++) {
			GradientDrawable dot = new GradientDrawable();
			dot.setShape(GradientDrawable.OVAL);
			dot.setColor(i == selected ? Color.WHITE : Color.GRAY);
			indicators.get(i).setImageDrawable(dot);
		}
	}

	private void scheduleWheel() {
		handler.removeCallbacks(wheelRunnable);
		// A time of 0 or less, one view or none, or a missing pager leaves the wheel stopped even
		// when wheel is on.
		if (wheel && viewPager != null && views.size() > 1 && time > 0) {
			handler.postDelayed(wheelRunnable, time);
		}
	}

	private int dp(int value) {
		// Rounds to the nearest pixel: 3 dp at density 1.5 gives 4.5 + 0.5 = 5 px.
		return (int) (value * getActivity().getResources().getDisplayMetrics().density + 0.5f);
	}
}
