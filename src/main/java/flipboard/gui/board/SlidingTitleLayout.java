/*
 * Shows a horizontally scrolling row of page titles that follows a ViewPager. The page-change
 * listener passes each position and fractional offset to updateSelection, which scrolls the row
 * part way between the current and next titles and blends their text colors. setElements rebuilds
 * the title views from a TitleAdapter and reuses pooled TextViews; it reads the pager, so setPager
 * must come first. The last selection and slide values are kept in fields so onLayout can apply
 * them again once child positions are known. applySlideTransform moves, scales and hides the whole
 * row on its own.
 */
package flipboard.gui.board;

import android.animation.FloatEvaluator;
import android.content.Context;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import flipboard.app.R;
import flipboard.experiment.CarouselExperiment;
import flipboard.toolbox.LayoutUtils;
import flipboard.toolbox.ViewPool;

import io.sweers.barber.Barber;

import java.util.ArrayList;
import java.util.List;

/**
 * Visual cue for the position of the currently visible ViewPager page.
 */
public class SlidingTitleLayout extends HorizontalScrollView {
	private final FloatEvaluator evaluator = new FloatEvaluator();

	/**
	 * Holds the title TextViews that setElements removes, so a later setElements can reuse them
	 * instead of inflating new ones.
	 */
	private final ViewPool<Class> viewPool = new ViewPool<>(1, 10);

	private ViewPager pager;

	int selectedColor;
	int unselectedColor;
	int itemLayoutRes;
	int titleMargin;
	/**
	 * The constructor replaces edgePadding when centered carousel pages are enabled; it becomes
	 * the first title's left margin and is subtracted from every scroll target.
	 */
	int edgePadding;

	private TitleAdapter elements;
	private final LinearLayout titleContainer;
	private final List<TextView> titleViews = new ArrayList<>();

	/**
	 * These keep the last arguments to updateSelection even when they are out of range, so
	 * onLayout can scroll again after the children have real left positions.
	 */
	private int currentPosition;
	private float positionOffset;

	/**
	 * These keep the last arguments to applySlideTransform; onLayout applies them again because
	 * the translation depends on getWidth().
	 */
	private float slideOffset;
	private float slideScale;
	private float slideWidth;

	final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		// The scroll state lets onPageSelected tell a settled jump apart from a selection that
		// happens during a drag.
		private int scrollState;

		@Override
		public final void onPageScrolled(int position, float positionOffset, int
				positionOffsetPixels) {
			int childCount = titleContainer.getChildCount();
			if (childCount != 0 && position >= 0 && position < childCount) {
				updateSelection(position, positionOffset);
			}
		}

		@Override
		public final void onPageScrollStateChanged(int state) {
			scrollState = state;
		}

		@Override
		public final void onPageSelected(int position) {
			// Only manually flip the titles here if there is currently no page scrolling happening.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				updateSelection(position, 0f);
			}
		}
	};

	final View.OnClickListener titleClickListener = new View.OnClickListener() {
		@Override
		public final void onClick(View view) {
			int childCount = titleContainer.getChildCount();
			// Finds the index of the tapped title among the container's children; a view outside
			// the container changes nothing.
			for (int i = 0; i < childCount; i++) {
				if (view != titleContainer.getChildAt(i)) {
					continue;
				}

				if (pager.getCurrentItem() != i) {
					pager.setCurrentItem(i);
				}
				break;
			}
		}
	};

	public SlidingTitleLayout(Context context) {
		this(context, null, 0);
	}

	public SlidingTitleLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public SlidingTitleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		setHorizontalScrollBarEnabled(false);
		// Stretches the title container to at least the scroll view's width even when the titles
		// are narrower.
		setFillViewport(true);

		Barber.style(this, attrs, R.styleable.SlidingTitleLayout, defStyleAttr);

		if (CarouselExperiment.isCenterPagesEnabled()) {
			edgePadding = getContext().getResources().getDimensionPixelOffset(R.dimen.home_carousel_scrolling_item_border_inside_small);
		}

		titleContainer = new LinearLayout(context);
		titleContainer.setGravity(Gravity.CENTER_VERTICAL);
		// Fixed left-to-right order keeps child left positions growing with the index, which the
		// scrollTo offsets in updateSelection rely on.
		titleContainer.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);

		addView(titleContainer,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
	}

	public void setPager(ViewPager pager) {
		// Detaches from any earlier pager so that only one pager drives the row.
		if (this.pager != null) {
			this.pager.removeOnPageChangeListener(pageListener);
		}

		pager.addOnPageChangeListener(pageListener);
		this.pager = pager;
	}

	public void setElements(TitleAdapter elements) {
		// Clean up old state
		final int titleChildCount = titleContainer.getChildCount();
		for (int i = 0; i < titleChildCount; i++) {
			// Views go back to the pool before removeAllViews detaches them.
			viewPool.recycle(TextView.class, titleContainer.getChildAt(i));
		}
		titleContainer.removeAllViews();
		titleViews.clear();

		final int currentItem = pager.getCurrentItem();
		final int count = elements.getCount();
		for (int i = 0; i < count; i++) {
			TextView title = viewPool.obtain(TextView.class, TextView.class);
			// A null result means the pool was empty. Only freshly inflated views get the click
			// listener and the small text size; pooled views already have them.
			if (title == null) {
				title = (TextView) LayoutInflater.from(getContext()).inflate(itemLayoutRes, titleContainer, false);
				if (CarouselExperiment.isCenterPagesEnabled()) {
					title.setTextSize(TypedValue.COMPLEX_UNIT_PX, getContext().getResources().getDimensionPixelSize(R.dimen.home_carousel_sliding_title_text_size_small));
				}
				title.setOnClickListener(titleClickListener);
			}

			final CharSequence text = elements.getTitle(i);
			final ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) title.getLayoutParams();
			// A full-width title spans the screen minus the edge padding: for example, a 1080 px
			// screen with 24 px padding gives 1056 px.
			layoutParams.width = elements.isFullWidth(i) ? LayoutUtils.getScreenWidth() - edgePadding : LinearLayout.LayoutParams.WRAP_CONTENT;
			layoutParams.leftMargin = i == 0 ? edgePadding : 0;
			// The last title and empty titles get no right margin, so no spacing follows them.
			if (TextUtils.isEmpty(text) || i == count - 1) {
				layoutParams.rightMargin = 0;
			} else {
				layoutParams.rightMargin = titleMargin;
			}
			title.setText(text);

			// This is only the starting color; the next updateSelection blends the current and
			// next titles.
			title.setTextColor(i == currentItem ? selectedColor : unselectedColor);
			titleContainer.addView(title);
			titleViews.add(title);
		}
		this.elements = elements;
	}

	/** Ensure that we've recalculated the location of things after this happens */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		if (pager != null) {
			updateSelection(pager.getCurrentItem(), 0f);
		}
	}

	/** Ensure that we've recalculated the location of things after this happens */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		updateSelection(currentPosition, positionOffset);
		// Before any slide call the stored values are all 0, which lands in the first branch:
		// scale 1, no translation, visible.
		applySlideTransform(slideOffset, slideScale, slideWidth);
	}

	private void updateSelection(int position, float positionOffset) {
		currentPosition = position;
		this.positionOffset = positionOffset;
		int childCount = titleContainer.getChildCount();
		if (childCount == 0 || position < 0 || position >= childCount) {
			return;
		}

		// Calculate scroll for the titles
		final View selectedTitle = titleContainer.getChildAt(position);
		// The scroll target puts the title's left edge at the padding, shifted by the adapter's
		// offset: left 300, padding 24 and offset 50 give 226.
		int titleOffset = (selectedTitle.getLeft() - edgePadding) - elements.getScrollOffset(position);
		if (position + 1 < childCount) {
			View nextTitle = titleContainer.getChildAt(position + 1);
			int nextOffset = (nextTitle.getLeft() - edgePadding) - elements.getScrollOffset(position + 1);

			// Interpolates linearly toward the next title's target: with 226, a next target of 426
			// and an offset of 0.5, the result is 326. intValue truncates the fraction.
			titleOffset = evaluator.evaluate(positionOffset, titleOffset, nextOffset).intValue();
		}
		scrollTo(titleOffset, 0);
		// Finished with scrolling the titles

		// Now figure out the right colors
		for (int i = 0, size = titleViews.size(); i < size; i++) {
			final TextView title = titleViews.get(i);
			// Only the current and next titles are blended; every other title, and every title
			// whose highlight is disabled, is drawn in the unselected color.
			if ((elements != null && elements.isHighlightDisabled(i)) || !(i == position || i == position + 1)) {
				title.setTextColor(unselectedColor);
				continue;
			}

			final boolean isCurrent = i == position;
			if (isCurrent) {
				// The two branches pass the colors in opposite order, so as positionOffset grows
				// the current and next titles shift their colors in opposite directions.
				title.setTextColor(LayoutUtils.blendColors(selectedColor, unselectedColor, positionOffset));
			} else {
				title.setTextColor(LayoutUtils.blendColors(unselectedColor, selectedColor, positionOffset));
			}
		}
	}

	public final void applySlideTransform(float position, float scale, float width) {
		this.slideOffset = position;
		this.slideScale = scale;
		this.slideWidth = width;

		// From -1 to 0 the row keeps full size and moves right by -position times its width: -0.5
		// on a 1000 px row gives 500 px. From 0 to 1 it shrinks from the left edge toward scale
		// and moves right by width times position. Other values are stored but change nothing.
		if (-1f <= position && position <= 0f) {
			setScaleX(1f);
			setScaleY(1f);
			setTranslationX(-position * getWidth());
		} else if (0f < position && position <= 1f) {
			float scaleFactor = evaluator.evaluate(position, 1f, scale);
			setPivotX(0f);
			setScaleX(scaleFactor);
			setScaleY(scaleFactor);

			setTranslationX(width * position);
		} else {
			return;
		}

		// At exactly 1 the row is hidden; any other handled position shows it again.
		setVisibility(position == 1f ? View.INVISIBLE : View.VISIBLE);
	}
}
