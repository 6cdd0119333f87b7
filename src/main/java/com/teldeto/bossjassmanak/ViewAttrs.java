/*
 * Exposes the AspectRatioImageView styleable array to package code under ViewAttrs.Styleable.
 */
package com.teldeto.bossjassmanak;

/**
 * Styleable attribute arrays of the app's own views, read with obtainStyledAttributes.
 */
final class ViewAttrs
{
	/**
	 * Its order fixes the TypedArray indexes that the view reads each attribute from.
	 */
	static final class Styleable
	{
		/**
		 * Index order: 0 adjust (int flags), 1 heightRatio (float), 2 referenceView (reference),
		 * 3 widthRatio (float), as declared in values/attrs.xml.
		 */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
