/*
 * Manages the app's downloadable look: it fetches or copies a theme zip into a cache directory,
 * unpacks it under the theme root, and parses setting.xml and a style-specific theme.xml into
 * shared static color, drawable and version holders. Loading must happen before lookups: getTheme,
 * getDefaultTheme or initDataForServerCompanyChange put files on disk, and initData (or
 * initXmlData through them) fills mColors and mDrawables. Every getter then turns a named key from
 * those maps into an int color, a Drawable or a ColorStateList, usually with a hard-coded fallback
 * value or a bundled resource when the key is absent. Because the holders are static and shared, a
 * reload changes what all later getter calls return.
 */
package com.zenviro.trader.style;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderException;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.util.MyFilesHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.ZipHelper;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MyTheme {
	private static final String TAG = "MyTheme";

	/**
	 * Shared holders filled by initXmlData and read by every getter below; they are replaced in
	 * content, never reassigned, so references held elsewhere stay valid across reloads.
	 */
	public static final DefaultValues mDefaultValues = DefaultValues
			.getDefaultValues();
	public static final ThemeVersion mVersion = new ThemeVersion();
	public static final MyColors mColors = new MyColors();
	public static final MyDrawables mDrawables = new MyDrawables();

	/**
	 * Only puts the theme on disk: the zip is saved as s.zip in the cache directory and unpacked
	 * into the theme root, but the in-memory maps are not refreshed here, so initData must run
	 * afterwards for getters to see the new theme. Download and unzip errors propagate to the
	 * caller.
	 */
	public static void getTheme() throws ZipException, IOException,
			TraderException {
		String url = ThemeHelper.getThemeDownLoadURL();
		String savePath = TraderSetting.getPathSetting().getThemeCacheDir();
		MyFilesHelper.downFile(url, savePath, "s.zip");
		File f = new File(savePath, "s.zip");
		ZipHelper.upZipFile(f, ThemeHelper.getThemeRootPath());
	}

	/**
	 * Unpacks the cached theme file and reads its version code.
	 * 
	 * @return the theme code, -1 if no theme was found
	 */
	public static int getCurrentThemeCode() {
		try {
			File file = new File(TraderSetting.getPathSetting()
					.getThemeCacheDir(), "s.zip");
			// Without a cached zip nothing is unpacked and -1 is returned; the order unzip, parse,
			// then read mVersion.code makes the code reflect the freshly parsed setting.xml.
			if (file.exists()) {
				ZipHelper.upZipFile(file, ThemeHelper.getThemeRootPath());
				initData();
				return mVersion.code;
			}
		} catch (Exception e) {
			// Any unzip or parse failure is swallowed here and reported as -1, the same as a
			// missing zip.
			Log.e(TAG, "getDefaultTheme", e);
		}
		return -1;
	}

	/**
	 * Copies the bundled theme to the cache and unpacks it.
	 * 
	 * @return true if the default theme was unpacked
	 */
	public static boolean getDefaultTheme() {
		boolean ret = false;
		try {
			String savePath = TraderSetting.getPathSetting()
					.getThemeCacheDir();
			// The bundled asset is copied over any existing cached s.zip, so a previously
			// downloaded theme is replaced by the default one.
			MyFilesHelper.copyAssetFile("s.zip", savePath,
					"s.zip");
			File f = new File(savePath, "s.zip");
			ZipHelper.upZipFile(f, ThemeHelper.getThemeRootPath());
			ret = true;
		} catch (Exception e) {
			Log.e(TAG, "getDefaultTheme", e);
			// On failure both the cache and the theme root are emptied so no half-copied zip or
			// half-unpacked tree is left for later loads; a failure while deleting is only logged
			// and the method still returns false.
			try {
				MyFilesHelper.deleteAllFilesOfDir(new File(TraderSetting
						.getPathSetting().getThemeCacheDir()));
				MyFilesHelper.deleteAllFilesOfDir(new File(ThemeHelper
						.getThemeRootPath()));
			} catch (Exception exx) {
				Log.e(TAG, "deleteAllFilesOfDir", exx);
			}
		}
		return ret;
	}

	public static String getCommonPath() {
		// Picks the subfolder holding theme.xml from the mobile style: Style1 gives root/style1,
		// Style2 gives root/style2, anything else gives root/common.
		return TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style1 ? ThemeHelper
				.getThemeRootPath() + "/style1"
				: TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2 ? ThemeHelper
						.getThemeRootPath() + "/style2" : ThemeHelper
						.getThemeRootPath() + "/common";
	}

	public static void initData() {
		initXmlData();
	}

	/**
	 * Clears the theme directory and unpacks the cached zip again.
	 * 
	 * @throws Exception
	 */
	public static void initDataForServerCompanyChange() throws Exception {
		// Unlike getCurrentThemeCode this does not check that the zip exists; a missing or broken
		// zip makes upZipFile throw to the caller.
		File file = new File(TraderSetting.getPathSetting().getThemeCacheDir(),
				"s.zip");
		File themeRootDir = new File(ThemeHelper.getThemeRootPath());
		if (themeRootDir.exists()) {
			try {
				// The old tree is wiped first so files from the previous company's theme cannot
				// survive alongside the new one; the directory is then recreated for the unzip. A
				// delete failure is only logged and unpacking still goes ahead over whatever
				// remains.
				MyFilesHelper.deleteAllFilesOfDir(themeRootDir);
				themeRootDir.mkdir();
			} catch (Exception ex) {
				Log.e(TAG, "initDataForServerCompanyChange() delete All theme",
						ex);
			}
		}
		ZipHelper.upZipFile(file, ThemeHelper.getThemeRootPath());
		initXmlData();
	}

	/**
	 * Parses setting.xml for the version node first, then theme.xml from getCommonPath for colors
	 * and images, and finally lets DefaultValues recompute its static colors from the new maps.
	 */
	private static void initXmlData() {
		try {
			Node settingNode = MyDom.getNodeFromFile(ThemeHelper
					.getThemeRootPath() + "/setting.xml",
					"setting");
			// A missing setting node just skips the version update; theme parsing below continues.
			if (settingNode != null) {
				NodeList properties = settingNode.getChildNodes();
				for (int i = 0; i < properties.getLength(); i++) {
					Node item = properties.item(i);
					if (item.getNodeName().equals(
							"version")) {
						mVersion.parserXml(item);
					}
				}
			}

			Node node = MyDom.getNodeFromFile(getCommonPath()
					+ "/theme.xml", "theme");
			// No null check on the theme node: if it is null the call throws, the catch below logs
			// it, and DefaultValues.InitStaticValues is skipped for this load.
			NodeList properties = node.getChildNodes();

			// Only direct children named colors or images are used; other children, including
			// whitespace text nodes, are ignored.
			for (int i = 0; i < properties.getLength(); i++) {
				Node item = properties.item(i);
				String nodeName = item.getNodeName();
				if (nodeName.equals("colors")) {
					mColors.initColorMaps(item);
				} else if (nodeName.equals("images")) {
					mDrawables.initDrawableMaps(item);
				}
			}
			// use to init default static var
			DefaultValues.InitStaticValues();
		} catch (Throwable th) {
			// Throwable is caught so a bad theme file never propagates out of initData; callers
			// get no signal that loading failed.
			Log.e(TAG, "initData()", th);
		}

	}

	public static void checkAndResetData() {
		boolean needReset = false;
		try {
			// Empty maps mean no theme has been loaded yet, which forces the reload below.
			if (mDrawables.mMap.size() == 0 || mColors.mMap.size() == 0) {
				// no theme
				needReset = true;
			} else if (!TraderSetting.IsDefaultStyle()) {
				needReset = true;
			} else if (TraderSetting.IsDefaultStyle()) {
				needReset = true;
			}
		} catch (Throwable e) {
			TraderLog.e(TAG, "checkAndResetData()");
			// An error while inspecting the maps is treated as a need to reload as well.
			needReset = true;
		}
		if (needReset) {
			initData();
		}
	}

	public static boolean isLightTheme() {
		return false;
	}

	public static Drawable getDrawable(String name) {
		Drawable ret = mDrawables.getDrawable(name);
		return ret;
	}

	public static int getColor(String name) {
		return mColors.getColor(name);
	}

	/**
	 * The string fallback is only used when the key is missing; Color.parseColor throws
	 * IllegalArgumentException if either the stored value or def is not a valid color string.
	 */
	public static int getColor(String name, String def) {
		String value = mColors.getValue(name);
		if (value == null)
			value = def;
		return Color.parseColor(value);
	}

	public static int getColor(String name, int def) {
		return mColors.getColor(name, def);
	}

	public static String getImageFilePath(String name) {
		return mDrawables.getImageFile(name);

	}

	/**
	 * Types 0 to 4 map to title, price, high/low, time and up/down text keys; any other value
	 * falls back to the same key as type 4.
	 */
	public static int getQuoteTextColor(int type) {
		if (type == 0) {
			return getColor("quote_title_text");
		}
		if (type == 1) {
			return getColor("quote_price_text");
		}
		if (type == 2) {
			return getColor("quote_highlow_text");
		}
		if (type == 3) {
			return getColor("quote_time_text");
		}
		if (type == 4) {
			return getColor("quote_price_updown_text");
		}
		return getColor("quote_price_updown_text");
	}

	public static int getNormalTextColor() {
		// Named text-color getters share one pattern: the theme key wins, otherwise the int
		// literal is returned as the ARGB fallback.
		return getColor("normal_text",
				-69708);
	}

	public static int getDarkTextColor() {
		return getColor("dark_text",
				-10140123);
	}

	public static int getInputTextColor() {
		// The fallback is itself theme-driven, so input text follows dark_text when input_text is
		// absent.
		return getColor("input_text",
				getDarkTextColor());
	}

	public static int getBtnTextColor() {
		return getColor("btn_text",
				-10140123);
	}

	public static int getListDivColor() {
		return getColor("list_div",
				-69708);
	}

	public static int getHeadTextColor() {
		return getColor("head_text", "#ffffff");
	}

	public static int getTelephonePhoneTextColor() {
		return getColor("telephone_text", "#009B3A");
	}

	/**
	 * The sign of flag picks the background: 0 gives the neutral price key, any positive value the
	 * up key, any negative value the down key, e.g. -3 gives bg_price_down.
	 */
	public static int getPriceBGColor(int flag) {
		if (flag == 0)
			return getColor("bg_price");
		if (flag > 0) {// up
			return getColor("bg_price_up");
		} else {// down
			return getColor("bg_price_down");
		}
	}

	public static Drawable getPriceHLDrawable() {
		GradientDrawable ret = DrawableHelper.newGradientDrawable(mColors
				.getColor("bg_price_highlow"), false,
				true);
		return ret;
	}

	/**
	 * Returns the price title color unless isSelect is true. When selected it returns the buy or
	 * sell color.
	 */
	public static int getPlaceTitleTextColor(boolean isSelect, boolean isBuy) {
		// Each of the three colors has its own fallback; the price fallback also depends on
		// whether the default style is active.
		int placetitle_sell = mColors.getColor(
				"place_title_sellTextColor",
				-65536);
		int placetitle_buy = mColors.getColor(
				"place_title_buyTextColor",
				-16722109);
		int placetitle_price = mColors.getColor(
				"place_title_priceTextColor",
				TraderSetting.IsDefaultStyle() ? -1
						: -10791334);
		// When selected, the price color is replaced by the buy or sell color, so the price
		// fallback is only returned for unselected titles.
		if (isSelect) {
			placetitle_price = isBuy ? placetitle_buy : placetitle_sell;
		}
		return placetitle_price;
	}

	public static Drawable getPriceBGDrawable() {
		// In the default style the background is a plain color selector whose alpha is taken from
		// the theme color itself, with 76 out of 255 used when that alpha is 0 or 255.
		if (TraderSetting.IsDefaultStyle()) {
			int color = getColor("bg_price_back_view");
			StateListDrawable ret = DrawableHelper
					.newColorListDrawable(color);
			int aa =Color.alpha(color);
			// Worked example: a theme value with alpha 128 keeps 128, while a fully opaque color
			// (alpha 255) is reduced to 76 so the price area is never fully solid or invisible.
			if(aa == 0 || aa== 255){
				ret.setAlpha(76);
			}else{
				ret.setAlpha(aa);
			}		
			return ret;
		} else {
			// Other styles use the quote_bg_price image; if it is absent the code falls back to
			// the same color selector with a fixed alpha of 76.
			Drawable normal = getDrawable("quote_bg_price");
			Drawable pressed = getDrawable("quote_bg_price");
			
			if (normal == null || pressed == null) {
				int color = getColor("bg_price_back_view");
				StateListDrawable ret = DrawableHelper
						.newColorListDrawable(color);
				ret.setAlpha(76);						
				return ret;
			}
			// The pressed copy is faded to 51 out of 255 and passed as the second state of the
			// selector.
			pressed.setAlpha(51);
			StateListDrawable ret = DrawableHelper.newSelector(normal, pressed,
					normal, normal);
			return ret;
		}
	}
	public static Drawable getPriceCloseDrawable(){
		// Same base color as the price backgrounds, but with a higher fixed alpha of 153.
		int color = getColor("bg_price_back_view");
		StateListDrawable ret = DrawableHelper
				.newColorListDrawable(color);
		ret.setAlpha(153);		
			
		return ret;		
	}
	
	public static Drawable getHeadBgDrawable() {
		GradientDrawable ret = DrawableHelper.newGradientDrawable(mColors
				.getColor("bg_head"), true, false);
		return ret;
	}

	/**
	 * Set to true by getHeadTitleDrawable whenever no title image is found; nothing in this class
	 * sets it back to false.
	 */
	private static boolean useOldHeadTitleStyle = false;

	public static boolean isUseOldHeadTitleStyle() {
		return useOldHeadTitleStyle;
	}

	public static Drawable getHeadTitleDrawable(int viewStyle) {
		Drawable ret = null;
		// The language string is lowercased so image keys are matched in lowercase, e.g.
		// bg_title_login_en.
		String langguage = TraderApplication.getTrader().getLanguageString()
				.toLowerCase();
		// viewStyle 2 is the login header: a language-specific login image if present, otherwise
		// bg_title2.
		if (viewStyle == 2) {
			String theKey = "bg_title_login";
			if (mDrawables.isExist(theKey + "_" + langguage)) {
				ret = mDrawables.getDrawable(theKey + "_" + langguage);
			} else {
				ret = mDrawables.getDrawable("bg_title2");
			}

		} else {
			String companyPath = TraderApplication.getTrader().getSettings()
					.getCompanyPath();
			// Lookup goes from most to least specific: for company path ABC and language EN it
			// tries bg_title_abc_en, then bg_title_abc, then bg_title.
			if (!MyStringHelper.isNullOrEmpty(companyPath)) {
				companyPath = companyPath.toLowerCase();
				if (mDrawables.isExist("bg_title" + "_"
						+ companyPath + "_" + langguage)) {
					ret = mDrawables.getDrawable("bg_title"
							+ "_" + companyPath + "_" + langguage);
				} else if (mDrawables.isExist("bg_title"
						+ "_" + companyPath)) {
					ret = mDrawables.getDrawable("bg_title"
							+ "_" + companyPath);
				} else if (mDrawables.isExist("bg_title")) {
					ret = mDrawables.getDrawable("bg_title");
				}
			} else {
				ret = mDrawables.getDrawable("bg_title");
			}
		}
		// With no image found the header falls back to a gradient built from bg_head and records
		// that the old title style is in use.
		if (ret == null) {
			useOldHeadTitleStyle = true;
			ret = getHeadBgDrawable();
		}
		return ret;
	}

	public static Drawable getQuotesBGDrawable(int flag) {

		// Both styles build the same gradient from getPriceBGColor; only the second argument
		// differs, 5 for the default style and 0 otherwise.
		if (TraderSetting.IsDefaultStyle()) {
			GradientDrawable ret = (GradientDrawable) DrawableHelper
					.newGradientDrawable(getPriceBGColor(flag),
							5, false);
			return ret;
		} else {
			GradientDrawable ret = (GradientDrawable) DrawableHelper
					.newGradientDrawable(getPriceBGColor(flag),
							0, false);
			return ret;
		}
	}

	public static Drawable getIconLogo() {
		Drawable d = MyTheme.getDrawable("logo");
		return d;
	}

	public static Drawable getListLikeItemBg() {
		Drawable d = TraderFunc.getResDrawable(TraderApplication.getTrader().mAppContext, R.drawable.bg_tranprent_rect);
		// Resource drawables share state, so each caller's copy is mutated before the stroke.
		d = d.mutate();
		if(d instanceof GradientDrawable ){
			GradientDrawable gd = (GradientDrawable)d;
			// The stroke width is 1 dp converted to pixels for the current display, colored with
			// the normal text color.
			gd.setStroke(TraderFunc.dip2px(TraderApplication.getTrader().mAppContext, 1), MyTheme.getNormalTextColor());
		}
		return d;
	}
	public static Drawable getListDivDrawble() {
		Drawable d = new ColorDrawable(getListDivColor());
		return d;
	}

	public static Drawable getListLikeDivBg() {
		Drawable d = new ColorDrawable(getNormalTextColor());
		return d;
	}

	public static Drawable getResDrawable(int drawableResId) {
		return getResourcesDrawable(drawableResId);
	}

	private static Drawable getResourcesDrawable(int resId) {
		return TraderApplication.getTrader().mAppContext.getResources()
				.getDrawable(resId);
	}

	public static Drawable getLightBgDrawable() {
		Drawable d = getDrawable("bg_light");
		if (d == null) {
			d = getResourcesDrawable(R.drawable.bg_light);
			d.mutate();
		}

		return d;
	}

	public static Drawable getGrayBgDrawable() {
		Drawable d = getDrawable("bg_gray");
		if (d == null) {
			d = getResourcesDrawable(R.drawable.bg_gray);
		}
		return d;
	}

	public static Drawable getDialogDrawable() {
		Drawable d = getDrawable("bg_dialog");
		if (d == null) {
			d = getResourcesDrawable(R.drawable.dialog_bg);
			d.mutate();
		}

		return d;
	}

	public static Drawable getButtonDrawable() {
		// The literal doubles as a marker: when the theme returns exactly that value, whether
		// because bg_btn is absent or set to it, the bundled bg_btn resource is used instead of a
		// generated gradient.
		int color = getColor("bg_btn",
				268431099);
		Drawable d = DrawableHelper.newGradientListDrawable(color);
		if (d == null || color == 268431099) {
			d = getResourcesDrawable(R.drawable.bg_btn);
		}

		return d;
	}

	public static Drawable getHighLightBtnDrawable() {
		int color = mColors
				.getColor("bg_btn_highlight");
		Drawable d = DrawableHelper
				.newGradientListDrawable(color, true, true);
		// A color of 0 or a null gradient falls back to the bundled bg_btn_red resource.
		if (color == 0 || d == null) {
			d = getResourcesDrawable(R.drawable.bg_btn_red);
		}
		return d;
	}

	public static Drawable getPlacingBtnDrawable() {
		Drawable d = DrawableHelper.newGradientListDrawable(getColor(
				"bg_btn_place", -69708), true, false);
		// When no gradient can be built the general button drawable, with its own fallbacks, is
		// used.
		if (d == null) {
			d = getButtonDrawable();
		}
		return d;
	}

	public static int getNormalButtonBarStrokeColor() {
		return MyTheme.getNormalTextColor();
	}

	public static int getButtonBarFGColor(int style, boolean isSelect) {
		// Style 3 delegates to the buy/sell variant with buySell true; style 1 uses the statement
		// keys and any other style the placing keys, with separate keys and fallbacks for selected
		// and unselected.
		if (style == 3) {
			return getButtonBarFGColor(true, isSelect);
		} else {
			if (isSelect) {
				String theKey = style == 1 ? "seg_statement_s"
						: "seg_placing_s";
				return getColor(theKey, -3030364);
			} else {
				String theKey = style == 1 ? "seg_statement"
						: "seg_placing";
				return getColor(theKey, -4612000);
			}
		}
	}

	/**
	 * @param buySell
	 *            true:buy
	 */
	public static int getButtonBarFGColor(boolean buySell, boolean isSelect) {
		// Selected segments use the buy or sell key with a side-specific fallback; unselected
		// segments share one key regardless of side.
		if (isSelect) {
			String theKey = buySell ? "seg_placing_select_buy"
					: "seg_placing_select_sell";
			return getColor(theKey, buySell ? -16725760
					: -65536);

		} else {
			return getColor(
					"seg_placing_unselect_buysell",
					-2236963);
		}
	}

	public static int getQuoteBuySellBtnBGColor(boolean buySell) {
		// When the theme has no button background for the side, the selected segment color for
		// that side is used.
		return getColor(
				buySell ? "quote_BuyBtn_Bg"
						: "quote_SellBtn_Bg",
				getButtonBarFGColor(buySell, true));
	}

	public static Drawable getNormalBarBgDrawable(int style) {
		// Zero or negative style builds a bar from bg_buttonbar, falling back to bg_normal_bar;
		// positive styles reuse the selected segment keys of getButtonBarFGColor, and both get a
		// 2-pixel stroke in the normal text color.
		if (style <= 0) {
			GradientDrawable ret = (GradientDrawable) DrawableHelper
					.newGradientDrawable(
							mColors.getColor(
									"bg_buttonbar",
									mColors.getColor("bg_normal_bar")),
							false, true);
			ret.setStroke(2,
					getNormalButtonBarStrokeColor());
			return ret;
		} else {

			String theKey = style == 1 ? "seg_statement_s"
					: "seg_placing_s";
			GradientDrawable ret = (GradientDrawable) DrawableHelper
					.newGradientDrawable(getColor(theKey,
							-3030364), false, true);
			ret.setStroke(2,
					getNormalButtonBarStrokeColor());
			return ret;
		}

	}



	public static Drawable getTabBarBgDrawable(int style) {
		// Style2 colors the tab bar with the unselected segment color; every other style uses
		// bg_tabbar, with -1 as the fallback.
		String theKeys = TraderSetting.getTraderMobileStyle() != TraderEnums.TraderMobileStyle.Style2 ? "bg_tabbar"
				: "seg_tabbar_unselect";
		int color = getColor(theKeys ,-1);
		GradientDrawable ret = (GradientDrawable) DrawableHelper
				.newGradientDrawable(color, false, false);
		  // Radii pairs run top-left, top-right, bottom-right, bottom-left, so only the top
		  // corners are rounded by 10 pixels and the bottom edge stays square.
		  ret.setCornerRadii(new float[]{
	                10.0F, 10.0F,
	                10.0F, 10.0F,
	                0,0,
	                0,0,});
		// A transparent 2-pixel stroke keeps the same inset as stroked bars without drawing a
		// visible border.
		ret.setStroke(2, Color.TRANSPARENT);
		return ret;
	}

	public static int getTabBarFGColor(boolean isSelect) {
		if (isSelect) {
			return getColor("seg_tabbar_select",
					-1);
		} else {
			return getColor(
					"seg_tabbar_unselect",
					-3355444);
		}
	}
	/**
	 * Tab text colors: viewStyle 4 uses the order type colors, viewStyle 3
	 * the buy/sell colors; any other style gets null.
	 */
	public static ColorStateList getTabBarTextColor(int viewStyle){
		ColorStateList tabBarTextColor = null;
		 // ColorStateList uses the first state set that matches, so pressed and selected must come
		 // before the plain enabled entry or the selected color would never show.
		 final int[][] states = new int[][] {
				 new int[] { android.R.attr.state_pressed}, // pressed
				 new int[] { android.R.attr.state_selected}, // selected
				 new int[] { android.R.attr.state_enabled}, // enabled,
				 new int[] {-android.R.attr.state_enabled}, // disabled
		    };
		 if(viewStyle == 4){
			 int selectedTextColor = getColor("place_OrderType_SelectedTextColor",-16777216);
			 int unselectedTextColor = getColor("place_OrderType_UnSelectTextColor",-11776948);
			 final int[] colors = new int[] {
					 selectedTextColor, // pressed
					 selectedTextColor, // selected
					 unselectedTextColor, // enabled,
					 unselectedTextColor, // disabled
			 };
			 tabBarTextColor = new ColorStateList(states, colors);
		 }else if(viewStyle == 3){
			 int selectedTextColor = getColor("place_BuySell_SelectedTextColor",-1);
			 int unselectedTextColor = getColor("place_BuySell_UnSelectTextColor",-16777216);
			 final int[] colors = new int[] {
					 selectedTextColor, // pressed
					 selectedTextColor, // selected
					 unselectedTextColor, // enabled,
					 unselectedTextColor, // disabled
			 };
			 tabBarTextColor = new ColorStateList(states, colors);
		 }
		 return tabBarTextColor;
	}
	
	
	public static Drawable getTabContentBGDrawable(){
		// Unlike the tab bar, all four corners are rounded by 10 pixels and a visible light
		// 2-pixel border is drawn.
		GradientDrawable ret = (GradientDrawable) DrawableHelper.newGradientDrawable(
				getColor("bg_tabbar",-1),
				false, true,0);
		ret.setStroke(2,-3355444);
		ret.setCornerRadii(new float[]{
				10.0F, 10.0F,
				10.0F, 10.0F,
				10.0F, 10.0F,
				10.0F, 10.0F,});
		return ret;
	}

	public static Drawable getItemTileDrawable() {
		Drawable d = new ColorDrawable(
				mColors.getColor("bg_normal_bar"));
		return d;
	}

	public static Drawable getPlaceTitleBarBGDrawable() {
		Drawable d = new ColorDrawable(
				mColors.getColor(
						"place_title_bgColor",
						mColors.getColor("bg_normal_bar")));
		return d;
	}

	public static int getPlaceTitleBarBGColorForAskBid(int def) {
		int ret = mColors.getColor("place_title_bgColorForAskBid",def);
		return ret;
	}

	public static Drawable getGroupBarDrawable() {
		int color = mColors.getColor("bg_cell");
		// Two identical gradient stops give a flat fill in the bg_cell color.
		int[] colors = { color, color };
		GradientDrawable ret = new GradientDrawable(
				GradientDrawable.Orientation.TOP_BOTTOM, colors);
		return ret;
	}

	public static Drawable getContentBarDrawable() {
		GradientDrawable ret = (GradientDrawable) DrawableHelper
				.newGradientDrawable(
						mColors.getColor("bg_cell"),
						2, true);
		return ret;
	}

	public static Drawable getNorDialogBGDrawable() {
		int color = getColor("bg_price_back_view");
		StateListDrawable ret = DrawableHelper
				.newColorListDrawable(color);
		ret.setAlpha(102);
		return ret;
	}

	public static Drawable getNorDialogBtnDrawable() {
		int color = getColor("bg_btn",
				268431099);
		StateListDrawable ret = DrawableHelper
				.newColorListDrawable(color);
		ret.setAlpha(51);
		return ret;
	}

	public static void setMainBg(View view) {
		if (view != null)
			view.setBackgroundDrawable(getLightBgDrawable());
	}

	public static void setMainActivity(Activity act) {
		// The target view is looked up by R.id.main; if the layout lacks it, setMainBg receives
		// null and does nothing.
		setMainBg(act.findViewById(R.id.main));
	}

	public static void setListViewDivder(ListView mList) {
		mList.setDivider(getListDivDrawble());
		// ListView.setDividerHeight takes pixels, so the divider is 2 pixels tall regardless of
		// density.
		mList.setDividerHeight(2);
	}

	public static int getBGHeadColor() {
		int color = mColors.getColor("bg_head");
		return color;
	}

	public static Drawable getBOStepTileDrawable() {
		Drawable d = new ColorDrawable(
				mColors.getColor("bg_normal_bar"));
		return d;
	}

	public static int getBGDeliverySpecColor() {
		int color = mColors.getColor(
				"bg_deliveryspec", Color.WHITE);
		return color;
	}

	public static Drawable getBOPlacingBtnDrawable() {
		int color = getColor("bg_btn_place",
				-69708);
		Drawable d = DrawableHelper.newGradientListDrawable(color
				, true, true);
		if (d == null) {
			d = getButtonDrawable();
		}
		return d;
	}

	public static int getLimitStopBgColor(boolean isLimit) {
		return getColor(
				isLimit ? "limitBgColor"
						: "stopBgColor",
				Color.TRANSPARENT);
	}

	public static int getPlaceTabContextTextColor() {
		int color = getColor(
				"place_tab_context_textcolor",-16777216);
		android.util.Log.d("MENU_X", "color = "+ color);
		return color;
	}

	public static Drawable getLimitStopInputRectBgDrawable(boolean isLimit) {
		Drawable ret;
		// A theme color for limit or stop gives a flat gradient in that color; otherwise the
		// bundled input rectangle resource is used.
		if (mColors
				.isExist(isLimit ? "limitBgColor"
						: "stopBgColor")) {
			ret = DrawableHelper.newGradientDrawable(
					getLimitStopBgColor(isLimit), false, false);
		} else {
			ret = getResourcesDrawable(R.drawable.bg_input_rect);
		}
		return ret;
	}

	public static Drawable getIfDoneLimitStopBarBgColor(boolean isLimit) {
		// Same presence check as above, but the fallback is the content bar drawable built from
		// bg_cell.
		return mColors
				.isExist(isLimit ? "limitBgColor"
						: "stopBgColor") ? DrawableHelper
				.newGradientDrawable(
						getColor(isLimit ? "limitBgColor"
								: "stopBgColor"),
						2, true)
				: MyTheme.getContentBarDrawable();
	}

	public static Drawable getCloseNewBtnBgColorDrawable() {
		Drawable ret;
		if (mColors.isExist("closeNewBtnBgColor")) {
			ret = DrawableHelper
					.newGradientDrawable(getColor("closeNewBtnBgColor"));
		} else {
			ret = getButtonDrawable();
		}
		return ret;
	}

	public static int getPlaceBuySellSelectedTextColor(boolean isBuy) {

		// Per-side keys are used only when both the buy and sell keys exist; otherwise both sides
		// share the single selected text key.
		if (mColors.isExist("place_BuySelected_textColor")
				&& mColors.isExist("place_SellSelected_textColor")) {
			String theKey = isBuy ? "place_BuySelected_textColor"
					: "place_SellSelected_textColor";
			return getColor(theKey, Color.WHITE);
		} else {
			return getColor("place_BuySell_SelectedTextColor",
					Color.WHITE);
		}
	}

	public static int getPlaceBuySellPriceTextSelectedColor(boolean isBuy,
			int fUp) {
		if (mColors.isExist("place_BuySelected_textColor")
				&& mColors.isExist("place_SellSelected_textColor")) {
			String theKey = isBuy ? "place_BuySelected_textColor"
					: "place_SellSelected_textColor";
			return getColor(theKey, Color.WHITE);
		} else {
			// Without per-side keys the color follows the price move: 0 keeps the plain price
			// color, positive uses the up key and negative the down key, each with its own
			// fallback.
			int priceTextSelectColor = getColor("quote_price_text");
			if (fUp != 0) {
				priceTextSelectColor = fUp > 0 ? getColor(
						"quote_price_up_text",
						-4096) : getColor(
						"quote_price_down_text",
						-16755480);
			}
			return priceTextSelectColor;
		}
	}

	public static int getPlaceQuotePriceTextColor(boolean isBuy,
			Boolean UpDown) {
		return 0;
	}

	public static void setLoginBg(View view) {
		Drawable drawable;
		if (mDrawables.isExist("bg_login")) {
			drawable = mDrawables.getDrawable("bg_login");
		} else {
			drawable = MyTheme.getLightBgDrawable();
		}
		if (view != null)
			view.setBackgroundDrawable(drawable);
	}

	public static Drawable getLoginButtonDrawable() {
		Drawable ret;
		if (mColors.isExist("login_btn_bg")) {
			ret = DrawableHelper.newGradientListDrawable(mColors
					.getColor("login_btn_bg"));
		} else {
			ret = getButtonDrawable();
		}
		return ret;
	}

	public static Drawable getLoginRectBGDrawable() {
		Drawable ret = MyTheme
				.getResDrawable(R.drawable.transparent);
		// The transparent resource is kept unless login_rect exists, in which case a filled
		// rectangle with a 1-pixel login_rect_stroke border replaces it.
		if (mColors.isExist("login_rect")) {
			int login_rect_color = mColors
					.getColor("login_rect");
			int login_rect_stroke_color = mColors
					.getColor("login_rect_stroke");
			GradientDrawable drawable = DrawableHelper
					.newGradientDrawable(login_rect_color);
			drawable.setStroke(1, login_rect_stroke_color);
			ret = drawable;
		}
		return ret;
	}

	public static Drawable getSloganBGDrawable() {
		Drawable ret;
		// Without a slogan color the slogan uses the price back-view color, or gray if that is
		// missing too.
		if (mColors.isExist("slogan_bgcolor")) {
			ret = new ColorDrawable(
					mColors.getColor("slogan_bgcolor"));
		} else {
			ret = new ColorDrawable(mColors.getColor(
					"bg_price_back_view",
					Color.GRAY));
		}
		return ret;
	}

	public static int getSloganTextColor() {
		return getColor("slogan_text",
				MyTheme.getQuoteTextColor(0));
	}

	public static int getMenuListTextColor() {
		return getColor("menulist_text",
				MyTheme.getNormalTextColor());
	}

	public static int getMakeOrderPriceHeadTextColor(boolean isLabel) {
		return getColor(
				isLabel ? "makeorder_priceheadLebal"
						: "makeorder_priceheadtext",
				getNormalTextColor());
	}

	public static Drawable getSubmitBtnDrawable() {
		int color = mColors.getColor("bg_btn_submit",
				-11948238);
		Drawable ret = DrawableHelper.newGradientListDrawable(color);
		return ret;
	}

	public static int getSubmitBtnTextColor() {
		return mColors.getColor("text_btn_submit",
				Color.WHITE);
	}

	@SuppressLint("DefaultLocale")
	public static boolean isForWF() {
		// The check is case-insensitive: a chart theme name such as my_wf_dark uppercases to
		// MY_WF_DARK and contains WF; a null or empty name gives false.
		String cartName = TraderSetting.getInstance().getAppSetting()
				.getChartThemeName();
		if (MyStringHelper.isNullOrEmpty(cartName)) {
			return false;
		}
		return cartName.toUpperCase().contains("WF");
	}

	@SuppressLint("DefaultLocale")
	public static boolean is4Default() {
		return !isForWF();
	}

	public static int getAccoutStateLableColor4D() {

		return is4Default() ? getDarkTextColor() : getNormalTextColor();
	}

	public static int getDecimalTextColor(boolean positive) {
		return positive ? DefaultValues.COLOR_POSITIVE
				: DefaultValues.COLOR_NEGATIVE;
	}

	public static int getDecimalTextColor4D(boolean positive) {
		// Only positive values depend on the chart theme: with WF they use the positive color,
		// otherwise the normal text color; negative values always use the negative color.
		return positive ? (isForWF() ? DefaultValues.COLOR_POSITIVE
				: getNormalTextColor()) : DefaultValues.COLOR_NEGATIVE;
	}

	public static int getBuySellColor(boolean isBuy) {
		return isBuy ? DefaultValues.COLOR_BUY : DefaultValues.COLOR_SELL;
	}

	public static int getBuySellColor4D(boolean isBuy) {
		// Same rule as getDecimalTextColor4D: buy follows the chart theme, sell always uses the
		// sell color.
		return isBuy ? (isForWF() ? DefaultValues.COLOR_BUY
				: getNormalTextColor()) : DefaultValues.COLOR_SELL;
	}

	public static int getUpDownColor(boolean isUp) {
		return isUp ? DefaultValues.COLOR_UP : DefaultValues.COLOR_DOWN;
	}

	public static int getOrderBOPhaseColor(TraderEnums.BOOrderPhase BOPhase) {
		// A null phase and Waiting both keep the no-phase color; Executed and Win have their own
		// colors and every other phase shares one.
		int retColor = DefaultValues.COLOR_BO_NonePhase;
		if(BOPhase != null){
			if (!BOPhase.equals(TraderEnums.BOOrderPhase.Waiting)) {
				if (BOPhase.equals(TraderEnums.BOOrderPhase.Executed)) {
					retColor = DefaultValues.COLOR_BOPHASE_Executed;
				} else if (BOPhase.equals(TraderEnums.BOOrderPhase.Win)) {
					retColor = DefaultValues.COLOR_BOPHASE_Win;
				} else {
					retColor = DefaultValues.COLOR_BOPHASE_Other;
				}
			}
		}
		return retColor;
	}

	public static int getOrderBOPhaseColor(WorkingOrder workOrder) {
		int retColor = DefaultValues.COLOR_PHASE;

		// workOrder itself must be non-null; a null phase or a phase not listed keeps the base
		// color, and Placing splits on isDone.
		if (workOrder._Phase != null) {
			if (workOrder._Phase.equals(TraderEnums.Phase.Placed)) {
				retColor = DefaultValues.COLOR_PHASE_Placed;
			} else if (workOrder._Phase.equals(TraderEnums.Phase.Canceled)) {
				retColor = DefaultValues.COLOR_PHASE_Canceled;
			} else if (workOrder._Phase.equals(TraderEnums.Phase.Executed)) {
				retColor = DefaultValues.COLOR_PHASE_Executed;
			} else if (workOrder._Phase.equals(TraderEnums.Phase.Placing)) {
				if (workOrder.isDone()) {
					retColor = DefaultValues.COLOR_PHASE_Done;
				} else {
					retColor = DefaultValues.COLOR_PHASE;
				}
			}
		}
		return retColor;
	}

	public static File getLogoFileExPath(String name) {
		File file;
		try {
			String srcLogPath = mDrawables.getImageFile(name);
			// The logo is copied to logo.jpg in the app's external directory only when that file
			// is missing or unreadable, so an existing copy is reused whatever name is passed.
			String exPath = MyFilesHelper.getAppExCardDirectoryPath()
					+ File.separator + "logo.jpg";
			file = new File(exPath);
			if (!file.exists() || !file.canRead()){
				file = MyFilesHelper.copyFile(srcLogPath, exPath);
			}
		} catch (IOException e) {
			// An IO failure during the copy is reported by returning null rather than throwing.
			e.printStackTrace();
			file = null;
		}

		return file;
	}
}
