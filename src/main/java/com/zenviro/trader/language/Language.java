/*
 * Translates Android string resource ids into text from a per-language XML file in assets, falling
 * back to the app's own resources. Init must run before setCode, because setCode calls the
 * singleton without a null check, while getString works without an instance. Lookups go from id to
 * field name to loaded text.
 */
package com.zenviro.trader.language;

import android.content.Context;

import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.util.TraderFunc;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Language {
    private static final String TAG = "Language";
    private static Language _instance = null;
    /**
     * Resource id to field name, built once by reflection over the generated R$string class.
     */
    private Map<Integer, String> mKeyNameMaps = new HashMap<Integer, String>();
    /**
     * Field name to text for the current language code; emptied each time the code changes.
     */
    private Map<String, String> mStringMaps = new HashMap<String, String>();
    private String mLanguageCode;

    public static void Init(Context context) {
        _instance = new Language(context);
    }

    public static void setCode(String languageCode) {
        _instance.setLanguageCode(languageCode);
    }

    public static String getString(int res_id) {
        String s = null;
        if (_instance != null) {
            String ResName = _instance.mKeyNameMaps.get(res_id);
            if (!MyStringHelper.isNullOrEmpty(ResName)) {
                s = _instance.mStringMaps.get(ResName);
            }
        }
        // A null here covers no instance, an id with no name, and a name missing from the loaded
        // file.
        if (s == null) {
            s = TraderFunc.getResString(res_id);
        }

        return s;
    }

    private Language(Context context) {
        try {
            Class cls = Class.forName("com.zenviro.trader.R$string");
            Field[] fields = cls.getFields();

            for (Field f : fields) {
                String name = f.getName();
                int value;
                value = -1;
                try {
                    value = f.getInt(cls);
                } catch (IllegalAccessException e) {
                } catch (IllegalArgumentException e) {
                }
                // Skips non-positive values, including the -1 left when a field cannot be read.
                if (value > 0) {
                    mKeyNameMaps.put(value, name);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void setLanguageCode(String languageCode) {
        // Reloads only when the code differs. For code "en" the file read is language/en.xml with
        // root element resources, and a missing file leaves the table empty.
        if (mLanguageCode == null || !mLanguageCode.equals(languageCode)) {
            mLanguageCode = languageCode;
            mStringMaps.clear();
            Node root = MyDom.getNodeFromAssets(String.format("language/%1$s.xml", mLanguageCode), "resources");
            if (root != null) {
                NodeList properties = root.getChildNodes();
                for (int i = 0; properties != null && i < properties.getLength(); i++) {
                    Node item = properties.item(i);
                    String name = item.getNodeName();
                    // DOM names starting with '#', such as #text and #comment, are skipped, so
                    // only element children become entries keyed by tag name.
                    if (!MyStringHelper.isNullOrEmpty(name) && name.charAt(0) != '#') {
                        String value = MyDom.getString(item);
                        mStringMaps.put(name, value);
                    }
                }
            }
        }
    }

}
