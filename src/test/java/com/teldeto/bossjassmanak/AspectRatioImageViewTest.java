/*
 * Robolectric tests of how AspectRatioImageView measures itself. Each case builds the view from
 * the attributes adjust, widthRatio, heightRatio and referenceView, and gives it a ShapeDrawable
 * of a set intrinsic size. measure then lays the view out in a FrameLayout of a set size and
 * returns the result as "WxH". The frame carries the id that referenceView names, so it acts as
 * the reference view whenever one is set. In adjust, 1 sizes by width, 2 by height and 3 by both.
 */
package com.teldeto.bossjassmanak;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;
import org.robolectric.shadows.ShadowLooper;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

	/**
	 * Shared by every view and frame that the tests build.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void keepsTheDrawableRatioWithinTheSpaceItGets() {
		// Width only: the width it gets sets the height.
		assertEquals("300x150", measure(view("1", null, null, false), 200, 100, MATCH_PARENT, WRAP_CONTENT, 300, 400));
		// Height only: the height it gets sets the width.
		assertEquals("200x400", measure(view("2", null, null, false), 100, 200, WRAP_CONTENT, MATCH_PARENT, 300, 400));
		// Both: the largest size of that ratio that fits.
		assertEquals("300x150", measure(view("3", null, null, false), 200, 100, MATCH_PARENT, MATCH_PARENT, 300, 400));
		// Both axes wrap_content in a 300x300 frame: the 1:2 drawable is limited by height, giving
		// 150 wide by 300 high.
		assertEquals("150x300", measure(view("3", null, null, false), 100, 200, WRAP_CONTENT, WRAP_CONTENT, 300, 300));
	}

	@Test
	public void referenceViewScalesTheSpace() {
		// Half the width of the 600x400 reference: 300 wide instead of 600.
		assertEquals("300x150", measure(view("3", "0.5", null, true), 200, 100, MATCH_PARENT, MATCH_PARENT, 600, 400));
		// Without a reference view, widthRatio has no effect: the full 600 width gives 600x300 for
		// the 2:1 drawable.
		assertEquals("600x300", measure(view("3", "0.5", null, false), 200, 100, MATCH_PARENT, MATCH_PARENT, 600, 400));
		// With one axis adjusted, the capped space sizes only the axis that follows the drawable; the
		// other keeps the parent's spec, and the drawable is drawn within at its ratio.
		assertEquals("600x150", measure(view("1", "0.5", null, true), 200, 100, MATCH_PARENT, WRAP_CONTENT, 600, 400));
		// heightRatio 0.5 of the 400-high frame caps the space at 200, so the 1:2 drawable gives a
		// width of 100, while the height keeps match_parent's 400.
		assertEquals("100x400", measure(view("2", null, "0.5", true), 100, 200, WRAP_CONTENT, MATCH_PARENT, 600, 400));
	}

	@Test
	public void aReferenceViewThatIsNoAncestorIsPassedOver() {
		// The walk up from the view ends at the window's root, whose parent is no view.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The view names id recycler as its reference, but the activity's tree contains no view
		// with that id.
		AspectRatioImageView view = view("3", "0.5", null, true);
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(200);
		drawable.setIntrinsicHeight(100);
		view.setImageDrawable(drawable);
		activity.setContentView(view, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
		// Runs the pending layout pass, so getWidth and getHeight hold their final values.
		ShadowLooper.idleMainLooper();
		// With no reference found, the whole content width is used.
		assertEquals(activity.findViewById(android.R.id.content).getWidth(), view.getWidth());
		assertEquals(view.getWidth() / 2, view.getHeight());
	}

	/** A view with the attributes adjust, widthRatio and heightRatio, and the parent as its reference view. */
	private AspectRatioImageView view(String adjust, String widthRatio, String heightRatio, boolean reference) {
		// Values are the strings a layout XML would hold, e.g. adjust "3" for both axes.
		AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.adjust, adjust);
		if (widthRatio != null) {
			attrs.addAttribute(R.attr.widthRatio, widthRatio);
		}
		if (heightRatio != null) {
			attrs.addAttribute(R.attr.heightRatio, heightRatio);
		}
		if (reference) {
			// The view finds this id by walking up its ancestors.
			attrs.addAttribute(R.attr.referenceView, "@id/recycler");
		}
		// Built directly from the attribute set, with no parent until measure adds it to a frame.
		return new AspectRatioImageView(context, attrs.build());
	}

	/**
	 * Lays the view out with a drawable of the given size in a frame of the given size (the frame
	 * has the id the reference view names) and returns its size as "WxH".
	 */
	private String measure(AspectRatioImageView view, int drawableWidth, int drawableHeight, int width, int height,
			int frameWidth, int frameHeight) {
		ShapeDrawable drawable = new ShapeDrawable();
		drawable.setIntrinsicWidth(drawableWidth);
		drawable.setIntrinsicHeight(drawableHeight);
		view.setImageDrawable(drawable);
		FrameLayout frame = new FrameLayout(context);
		frame.setId(R.id.recycler);
		frame.setLayoutParams(new ViewGroup.LayoutParams(frameWidth, frameHeight));
		frame.addView(view, new FrameLayout.LayoutParams(width, height));
		// EXACTLY specs of the frame's own size, as a parent that fixes the frame's size would
		// give.
		frame.measure(View.MeasureSpec.makeMeasureSpec(frameWidth, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(frameHeight, View.MeasureSpec.EXACTLY));
		// getWidth and getHeight stay 0 until layout assigns the bounds.
		frame.layout(0, 0, frameWidth, frameHeight);
		return view.getWidth() + "x" + view.getHeight();
	}
}
