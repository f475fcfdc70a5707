/*
 * Lays out a horizontal bar of equally weighted icon-and-text buttons from a list of menu items,
 * folding the items past a limit into one overflow button that opens a dropdown of their titles.
 * add gives each item an id of BASE_ID plus its index. onLayout posts layoutItems, which rebuilds
 * every child view from that list. Clicks on direct buttons and on overflow entries both map back
 * to an index and reach the item click listener. hide and show slide the parent view by its
 * measured height along mDirection, and the first changed layout hides the bar without animation.
 */
package com.torsaza.framework.os.android.ui.uicontrols.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.torsaza.framework.hd.R;

import java.util.ArrayList;
import java.util.List;

public class SimpleActionBar extends LinearLayout implements View.OnClickListener {

	/**
	 * Ids are offset from this base so that subtracting it from a view or item id gives the list
	 * index, as findItem and onClick do.
	 */
	public static int BASE_ID = 100;

	ActionBarPopMenuButton btnMenu;
	public interface OnEndClickListener{
		void onEndClick();
	}
	public interface OnItemClickListener {
		void onItemClick(MenuItem item, int position);
	}

	/**
	 * 动画监听
	 * 
	 */
	public interface OnAnimationListener {
		// 隐藏完成
		void onHiddenAnimationEnd();

		// 显示完成
		void onShownAnimationEnd();
	}

	public class MenuItem {
		int id;
		CharSequence title;
		Drawable icon;
		Button btn;
		boolean showText;

		public MenuItem(int id, CharSequence title, Drawable icon,
				boolean showText) {
			super();
			this.id = id;
			this.title = title;
			this.icon = icon;
			this.showText = showText;
		}

		/**
		 * Builds the button only once and returns at once on later calls, so repeated layoutItems
		 * passes reuse the same view and click listener.
		 */
		public void initButton() {
			if (btn != null)
				return;
			btn = new Button(getContext());
			if (btn == null)
				return;
			btn.setId(id);
			btn.setGravity(Gravity.CENTER);
			btn.setSingleLine(true);
			btn.setText(title);
			btn.setTextSize(mTextSize);
			btn.setTextColor(mTextColor);
			// Puts the icon above the text, with its top offset by a quarter of the spare bar
			// height: for a 100 px bar and a 40 px icon the bounds run from 15 to 55.
			icon.setBounds(0, (getHeight() - icon.getIntrinsicHeight()) / 4,
					icon.getIntrinsicWidth(), (getHeight() - icon
							.getIntrinsicHeight()) / 4 + icon.getIntrinsicHeight());
			btn.setCompoundDrawables(null, icon, null, null);
			btn.setContentDescription(title);
			btn.setOnClickListener(SimpleActionBar.this);
		}

		public int getId() {
			return id;
		}

		public void setTitle(CharSequence title) {
			this.title = title;
		}

		public CharSequence getTitle() {
			return title;
		}

		public void setIcon(Drawable icon) {
			this.icon = icon;
		}

		public Drawable getIcon() {
			return icon;
		}
	}

	protected OnEndClickListener onEndListener;
	protected OnItemClickListener onItemClicklistener;

	protected List<MenuItem> items = new ArrayList<SimpleActionBar.MenuItem>();

	/**
	 * Number of button slots. With the default 12, up to 11 items get their own button, and the
	 * twelfth slot holds either the last item or the overflow button.
	 */
	protected int mIconNumLimit = 12;
	private int mTextColor;
	private float mTextSize;
	protected LayoutInflater mLayoutInflater;

	public SimpleActionBar(Context context) {
		super(context);
		init();
	}

	public SimpleActionBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	protected void init() {
		mLayoutInflater = (LayoutInflater) getContext().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		setOrientation(LinearLayout.HORIZONTAL);
		mTextColor = getContext().getResources().getColor(R.color.blue_text);
		mTextSize = getContext().getResources().getDimension(
				R.dimen.menu_dialog_btn_text_size);
		// Small dimension values are doubled, so a 5 px resource size becomes 10.
		if (mTextSize <= 6) {
			mTextSize = mTextSize * 2;
		}
	}

	public MenuItem add(CharSequence title, Drawable icon) {
		// The id depends on the list size at the moment of adding, so it equals the item's index
		// while items are only appended.
		final int id = BASE_ID + items.size();
		MenuItem item = new MenuItem(id, title, icon, false);
		items.add(item);
		requestLayout();
		return item;
	}

	public MenuItem add(int titleRes, int iconRes) {
		Resources res = getContext().getResources();
		return add(res.getString(titleRes), res.getDrawable(iconRes));
	}

	public void clear() {
	}

	public void open() {

	}

	public void close() {

	}

	public MenuItem findItem(int id) {
		// Reverses the id scheme; ids below BASE_ID or past the end return null rather than
		// throwing.
		int index = id - BASE_ID;
		if (index >= 0 && index < items.size()) {
			return getItem(index);
		}
		return null;
	}

	public MenuItem getItem(int index) {
		return items.get(index);
	}

	public boolean hasVisibleItems() {
		return false;
	}

	public void removeItem(int id) {
	}

	public int size() {
		return items.size();
	}

	@Override
	public void onClick(View v) {
		if (onItemClicklistener != null) {
			int id = v.getId();
			// The button id was set from the item id, so subtracting BASE_ID recovers the index
			// into items.
			int position = id - BASE_ID;
			onItemClicklistener.onItemClick(getItem(position), position);
		}

	}

	Runnable layoutRunable = new Runnable() {

		@Override
		public void run() {
			layoutItems();
		}
	};

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Work is done only when the bounds change. The first such layout hides the bar instantly,
		// so it stays off screen until show is called.
		if (changed) {
			if (firstLayout) {
				hide(false);
				firstLayout = false;
			}
			// The rebuild removes and adds child views, so it is posted to run 20 ms later rather
			// than inside this layout pass.
			postDelayed(layoutRunable, 20);

		}
	}

	private boolean firstLayout = true;

	public LayoutParams initButton(Button btn, Drawable drawable) {
		btn.setBackgroundResource(R.drawable.ctrl_menudialog_list_item_selector);
		// Fill-parent with weight 1 makes all buttons share the bar width equally.
		LayoutParams topParams = new LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		topParams.weight = 1.0f;
		btn.setLayoutParams(topParams);
		return topParams;

	}

	public void layoutItems() {

		// Each pass starts from an empty bar and re-adds the cached item buttons, so repeated
		// calls do not duplicate views.
		removeAllViews();
		int i = 0;
		for (; i < mIconNumLimit - 1 && i < items.size(); i++) {
			MenuItem f = items.get(i);
			f.initButton();
			LayoutParams topParams = initButton(f.btn, f.icon);
			addView(f.btn, topParams);
		}
		// Traced with the limit of 12: with 12 items the loop stops at i = 11, the last index, and
		// that item gets a normal button. With 15 items, i = 11 is below 14, so items 11 to 14 go
		// into the overflow menu. With 11 or fewer items, the loop has already placed them all and
		// neither branch runs.
		if (i == items.size() - 1) {
			MenuItem f = items.get(i);
			f.initButton();
			LayoutParams topParams = initButton(f.btn, f.icon);
			addView(f.btn, topParams);
		} else if (i < items.size() - 1) {

			Resources res = getContext().getResources();
			btnMenu = new ActionBarPopMenuButton(getContext());
			LayoutParams topParams = initButton(btnMenu,
					res.getDrawable(R.drawable.ctrl_btn_more));
			ColorStateList txtColor = res
					.getColorStateList(R.drawable.lfy_first_page_txt_selector);
			btnMenu.setTextColor(txtColor);
			btnMenu.setText("更多");
			btnMenu.setTextSize(10);

			// Collects the remaining titles in order. A dropdown choice maps back by adding
			// startPosition, so with startPosition 11, which = 2 reports item 13.
			CharSequence[] values = new CharSequence[items.size() - i];
			int position = 0;
			for (int m = i; m < items.size(); m++) {
				values[position++] = items.get(m).title;
			}
			final int startPosition = i;
			btnMenu.setItems(values, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The dialog is closed and the end listener notified before the item listener
					// runs.
					dialog.dismiss();
					if (onEndListener != null) {
						onEndListener.onEndClick();
					}
					if (onItemClicklistener != null) {
						onItemClicklistener.onItemClick(
								getItem(startPosition + which), startPosition
										+ which);
					}
				}
			});
			btnMenu.setDropdownListVGravity(4);
			btnMenu.setDropdownListVOffset(-5);
			btnMenu.setDropdownListScaleWidth(2.5f);
			addView(btnMenu, topParams);
		}

	}

	public OnItemClickListener getOnItemClicklistener() {
		return onItemClicklistener;
	}

	public void setOnItemClicklistener(
			OnItemClickListener onItemClicklistener) {
		this.onItemClicklistener = onItemClicklistener;
	}

	public int getIconNumLimit() {
		return mIconNumLimit;
	}

	public void setIconNumLimit(int numLimit) {
		this.mIconNumLimit = numLimit;
	}

	private boolean mInScreen;

	/**
	 * 隐藏
	 */
	public void hide(boolean animate) {
		// The flag is set before any motion starts, so isInScreen reports the target state rather
		// than whether the animation has finished.
		mInScreen = false;
		int count = getChildCount();
		AnimatorSet set = new AnimatorSet();
		ArrayList<Animator> animatorList = new ArrayList<Animator>();

		View parent = (View) getParent();
		if (parent != null) {
			// Moves the parent by its measured height times mDirection, so 1 pushes it down by
			// that height and -1 pushes it up.
			Animator menugroup = ObjectAnimator.ofFloat(parent,
					"translationY", mDirection * parent.getMeasuredHeight());
			menugroup.setDuration(100);
			animatorList.add(menugroup);
			// Without animation the move is applied at once and the list is emptied, so the branch
			// below notifies the listener synchronously. With no parent the list is also empty, so
			// the callback still fires.
			if (!animate) {
				menugroup.setDuration(0);
				menugroup.start();
				
				animatorList.clear();
			}
		}

		if (animatorList.size() > 0) {
			set.addListener(new Animator.AnimatorListener() {

				@Override
				public void onAnimationStart(Animator animation) {
				}

				@Override
				public void onAnimationRepeat(Animator animation) {
				}

				@Override
				public void onAnimationEnd(Animator animation) {
					if (onAnimationListener != null) {
						onAnimationListener.onHiddenAnimationEnd();
					}
				}

				@Override
				public void onAnimationCancel(Animator animation) {
				}
			});
			// AnimatorSet.setDuration applies to every child animation when the set starts, so the
			// parent move runs for 15 ms rather than the 100 ms set above.
			set.setDuration(15);
			set.playTogether(animatorList);
			set.start();
		} else {
			if (onAnimationListener != null) {
				onAnimationListener.onHiddenAnimationEnd();
			}
		}
	}

	/**
	 * 显示
	 */
	public void show(boolean animate) {
		mInScreen = true;
		int count = getChildCount();
		AnimatorSet set = new AnimatorSet();
		ArrayList<Animator> animatorList = new ArrayList<Animator>();
		// With animation each child slides in from the right by its own width with an overshoot,
		// staggered by 75 ms: the first child starts after 75 ms and the third after 225 ms.
		if (animate) {
			for (int i = 0; i < count; i++) {
				AnimatorSet animator = new AnimatorSet();
				View child = getChildAt(i);
				Animator a = ObjectAnimator.ofFloat(child, "translationX",
						child.getMeasuredWidth(), 0);
				a.setInterpolator(new OvershootInterpolator(1.6f));
				animator.playTogether(a);
				animator.setStartDelay((i + 1) * 75);
				animatorList.add(animator);
			}
		}
		View parent = (View) getParent();
		if (parent != null) {
			Animator menugroup = ObjectAnimator.ofFloat(parent,
					"translationY", mDirection * parent.getMeasuredHeight(), 0);
			menugroup.setDuration(100);
			animatorList.add(menugroup);
			if (!animate) {
				menugroup.setDuration(0);
				menugroup.start();
				animatorList.clear();
			}
		}
		if (animatorList.size() > 0) {
			set.setDuration(15);
			set.playTogether(animatorList);
			set.start();
		}
	}

	public boolean isInScreen() {
		return mInScreen;
	}

	public OnAnimationListener getOnAnimationListener() {
		return onAnimationListener;
	}

	public void setOnAnimationListener(OnAnimationListener onAnimationListener) {
		this.onAnimationListener = onAnimationListener;
	}

	private OnAnimationListener onAnimationListener;

	/**
	 * Replaces the stored animation listener, so this listener also receives the callbacks of
	 * later hide calls.
	 */
	public void hide(boolean b, OnAnimationListener listener) {
		setOnAnimationListener(listener);
		hide(b);
	}

	/**
	 * Only its product with the parent height is used, so values other than 1 and -1 also scale
	 * the distance.
	 */
	private int mDirection = 1;

	public int getDirection() {
		return mDirection;
	}

	public void setDirection(int direction) {
		this.mDirection = direction;
	}

	/**
	 * The end listener is called only when an overflow dropdown entry is chosen, not for direct
	 * buttons.
	 */
	public void setOnEndCloseListener(OnEndClickListener listener) {
		this.onEndListener = listener;
	}
}
