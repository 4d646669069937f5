/*
 * Holds app-wide options read from configuration XML. setValue matches each child element name
 * case-insensitively and hands unknown names to the base class. The languages child builds a
 * LanguageSettings.Languages. writeLogFileEnable and debugEnable act on TraderSetting directly
 * instead of being stored. The getters return parsed values or the defaults set on the fields.
 */
package com.zenviro.trader.message;

import android.util.Log;

import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.language.LanguageSettings;

import org.w3c.dom.Node;

public class AppSetting extends BMessage {
    /**
     * Null until a languages element is parsed.
     */
    private LanguageSettings.Languages languages;
    private boolean showLogoInHeader = false;//用于决定是否在header显示logo
    private boolean disableDepositing = false;
    private String companyCode = null;
    private boolean isUserSettingConfig = false;
    private String chart_themeName = "";
    private TraderEnums.PublishChannel publishChannel = TraderEnums.PublishChannel.None;
    private boolean isNewLoginMode = true;
    private boolean isShareTraderEnable = true;
    private String serverCompanyUrl = "";

    public void parserXml(Node node) {
        super.parserXml(node);
    }

    @Override
    public boolean setValue(Node item) {
        boolean ret = true;

        String name = item.getNodeName();
        if (name.equalsIgnoreCase("languages")) {
            // A fresh Languages is built for each such element, so the last one parsed wins.
            languages = new LanguageSettings.Languages();
            languages.parserXml(item);
        } else if (name.equalsIgnoreCase("disableDepositing")) {
            disableDepositing = MyDom.parseBool(item);
        } else if(name.equalsIgnoreCase("showLogoInHeader")) {
            showLogoInHeader = MyDom.parseBool(item);
        } else if(name.equalsIgnoreCase("companyCode")) {
            companyCode = MyDom.getString(item);
        } else if(name.equalsIgnoreCase("isUserSettingConfig")) {
            isUserSettingConfig = MyDom.parseBool(item);
        } else if(name.equalsIgnoreCase("chart_themeName")) {
            chart_themeName = MyDom.getString(item);
        } else if(name.equalsIgnoreCase("publishChannel")) {
            publishChannel = MyDom.parseEnumsType(item, TraderEnums.PublishChannel.class);
        } else if(name.equalsIgnoreCase("isNewLoginMode")) {
            isNewLoginMode = MyDom.parseBool(item);
        } else if(name.equalsIgnoreCase("isShareTraderEnable")) {
            isShareTraderEnable = MyDom.parseBool(item);
        } else if(name.equalsIgnoreCase("writeLogFileEnable")) {
            // Only true switches log-file writing on. False leaves the current TraderSetting state
            // untouched, so this element cannot turn it off.
            boolean flag=MyDom.parseBool(item);
            if (flag) {
                TraderSetting.setWriteLogFile(true);
            }
        } else if(name.equalsIgnoreCase("debugEnable")) {
            // The same one-way switch, for debug mode.
            boolean flag=MyDom.parseBool(item);
            if (flag) {
                TraderSetting.SET_DEBUG(true);
            }
        } else if(name.equalsIgnoreCase("serverCompanyUrl")) {
            serverCompanyUrl = MyDom.getString(item);
        } else {
            ret = super.setValue(item);
        }
        return ret;
    }

    public LanguageSettings.Languages getLanguages() {
        return languages;
    }

    public boolean isShowLogoInHeader() {
        return showLogoInHeader;
    }

    public boolean isDisableDepositing() {
        return disableDepositing;
    }

    public String getCompanyCode() {
        return companyCode;
    }

    public boolean isUserSettingConfig() {
        return isUserSettingConfig;
    }

    /**
     * The only option with a setter, so it can change after parsing.
     */
    public void setUserSettingConfig(boolean isUserSettingConfig) {
        this.isUserSettingConfig = isUserSettingConfig;
    }

    public String getChartThemeName() {
        return chart_themeName;
    }

    public TraderEnums.PublishChannel getPublishChannel() {
        // Logs at error level on every call.
        Log.e("TraderVersion" , "publishChannel = " + publishChannel);
        return publishChannel;
    }

    public boolean isNewLoginMode() {
        return isNewLoginMode;
    }

    public boolean isShareTraderEnable() {
        return isShareTraderEnable;
    }

    public String getServerCompanyUrl() {
        return serverCompanyUrl;
    }
}
