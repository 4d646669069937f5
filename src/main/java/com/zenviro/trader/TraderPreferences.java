/*
 * Collects constants shared across the app: a file name and the string keys of stored settings,
 * timeouts in milliseconds, ARGB color values, and the action strings used for broadcasts. Most
 * action names are built from a prefix when the class loads. updateActionName rebuilds them from
 * the running app's package name, so code that reads them after that call sees the new prefix. The
 * connectivity action is a fixed platform string and never changes.
 */
package com.zenviro.trader;

import android.graphics.Color;

public class TraderPreferences {
	public final static String SHARE_FILE_NAME="fUserLocalInfo";
	public static final String THEMESSTYLE_INT_KEY = "iThemesStyle";
	public static final String THEMESSTYLE_INT_CODE = "iThemesSytleCode";
	public static final String THEMESSTYLE_DOWNVERSION = "bThemeHaveDown";
	public static final String THEMESSTYLE_PermissionMessageShowVersion = "strPermissionMessageShowVersion";
	
	/**
	 * Holds the same string as SETTING_ID_STRING_KEY, so reading or writing through either
	 * constant reaches the same stored value.
	 */
	public static final String LOGINACCOUNT_STRING_KEY = "strAccountId";
	public static final String USERNAME_STRING_KEY = "strUserName";
	public static final String FORCE_SCREEN_ORIENTATION_PORTRAIT_BOOL_KEY = "bForceSOP";
	public static final String PASSWORD_STRING_KEY = "strPassword";
	public static final String REMEMBERPSW_BOOL_KEY = "bRemberPSW";
	public static final String REMEMBERNAME_BOOL_KEY = "bRemberName";
	public static final String IsLogoutForTimeout = "IsLogoutForTimeout";
	
	public static final String SETTING_LOGCATVISIBLE_BOOL_KEY = "bLogCatVisible";
	public static final String SETTING_PATH_USERDEFINED_BOOL_KEY = "bPathUserDefined";
	
	public final static String SETTING_PATH_USERDEFINED_String_KEY="strPathUserDefined";
	public final static String SETTING_PATH_CONNECT_INT_KEY="iPathConnect";
	
	public final static String SETTING_PATH_Company_INT_KEY="iPathCompany";
	
	public final static String SETTING_PATH_SERVER_INT_KEY="iPathSever";
	/**
	 * Same key string as LOGINACCOUNT_STRING_KEY.
	 */
	public static final String SETTING_ID_STRING_KEY = "strAccountId";
	
	public final static String SETTING_SLECTCOMPANYNAME_STRING_KEY = "strSlectCompanyName";
	public final static String SETTING_SLECTCOMPANYCODE_STRING_KEY = "strSlectCompanyCode";
	
	
	
	public static final String SETTING_NOTIFICATION_BOOL_KEY = "bNotification";
	public final static String SETTING_DefaultCloseLotSettingOption_INT_KEY="iDefaultCloseLotSettingOption";
	public final static String SETTING_DefaultTraderOption_INT_KEY="iDefaultTraderOption";
	public final static String SETTING_DEFAULT_MOVEPIPS_INT_KEY="iMovepipsDefaultValue";
	
	public static final String SETTING_ID_DeviceID_KEY = "strDeviceID";
	
	
	public static final String SETTING_TIME_INT_KEY = "iSettingTime";
	public static final String SETTING_LANGUAGE_STRING_KEY = "strLaguage";
	public static final String SETTING_BOSOUND_BOOL_KEY = "bBOSoundEnable";
	public static final String SETTING_SHORTCUT_BOOL_KEY = "bShortCut";
	public static final String SETTING_PADHPUI_BOOL_KEY = "bPadHPlayUI";
	
	public static final String SETTING_DEFAULTNEWLOT_BOOL_KEY = "bDefaultNewLot";	
	public static final String SETTING_DEFAULTNEWLOT_STRING_KEY = "strDefaultNewLot";
	public static final String SETTING_DEFAULT_LOT_DECIMAL_KEY = "decimalLotDefaultValue";
	 
	//Setting - MKT Type
	public static final String SETTING_MKTTYPE_INT_KEY = "iSettingMKTType";
	
    
	//---Thread Related---	
	public final static long NORMAL_TIMEOUT = 1000*60*1;
	/**
	 * 1000*60*1 = 60000 ms, one minute; this one is an int while its neighbours are long.
	 */
	public final static int NORMAL_SOCKET_TIMEOUT = 1000*60*1;
	public final static long NORMAL_TIMEOUT_Logout = 1000*60*1;
	/**
	 * 1000*60*2 = 120000 ms, two minutes.
	 */
	public final static long NORMAL_REQUEST_TIMEOUT = 1000*60*2;
	public final static long NORMAL_DQWAITING_TIMEOUT = 1000*60*2;

	//Constants Defination
	public final static int COLOR_HighLight = 0xFFFF2222;
	public final static int COLOR_UP = 0xFF15A0F5;
	public final static int COLOR_DOWN = 0xFFFF0000;
	public final static int COLOR_MAGENTA = 0xFFFF00FF;
	public final static int COLOR_PHASE= 0xFF00DD50;
	/**
	 * Color.rgb sets alpha to 255, so this is the opaque gray 0xFF9C9C9C.
	 */
	public final static int COLOR_DISABLE = Color.rgb(156, 156, 156);
    
    /**
     * Not final, so updateActionName can replace it. The names below are concatenated once at
     * class load, so they keep this default prefix until updateActionName runs.
     */
    public static String ACTION_NAME_BASIC = "com.zenviro.trader.action.";
    public static String ACTION_NAME_ACCOUNT = ACTION_NAME_BASIC + "ACCOUNT";
    public static String ACTION_NAME_QUOTATION = ACTION_NAME_BASIC + "QUOTATION";
    public static String ACTION_NAME_ORDER = ACTION_NAME_BASIC + "ORDER";
    public static String ACTION_NAME_WORKING = ACTION_NAME_BASIC + "WORKING";
    
    public static String ACTION_NAME_INSTRUMENTSET = ACTION_NAME_BASIC + "INSTRUMENTSET";
    public static String ACTION_NAME_NOTIFY = ACTION_NAME_BASIC + "NOTIFY";
    public static String ACTION_NAME_SETTING = ACTION_NAME_BASIC + "SETTING";
    public static String ACTION_NAME_PRICECHART = ACTION_NAME_BASIC + "PRICECHART";
    public static String ACTION_NAME_FOUND = ACTION_NAME_BASIC + "FOUND";
    public static String ACTION_NAME_PRICEALERTHIT = ACTION_NAME_BASIC + "PRICEALERTHIT";
    public static String ACTION_NAME_PHYSICALORDER = ACTION_NAME_BASIC + "PHYSICALORDER";
    public static String ACTION_NAME_BOORDER = ACTION_NAME_BASIC + "BOORDER";
    public static String ACTION_NAME_ALERTLEVEL = ACTION_NAME_BASIC + "ALERTLEVEL";
    
    public static String ACTION_NAME_CHATMESSAGE = ACTION_NAME_BASIC + "CHATMSG";
    
    public static String ACTION_NAME_NEEDRELOGIN = ACTION_NAME_BASIC + "NeedReLogin";
    public static String ACTION_NAME_DISCONNECTION = ACTION_NAME_BASIC + "DISCONNECTION";
    public static String ACTION_NAME_LOGUPDATE = ACTION_NAME_BASIC + "LOGUPDATE";
    
    
    /*  user phone state change  */
    public static String ACTION_NAME_CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";
    
    /**
     * Needs TraderApplication.getTrader() to return an object with a context. Each derived name
     * holds a copied string, not a link to ACTION_NAME_BASIC, so every one must be reassigned
     * here. For example, package "a.b" gives "a.b.action.ACCOUNT". A new action added above must
     * also be added here, or it keeps the old prefix.
     */
    public static void updateActionName(){
    	
    	ACTION_NAME_BASIC = TraderApplication.getTrader().getAppContext().getPackageName() + ".action.";
        ACTION_NAME_ACCOUNT = ACTION_NAME_BASIC + "ACCOUNT";
        ACTION_NAME_QUOTATION = ACTION_NAME_BASIC + "QUOTATION";
        ACTION_NAME_ORDER = ACTION_NAME_BASIC + "ORDER";
        ACTION_NAME_WORKING = ACTION_NAME_BASIC + "WORKING";
        
        ACTION_NAME_INSTRUMENTSET = ACTION_NAME_BASIC + "INSTRUMENTSET";
        ACTION_NAME_NOTIFY = ACTION_NAME_BASIC + "NOTIFY";
        ACTION_NAME_SETTING = ACTION_NAME_BASIC + "SETTING";
        ACTION_NAME_PRICECHART = ACTION_NAME_BASIC + "PRICECHART";
        ACTION_NAME_FOUND = ACTION_NAME_BASIC + "FOUND";
        ACTION_NAME_PRICEALERTHIT = ACTION_NAME_BASIC + "PRICEALERTHIT";
        ACTION_NAME_PHYSICALORDER = ACTION_NAME_BASIC + "PHYSICALORDER";
        ACTION_NAME_BOORDER = ACTION_NAME_BASIC + "BOORDER";
        ACTION_NAME_ALERTLEVEL = ACTION_NAME_BASIC + "ALERTLEVEL";
        
        ACTION_NAME_CHATMESSAGE = ACTION_NAME_BASIC + "CHATMSG";
        
        ACTION_NAME_NEEDRELOGIN = ACTION_NAME_BASIC + "NeedReLogin";
        ACTION_NAME_DISCONNECTION = ACTION_NAME_BASIC + "DISCONNECTION";
        ACTION_NAME_LOGUPDATE = ACTION_NAME_BASIC + "LOGUPDATE";
    }

    public static String receiveAddress = "receiver@mail.example";

    /**
     * Two recipients in one comma-separated string; callers must split it if they need separate
     * addresses.
     */
    public static String BugReportEmailAddress = "bug.android@mail.example,bug.mobile@mail.example";
}
