package app.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.valrinia.pro.R;

/**
 * Places three children by id: campaign at the top, buttons centred, status at the bottom. All
 * three ids must exist.
 */
public class OverlayLayout extends ViewGroup {
	public OverlayLayout(Context context) {
		super(context);
	}

	public OverlayLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OverlayLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final View buttonLayout = findViewById(R.id.button_layout);
		final View campaignLayout = findViewById(R.id.campaign_layout);
		final View statusLayout = findViewById(R.id.status_layout);
		measureChild(buttonLayout, widthMeasureSpec, heightMeasureSpec);
		measureChild(statusLayout, widthMeasureSpec, heightMeasureSpec);
		final int campaignReservedHeight = campaignLayout.getVisibility() == GONE ? 0
				: getContext().getResources().getDimensionPixelSize(R.dimen.campaign_reserved_height);
		// Height is at least reserve + buttons + status. Example: reserve 100, buttons 200, status
		// 50 and a 600 spec give 600, and availableHeight = max(100, 350/2) = 175.
		final int height = Math.max(
				campaignReservedHeight + buttonLayout.getMeasuredHeight() + statusLayout.getMeasuredHeight(),
				MeasureSpec.getSize(heightMeasureSpec)
		);
		final int overlapHeight = getContext().getResources().getDimensionPixelSize(R.dimen.campaign_overlap_height);
		final int availableHeight = Math.max(campaignReservedHeight,
				(height - buttonLayout.getMeasuredHeight() - statusLayout.getMeasuredHeight()) / 2);
		// The overlap height extends the campaign view under the buttons.
		measureChild(campaignLayout, widthMeasureSpec, MeasureSpec.makeMeasureSpec(availableHeight + overlapHeight,
				MeasureSpec.EXACTLY));
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final View buttonLayout = findViewById(R.id.button_layout);
		final View campaignLayout = findViewById(R.id.campaign_layout);
		final View statusLayout = findViewById(R.id.status_layout);
		final int campaignReservedHeight = campaignLayout.getVisibility() == GONE ? 0
				: getContext().getResources().getDimensionPixelSize(R.dimen.campaign_reserved_height);
		campaignLayout.layout(0, 0, r - l, campaignLayout.getMeasuredHeight());
		final int x = (r - l - buttonLayout.getMeasuredWidth()) / 2;
		// Same formula as availableHeight, so the campaign view overlaps the buttons by exactly
		// the overlap height.
		final int y = Math.max(campaignReservedHeight,
				(b - t - buttonLayout.getMeasuredHeight() - statusLayout.getMeasuredHeight()) / 2);
		buttonLayout.layout(x, y, x + buttonLayout.getMeasuredWidth(), y + buttonLayout.getMeasuredHeight());
		statusLayout.layout(0, b - t - statusLayout.getMeasuredHeight(), r - l, b - t);
	}
}
