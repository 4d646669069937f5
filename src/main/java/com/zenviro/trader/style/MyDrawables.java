/*
 * Keeps the theme's named drawable entries and an in-memory cache of decoded icon bitmaps.
 * initDrawableMaps reads one DrawableType per element child and classifies it by its text as a
 * color, a PNG icon or an XML reference; the getters then resolve names against that map. PNG
 * entries are decoded from the theme's drawable folder on first use. They are kept in an LruCache
 * keyed by full file path, whose byte budget is one eighth of the heap limit.
 */
package com.zenviro.trader.style;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.util.TraderFunc;

import java.util.HashMap;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyDrawables {

	public static final String TAG = "MyDrawables";

	/**
	 * Shared cache budget in bytes; each constructor overwrites it before building its cache.
	 */
	public static int MaxSize = 1024 * 1024 * 4;
	private final LruCache<String, Bitmap> mIconBitmapCache;

	public MyDrawables() {
		try {
			final int RuntimeTotalMemory = (int) (Runtime.getRuntime().totalMemory() / 1024);
			final int RuntimeMaxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
			final int RuntimeFreeMemory = (int) (Runtime.getRuntime().freeMemory() / 1024);
			String log = String.format("RuntimeTotalMemory = %d KB, RuntimeMaxMemory = %d KB, RuntimeFreeMemory = %d KB",
					RuntimeTotalMemory, RuntimeMaxMemory, RuntimeFreeMemory);
			Log.d(TAG, log);
			// maxMemory in KB times 128 equals one eighth of the heap limit in bytes. For example,
			// a 256 MB limit is 262144 KB, which gives 33554432 bytes, or 32 MB.
			MaxSize = RuntimeMaxMemory * 128;
			Log.d(TAG, "MyDrawables.MaxSize = " + MaxSize / 1024 + "KB");
		} catch (Exception e) {
			Log.e(TAG, "MyDrawables()", e);
		}

		mIconBitmapCache = new LruCache<String, Bitmap>(MaxSize) {
			@SuppressLint("NewApi")
			@Override
			public int sizeOf(String key, Bitmap value) {
				// Replaces LruCache's default per-entry size of 1 with the bitmap's byte count, so
				// sizes are in the same unit as MaxSize. Below API level 12, where getByteCount is
				// missing, row bytes times height gives the same figure.
				int size = super.sizeOf(key, value);
				if (key != null && value != null) {
					final String name = key.substring(Math.max(key.length() - 10, 0));
					if (TraderFunc.getAndroidBuildApiLevel() >= 12) {
						size = value.getByteCount();
					} else {
						size = value.getRowBytes() * value.getHeight();
					}
					Log.d("IconBitmapCache", "this.sizeOf name = " + name + " size = " + size);
				}

				return size;
			}

			@Override
			protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
				super.entryRemoved(evicted, key, oldValue, newValue);
				final String name = key.substring(Math.max(key.length() - 10, 0));
				Log.d("IconBitmapCache", "entryRemoved key = " + name);
			}
		};

	}

	public final HashMap<String, DrawableType> mMap = new HashMap<String, DrawableType>();

	/**
	 * Clears the map first, so each call fully replaces the previous entries, while the cached
	 * bitmaps are kept.
	 */
	public void initDrawableMaps(Node node) {
		if (node != null) {
			mMap.clear();

			NodeList properties = node.getChildNodes();
			for (int i = 0; i < properties.getLength(); i++) {
				Node item = properties.item(i);
				String name = item.getNodeName();
				// Skips DOM text and comment nodes, whose names begin with "#", and any element
				// whose name has two characters or fewer.
				if (name.length() > 2 && item.getNodeName().charAt(0) != '#') {
					DrawableType dt = new DrawableType();
					dt.parserXmlNew(item);
					mMap.put(dt.name, dt);
				}
			}
		}
	}

	public String getImageFile(String name) {
		String ret = null;
		DrawableType t = mMap.get(name);
		if (t != null && t.type == DrawableType.ICON) {
			ret = MyTheme.getCommonPath() + "/drawable/" + t.value;
		}
		return ret;
	}

	/**
	 * COLOR entries give a new ColorDrawable and ICON entries a BitmapDrawable over a cached
	 * bitmap. Unknown names, XML entries and untyped entries return null.
	 */
	public Drawable getDrawable(String name) {
		Log.d(TAG, "getDrawable " + name);
		Drawable ret = null;

		DrawableType t = mMap.get(name);
		if (t != null) {
			switch (t.type) {
			case DrawableType.COLOR:
				ret = new ColorDrawable(Color.parseColor(t.value));
				break;
			case DrawableType.ICON:
				String filePath = MyTheme.getCommonPath() + "/drawable/" + t.value;
				ret = getIconDrawable(filePath);
				break;
			default:
			}
		}
		return ret;
	}

	/**
	 * Returns the bitmap previously stored under key, or null if there was none; the put may evict
	 * the least recently used entries to stay within MaxSize.
	 */
	public Bitmap putBitmap2Cache(String key, Bitmap bitmap) {
		Log.d(TAG, "putBitmap2Cache " + key);
		return mIconBitmapCache.put(key, bitmap);
	}

	public Bitmap getBitmapCache(String key) {
		Log.d(TAG, "getBitmapCache " + key);
		return mIconBitmapCache.get(key);
	}

	/**
	 * A cache miss, or a cached bitmap that has been recycled, triggers a decode from disk and a
	 * new put. A failed decode returns null and caches nothing. Each call wraps the shared bitmap
	 * in a new BitmapDrawable.
	 */
	private Drawable getIconDrawable(String pathName) {
		Drawable ret = null;
		if (!MyStringHelper.isNullOrEmpty(pathName)) {

			Log.d(TAG, "newIconDrawable " + pathName.substring(Math.max(pathName.length() - 10, 0)));
			try {
				Bitmap bitmap = mIconBitmapCache.get(pathName);
				if (bitmap == null || bitmap.isRecycled()) {
					Log.d(TAG, "mIconBitmapCache bitmap == null || bitmap.isRecycled() ");
					bitmap = BitmapFactory.decodeFile(pathName);
					if (bitmap != null)
						mIconBitmapCache.put(pathName, bitmap);
				}

				if (bitmap != null)
					ret = new BitmapDrawable(null, bitmap);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return ret;
	}

	public boolean isExist(String name) {
		boolean isExist = mMap.containsKey(name);
		Log.d("MENU_X", name + " isExist = " + isExist);
		return isExist;
	}

	/**
	 * Only COLOR entries produce a state list, through DrawableHelper.newColorListDrawable; all
	 * other names return null.
	 */
	public Drawable getStateListDrawable(String name) {
		Log.d(TAG, "getStateListDrawable " + name);

		DrawableType t = mMap.get(name);

		return t != null && t.type == DrawableType.COLOR ? DrawableHelper.newColorListDrawable(Color.parseColor(t.value)) : null;
	}

	public String getDrawableValue(String name) {
		Log.d(TAG, "getDrawableValue " + name);
		String ret = null;
		DrawableType t = mMap.get(name);
		if (t != null) {
			ret = t.value;
		}
		return ret;
	}

	/**
	 * Falls back to defColor when the name is unknown or its value contains no "#".
	 */
	public String getDrawableColor(String name, String defColor) {
		String ret = null;
		DrawableType t = mMap.get(name);
		if (t != null) {
			ret = t.value;
		}
		if (ret == null || !ret.contains("#")) {
			ret = defColor;
		}
		return ret;
	}

	/**
	 * Type 0 marks a value that initType could not classify.
	 */
	public class DrawableType extends BMessage {
		public static final int COLOR = 1;
		public static final int ICON = 2;
		public static final int XML = 3;
		public static final int DRAW9PATCH = 4;

		String name;
		String value;
		int type = 0;

		@Override
		public void parserXml(Node node) {
			super.parserXml(node);
		}

		/**
		 * initDrawableMaps calls this method rather than parserXml. A failure while reading is
		 * logged, and the fields keep whatever was set before it.
		 */
		public void parserXmlNew(Node node) {
			if (node != null) {
				synchronized (this) {
					try {
						name = node.getNodeName();
						value = MyDom.getString(node);
						initType();
					} catch (Exception e) {
						Log.e("MyDrawable", "parserXml", e);
					}
				}
			}
		}

		/**
		 * The checks run in this order, so a value containing both "#" and ".png" counts as COLOR.
		 */
		void initType() {
			if (value != null) {
				if (value.contains("#")) {
					type = COLOR;
				} else if (value.contains(".png")) {
					type = ICON;
				} else if (value.contains(".xml")) {
					type = XML;
				}
			} else {
				type = 0;
			}
		}
	}

}
