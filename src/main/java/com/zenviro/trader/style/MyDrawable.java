/*
 * Turns one theme XML element into a Drawable. A "selector" element becomes a state list whose
 * states are resolved from attribute values. A "shape" element becomes a GradientDrawable built
 * from its gradient or solid children. Attribute values may refer to another named drawable in
 * MyTheme.mDrawables, give a "#" color, or name a PNG in the theme's drawable folder. The static
 * getBitmapFromByte helpers decode image data at reduced resolution.
 */
package com.zenviro.trader.style;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.TraderEnums;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyDrawable extends BMessage {

	public Drawable mDrawable;

	/**
	 * Any other element name leaves mDrawable unchanged, which is null for a new object.
	 */
	@Override
	public void parserXml(Node item) {
		String nodeName = item.getNodeName();
		if (nodeName.equals("selector")) {
			Element e = (Element) item;
			Drawable normal = getLinkDrawable(e.getAttribute("normal"));
			Drawable pressed = getLinkDrawable(e.getAttribute("pressed"));
			Drawable focused = getLinkDrawable(e.getAttribute("focused"));
			Drawable unable = getLinkDrawable(e.getAttribute("disable"));
			mDrawable = DrawableHelper.newSelector(normal, pressed, focused, unable);
		} else if (nodeName.equals("shape")) {
			mDrawable = newGradientDrawableFromShapeXml(item);
		}
	}

	public Drawable getDrawable() {
		return mDrawable;
	}

	/**
	 * A missing DOM attribute reads as an empty string, which fails the length check and yields
	 * null, so newSelector skips that state. A value that starts with neither "@" nor "#" and does
	 * not contain ".png" also yields null.
	 */
	private Drawable getLinkDrawable(String value) {
		Drawable ret = null;
		if (value != null && value.length() >= 3) {
			if (value.charAt(0) == '@') {
				String linkName = value.substring(1);
				ret = MyTheme.mDrawables.getDrawable(linkName);
			} else if (value.charAt(0) == '#') {
				ret = new ColorDrawable(Color.parseColor(value));
			} else if (value.contains(".png")) {
				String filePath = MyTheme.getCommonPath() + "/drawable/" + value;
				ret = DrawableHelper.newIconDrawable(filePath);
			}
		}
		return ret;
	}

	/**
	 * Starts from solid white with bottom-to-top orientation. Each gradient or solid child
	 * overrides what earlier children set, so the last one wins. A "solid" child writes the first
	 * two slots of the current colors array.
	 */
	private GradientDrawable newGradientDrawableFromShapeXml(Node shapeNode) {

		NodeList nodeList = shapeNode.getChildNodes();

		GradientDrawable.Orientation orientation = GradientDrawable.Orientation.BOTTOM_TOP;

		int[] colors = { Color.WHITE, Color.WHITE };

		for (int i = 0; i < nodeList.getLength(); i++) {
			Node node = nodeList.item(i);
			if (node instanceof Element) {
				Element e = (Element) node;

				if (e.getNodeName().equals("gradient")) {
					// The orientation attribute of the same element is read whether or not
					// startColor is present.
					if (e.hasAttribute("startColor")) {
						colors = getGradientColors(e);
					}
					if (e.hasAttribute("orientation")) {
						GradientDrawable.Orientation o = getOrientation(e.getAttribute("orientation"));
						if (o != null) {
							orientation = o;
						}
					}
				} else if (e.getNodeName().equals("solid")) {
					colors[0] = colors[1] = Color.parseColor(e.getAttribute("color"));
				}
			}
		}

		GradientDrawable ret = new GradientDrawable(orientation, colors);

		return ret;
	}

	/**
	 * Parses both startColor and endColor, so a gradient element without endColor makes parseColor
	 * throw on the empty string. A centerColor adds a middle stop, giving three colors.
	 */
	private int[] getGradientColors(Element e) {
		int[] ret;

		if (e.hasAttribute("centerColor")) {
			ret = new int[] { Color.parseColor(e.getAttribute("startColor")),
					Color.parseColor(e.getAttribute("centerColor")), Color.parseColor(e.getAttribute("endColor")), };
		} else {
			ret = new int[] { Color.parseColor(e.getAttribute("startColor")),
					Color.parseColor(e.getAttribute("endColor")), };

		}
		return ret;
	}

	/**
	 * The caller treats a null result as no override of the default orientation.
	 */
	private GradientDrawable.Orientation getOrientation(String value) {
		return TraderEnums.parseEnumsName(value, GradientDrawable.Orientation.class);
	}

	/**
	 * Defaults to a sample size of 8, so BitmapFactory keeps one pixel in 8 along each side; for
	 * example, an 800 by 600 image decodes to 100 by 75.
	 */
	public static Bitmap getBitmapFromByte(byte[] imgByte) {
		return getBitmapFromByte(imgByte, 8);
	}
	
	public static Bitmap getBitmapFromByte(byte[] imgByte, int inSampleSize) {
		InputStream input = new ByteArrayInputStream(imgByte);
		return getBitmapFromByte(input, inSampleSize);
	}

	/**
	 * Returns null when the stream cannot be decoded. The stream is closed here, so callers must
	 * not read from it afterwards.
	 */
	public static Bitmap getBitmapFromByte(InputStream input, int inSampleSize) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inSampleSize = inSampleSize;// 设置大小
		options.inPurgeable = true;

		SoftReference<Bitmap> softRef = new SoftReference<Bitmap>(BitmapFactory.decodeStream(input, null, options));
		Bitmap bitmap = softRef.get();

		if (input != null) {
			try {
				input.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}
}
