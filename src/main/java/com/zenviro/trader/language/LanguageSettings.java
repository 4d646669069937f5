/*
 * Maps a locale to a LanguageType and holds the selectable languages parsed from configuration
 * XML. Languages always puts the AUTO entry first, so index 0 means "follow the system" and is the
 * fallback for any failed lookup by index or by type. Each Language entry reads its code, display
 * name and optional locale from child elements, leaving other children to the base parser.
 * getLocale derives a locale from the code when none was configured.
 */
package com.zenviro.trader.language;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class LanguageSettings {
    
    //根据 locale 获取 LanguageType，locale 为空时使用系统配置
    public static TraderEnums.LanguageType getLanguageType(Locale locale) {
        TraderEnums.LanguageType languageType;
        if (locale == null) {
            // With no locale given, the locale of the application's current resource configuration
            // is used.
            locale = TraderApplication.getTrader().mAppContext.getResources().getConfiguration().locale;
        }
        // Examples: zh_HK gives CHT, zh_CN gives CHS, ms_MY gives MAL, ja_JP gives JPN, fr_FR
        // falls through to ENG.
        if (locale.getLanguage().equals("zh") || locale.getLanguage().equals("ZH")) {
            // Country HK or TW becomes traditional Chinese, including a script-tagged one such as
            // "zh_TW_#Hant". Any other zh locale becomes simplified.
            if (locale.getCountry().equalsIgnoreCase("HK") || locale.getCountry().equalsIgnoreCase("TW")) {
                languageType = TraderEnums.LanguageType.CHT;
            } else {
                languageType = TraderEnums.LanguageType.CHS;
            }
        } else if (locale.getLanguage().equals("ms") || locale.getLanguage().equals("MS")) {
            languageType = TraderEnums.LanguageType.MAL;
        } else if (locale.getLanguage().equals("ja") || locale.getLanguage().equals("JA")) {
            languageType = TraderEnums.LanguageType.JPN;
        }else {
            languageType = TraderEnums.LanguageType.ENG;//如果没有对应语言则设置为英文
        }
        return languageType;
    }
    
    public static class Languages extends BMessage {
        public List<Language> items = new ArrayList<Language>();

        @Override
        public void parserXml(Node node) {
            // Clearing first makes a re-parse replace the list instead of appending to it. AUTO is
            // added even when node is null, so the list is never empty.
            items.clear();
            items.add(Language.AUTO);
            if (node != null) {
                synchronized (this) {
                    NodeList properties = node.getChildNodes();
                    for (int i = 0; properties != null && i < properties.getLength(); i++) {
                        Node item = properties.item(i);
                        // Only children named language, in any case, become entries; other
                        // children are ignored.
                        if (item.getNodeName().equalsIgnoreCase("language")) {
                            Language language = new Language();
                            language.parserXml(item);
                            // A code that does not parse to a LanguageType leaves getCode null.
                            // After logging, the toString call below throws a NullPointerException
                            // that stops the parse.
                            if (language.getCode() != null) {
                                items.add(language);
                            } else {
                                TraderLog.e("BMessage", "language.getCode() must not null, please check config.xml and LanguageType.class");
                                language.getCode().toString(); //异常抛出
                            }
                        }
                    }
                }
            }
        }

        public Language getLanguage(int index) {
            Language language;
            // Out-of-range indexes, including -1, give AUTO instead of throwing.
            if (index >= 0 && index < items.size()) {
                language = items.get(index);
            } else {
                language = Language.AUTO;
            }
            return language;
        }

        public int getLanguageIndex(Language language) {
            return getLanguageIndex(language.code);
        }

        public int getLanguageIndex(TraderEnums.LanguageType languageType) {
            // Starts at 0, so an unknown type yields AUTO's index. If there are duplicates, the
            // first match wins.
            int languageIndex = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).code == languageType) {
                    languageIndex = i;
                    break;
                }
            }
            return languageIndex;
        }

        public Language getLanguage(TraderEnums.LanguageType languageType) {
            // AUTO is returned when no entry carries the type.
            Language language = Language.AUTO;
            for (int i = 0; i < items.size(); i++) {
                if (languageType == items.get(i).code) {
                    language = items.get(i);
                    break;
                }
            }
            return language;
        }

        public List<Language> getItems() {
            // Returns the field itself, so changes made by callers change this object's list.
            return items;
        }

        //获取支持的语言名称列表
        public String[] getLanguageStringArray() {
            String[] mLanguageArray;
            // One entry per item in list order, so array positions match getLanguage(int) indexes.
            // AUTO shows the resource text language_auto, and a configured language without a name
            // element contributes null.
            mLanguageArray = new String[items.size()];
            for (int i = 0; i < items.size(); i++) {
                mLanguageArray[i] = items.get(i).getName();
            }
            return mLanguageArray;
        }

    }

    public static class Language extends BMessage {
        /**
         * Shared entry built with the private constructor; it has no name or locale of its own.
         */
        public final static Language AUTO = new Language(TraderEnums.LanguageType.AUTO);

        private TraderEnums.LanguageType code;
        private String name;
        private Locale locale;

        private Language(TraderEnums.LanguageType code) {
            this.code = code;
        }

        public Language() {
        }

        @Override
        public boolean setValue(Node item) {
            boolean bSaved = true;
            String name = item.getNodeName();

            if (name.equalsIgnoreCase("code")) {
                code = MyDom.parseEnumsName(MyDom.getString(item), TraderEnums.LanguageType.class);
            } else if (name.equalsIgnoreCase("name")) {
                this.name = MyDom.getString(item);
            } else if (name.equalsIgnoreCase("locale")) {
                // The text is comma-separated language, country and variant. "zh,CN" gives new
                // Locale("zh", "CN", ""), and a bare "ms" gets an empty country and variant.
                String[] args = MyDom.getString(item).split(",");
                String language = args[0];
                String country = args.length > 1 ? args[1] : "";
                String variant = args.length > 2 ? args[2] : "";
                locale = new Locale(language, country, variant);
            } else {
                // Any other child goes to the base class, and its result is returned as is.
                bSaved = super.setValue(item);
            }
            return bSaved;
        }

        public TraderEnums.LanguageType getCode() {
            return code;
        }

        //获取语言名 根据清单选择
        public String getName() {
            if (code == TraderEnums.LanguageType.AUTO) {
                return TraderFunc.getResString(R.string.language_auto);
            } else {
                return name;
            }
        }
        //根据清单配置获取语言对应 locale
        public Locale getLocale() {
            // The result is computed once and cached, and a locale given in config wins. AUTO is
            // not cached and always returns the current Locale.getDefault().
            if (locale == null) {
                if (code == TraderEnums.LanguageType.ENG) {
                    locale = Locale.ENGLISH;
                } else if(code == TraderEnums.LanguageType.CHS) {
                    locale = Locale.SIMPLIFIED_CHINESE;
                } else if(code == TraderEnums.LanguageType.CHT) {
                    locale = Locale.TAIWAN;
                } else if(code == TraderEnums.LanguageType.JPN) {
                    locale = Locale.JAPANESE;
                } else if (code == TraderEnums.LanguageType.AUTO) {
                    return Locale.getDefault();
                } else if (code == TraderEnums.LanguageType.MAL) {
                    locale = new Locale("ms");
                }else {
                    // The Locale constructor lowercases the language taken from the code name.
                    locale = new Locale(code.toString());
                }
            }
            return locale;
        }
    }

}
