/*
 * Builds Android drawables, selector backgrounds and color lists from a single base color or from
 * an image file path. Color variants come from getMyColor, which scales each RGB channel by a
 * factor. The gradient builders use those variants as top and bottom stops. The list builders pass
 * one drawable per state into newSelector, where the order of insertion decides which state wins.
 * The icon and arrow loaders read resources through the application context held by
 * TraderApplication, so they need no Context argument.
 */
package com.zenviro.trader.style;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DrawableHelper {
	/**
	 * Corner radius in pixels, passed to GradientDrawable.setCornerRadius when the caller asks for
	 * rounding.
	 */
	public static final float CornerRadius = 5;

	public DrawableHelper() {
	}

	/**
	 * Chooses a loader by file suffix. ".9.png" is tested first because such names also end in
	 * ".png". Any other suffix returns null, and a null path throws on endsWith.
	 */
	public static Drawable newIconDrawable(String iconFilePath) {
		Drawable d = null;
		if (iconFilePath.endsWith(".9.png")) {
			d = new9PatchDrawable(iconFilePath);
		} else if (iconFilePath.endsWith(".png") || iconFilePath.endsWith(".jpg")) {
			d = Drawable.createFromPath(iconFilePath);
		}

		return d;
	}
	
	/**
	 * Decodes the file and wraps it as a NinePatchDrawable only when the bitmap carries a valid
	 * nine-patch chunk. It returns null if there is no such chunk or if reading or decoding
	 * throws.
	 */
	public static Drawable new9PatchDrawable(String filePath) {
		Drawable ret = null;
		InputStream stream = null;
		try {
			stream = new FileInputStream(new File(filePath));
			Bitmap bitmap = BitmapFactory.decodeStream(stream);
			// A failed decode leaves bitmap null, so this line throws, and the catch below turns
			// that into a null result.
			byte[] chunk = bitmap.getNinePatchChunk();
			boolean result = NinePatch.isNinePatchChunk(chunk);

			if (result) {
				ret = new NinePatchDrawable(TraderApplication.getTrader().mAppContext.getResources(), bitmap, chunk,
						new Rect(), null);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Runs on both the success and failure paths, so the file handle is released even when
			// decoding fails.
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Delegates with a stroke width of 2, which already outlines the shape in the base color.
	 * Under the default style the stroke is then set again with the same width and color.
	 */
	public static GradientDrawable newGradientDrawable(int color, boolean isGrad, boolean isRadis) {
		GradientDrawable ret = newGradientDrawable(color, isGrad, isRadis, 2);
		if(TraderSetting.IsDefaultStyle()) {
			ret.setStroke(2, color);
		}
		return ret;
	}
	
	/**
	 * With isGrad under the default style, the top-to-bottom stops are the color at 80% and then
	 * at 120%, so the top is darker; other styles reverse them. For 0xFF6496C8 the default stops
	 * are (80,120,160) and then (120,180,240). Without isGrad both stops equal the color, which
	 * gives a flat fill. A stroke of zero or less draws no outline.
	 */
	public static GradientDrawable newGradientDrawable(int color, boolean isGrad, boolean isRadis, int stroke) {
		int[] colors = null;

		if (isGrad) {
			if(TraderSetting.IsDefaultStyle()) {
				colors = new int[] { getMyColor(color, .8f), getMyColor(color, 1.2f), };
			}else {
				colors = new int[] { getMyColor(color, 1.2f), getMyColor(color, .8f), };
			}

		} else {
			colors = new int[] { color, color };
		}

		GradientDrawable ret = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

		if (isRadis) {
			ret.setCornerRadius(CornerRadius);
		}
		if(stroke > 0) {
			ret.setStroke(stroke, color);
		}
		return ret;
	}

	/**
	 * gradsPercent sets the spread around the base color; for example, 20 gives factors of 0.80 at
	 * the top and 1.20 at the bottom. Values of 0 or less, or 50 or more, fall back to a flat
	 * fill. This overload never adds a stroke.
	 */
	public static GradientDrawable newGradientDrawable(int color, int gradsPercent, boolean isRadius) {
		int[] colors;

		if (gradsPercent > 0 && gradsPercent < 50) {
			colors = new int[] { getMyColor(color, (100 - gradsPercent) / 100f), getMyColor(color, (100 + gradsPercent) / 100f), };
		} else {
			colors = new int[] { color, color };
		}

		GradientDrawable ret = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);

		if (isRadius) {
			ret.setCornerRadius(CornerRadius);
		}

		return ret;
	}

	/**
	 * Gives a rounded gradient, following the stroke rules of the three-argument overload.
	 */
	public static GradientDrawable newGradientDrawable(int color) {
		return newGradientDrawable(color, true, true);
	}

	/**
	 * A null argument skips that state. StateListDrawable uses the first entry that matches, so a
	 * pressed view shows the pressed drawable even when it is also focused or disabled. With
	 * normal null, an enabled idle view matches no entry and draws no background.
	 */
	public static StateListDrawable newSelector(Drawable normal, Drawable pressed, Drawable focused, Drawable disable) {
		StateListDrawable bg = new StateListDrawable();

		if (pressed != null) {
			bg.addState(new int[] { android.R.attr.state_pressed }, pressed);
		}

		if (focused != null) {
			bg.addState(new int[] { android.R.attr.state_focused }, focused);
		}

		if (disable != null) {
			bg.addState(new int[] { -android.R.attr.state_enabled }, disable);
		}

		if (normal != null) {
			bg.addState(new int[] { android.R.attr.state_enabled }, normal);
		}

		return bg;
	}

	/**
	 * An id of -1 marks a state as absent. Any other id is loaded through the context's resources
	 * and must exist.
	 */
	public static StateListDrawable newSelector(Context context, int idNormal, int idPressed, int idFocused, int idUnable) {
		Drawable normal = idNormal == -1 ? null : context.getResources().getDrawable(idNormal);
		Drawable pressed = idPressed == -1 ? null : context.getResources().getDrawable(idPressed);
		Drawable focused = idFocused == -1 ? null : context.getResources().getDrawable(idFocused);
		Drawable unable =  idUnable == -1 ? null : context.getResources().getDrawable(idUnable);
		return newSelector(normal, pressed, focused, unable);
	}

	/**
	 * Derives the state colors from srcColor: pressed at 90%, focused at 110% (channels capped at
	 * 255) and disabled at 50%. All of them keep srcColor's alpha.
	 */
	public static StateListDrawable newColorListDrawable(int srcColor) {
		Drawable normal = new ColorDrawable(srcColor);
		Drawable pressed = new ColorDrawable(getMyColor(srcColor, .9f));
		Drawable focused = new ColorDrawable(getMyColor(srcColor, 1.1f));
		Drawable unable = new ColorDrawable(getMyColor(srcColor, .5f));

		return newSelector(normal, pressed, focused, unable);
	}

	/**
	 * Each enabled state is a rounded gradient built by newGradientDrawable(int). The disabled
	 * state is a flat ColorDrawable at 95% of the base color.
	 */
	public static StateListDrawable newGradientListDrawable(int srcColor) {
		GradientDrawable normal = newGradientDrawable(srcColor);
		GradientDrawable pressed = newGradientDrawable(getMyColor(srcColor, .9f));
		GradientDrawable focused = newGradientDrawable(getMyColor(srcColor, 1.1f));
		ColorDrawable unable = new ColorDrawable(getMyColor(srcColor, .95f));

		return newSelector(normal, pressed, focused, unable);
	}

	/**
	 * Uses the same state factors as the one-argument version, with gradient and rounding chosen
	 * by the caller.
	 */
	public static StateListDrawable newGradientListDrawable(int srcColor, boolean isGrad, boolean isRadis) {
		GradientDrawable normal = newGradientDrawable(srcColor, isGrad, isRadis);
		GradientDrawable pressed = newGradientDrawable(getMyColor(srcColor, .9f), isGrad, isRadis);
		GradientDrawable focused = newGradientDrawable(getMyColor(srcColor, 1.1f), isGrad, isRadis);
		ColorDrawable unable = new ColorDrawable(getMyColor(srcColor, .95f));

		return newSelector(normal, pressed, focused, unable);
	}
	
	/**
	 * Computes the same result as getMyColor(int, float).
	 */
	public static int getMyColorAlp(int srcColor, float multiple) {
		int dstColor;

		int r = (int) (Color.red(srcColor) * multiple);

		int g = (int) (Color.green(srcColor) * multiple);

		int b = (int) (Color.blue(srcColor) * multiple);

		int a = Color.alpha(srcColor);

		if (r > 255) {
			r = 255;
		}

		if (g > 255) {
			g = 255;
		}

		if (b > 255) {
			b = 255;
		}
		dstColor = Color.argb(a, r, g, b);

		return dstColor;
	}

	/**
	 * Multiplies red, green and blue by multiple, truncates each toward zero, caps it at 255 and
	 * keeps the source alpha. For example, 200 × 1.2 gives 240, while 220 × 1.2 gives 264, which
	 * is capped to 255.
	 */
	public static int getMyColor(int srcColor, float multiple) {
		int dstColor;

		int r = (int) (Color.red(srcColor) * multiple);

		int g = (int) (Color.green(srcColor) * multiple);

		int b = (int) (Color.blue(srcColor) * multiple);
		
		int a = Color.alpha(srcColor);
		
		if (r > 255) {
			r = 255;
		}

		if (g > 255) {
			g = 255;
		}

		if (b > 255) {
			b = 255;
		}
		dstColor = Color.argb(a, r, g, b);

		return dstColor;
	}
	
	/**
	 * Colors pair with state rows by index. The selected-and-enabled row gets the variant with
	 * alpha 160, the unselected-and-enabled row gets color itself, and any disabled view gets
	 * COLOR_DISABLE.
	 */
	public static ColorStateList getColorListColor(int color) {
		int unselectColor = 0;
		int selectColor = 0;
		int disableColor = 0;
		int[][] states = 
			new int[][]{ 
			new int[] { android.R.attr.state_selected, android.R.attr.state_enabled},  
		  	new int[] {-android.R.attr.state_selected, android.R.attr.state_enabled},  
		  	new int[] {-android.R.attr.state_enabled },  // disabled
			};
		// Keeps the same RGB as color, with the alpha forced to 160 of 255.
		unselectColor = getMyColor(color,1.0f, 160);
		selectColor =  color;	
		disableColor = TraderPreferences.COLOR_DISABLE;
		final int[] colors = new int[]{ unselectColor, selectColor, disableColor};
		ColorStateList colorStateList = new ColorStateList(states, colors);
		return colorStateList;
	}

	/**
	 * Scales each channel by zoom and keeps only its low 8 bits, then replaces the alpha with the
	 * low 8 bits of alpa. For example, with zoom 1.0 and alpa 160, 0xFF6496C8 becomes 0xA06496C8.
	 */
	public static int getMyColor(int srcColor, float zoom, int alpa) {
		int r = (int) (Color.red(srcColor) * zoom) & 0xFF;
		int g = (int) (Color.green(srcColor) * zoom) & 0xFF;
		int b = (int) (Color.blue(srcColor) * zoom) & 0xFF;
		int dstColor = Color.rgb(r, g, b);

		// Color.rgb yields an opaque color, so clear its alpha before applying the requested one
		dstColor = ((alpa << 24) & 0xFF000000) | (dstColor & 0x00FFFFFF);
		return dstColor;
	}

	/**
	 * mutate gives this drawable its own state, so the MULTIPLY filter does not tint other
	 * drawables loaded from the same resource.
	 */
	public static Drawable getFilterDrawable(Context context, int resDrawbleID, int color) {
		Drawable d = context.getResources().getDrawable(resDrawbleID).mutate();

		d.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

		return d;
	}
	
	/**
	 * alpa runs from 0, which is fully transparent, to 255.
	 */
	public static Drawable getColorDrawable(int color, int alpa) {
		ColorDrawable ret = new ColorDrawable(color);
		ret.setAlpha(alpa);
		return ret;
	}

	/**
	 * Loads the white up or down arrow and mutates it so the tint stays local to this drawable.
	 * SRC_ATOP then gives the arrow's visible pixels the requested color while its transparent
	 * area stays clear.
	 */
	public static Drawable newTriangleSArrowsDrawable(int color, boolean isUp) {
		Drawable drawable = TraderApplication.getTrader().mAppContext.getResources().getDrawable(isUp ? R.drawable.arrows_white_up : R.drawable.arrows_white_down).mutate();
		drawable.clearColorFilter();
        ColorFilter filter = new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        drawable.setColorFilter(filter);
        return drawable;
	}
}
