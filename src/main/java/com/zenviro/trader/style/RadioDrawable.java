/*
 * Builds a state-list background from one color: a rounded ring with an oval inside for the
 * selected, checked or pressed states, and a gradient-shaded ring for the unchecked state. Every
 * paint reads mColor while InitDrawable runs, so the color has to be set before that call.
 */
package com.zenviro.trader.style;

import android.graphics.LinearGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.graphics.drawable.shapes.RoundRectShape;

public class RadioDrawable extends StateListDrawable {
	private ShapeDrawable mNormalDrawable;
	private ShapeDrawable mPressDrawable;
	private LayerDrawable mSelectDrawable;
	private int mColor;

	/**
	 * Leaves mColor at 0 and adds no states, so the drawable shows nothing for any state until
	 * InitDrawable is called, and that call then paints with color 0.
	 */
	public RadioDrawable() {
	}

	public RadioDrawable(int color) {
		mColor = color;
		InitDrawable();
	}

	public void InitDrawable() {
		float[] outterRadii = new float[] { 10, 10, 10, 10, 10, 10, 10, 10 };
		// The inset gives the ring a width of 8 pixels on each side, and the inner radii of 5
		// round the corners of the hole.
		RectF inset = new RectF(8, 8, 8, 8);
		float[] innerRadii = new float[] { 5, 5, 5, 5, 5, 5, 5, 5 };

		ShapeDrawable roundShapeDrawable = new ShapeDrawable(new RoundRectShape(outterRadii,
				inset, innerRadii));
		ShapeDrawable ovalShapeDrawable = new ShapeDrawable(new OvalShape());
		mSelectDrawable = new LayerDrawable(new Drawable[] {roundShapeDrawable, ovalShapeDrawable });
		mSelectDrawable.setLayerInset(0, 0, 0, 0, 0);
		// The oval layer is inset 6 pixels on each side, so it fills the hole and overlaps the
		// 8-pixel ring by 2 pixels.
		mSelectDrawable.setLayerInset(1, 6, 6, 6, 6);

		mPressDrawable = new ShapeDrawable(new RoundRectShape(outterRadii, inset, null));
		mNormalDrawable = new ShapeDrawable(new RoundRectShape(outterRadii, inset,innerRadii));

		roundShapeDrawable.getPaint().setColor(mColor);
		ovalShapeDrawable.getPaint().setColor(mColor);
		mPressDrawable.getPaint().setColor(mColor);
		mNormalDrawable.getPaint().setColor(mColor);
		
		// All three stops are mColor, so this shader paints one flat color over the mirrored 20×20
		// tile.
		mNormalDrawable.getPaint().setShader(new LinearGradient(0, 0, 20, 20,  
		    new int[] {mColor, mColor, mColor},null, Shader.TileMode.MIRROR));

		// StateListDrawable uses the first added entry whose states all match, so selected,
		// checked and pressed all show mSelectDrawable, and the unchecked entry is used only when
		// none of those three applies.
		addState(new int[] { android.R.attr.state_selected }, mSelectDrawable);
		addState(new int[] { android.R.attr.state_checked }, mSelectDrawable);
		addState(new int[] { android.R.attr.state_pressed }, mSelectDrawable);
		addState(new int[] { -android.R.attr.state_checked }, mNormalDrawable);

	}

}
