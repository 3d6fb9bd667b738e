/*
 * An ImageView whose measured size follows its drawable's intrinsic aspect ratio. The constructor
 * reads a flags attribute, an optional ancestor id and two ratio factors. onMeasure may first cap
 * the content box to a fraction of that ancestor's size. It then derives the other dimension, or
 * both, from the drawable's proportions and passes EXACTLY specs to ImageView.onMeasure.
 */
package com.pelverel.lagubaliunited;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * Preserve drawable's aspect ratio on either screen dimension (or both of them).
 * If parent known (Id provided) and parent is actually found in the View hierarchy, image sizes
 * are also maintained within parent's dimension ratios.
 */
public class AspectRatioImageView extends ImageView {
	private final boolean matchHeight;
    	private final boolean matchWidth;
    	private final int parentId;
    	private final double widthRatio;
    	private final double heightRatio;
    	
    	public AspectRatioImageView(Context context, AttributeSet attrs) {
        	this(context, attrs, 0);
    	}
    	
    	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        	super(context, attrs, defStyle);

        	TypedArray sc = context.obtainStyledAttributes(attrs, ViewResources.styleable.AspectRatioImageView, defStyle, 0);
        	// Attribute 0 is a bit mask: 1 sets matchWidth, 2 sets matchHeight and 3 sets both.
        	// The default 0 leaves ordinary ImageView measuring.
        	matchWidth = (sc.getInt(0, 0) & 0x1) == 1;
        	matchHeight = (sc.getInt(0, 0) & 0x2) == 2;
        	// -1 means no ancestor constraint. Both ratios default to 1, which also skips the
        	// ancestor search.
        	parentId = sc.getResourceId(2, -1);
        	widthRatio = sc.getFloat(3, 1f);
        	heightRatio = sc.getFloat(1, 1f);
        	sc.recycle();
    	}

    	@Override
    	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
            	int width = View.MeasureSpec.getSize(widthMeasureSpec);
            	int height = View.MeasureSpec.getSize(heightMeasureSpec);
  
            	final int paddingX = getPaddingLeft() + getPaddingRight();
            	final int paddingY = getPaddingTop() + getPaddingBottom();
            	// This is the space left for content after padding. For example, a 400 px spec
            	// with 16 + 16 padding leaves 368.
            	double desiredContentWidth = View.MeasureSpec.getSize(widthMeasureSpec) - paddingX;
            	double desiredContentHeight = View.MeasureSpec.getSize(heightMeasureSpec) - paddingY;
                  
            	// first get the parent, if any
            	if(parentId != -1 && (widthRatio != 1f || heightRatio != 1f)) {
                  	ViewParent firstParent = getParent();
                  	View parentView = firstParent instanceof View ? (View) firstParent : null;
                  	// get parent's measured size or fixed size (if specified in layout)
                  	while (parentView != null) {
                    		if (parentView.getId() == parentId) {
                      			// the rectangle drawn by the image must fit inside parent + that ratio
                      			ViewGroup.LayoutParams params = parentView.getLayoutParams();
                      			if (params != null) {
                        				double pw;
                        				// A positive fixed layout width wins over the measured
                        				// width. MATCH_PARENT and WRAP_CONTENT are negative, so
                        				// they fall back to the measured width, which is 0 before
                        				// the ancestor is measured. For example, width 600, ratio
                        				// 0.5 and paddingX 32 give pw = 268.
                        				if (params.width > 0) {
                          					pw = (double) params.width * (double) widthRatio - paddingX;
                          				}
                          				else {
                          					pw = (double) parentView.getMeasuredWidth() * (double) widthRatio - paddingX;
                          				}

				        double ph;
		                      	if (params.height > 0) {
		                            	ph = (double) params.height * (double) heightRatio - paddingY;
		                          	}
		                        	else {
		                            	ph = (double) parentView.getMeasuredHeight() * (double) heightRatio -paddingY;
		                          	}

		                      	// now apply parent constraint to the source's content rectangle
		                      	if (ph > 0 && desiredContentHeight > ph) {
		                            	desiredContentHeight = ph;
		                          	}
		                      	if (pw > 0 && desiredContentWidth > pw) {
		                            	desiredContentWidth = pw;
		                          	}
		                    	}
		                  	// The walk stops at the first ancestor with a matching id. If none
		                  	// matches, it ends at the root and applies no cap.
		                  	break;
		                }
		                ViewParent nextParent = parentView.getParent();
		                parentView = nextParent instanceof View ? (View) nextParent : null;
		        }
  		} // if parentID or ratio specified
  	
	        // now size the source's content rectangle with respect to resize constraints
	        Drawable d = getDrawable();
	        if (d != null) {
	          	if(matchWidth && matchHeight) {
		            	double moduloWidth =  d.getIntrinsicWidth();
		            	double moduloHeight =  d.getIntrinsicHeight();
		            	if (moduloWidth > 0 && moduloHeight > 0) {
		                  	// Taking the smaller scale makes the image fit both ways. For example,
		                  	// a 200x100 drawable in a 368x300 box gives min(1.84, 3.0) = 1.84,
		                  	// which yields 368x184 content before padding is added back.
		                  	double ratio = Math.min(Math.abs(desiredContentWidth / moduloWidth), Math.abs(desiredContentHeight / moduloHeight));
		                  	// Adding 0.5 before the int cast rounds to the nearest pixel instead
		                  	// of truncating.
		                  	width = (int) ((double) moduloWidth * (double) ratio + 0.5) + paddingX;
		                  	height = (int) ((double) moduloHeight * (double) ratio + 0.5) + paddingY;
		                  	super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
			    			  	  View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		            	} else {
		                  	// A drawable with no intrinsic size reports -1, so the default
		                  	// measuring is used instead.
		                  	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		           	}
	          	} else if(matchWidth) {
				// match width, let height be computed from width instead
				double moduloWidth =  d.getIntrinsicWidth();
				double moduloHeight =  d.getIntrinsicHeight();
				if (moduloWidth > 0) {
				        // Height is content width times h/w. For example, 368 × 100 / 200 = 184,
				        // plus paddingY. The width spec passes through unchanged, so an ancestor
				        // width cap only affects this derived height.
				        height = (int) (desiredContentWidth * moduloHeight / moduloWidth + 0.5) + paddingY;
				        super.onMeasure(widthMeasureSpec,
				                  	View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
				} else {
				        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
	          	} else if(matchHeight) {
				// match height, let width be computed from height instead
				double moduloWidth =  d.getIntrinsicWidth();
				double moduloHeight =  d.getIntrinsicHeight();
				if (moduloHeight > 0) {
				        // This mirrors the width case: width is content height times w/h plus
				        // paddingX, and the height spec passes through unchanged.
				        width = (int) (moduloWidth * desiredContentHeight / moduloHeight + 0.5) + paddingX;
				        super.onMeasure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				                  	heightMeasureSpec);
				} else {
				        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}	        		
	          	} else {
	          		// With neither flag set, the ancestor caps computed above have no effect.
	          		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	          	}
	        } else {
	        	// Without a drawable there is no ratio to keep.
	        	super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	        }
	} // end onMeasure()
}
