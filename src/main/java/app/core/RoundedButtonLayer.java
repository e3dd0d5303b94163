/*
 * Draws a clipped rounded button whose bounds are cut into a top band, a left column split in two,
 * and a right area, with optional sections laid out in each. layoutChildren places the sections
 * and shows or hides them by the expanded flag and by whether the label text fits. updateSlide
 * shows or hides the whole node and, when there is no label section, swaps the paint color key by
 * the sign of a slide position. drawChildren adds an overlay after the children whenever the
 * overlay lookup has a handle.
 */
package app.core;

public class RoundedButtonLayer extends ClipShapeNode {
	protected BaseLayer mainSection;
	protected SplitBox textSection;
	protected BaseLayer topSection;
	protected BaseLayer rightSection;
	protected BaseLayer leftSection;
	protected BaseLayer bottomSection;
	protected BaseLayer labelSection;

	boolean expanded;

	private final float cornerRadius;
	private final boolean clipEnabled;

	/**
	 * Clearing cachedLayout keeps the text child from reusing a layout measured for the old text.
	 */
	protected final void setLabelText(String value) {
		textSection.child.overrideText = value;
		textSection.child.cachedLayout = null;
	}

	/**
	 * Example: top 0, bottom 100, left 0, right 50, detail 1, cornerRadius 10, with a label:
	 * splitY1 = 25, inset holds since 15 ≥ 10, splitY2 = 25, splitY3 = 25 + 75 × 0.6 = 70 and
	 * splitX = 10. With height 40 instead, splitY1 = 10 and 6 < 10, so the text is hidden. Without
	 * a label the band is just the scaled radius tall and the text stays visible.
	 */
	@Override
	public final void layoutChildren(Bounds bounds, float detail) {
		Bounds newBounds = new Bounds(bounds);

		float radius = this.cornerRadius * detail;
		float top = newBounds.top;
		float bottom = newBounds.bottom;
		float left = newBounds.left;
		float right = newBounds.right;
		float splitY1 = labelSection != null ? (bottom - top) * 0.25f : 0;
		if(splitY1 < radius) splitY1 = radius;
		boolean inset = !(labelSection != null && !(splitY1 * 0.6 >= radius));
		float splitY2 = top + splitY1;
		float splitY3 = splitY2 + (bottom - splitY2) * 0.6f;
		float splitX = left + (newBounds.right - newBounds.left) * 0.2f;
		
		// The main, top and right sections all share rightRect; only the text section spans the
		// whole bounds.
		Bounds rightRect = new Bounds(splitX, splitY2, right, bottom);
		Bounds leftRect = new Bounds(left, splitY2, splitX, splitY3);
		Bounds bottomRect = new Bounds(left, splitY3, splitX, bottom);
		Bounds topRect = new Bounds(left, top, right, splitY2);

		textSection.layout(newBounds, detail);
		mainSection.layout(rightRect, detail);
		if (leftSection != null)
			leftSection.layout(leftRect, detail);
		if (bottomSection != null)
			bottomSection.layout(bottomRect, detail);
		if (labelSection != null)
			labelSection.layout(topRect, detail);
		if (topSection != null)
			topSection.layout(rightRect, detail);
		if (rightSection != null)
			rightSection.layout(rightRect, detail);

		// Visibility is written only when it differs, so requestRedraw fires just on a real
		// change. The top section ends hidden and the left section shown in both branches.
		if (textSection.visible != inset) {
			textSection.visible = inset;
			textSection.requestRedraw();
		}

		if (expanded) {
			if (mainSection.visible) {
				mainSection.visible = false;
				mainSection.requestRedraw();
			}
			if (topSection != null && topSection.visible) {
				topSection.visible = false;
				topSection.requestRedraw();
			}
			if (rightSection != null && !rightSection.visible) {
				rightSection.visible = true;
				rightSection.requestRedraw();
			}
			if (leftSection != null && !leftSection.visible) {
				leftSection.visible = true;
				leftSection.requestRedraw();
			}
			if (bottomSection != null && bottomSection.visible) {
				bottomSection.visible = false;
				bottomSection.requestRedraw();
			}
		} else {
			if (!mainSection.visible) {
				mainSection.visible = true;
				mainSection.requestRedraw();
			}
			if (topSection != null && topSection.visible) {
				topSection.visible = false;
				topSection.requestRedraw();
			}
			if (rightSection != null && rightSection.visible) {
				rightSection.visible = false;
				rightSection.requestRedraw();
			}
			if (leftSection != null && !leftSection.visible) {
				leftSection.visible = true;
				leftSection.requestRedraw();
			}
			if (bottomSection != null && !bottomSection.visible) {
				bottomSection.visible = true;
				bottomSection.requestRedraw();
			}
		}
	}

	/**
	 * Without a label, a negative position with fast false picks rightPosition and a positive one
	 * picks leftPosition; fast swaps them, and position 0 or disabled gives currentPosition. A
	 * change from lastPosition repaints and returns true. When clipping is off, the node stays
	 * visible even while disabled. A visibility change alone never makes it return true.
	 */
	protected final boolean updateSlide(boolean enabled, double position, boolean fast) {
		int colorKey = this.currentPosition;
		if (enabled || !clipEnabled) {
			if (!this.visible) {
				this.visible = true;
				requestRedraw();
			}
			if(labelSection == null) {
				if (position != 0 && enabled) {
					if (position < 0)
						colorKey = !fast ? this.rightPosition : this.leftPosition;
					else if (position > 0)
						colorKey = !fast ? this.leftPosition : this.rightPosition;
				} else
					colorKey = this.currentPosition;

				if (lastPosition != colorKey) {
					dirty = true;
					this.colorKey = colorKey;
					super.updatePaint();
					lastPosition = colorKey;
					return true;
				}
			}
		} else {
			if (this.visible) {
				this.visible = false;
				requestRedraw();
			}
			// hidden: only the remembered position is reset, the paint stays
			if (lastPosition != 0) {
				lastPosition = 0;
				return true;
			}
		}

		return false;
	}

	/**
	 * currentPosition is read back from colorKey after super, and lastPosition starts equal to it,
	 * so an initial updateSlide at rest does not repaint. mainSection must be assigned before
	 * layoutChildren, which uses it without a null check.
	 */
	public RoundedButtonLayer(ChartConfig2 owner, float alpha, int colorKey, float cornerRadius, boolean steeringLayer, boolean clipEnabled) {
		super(owner, ClipShapeNode.ShapeType.ClippedRoundedRect, 1, 0, colorKey);
		this.mAlpha = alpha;
		this.clipEnabled = clipEnabled;
		this.cornerRadius = cornerRadius;

		this.overlayBinder = new DeviceLookup(owner.processor, new DeviceInfo(1));
		textSection = new SplitBox(owner, alpha, cornerRadius, 0, 1, 0, false, true);

		this.currentPosition = this.colorKey;
		this.leftPosition = 19;
		this.rightPosition = 18;
		lastPosition = currentPosition;
	}

	/**
	 * A handle of Integer.MAX_VALUE makes drawChildren skip the overlay.
	 */
	private final DeviceLookup overlayBinder;
	private int lastPosition;
	private int leftPosition;
	private int rightPosition;
	private int currentPosition;

	@Override
	public void drawChildren(ChannelMap canvas, int i) {
		// Children are drawn first, so the overlay devices and channels are added after them.
		super.drawChildren(canvas, i);

		if (overlayBinder.getHandle() != Integer.MAX_VALUE) {
			canvas.addDevice(overlayBinder.getHandle(), 0);
			canvas.addChannel(overlayBinder.getHandle(), Integer.MAX_VALUE, 20, 0xFFFFFFFF, false, false, false);
			canvas.addDevice(overlayBinder.getHandle(), 0);
			canvas.addChannel(overlayBinder.getHandle(), Integer.MAX_VALUE, 0x80000016, 0xFFFFFFFF, false, false, false);
		}
	}
}
