/*
 * Keeps the server companies listed in a downloaded XML file, keyed by company code, along with
 * the company the user has chosen. init downloads the list and fills SubCompanies from the first
 * top-level SubCompanies node. It then restores the saved choice, which is accepted only if both
 * its code and its name still match an entry. changeSlectCompanyNameAsync sets the choice and
 * prepares version, server address, reset-password settings and theme in that order within one
 * minute. It saves the choice to preferences only when every step succeeds, and clears it on
 * failure. Name lookups ignore case, while the map key is the exact code.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.TraderVersion;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.TraderCommonSettings;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.MyFilesHelper;
import com.zenviro.trader.util.TraderFunc;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/// <summary>
/// 服务商
/// </summary>
public class ServerCompany
{
    public static final String TAG = "ServerCommany";
    /**
     * Filled by initSubCompanies using each parsed company's code as the key, so a later Company
     * with the same code replaces an earlier one, and entries with no code share the null key.
     */
    public final Map<String, Company> SubCompanies = new HashMap<String, Company>();

    // 选中的Company
    private Company slectCompany = null;
    /**
     * One company entry parsed from a Company XML node, exposing its code, display name, base URL
     * and optional settings path.
     */
    public static class Company extends BMessage {
        private  String code;
        private  String name;
        private  String url;
        private String settingFilePath;
        @Override
        public boolean setValue(Node data) {
            // A node that BMessage already handles is not checked against the fields below.
            boolean isfind = super.setValue(data);
            if (isfind) return true;
            String name = data.getNodeName();
            isfind = true;
            // "id" is an alias for "code", so if both appear, whichever node is handled last wins;
            // tag names match regardless of case.
            if (name.equalsIgnoreCase("code") || name.equalsIgnoreCase("id"))
                code = MyDom.getString(data);
            else if (name.equalsIgnoreCase("name"))
                this.name = MyDom.getString(data);
            else if (name.equalsIgnoreCase("url"))
                this.url = MyDom.getString(data);
            else if (name.equalsIgnoreCase("settingFilePath"))
                this.settingFilePath = MyDom.getString(data);
            else {
                // Returning false tells the caller this node name was not recognised by either
                // BMessage or this class.
                isfind = false;
            }
            return isfind;
        }

        public String getCode() {
            return code;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public String getSettingFilePath(){
            return settingFilePath;
        }

        /**
         * Builds the base URL for settings files, ending in a slash. For example, url "base" with
         * settingFilePath "cfg" gives "base/cfg/", url "base" alone gives "base/", and empty
         * values for both give "".
         */
        public String getSettingUrl() {
            String url_setting = "";
            if (!MyStringHelper.isNullOrEmpty(settingFilePath)) {
                url_setting = String.format("%1s/%2s", url, settingFilePath);
            } else if (!MyStringHelper.isNullOrEmpty(url)) {
                url_setting = url;
            }

            // The trailing slash is added only to a non-empty result, so callers can append file
            // names directly.
            if (!MyStringHelper.isNullOrEmpty(url_setting)) {
                if (!url_setting.endsWith("/")) {
                    url_setting = url_setting + "/";
                }
            }

            return url_setting;
        }
    }

    /**
     * Downloads the company list into SubCompanies, then restores the saved selection from it. Any
     * exception is only logged, and SubCompanies may then keep its earlier contents.
     */
    public void init(Context context) {
        // Every failure in download, parsing or restoring the selection ends up in the log here
        // rather than reaching the caller.
        try {

            //获取配置文件，子公司信息
            TraderSetting setting = TraderSetting.getInstance();
            String url = setting.getAppSetting().getServerCompanyUrl();
            // With no list URL configured, the map is left as it was, but the saved selection is
            // still restored against it.
            if(!MyStringHelper.isNullOrEmpty(url)){
                // The list is stored in the app cache directory under a fixed name before it is
                // parsed.
                File file = MyFilesHelper.downFile(url, context.getCacheDir().getPath(), "serverCompany.xml");
                String path = file.getPath();
                FileInputStream inputStream = new FileInputStream(path);
                NodeList nodeList;
                // The stream is closed even if parsing throws; that exception then reaches the
                // outer catch and skips readSaveData.
                try {
                    nodeList = MyDom.getNodeListFromIputStream(inputStream);
                } finally {
                    inputStream.close();
                }
                int i = 0;
                // Only the first top-level SubCompanies node is used; if none is found, the map
                // keeps its earlier contents.
                while (nodeList != null && i < nodeList.getLength()) {
                    Node node = nodeList.item(i);
                    if("SubCompanies".equalsIgnoreCase(node.getNodeName())){
                        initSubCompanies(node);
                        break;
                    }
                    i++;
                }
            }

            // Runs after the map is rebuilt, so a saved code that no longer exists drops the
            // selection.
            readSaveData();
        } catch(Exception e){
            Log.e(TAG, "init", e);
        }
    }

    public Company getSlectCompany(){
        return  this.slectCompany;
    }


    /**
    * Select the server company with the given name and prepare its settings.
    * @param name Company name
    * @return false if preparing the selected company failed
    */
    public boolean changeSlectCompanyNameAsync(String name) {
        // If no company matches the name, nothing changes and the method returns true, because
        // isFailed is never set.
        boolean isFailed = false;

        // 获取name对应的Connecpny
        Company company = getCompany(name);
        try {
            if (company != null) {
                long start = System.currentTimeMillis();
                // 设置获取选中的公司
                TraderSetting setting = TraderSetting.getInstance();
                // The new company is selected before the settings reset and the preparation steps
                // below run.
                this.slectCompany = company;
                setting.resetForServerCompanyChange();

                long time = System.currentTimeMillis() - start;
                // 初始化服务商配置信息
                if(!isFailed && time < 1 * 60 *1000) {
                    TraderVersion version = setting.getTraderVersion();
                    version.prepare();
                    time = System.currentTimeMillis() - start;
                    Log.d(TAG,"TraderVersion Finish, totalTime = " + time);
                }else{
                    isFailed = true;
                }

                // 初始化服务器地址
                if(!isFailed && time < 1 * 60 * 1000){
                    PathSetting pathSetting = TraderSetting.getPathSetting();
                    PathSetting.MyUrl url = pathSetting.getUrl();
                    TraderApplication.getTrader().setServerUrl(url);
                    time = System.currentTimeMillis() - start;
                    Log.d(TAG,"pathSetting Finish, totalTime = " + time);
                }else{
                    isFailed = true;
                }

                //初始化重置密码配置信息
                time = System.currentTimeMillis() - start;
                if(!isFailed && time < 1 * 60 * 1000) {
                    TraderCommonSettings traderCommonSettings = new TraderCommonSettings();
                    traderCommonSettings.prepareAsync();
                    traderCommonSettings.prepareAllBNodes();
                    setting.setResetPasswordSetting(traderCommonSettings);
                    time = System.currentTimeMillis() - start;
                    Log.d(TAG,"traderCommonSettings Finish, totalTime = " + time);
                }else{
                    isFailed = true;
                }
                time = System.currentTimeMillis() - start;
                //设置主题
                if(!isFailed && time < 1 * 60 *1000) {
                    // A theme error does not fail the change; the default theme is used instead.
                    try {
                        MyTheme.getTheme();
                        MyTheme.initDataForServerCompanyChange();
                        Log.d(TAG, "MyTheme.getTheme()");
                    } catch (Throwable e) {
                        TraderLog.e(TAG, "checkTheme()", e);
                        MyTheme.getDefaultTheme();
                    }
                    time = System.currentTimeMillis() - start;
                    Log.d(TAG,"MyTheme Finish, totalTime = " + time);
                }else{
                    isFailed = true;
                }
                Log.d(TAG,"MyTheme Finish, isTimeOut = " + time );

                // 写入配置文件
                if (!isFailed) {
                    // The choice is saved only after every step has succeeded, so a failed change
                    // keeps the previously saved values in preferences.
                    writeSaveData();
                }
            }
        } catch (Exception e) {
            TraderLog.e(TAG, "changeSlectCompanyNameAsync()", e);
            isFailed = true;
        }

        // 如果处理失败,重新设置换服务商前的状态值;
        if (isFailed) {
            this.slectCompany = null;

            TraderSetting setting = TraderSetting.getInstance();
            setting.resetForServerCompanyChange();
        }

        return !isFailed;
    }

    /**
     * 判断是否有重复的公司名
     *
     * @param name Company name
     * @return boolean
     */
    public boolean isExistCompanyName(String name) {
        // Returns true if any entry's name matches, ignoring case; a null or empty name gives
        // false.
        if (!MyStringHelper.isNullOrEmpty(name)
                && SubCompanies.size() > 0) {
            for (Company company : SubCompanies.values()) {
                if (company.name.equalsIgnoreCase(name)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Searches names ignoring case and returns the first match in HashMap order, which is not
     * fixed when several entries share a name; returns null when there is no match.
     */
    public Company getCompany(String companyName) {
        if (!MyStringHelper.isNullOrEmpty(companyName) && SubCompanies.size() > 0) {
            for (Company company : SubCompanies.values()) {
                if (company.name.equalsIgnoreCase(companyName)) {
                    return company;
                }
            }
        }

        return null;
    }

    /**
     * The code must match a key exactly, while the name is compared ignoring case.
     */
    public boolean isExist(String code, String name) {
        boolean isExist = false;
        if (!MyStringHelper.isNullOrEmpty(code) && SubCompanies.containsKey(code)) {
            isExist = SubCompanies.get(code).name.equalsIgnoreCase(name);
        }

        return isExist;
    }

    /**
     * 判断当前服务商是否已选中
     *
     * @return
     */
    public boolean IsCompanySelected() {
        // Also false when the selected company's code is no longer a key, which can happen after
        // init reloads a list without it.
        boolean isSelected = true;
        if (this.slectCompany == null
                || !SubCompanies.containsKey(this.slectCompany.code)) {
            isSelected = false;
        }

        return isSelected;
    }

    private void initSubCompanies(Node nodeSubCompanies) {
        // Clearing first means a SubCompanies node with no Company children leaves the map empty.
        SubCompanies.clear();
        NodeList nodeList = nodeSubCompanies.getChildNodes();
        for (int i = 0; (nodeList != null && i < nodeList.getLength()); i++) {
            Node node = nodeList.item(i);
            if (node.getNodeName().equalsIgnoreCase("Company")) {
                Company company = new Company();
                company.parserXml(node);
                SubCompanies.put(company.code, company);
            }
        }
    }

    /**
     * Restores the choice saved by writeSaveData. The selection is reset to null first, so a
     * missing, unknown or renamed company leaves nothing selected.
     */
    private void readSaveData() {
        synchronized (this) {
            Context context = TraderApplication.getTrader().getAppContext();
            SharedPreferences pref = TraderFunc.getSharedPreferences(context);
            String code = pref.getString("strSlectCompanyCode", "");
            String name = pref.getString("strSlectCompanyName", "");
            slectCompany = null;
            if (!MyStringHelper.isNullOrEmpty(code)
                    && SubCompanies.containsKey(code)) {
                Company company = SubCompanies.get(code);
                if (company != null
                        && company.name.equalsIgnoreCase(name)) {
                    slectCompany = company;
                }
            }
        }
    }

    /**
     * Saves the current code and name, or empty strings when nothing is selected; commit writes
     * synchronously.
     */
    private void writeSaveData() {
        synchronized (this) {
            Context context = TraderApplication.getTrader().mAppContext;
            SharedPreferences pref = TraderFunc.getSharedPreferences(context);
            SharedPreferences.Editor editor = pref.edit();
            if (slectCompany != null) {
                editor.putString("strSlectCompanyCode", slectCompany.code);
                editor.putString("strSlectCompanyName", slectCompany.name);
            } else {
                editor.putString("strSlectCompanyCode", "");
                editor.putString("strSlectCompanyName", "");
            }

            editor.commit();
        }
    }
}
