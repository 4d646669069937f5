/*
 * Locates theme resources: it builds the URL of the theme archive to download and the local folder
 * for unpacked themes. It also shows or hides the standard title bar inside a view.
 */
package com.zenviro.trader.style;

import android.view.View;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;

import java.io.File;

public class ThemeHelper 
{	
	public static final String ThemeZipFileName = "s.zip";

    /**
     * Appends "s.zip" only when the configured path does not already end in ".zip", ignoring case.
     * A path ending in "/themes/" therefore becomes "/themes/s.zip", so the configured path must
     * end with a separator.
     */
    public static String getThemeDownLoadURL() {
        String ur = TraderSetting.getPathSetting().getDefaultUrlPath();
        if (!ur.toLowerCase().endsWith(".zip")) {
            ur += ThemeZipFileName;
        }
        return ur;
    }
	
	/**
	 * The path is the app's internal files directory plus "/theme"; nothing here creates that
	 * folder.
	 */
	public static String getThemeRootPath() {
		File fs = TraderApplication.getTrader().mAppContext.getFilesDir();
		return fs.toString() + "/theme";
	}
	
    static public class StyleHelper_MLF {
    }
    
	/**
	 * A view that is itself the title bar or the header layout is hidden directly. Any other view
	 * is searched for a title_normaltab child, which is hidden if found. Exceptions are printed
	 * and then swallowed.
	 */
	public static void setTitleBar(View view) 
	{
		try {
			if (view != null) {
				View vitle = view;
				if (vitle.getId() != R.id.title_normaltab
						&& vitle.getId() != R.id.layout_header)
					vitle = view.findViewById(R.id.title_normaltab);
				if (vitle != null)
					vitle.setVisibility(View.GONE);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Unlike the one-argument form, a header-layout view is not treated as the title bar here; its
	 * title_normaltab child is looked up instead.
	 */
	public static void setTitleBar(View view, int visibility) 
	{
		try {
			if (view != null) {
				View vitle = view;
				if (vitle.getId() != R.id.title_normaltab)
					vitle = view.findViewById(R.id.title_normaltab);
				if (vitle != null)
					vitle.setVisibility(visibility);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
