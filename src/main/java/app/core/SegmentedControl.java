/*
 * Horizontal row of text segments, one of which is highlighted as selected. setSegments rebuilds
 * one inflated TextView child per string and gives each a click handler that updates
 * selectedIndex, notifies the listener and restyles. setSelection clamps an index into the child
 * range. updateSegmentStyles reads selectedIndex and gives the selected child the accent
 * background and every other child the control background.
 */
package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrinia.pro.R;

import java.util.List;

public class SegmentedControl extends LinearLayout
{
	private LayoutInflater inflater = LayoutInflater.from(getContext());
	private OnItemSelectedListener listener;
	/**
	 * Package-visible and starts at 0; the click handlers, setSelection and styling all read or
	 * write it.
	 */
	int selectedIndex;

	public SegmentedControl(Context context)
	{
		super(context);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public SegmentedControl(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public SegmentedControl(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setOrientation(LinearLayout.HORIZONTAL);
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener)
	{
		this.listener = listener;
	}

	public void setSegments(List<String> segments)
	{
		removeAllViews();
		int i = 0;
		for (String segment : segments)
		{
			final TextView segmentView = (TextView) inflater.inflate(R.layout.view_segmented_control_segment, this, false);
			segmentView.setText(segment);
			addView(segmentView);
			// Final copy of the loop position so the anonymous click listener sees this segment's
			// index.
			final int fi = i;
			final SegmentedControl control = this;
			segmentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public final void onClick(View v)
				{
					// Clicking the segment that is already selected does nothing, so the listener
					// fires only on a change.
					if (control.selectedIndex != fi)
					{
						control.selectedIndex = fi;
						if (control.listener != null)
							control.listener.onItemSelected(fi);
						control.updateSegmentStyles();
					}
				}

			});
			i++;
		}
		// Re-clamps the previous selection to the new count; e.g. index 4 with 3 new segments
		// becomes 2.
		setSelection(selectedIndex);
		updateSegmentStyles();
	}

	public void setSelection(int index)
	{
		// With no children the upper bound is -1, and max turns it into 0.
		selectedIndex = Math.max(0, Math.min(getChildCount() - 1, index));
		updateSegmentStyles();
	}

	private void updateSegmentStyles()
	{
		final int count = getChildCount();
		final int bgColor = getResources().getColor(R.color.segmented_control_bg);
		final int fgColor = getResources().getColor(R.color.accent_color);
		final int paddingVert = getResources().getDimensionPixelSize(R.dimen.segmented_control_vertical_padding);
		for (int i = 0; i < count; i++)
		{
			// Casts every child to TextView, so only segment views may be added to this layout.
			final TextView segment = (TextView) getChildAt(i);
			if (i == selectedIndex)
				segment.setBackgroundDrawable(DrawableFactory.createRectStateDrawable(fgColor, paddingVert));
			else
				segment.setBackgroundDrawable(DrawableFactory.createRectStateDrawable(bgColor, paddingVert));
		}
	}

	public interface OnItemSelectedListener
	{
		void onItemSelected(int position);
	}
}
