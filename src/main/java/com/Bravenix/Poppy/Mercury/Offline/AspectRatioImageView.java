/*
 * Measures an image so its drawn content keeps the drawable's intrinsic aspect ratio, fitting the
 * available width, the available height, or both, as chosen by an orientation bit mask read from
 * XML attributes. The available space is the measure spec minus padding, optionally capped first
 * by a fraction of a named ancestor's size. onMeasure then hands exact measure specs for the
 * derived sizes to the ImageView measurement. When there is no drawable, no usable intrinsic size
 * or no orientation bit, it passes the incoming specs through unchanged.
 */
package com.Bravenix.Poppy.Mercury.Offline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	// Fields:
	// Orientation
	final private boolean fitWidth;
	final private boolean fitHeight;		
	
	// Sizing relative to an ancestor view
	final private int relativeToId;
	final private double widthRatio;
	final private double heightRatio;	

	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// Orientation
		TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		int orientation = attributes.getInt(R.styleable.AspectRatioImageView_fitOrientation, 0);
		// Bit 1 of fitOrientation selects width and bit 2 selects height, so 3 fits both and the
		// default 0 fits neither.
		fitWidth = (orientation & 1) == 1;
		fitHeight = (orientation & 2) == 2;

		// Sizing
		relativeToId = attributes.getResourceId(R.styleable.AspectRatioImageView_relativeTo, View.NO_ID);
		// Both ratios default to 1.0, and with both at 1 onMeasure skips the ancestor lookup even
		// when relativeTo is set.
		widthRatio = attributes.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = attributes.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		attributes.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
		
		// Sum up horizontal and vertical padding, because those eat up into our actual fit area
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		double viewWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double viewHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		
		// This assumes that views that should be sized relatively will be beneath this view up in the parent hierarchy
		if (  relativeToId != View.NO_ID &&
				(	widthRatio != 1 ||
					heightRatio != 1	) ) {
			View parent = (View) this.getParent();
			while (parent != null) {
				if ( parent.getId() == relativeToId ) {
					
					ViewGroup.LayoutParams lp = parent.getLayoutParams();
					if ( lp != null ) {						

						double parentWidthA = -1;
						// A positive layout width is a fixed pixel size and is preferred;
						// MATCH_PARENT and WRAP_CONTENT are negative, so the ancestor's last
						// measured width is used instead. For example, lp.width 400, widthRatio
						// 0.5 and padding 20 give a cap of 180.
						if ( lp.width > 0 ) {
							parentWidthA = lp.width * widthRatio - horizontalPadding;
						} else {
							parentWidthA = parent.getMeasuredWidth() * widthRatio - horizontalPadding;
						}
						
						double parentHeightA = -1;
						if ( lp.height > 0 ) {
							parentHeightA = lp.height * heightRatio - verticalPadding;
						} else {
							parentHeightA = parent.getMeasuredHeight() * heightRatio - verticalPadding;
						}
						
						// A cap that is zero or negative, such as an ancestor not yet measured, is
						// ignored.
						if ( parentHeightA > 0 && viewHeight > parentHeightA ) {
							viewHeight = parentHeightA;
						}
						if ( parentWidthA > 0 && viewWidth > parentWidthA ) {
							viewWidth = parentWidthA;
						}												
					}
					break;
				} 
				parent = (View) parent.getParent();
			}			
		}
		
		// Adjust to aspect ratio
		Drawable d = getDrawable();

		if (d != null) {
			if (fitWidth && fitHeight) {
				// Scale uniformly so the image fits both the available width and height
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();
				// Takes the smaller scale so both sides fit. For example, 300x300 available and a
				// 200x100 drawable give ratios 1.5 and 3; 1.5 wins, giving 300x150 plus padding.
				// Adding 0.5 before the int cast rounds positive values to the nearest pixel.
				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					double ratioToFitWidth = Math.abs(viewWidth / intrinsicWidth);
					double ratioToFitHeight = Math.abs(viewHeight / intrinsicHeight);
					double ratioToUse = Math.min(ratioToFitWidth, ratioToFitHeight);
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (ratioToUse * intrinsicWidth + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int) (ratioToUse * intrinsicHeight + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
					);

				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);					
				}
			} else if (fitWidth) {
				// Using available width, fill in
				double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					double intrinsicHeight = d.getIntrinsicHeight();
					// The width spec passes through unchanged, but the height comes from
					// viewWidth, which the ancestor cap may have reduced. For example, viewWidth
					// 300 and a 200x100 drawable give a height of 150 plus vertical padding.
					double excedent = (viewWidth * intrinsicHeight / intrinsicWidth);
					super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int) (excedent + 0.5) + verticalPadding, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);					
				}
			} else if (fitHeight) {
				// Using available height, fill in
				double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					double intrinsicWidth = d.getIntrinsicWidth();
					// Mirrors the width case: viewHeight 150 and a 200x100 drawable give a width
					// of 300 plus horizontal padding.
					double excedent = (viewHeight * intrinsicWidth) / intrinsicHeight;
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int) (excedent
									+ 0.5)
									+ horizontalPadding, MeasureSpec.EXACTLY),
									heightMeasureSpec
					);
					
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);					
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
