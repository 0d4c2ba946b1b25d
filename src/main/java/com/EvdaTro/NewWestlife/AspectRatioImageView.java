package com.EvdaTro.NewWestlife;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that can maintain the aspect ratio of its image as it is resized.
 * <p>
 * There are three ways the size can be derived from the current image drawable:
 * <ol>
 * <li>From width: the height is set so that the image keeps its aspect ratio
 * at the available width.
 * <li>From height: the width is set so that the image keeps its aspect ratio
 * at the available height.
 * <li>From both: the image is scaled to the largest size that keeps its aspect
 * ratio and fits within the available width and height.
 * </ol>
 * <p>
 * If a parent id is set and the width or height ratio differs from 1.0, the
 * available width and height are further limited to that ratio of the size of
 * the ancestor with that id (taken from its layout params where set, otherwise
 * from its measured size). The default width and height ratios are 1.0.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean ratioFromWidth;	// initialized from attrs and then fixed
	private final boolean ratioFromHeight; 	// initialized from attrs and then fixed
	private final int ratioParentId;	   // initialized from attrs and then fixed (-1 if not set)
	private final double widthRatio;	// initialized from attrs and then fixed (default is 1.0)
	private final double heightRatio;	// initialized from attrs and then fixed (default is 1.0)

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Bit 0x1 of the mode attribute sizes from width and bit 0x2 sizes from height; with both
		// set, the image fits inside both.
		this.ratioFromWidth = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x1) == 0x1);
		this.ratioFromHeight = ((attributes.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 0x2) == 0x2);
		// -1 means no ancestor limit, and onMeasure then skips the parent search.
		this.ratioParentId = attributes.getResourceId(R.styleable.AspectRatioImageView_aspectRatioParent, -1);
		this.widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatioWidth, 1.0f);
		this.heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_aspectRatioHeight, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
		final int widthPadding = getPaddingLeft() + getPaddingRight();
		final int heightPadding = getPaddingTop() + getPaddingBottom();
		// Targets are content sizes without padding, and padding is added back when the EXACTLY
		// specs are built; they can be negative when padding exceeds the spec size.
		double targetWidth = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
		double targetHeight = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;
		// we need to apply the width and height ratios even if the target width or height is unspecified
		if (ratioParentId != -1 && ((widthRatio != 1.0) || heightRatio != 1.0)) {
			boolean found = false;
			ViewParent p = getParent();
			View v = (p instanceof View ? (View) p : null);
			// Stops at the nearest ancestor with the id; if none matches, the targets stay
			// unchanged.
			while (!found && v != null) {
				if (v.getId() == ratioParentId) {
					found = true;
					final ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// A positive layout size is used directly, otherwise the measured size;
						// e.g. lp.width 600, widthRatio 0.5, padding 20 gives 280.
						double rtw = (lp.width > 0 ? lp.width * widthRatio - widthPadding : v.getMeasuredWidth() * widthRatio - widthPadding);
						double rth = (lp.height > 0 ? lp.height * heightRatio - heightPadding : v.getMeasuredHeight() * heightRatio - heightPadding);
						// The ancestor limit only ever shrinks a target, and a limit of zero or
						// less is ignored.
						if (rtw > 0 && targetWidth > rtw)
							targetWidth = rtw;
						if (rth > 0 && targetHeight > rth)
							targetHeight = rth;
					}
				}
				else {
					p = v.getParent();
					v = (p instanceof View ? (View) p : null);
				}
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			// maintain aspect ratio
			// NOTE: width or height for image-constrained version can be < 0
			if (ratioFromWidth && ratioFromHeight) {
				final double dw = d.getIntrinsicWidth();
				final double dh = d.getIntrinsicHeight();
				// A drawable with no intrinsic size falls back to default measuring.
				if (dw <= 0 || dh <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					// abs keeps the scale non-negative for negative targets; e.g. target 300x400,
					// image 200x100 gives min(1.5, 4) = 1.5, so 300x150.
					final double scale = Math.min(Math.abs(targetWidth / dw), Math.abs(targetHeight / dh));
					final double width = dw * scale;
					final double height = dh * scale;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (width + 0.5) + widthPadding, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec((int) (height + 0.5) + heightPadding, MeasureSpec.EXACTLY));
				}
			}
			else if (ratioFromWidth) {
				final double dw = d.getIntrinsicWidth();
				if (dw <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					final double dh = d.getIntrinsicHeight();
					// E.g. target width 300 and image 200x100 give height 150; the width spec is
					// passed through unchanged.
					final double height = targetWidth * dh / dw;
					super.onMeasure(
						widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int) (0.5 + height) + heightPadding, MeasureSpec.EXACTLY));
				}
			}
			else if (ratioFromHeight) {
				final double dh = d.getIntrinsicHeight();
				if (dh <= 0)
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				else {
					final double dw = d.getIntrinsicWidth();
					// E.g. target height 150 and image 200x100 give width 300; the height spec is
					// passed through unchanged.
					final double width = targetHeight * dw / dh;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int) (0.5 + width) + widthPadding, MeasureSpec.EXACTLY),
						heightMeasureSpec);
				}
			}
			else
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}
