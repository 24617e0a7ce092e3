/*
 * Sizes an image view to its drawable's intrinsic aspect ratio, scaling against the width, the
 * height or both as chosen by layout attributes. The constructor reads those attributes once into
 * final fields, and onMeasure uses them on every layout pass. Before scaling, onMeasure can shrink
 * the available space to a fraction of a chosen ancestor's size. When no drawable is set, no mode
 * is chosen or the drawable has no usable intrinsic size, measuring falls back to the standard
 * ImageView behaviour.
 */
package com.mivorio.dev455392.app982378;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	
	private final boolean adjustByWidth;
	private final boolean adjustByHeight;
	private final int parentViewId;
	private final double widthRatio;
	private final double heightRatio;
	
	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// adjustBy is read as bit flags: bit 1 scales from the width and bit 2 scales from the
		// height, so a value of 3 sets both and 0 sets neither.
		adjustByWidth = (a.getInt(R.styleable.AspectRatioImageView_adjustBy, 0) & 1) == 1;
		adjustByHeight = (a.getInt(R.styleable.AspectRatioImageView_adjustBy, 0) & 2) == 2;
		// NO_ID turns the ancestor lookup in onMeasure off.
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
		a.recycle();
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
		
		int paddingHorizontal = this.getPaddingLeft() + this.getPaddingRight();
		int paddingVertical = this.getPaddingTop() + this.getPaddingBottom();
		
		double parentWidth = specWidthSize - paddingHorizontal;
		double parentHeight = specHeightSize - paddingVertical;
		
		// Limit the available size by a ratio of the matching ancestor's size
		if (parentViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
			// Walks up the parent chain and stops at the first ancestor whose id matches; if none
			// matches, the available size stays as the measure specs gave it.
			ViewParent parent = this.getParent();
			while (parent != null) {
				View parentView = (View)parent;
				if (parentView.getId() == parentViewId) {
					ViewGroup.LayoutParams layoutParams = parentView.getLayoutParams();
					if (layoutParams != null) {
						double checkParentWidth;
						// A positive layout width is a fixed size, while MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to the ancestor's measured
						// width. For example, a width of 1000, a ratio of 0.5 and 20 of padding
						// give 480.
						if (layoutParams.width > 0) {
							checkParentWidth = layoutParams.width * widthRatio - paddingHorizontal;
						} else {
							checkParentWidth = parentView.getMeasuredWidth() * widthRatio - paddingHorizontal;
						}
						double checkParentHeight;
						if (layoutParams.height > 0) {
							checkParentHeight = layoutParams.height * heightRatio - paddingVertical;
						} else {
							checkParentHeight = parentView.getMeasuredHeight() * heightRatio - paddingVertical;
						}
						// The ancestor limit can only shrink the available size, and a
						// non-positive result is ignored.
						if (checkParentWidth > 0 && parentWidth > checkParentWidth) {
							parentWidth = checkParentWidth;
						}
						if (checkParentHeight > 0 && parentHeight > checkParentHeight) {
							parentHeight = checkParentHeight;
						}
					}
					break;
				}
				parent = parentView.getParent();
			}
		}
		
		Drawable d = this.getDrawable();
		
		if (d != null) {
			
			if (adjustByWidth && adjustByHeight) {
				double w = d.getIntrinsicWidth();
				double h = d.getIntrinsicHeight();
				
				// Drawables without an intrinsic size report -1, which would make the ratio
				// meaningless.
				if (w > 0 && h > 0) {
					// The smaller scale makes the image fit both ways. For example, a 200x100
					// drawable in a 400x400 space gives scales of 2 and 4, so 2 is used, and the
					// view is measured exactly at 400x200 plus padding.
					double ratio = Math.min(Math.abs(parentWidth / w), Math.abs(parentHeight / h));
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(w * ratio + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(h * ratio + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustByWidth) {
				double w = d.getIntrinsicWidth();
				if (w > 0) {
					double h = d.getIntrinsicHeight();
					// The width spec is kept, and the height is derived from it: a width of 300
					// with a 200x100 drawable gives 300*100/200 = 150, rounded by adding 0.5
					// before truncating.
					super.onMeasure(widthMeasureSpec,
						MeasureSpec.makeMeasureSpec((int)(parentWidth * h / w + 0.5) + paddingVertical, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			}
			else if (adjustByHeight) {
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					double w = d.getIntrinsicWidth();
					super.onMeasure(
						MeasureSpec.makeMeasureSpec((int)(parentHeight * w / h + 0.5) + paddingHorizontal, MeasureSpec.EXACTLY),
						heightMeasureSpec);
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
