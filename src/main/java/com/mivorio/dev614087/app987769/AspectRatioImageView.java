package com.mivorio.dev614087.app987769;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that can take its size from the drawable's aspect ratio along width, height or both,
 * with the available space optionally capped to a fraction of the size of an ancestor view.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchWidth;
	private final boolean matchHeight;
	private final double widthRatio;
	private final double heightRatio;
	private final int ratioViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		
		int match = ta.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0);
		// The match attribute is a bit set: 1 matches width, 2 matches height, and 3 matches both.
		matchWidth = (match & 1) == 1;
		matchHeight = (match & 2) == 2;
		// No id means no ancestor cap, and onMeasure then skips the ancestor search.
		ratioViewId = ta.getResourceId(R.styleable.AspectRatioImageView_ratioViewId, View.NO_ID);
		widthRatio = ta.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.f);
		heightRatio = ta.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.f);
		
		ta.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int hPadding = getPaddingLeft() + getPaddingRight();
        final int vPadding = getPaddingTop() + getPaddingBottom();
		
		double width = (double)MeasureSpec.getSize(widthMeasureSpec) - (double)hPadding;
		double height = (double)MeasureSpec.getSize(heightMeasureSpec) - (double)vPadding;

		// limit the available size to a fraction of the size of the ancestor with id ratioViewId
		if (ratioViewId != View.NO_ID && !(widthRatio == 1d && heightRatio == 1d)) {
			// The search stops at the first ancestor with the id, even if it has no layout params.
			View p = (View)getParent();
			while (p != null) {
				if (p.getId() == ratioViewId) {
					ViewGroup.LayoutParams lp = p.getLayoutParams();
					if (lp != null) {
						double w = 0;
						double h = 0;
						
						// A fixed layout size is used as given. Zero or negative values such as
						// match_parent fall back to the measured size. Example: lp.width 400,
						// widthRatio 0.5 and padding 20 give a cap of 180.
						if (lp.width > 0) {
							w = (double)lp.width * widthRatio - (double)hPadding;
						}
						else {
							w = (double)p.getMeasuredWidth() * widthRatio - (double)hPadding;
						}

						if (lp.height > 0) {
							h = (double)lp.height * heightRatio - (double)vPadding;
						}
						else {
							h = (double)p.getMeasuredHeight() * heightRatio - (double)vPadding;
						}
						
						// A cap of zero or less is ignored, so the size from the spec stays.
						if (w > 0d && width > w) {
							width = w;
						}
						if (h > 0d && height > h) {
							height = h;
						}
					}
					break;
				}
				p = p.getParent() instanceof View ? (View)p.getParent() : null;
			}
		}

		Drawable d = getDrawable();
        if (d != null) {
            if (matchWidth == true && matchHeight == true) {
            	// automatically calculate the size to match as much as possible while not cropping 
            	final double srcW = (double)d.getIntrinsicWidth();
                final double srcH = (double)d.getIntrinsicHeight();
                
                // Drawables without an intrinsic size fall back to plain measuring.
                if (srcW > 0 && srcH > 0) {
	                // The smaller ratio keeps the whole image inside the space. Example: 300x200
	                // available with a 100x50 drawable gives ratioW 3 and ratioH 4, so ratio 3 and
	                // a size of 300x150 plus padding.
	                double ratioW = Math.abs(width / srcW);
	                double ratioH = Math.abs(height / srcH);
	                double ratio = Math.min(ratioW, ratioH);
	                
	                // Adding 0.5 before the int cast rounds to the nearest pixel.
	                int w = (int)((ratio * srcW) + 0.5) + hPadding;
	                int h = (int)((ratio * srcH) + 0.5) + vPadding;
	                super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					                MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
                
            } 
            else if (matchWidth == true) {
            	// set a measure spec that approximates scaling the image as large as possible
            	// given the available width and the width to height ratio that the image currently
            	// has
            	final double srcW = (double)d.getIntrinsicWidth();
            	if (srcW > 0) {
	            	final double srcH = (double)d.getIntrinsicHeight();
	                
	            	// Only the height is forced; the width spec passes through unchanged. Example:
	            	// width 200 with a 100x50 drawable gives h 100 plus vPadding.
	            	int h = (int)(width * srcH / srcW + 0.5) + vPadding;
            	
            		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
            	}
            	else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            } 
            else if (matchHeight == true) {
            	// set a measure spec that approximates scaling the image as large as possible
            	// given the available height and the width to height ratio that the image currently
            	// has
            	int srcH = d.getIntrinsicHeight();
            	if (srcH > 0) {
	            	int srcW = d.getIntrinsicWidth();
	            	// Mirrors the width case: only the width is forced, from the available height.
	            	// Example: height 100 with a 100x50 drawable gives 200 plus hPadding.
	            	int scaledSize = (int)(height * srcW / srcH + 0.5);
	            	int w = scaledSize + hPadding;
	            	
		            super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), heightMeasureSpec);
            	}
            	else {
            		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            	}
            } else {
            	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
        else {
        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
	}
}
