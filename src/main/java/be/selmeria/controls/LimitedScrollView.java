/*
 * A ScrollView that counts the elements its owner adds and removes. Once the count exceeds
 * maxElements, its height is measured with an AT_MOST spec of maxHeight; otherwise it measures
 * normally. While the count is within the limit and fullscreen is off, each add or refresh records
 * the view's current height as the new cap. The cap thus ends at the height reached with the last
 * element inside the limit.
 */
package be.selmeria.controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.ScrollView;

import be.selmeria.Settings2;
import be.selmeria.R;

public class LimitedScrollView extends ScrollView {

	private int maxHeight = 1, maxElements = 1;
	private int elementCount = 0;
	private boolean limited = false;

	public LimitedScrollView(Context context) {
		this(context, null);
	}

	public LimitedScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LimitedScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LimitedScrollView);
		try {
			// The pixel height cap and the element limit both default to 1.
			maxHeight = a.getDimensionPixelSize(R.styleable.LimitedScrollView_maxHeight, maxHeight);
			maxElements = a.getInteger(R.styleable.LimitedScrollView_maxElements, maxElements);
		} catch (Exception e) {
		} finally {
			a.recycle();
		}
	}

	private void updateMaxHeight() {
		// Past the limit or in fullscreen the stored cap is left as it is.
		if (elementCount > maxElements || Settings2.fullscreen) return;
		// Posted, so the height is read on a later UI-thread pass rather than during the current
		// change.
		post(new Runnable() {
			@Override
			public void run() {
				LimitedScrollView.this.setMaxHeight(LimitedScrollView.this.getHeight());
			}
		});
	}

	private void setLimited(boolean newLimited) {
		if (limited == newLimited) return;
		limited = newLimited;
	}

	public boolean hasCapacity() {
		// True only when one more element fits, while isWithinLimit also accepts a count equal to
		// the limit.
		return elementCount < maxElements;
	}

	public boolean isWithinLimit() {
		return elementCount <= maxElements;
	}

	public void addElement() {
		updateMaxHeight();
		// With maxElements 3, the fourth add makes the count 4 and limits the height; a remove
		// back to 3 lifts the limit.
		setLimited(++elementCount > maxElements);
	}

	public void removeElement() {
		setLimited(--elementCount > maxElements);
	}

	public void refreshLimit() {
		updateMaxHeight();
	}

	public int getMaxElements() {
		return maxElements;
	}

	public int getMaxHeight() {
		return maxHeight;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (limited == true) {
			super.onMeasure(widthMeasureSpec,
					MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST));
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * Requests no layout, so the new cap applies at the next measure.
	 */
	public void setMaxHeight(int maxHeight) {
		this.maxHeight = maxHeight;
	}

}
