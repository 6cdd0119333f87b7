package com.teldeto.bossjassmanak;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Keeps the drawable's aspect ratio within the space the parent offers. The available size can
 * also be capped by a scaled ancestor's size.
 */
public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final double heightRatio;
	private final double widthRatio;
	private final int referenceViewId;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs,
			int defStyle)
	{
		super(context, attrs, defStyle);

		TypedArray typedArray = context.obtainStyledAttributes(attrs, ViewAttrs.Styleable.AspectRatioImageView,defStyle,0);

		// Both flags come from one integer attribute: 1 adjusts width, 2 adjusts height, 3 does
		// both.
		adjustWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust,0) & 1) == 1; //First bit represents adjustWidth
		adjustHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust,0) & 2) == 2; //Second bit represents adjustHeight
		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, View.NO_ID);
		widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		typedArray.recycle();
	}

	
	
	
	/* (non-Javadoc)
	 * @see android.widget.ImageView#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();

		// Spec size is used whatever the mode, so it can be 0 under UNSPECIFIED.
		double maxWidth = (double) MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight  = (double) MeasureSpec.getSize(heightMeasureSpec) - paddingY;

		//Limit the available size to the scaled size of a reference view, if one is set
		if (referenceViewId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			//Walk up the hierarchy to find the reference view
			View v = getParent() instanceof View ? (View)getParent() : null;
			// The search starts at the parent, so this view never matches itself. Only the nearest
			// matching ancestor is used, and only when a ratio differs from 1.0. The walk ends at the
			// root, whose parent is no view.
			while(v != null)
			{
				if(v.getId() == referenceViewId)
				{
					ViewGroup.LayoutParams params = v.getLayoutParams();
					if(params != null)
					{
						// A positive layout size is exact. MATCH_PARENT and WRAP_CONTENT are
						// negative, so they fall back to the measured size, which can come from an
						// earlier pass.
						double refWidth;
						double refHeight;
						//Use the layout params when they give an absolute size
						if(params.width > 0)
							refWidth = params.width;
						else //otherwise use measured width
							refWidth = v.getMeasuredWidth();

						//Scale the reference width by the width ratio
						double scaledWidth = (refWidth * widthRatio)  - paddingX;
						
						if(params.height > 0)
							refHeight = params.height;
						else
							refHeight = v.getMeasuredHeight();

						//Scale the reference height by the height ratio
						double scaledHeight = (refHeight  * heightRatio)  - paddingY;
						

						// The scaled size only ever lowers the limit, and non-positive results are
						// ignored. Example: reference width 600, ratio 0.5, padding 20 gives 280.
						if (scaledWidth > 0 && maxWidth > scaledWidth)
							maxWidth = scaledWidth;
						if (scaledHeight > 0 && maxHeight > scaledHeight)
							maxHeight = scaledHeight;

					}
					break;
				}
				v = v.getParent() instanceof View ? (View)v.getParent() : null;
			}
		}


		Drawable drawable = getDrawable();
		
		if (drawable != null)
		{
			if (adjustWidth && adjustHeight)
			{
				// combine width and height modifications
				final double drawW = drawable.getIntrinsicWidth();
				// Drawables without an intrinsic size report -1, so they fall back to the parent's
				// specs.
				final double drawH = drawable.getIntrinsicHeight();
				if (drawW > 0 && drawH > 0)
				{
					double scaleW = Math.abs(maxWidth / drawW);
					double scaleH = Math.abs(maxHeight / drawH);
					// The smaller scale fits both bounds. Example: bounds 300x400 with a 100x50
					// drawable give scales 3 and 8, so the view is 300x150 plus padding.
					double scale = Math.min(scaleW,scaleH);

					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(drawW*scale+0.5)+paddingX,MeasureSpec.EXACTLY),
							MeasureSpec.makeMeasureSpec((int)(drawH*scale+0.5)+paddingY,MeasureSpec.EXACTLY));
				} else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}

			} else if (adjustWidth)
			{
				// scale height from width
				final double drawW = drawable.getIntrinsicWidth();
				if (drawW > 0)
				{
					// The width spec passes through unchanged and the height follows it. Example:
					// maxWidth 200 with a 400x300 drawable gives height 150 plus paddingY.
					super.onMeasure(widthMeasureSpec,
							MeasureSpec.makeMeasureSpec((int)(0.5+maxWidth*drawable.getIntrinsicHeight()/drawW)+paddingY,MeasureSpec.EXACTLY));
					
				} else
				{
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight)
			{
				// scale width from height
				final double drawH = drawable.getIntrinsicHeight();
				if (drawH > 0)
				{
					super.onMeasure(
							MeasureSpec.makeMeasureSpec((int)(0.5+maxHeight*drawable.getIntrinsicWidth()/drawH)+paddingX,MeasureSpec.EXACTLY),
							heightMeasureSpec);
				} else
				{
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
