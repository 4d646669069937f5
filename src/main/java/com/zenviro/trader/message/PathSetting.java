/*
 * Holds a connection configuration read from XML: companies, the servers that belong to them, each
 * server's list of URLs, and global attributes from a Settings node. BMessage parsing hands child
 * nodes to setValue, and parserXml then turns company mode on if any Company node was read. In
 * company mode, setCompany copies the matching servers into mCompanyServers and every server index
 * refers to that list; otherwise indexes refer to mServers directly. The selection is restored by
 * getSavedSettings, first from shared preferences and then from the launching intent's URI, and
 * saveToPreference writes it back. Parsing must finish before restoring, because setCompany does
 * nothing until company mode is on.
 */
package com.zenviro.trader.message;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.ServerCompany;
import com.zenviro.trader.util.TraderFunc;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class PathSetting extends BMessage {
	private static final String TAG = "PathSetting";
	
	/**
	 * Filled from a themeVersion or version node. getCode and getThemeVersionCode both return this
	 * same value.
	 */
	private int code = 0;
	/**
	 * When true, parsing Settings appends a user-defined pseudo server to mServers.
	 */
	private boolean userDefineEnable = false;
	private String defaultUrl = "";
	private String updateUrl = "";
	/**
	 * Used when a URL has no positive port, both in MyUrl.getPort and in MyUrl.format.
	 */
	private int defaultPort = 4523;
	/**
	 * Used by MyUrl.format when the quotation part after '&' is empty.
	 */
	private int defaultQuotationPort = 4529;
	private String reportUrl = "";
	private String acceptPath = "";
	private String email = TraderPreferences.BugReportEmailAddress;
	private String paymentInstruction = "";
	private String traderSettingsUrl ="";
	private String approveDemoAccount = "";
	private String approveLiveAccount = "";
	private String updateForAndroid = "";
	private String updateForGoogle = "";

	/**
	 * Every parsed server in document order, plus the user-defined entry appended at the point
	 * where Settings was parsed.
	 */
	private final List<MyServer> mServers = new ArrayList<PathSetting.MyServer>();
	private boolean isUserDefined = false;
	/**
	 * Set to the selected MyUrl object itself, so parsing into it changes that server's URL entry.
	 */
	private MyUrl userDefinedUrl = null;
	/**
	 * Index into mServers, used only when no companies are defined.
	 */
	private int selectedServerIndex = 0;
	private boolean isCompanyExist = false;
	private final List<MyCompany> mCompanies = new ArrayList<PathSetting.MyCompany>();
	private int selectedCompanyIndex = 0;
	/**
	 * Rebuilt by setCompany from mServers. It stays empty in company mode until setCompany runs,
	 * so getServer returns null before then.
	 */
	private final List<MyServer> mCompanyServers = new ArrayList<PathSetting.MyServer>();
	private int selectedCompanyServerIndex = 0;

	public int getSelectedCompanyIndex() {
		return this.selectedCompanyIndex;
	}

	/**
	 * An index out of range falls back to 0; with 3 companies, index 5 selects company 0. The
	 * company server index is not reset here; getSelectedServerIndex clamps it on the next read.
	 */
	public void setCompany(int index) {
		if (isCompanyExist) {
			if (mCompanies.size() <= index || index < 0) {
				index = 0;
			}
			this.mCompanyServers.clear();
			this.selectedCompanyIndex = index;
			MyCompany company = this.mCompanies.get(index);
			// 放入匹配的server
			for (MyServer server : this.mServers) {
				if (server.isUserDefined
						|| (server.getCompanyCode() != null && server
								.getCompanyCode().equals(company.code))) {
					this.mCompanyServers.add(server);
				}
			}
			Log.d(TAG, "setCompany index = " + index);
		}
	}

	/**
	 * Clamps an out-of-range stored index to 0 and stores the clamped value, so with 3 servers a
	 * stored 4 becomes 0. An empty list still returns 0, which is why getServer checks the size
	 * again.
	 */
	public int getSelectedServerIndex() {
		if (isCompanyExist) {
			if (this.selectedCompanyServerIndex >= this.mCompanyServers.size()) {
				this.selectedCompanyServerIndex = 0;
			}
			return this.selectedCompanyServerIndex;
		} else {
			if (this.selectedServerIndex >= this.mServers.size()) {
				this.selectedServerIndex = 0;
			}
			return this.selectedServerIndex;
		}
	}

	public String getPaymentInstruction() {
		return this.paymentInstruction;
	}

	public String getCompanyText() {
		// Reads the list without a bounds check, so it needs at least one company.
		return mCompanies.get(this.selectedCompanyIndex).getNameText();
	}

	/**
	 * Checks the selected URL's quotation port.
	 */
	public boolean isQuotationServerSetted(){
		// getServer is checked before getUrl because getUrl dereferences the server without a null
		// check.
		if(TraderSetting.IS_QuotationServerEnable()
				&&getServer() != null
				&&getUrl()!= null
				&& getUrl().getQuotation_port()>0){
			return true;
		}
		return false;
	}
	/**
	 * Choosing the last entry marks the selection as user-defined when that feature is enabled.
	 * With 4 servers, selecting 3 sets isUserDefined; selecting 7 resets the index to 0 and clears
	 * the flag.
	 */
	public void setSelectedServerIndex(int selected) {
		synchronized (this) {
			if (isCompanyExist) {
				if (selected < mCompanyServers.size()) {
					this.selectedCompanyServerIndex = selected;
					this.isUserDefined = (isUserDefineEnable()&& (selected + 1) == this.mCompanyServers.size());
				} else {
					this.selectedCompanyServerIndex = 0;
					this.isUserDefined = false;
				}
			} else {
				if (selected < mServers.size()) {
					this.selectedServerIndex = selected;
					this.isUserDefined = (isUserDefineEnable()&& (selected + 1) == this.mServers.size());
				} else {
					this.selectedServerIndex = 0;
					this.isUserDefined = false;
				}
			}
		}
	}


	public boolean hasDefaultUrl() {
		// True for any non-null, non-empty defaultUrl from the Settings node.
		return (!TraderFunc.StringIsNullOrEmpty(this.defaultUrl));
	}

	public boolean hasUpdateUrl() {
		return (!TraderFunc.StringIsNullOrEmpty(this.updateUrl));
	}

	public String getTraderSettingsUrl(){
		return this.traderSettingsUrl;
	}
	
	public String getApproveDemoAccount(){
		Log.w("ApproveDemoAccount", "getApproveDemoAccount() = "+this.approveDemoAccount);
		return this.approveDemoAccount;
	}
	public String getApproveLiveAccount(){
		Log.w("ApproveDemoAccount", "getApproveLiveAccount() = "+this.approveLiveAccount);
		return this.approveLiveAccount;
	}
	public String getReportUrl(){
		Log.d("report_url", "PathSetting:"+this.reportUrl);
		return this.reportUrl;
	}
	public String getFormatReportUrl(){
		 String report_url= this.reportUrl;
		 try {
			report_url = String.format(this.reportUrl,this.getUrl().getHost());
		} catch (Exception e) {
			Log.w("MY_TEST", "getFormatReportUrl()",e);
			if (report_url!=null && report_url.contains("%1$s")) {
				report_url = report_url.replace("%1$s", this.getUrl().getHost());
			}
		}
		 Log.d("report_url", "PathSetting: getFormatReportUrl ="+report_url);
		return report_url;
	}
	public int getDefaultPort() {
		return defaultPort;
	}

	public LocaleText getTitleNames() {
		return this.getUrl().getTitleNames();
	}

	/**
	 * Parses a "host[:port][&...]" string into the selected URL and reports whether it produced a
	 * host and a positive port. getPort substitutes defaultPort when the parsed port is not
	 * positive, so the port test fails only if that default is also not positive. A non-numeric
	 * port throws inside format and yields false.
	 */
	public boolean setUsrDefinedUrl(String url) {
		try {
			this.userDefinedUrl = this.getUrl();
			this.userDefinedUrl.format(url);
			if (!MyStringHelper.isNullOrEmpty(this.userDefinedUrl.getHost())
					&& this.userDefinedUrl.getPort() > 0) {
				return true;
			}
		} catch (Exception e) {
			Log.e(TAG," setUsrDefinedUrl() Error: url"+url,e);
		}
		return false;
	}

	/**
	 * The company name is reduced to ASCII letters and digits (the regex class also keeps "^"), so
	 * "My Co." gives "themeMyCo". An empty directory is recreated on each call; a non-empty one
	 * is kept (delete fails), so the cached s.zip stays readable for MyTheme.
	 */
	public String getThemeCacheDir() {
		String fileDirName = "theme";
		if(TraderSetting.getInstance().getServerCompany()!=null && TraderSetting.getInstance().getServerCompany().getSlectCompany()!=null){
        	ServerCompany.Company selectCompany = TraderSetting.getInstance().getServerCompany().getSlectCompany();
        	 fileDirName = fileDirName + selectCompany.getName().replaceAll("[^a-z^A-Z^0-9]", "");
        }

		File cache = TraderApplication.getTrader().mAppContext.getCacheDir();
		try {
			cache = new File(cache.getPath() + File.separator + fileDirName);
			// File.delete removes only an empty directory, so the existing javadoc's
			// keep-or-recreate behaviour comes from this branch.
			if (cache.exists() && cache.isDirectory()) {
				cache.delete();
				cache.mkdir();
			} else if (!cache.exists()) {
				cache.mkdir();
			} else {
				// The path exists but is not a directory, so the file is deleted and a directory
				// created in its place.
				cache.delete();
				cache.mkdir();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The path is returned even when mkdir failed or an exception was caught.
		return cache.getPath();
	}

	public void setCode(int code){
		this.code =code;
	}

	public int getCode() {
		return this.code;
	}

	public int getThemeVersionCode() {
		return this.code;
	}
	/**
	 * Binds userDefinedUrl to the selected URL only on the first call. Later calls edit that same
	 * object even if the selection has since changed. The theme path is set to null.
	 */
	public void setUsrDefinedUrl(String host, int port) {
		if(this.userDefinedUrl==null){
			userDefinedUrl = this.getUrl();
		}
		this.userDefinedUrl.setHost(host);
		this.userDefinedUrl.setPort(port);
		this.userDefinedUrl.setThemePath(null);
	}

	public String getDefaultUrl() {
		return this.defaultUrl;
	}

	public String getDefaultUrlPath() {
		String retPath = "";
		if (this.hasDefaultUrl()) {
			retPath = this.defaultUrl;
		} else {
			if (this.getServer() != null
					&& this.getUrl().getConnectPath() != null) {
				retPath = this.getUrl().getConnectPath();
			}
		}
		if (retPath.length() > 2 && !retPath.endsWith("/")) {
			retPath += "/";
		}
		return retPath;
	}

	/**
	 * Same slash rule as getDefaultUrlPath; without an updateUrl it returns "".
	 */
	public String getUpdatePath() {
		String retPath = "";
		if (this.hasUpdateUrl()){
			retPath = this.updateUrl;
		}
		if (retPath.length() > 2 && !retPath.endsWith("/")) {
			retPath += "/";
		}
		return retPath;
	}

	/**
	 * Returns null when the active list is empty. The index comes from getSelectedServerIndex,
	 * which has already been clamped.
	 */
	public MyServer getServer() {
		if (isCompanyExist) {
			if (this.getSelectedServerIndex() < mCompanyServers.size()) {
				return mCompanyServers.get(this.getSelectedServerIndex());
			}
		} else {
			if (this.getSelectedServerIndex() < mServers.size()) {
				return mServers.get(this.getSelectedServerIndex());
			}
		}
		return null;
	}
	/**
	 * Callers must make sure a server exists, since s is dereferenced without a check.
	 */
	public MyUrl getUrl() {
		MyServer s = this.getServer();
		return s.getSelectedUrl();
	}

	public boolean isUserDefineEnable() {
		return this.userDefineEnable;
	}

	public boolean isCompanyDefined() {
		return this.isCompanyExist;
	}

	public boolean isUserDefined() {
		return this.isUserDefined;
	}

	/**
	 * Names are in mCompanies order, so a list position can be passed straight to setCompany.
	 */
	public List<String> getCompanyTextList() {
		synchronized (this) {
			ArrayList<String> ret = new ArrayList<String>();
			for (int i = 0; i < mCompanies.size(); i++) {
				ret.add(mCompanies.get(i).getNameText());
                Log.d(TAG,"mCompanies = "+ mCompanies.get(i).getNameText());
			}
			return ret;
		}
	}

	/**
	 * Positions match the indexes accepted by setSelectedServerIndex for the current mode.
	 */
	public List<String> getServerTextList() {
		synchronized (this) {
			ArrayList<String> ret;
			if (this.isCompanyExist) {
				ret = new ArrayList<String>();
				for (int i = 0; i < mCompanyServers.size(); i++) {
					ret.add(this.mCompanyServers.get(i).getDisplayText());
				}
				return ret;
			} else {
				ret = new ArrayList<String>();
				for (int i = 0; i < this.mServers.size(); i++) {
					ret.add(this.mServers.get(i).getDisplayText());
				}
				return ret;
			}
		}
	}
	public String getServerText(){
		return this.getServer().getDisplayText();
	}

	public List<String> getUrlTextList() {
		synchronized (this) {
			ArrayList<String> ret;
			int i;
			// Company mode goes through getServer, which needs a selected server. The other branch
			// checks the raw field against mServers itself.
			if (isCompanyExist) {
				ret = new ArrayList<String>();
				List<MyUrl> urls = getServer().mUrls;
				for (i = 0; i < urls.size(); i++) {
					ret.add(urls.get(i).getDisplayText());
				}
				return ret;
			} else {
				ret = new ArrayList<String>();
				if(selectedServerIndex>=0
						&& selectedServerIndex<mServers.size()){
					List<MyUrl> urls = mServers.get(selectedServerIndex).mUrls;
					for (i = 0; i < urls.size(); i++) {
						ret.add(urls.get(i).getDisplayText());
					}
				}
				return ret;
			}
		}
	}

	public String getUrlText(){
		// The selected URL index of the current server picks its entry from the text list.
		return this.getUrlTextList().get(this.getServer().getSelected());
	}

	public String getAcceptPath() {
		return this.acceptPath;
	}

	/**
	 * The server's own companyPath wins; the Settings acceptPath is the fallback.
	 */
	public String getCompanyPath() {
		if (!MyStringHelper.isNullOrEmpty(this.getServer().getCompanyPath())) {
			return this.getServer().getCompanyPath();
		} else {
			return this.acceptPath;
		}
	}

	public String getEmail() {
		return this.email;
	}

	
	public String getUpdateForAndroid(){
        return this.updateForAndroid;
	}
	public String getUpdateForGoogle(){
        return this.updateForGoogle;
	}

	@Override
	public void parserXml(Node node) {
		// Company mode is switched on only after all child nodes are parsed, so selections made
		// during parsing use mServers.
		super.parserXml(node);
		if (mCompanies.size() > 0) {
			isCompanyExist = true;
		}
	}

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("themeVersion")
				|| nodeName.equalsIgnoreCase("version")) {
			try {
				String codeValue = ((Element) item).getAttribute("code");
				// The sentinel "ApkCode" takes the app's version code. Any other value must be an
				// integer; if it is not, the error is logged and code keeps its previous value.
				if(codeValue.equalsIgnoreCase("ApkCode")){
					this.code = TraderSetting.getInstance().getTraderVersion().getVerCode();
				}else{
					this.code = Integer.valueOf(codeValue);
				}
			} catch (Exception e) {
				Log.e(TAG,"setValue(Node item)",e);
			}
			return ret;
		} else if (nodeName.equalsIgnoreCase("Company")) {
			MyCompany company = new MyCompany();
			company.parserXml(item);
			this.mCompanies.add(company);
			return ret;
		} else if (nodeName.equalsIgnoreCase("Server")) {
			MyServer s = new MyServer();
			s.parserXml(item);
			this.mServers.add(s);
			return ret;
		} else if (nodeName.equalsIgnoreCase("Settings")) {
			try {

				Element e = (Element) item;
				if (e.hasAttribute("userDefineEnable")) {
					this.userDefineEnable = Boolean.parseBoolean(e
							.getAttribute("userDefineEnable"));
					// The pseudo server's position in mServers depends on where Settings sits
					// among the Server nodes.
					if (this.userDefineEnable) {
						mServers.add(new MyServer("UserDefine", new MyUrl(
								"UserDefine")));
					}
				}
				if (e.hasAttribute("defaultUrl")) {
					this.defaultUrl = e.getAttribute("defaultUrl");
				}
				if (e.hasAttribute("updateUrl")) {// 更新url
					this.updateUrl = e.getAttribute("updateUrl");
				}

				if (e.hasAttribute("reportUrl")) {
					this.reportUrl = e.getAttribute("reportUrl");
				}

				// A non-numeric defaultPort throws into the catch below, so attributes read after
				// it (acceptPath onward) are skipped.
				if (e.hasAttribute("defaultPort")) {
					this.defaultPort = Integer.valueOf(e
							.getAttribute("defaultPort"));
				}
				if (e.hasAttribute("acceptPath")) {
					this.acceptPath = e.getAttribute("acceptPath");
				}
				if (e.hasAttribute("traderSettingsUrl")) {
					this.traderSettingsUrl = e.getAttribute("traderSettingsUrl");
				}
				if (e.hasAttribute("traderSettingsUrl")) {
					this.traderSettingsUrl = e.getAttribute("traderSettingsUrl");
				}

				if (e.hasAttribute("approveDemoAccount")) {
					this.approveDemoAccount = e
							.getAttribute("approveDemoAccount");
				}
				if (e.hasAttribute("approveLiveAccount")) {
					this.approveLiveAccount = e
							.getAttribute("approveLiveAccount");
				}

				if (e.hasAttribute("email")) {
					this.email = e.getAttribute("email");
				}
				if (e.hasAttribute("paymentInstruction")) {
					this.paymentInstruction = e
							.getAttribute("paymentInstruction");
				}
				if (e.hasAttribute("updateForGoogle")) {
					this.updateForGoogle = e.getAttribute("updateForGoogle");
				}
				if (e.hasAttribute("updateForAndroid")) {
					this.updateForAndroid = e.getAttribute("updateForAndroid");
				}
			} catch (Exception e) {
				Log.e(TAG,"setValue(Node item)",e);
			}
			return ret;
		} else {
			return false;
		}
	}

	/**
	 * Stores the company index only in company mode. getServer() must be non-null because its
	 * selected URL index is saved too. commit writes synchronously.
	 */
	public void saveToPreference() {
		Context context =TraderApplication.getTrader().getAppContext(); 
		SharedPreferences shareprefs = TraderFunc.getSharedPreferences(context);
		SharedPreferences.Editor prefsedt = shareprefs.edit();
		prefsedt.putBoolean("bPathUserDefined", this.isUserDefined);
		if (isCompanyExist) {
			prefsedt.putInt("iPathCompany", TraderSetting.getPathSetting().getSelectedCompanyIndex());
		}
		prefsedt.putInt("iPathSever", TraderSetting.getPathSetting().getSelectedServerIndex());
		prefsedt.putInt("iPathConnect", TraderSetting.getPathSetting().getServer().getSelected());
		// Stored as "host:port&qhost:qport" or "host:port", the forms that MyUrl.format parses
		// back, for example "h:7000&q:7001".
		if (this.isUserDefined) {
			if(TraderSetting.IS_QuotationServerEnable()){
				MyUrl url = this.getUrl();
				prefsedt.putString("strPathUserDefined",String.format("%1$s:%2$d&%3$s:%4$d", url.getHost(), 
						url.getPort(),url.getQuotation_host(),url.getQuotation_port()));
			}else{
				prefsedt.putString("strPathUserDefined",String.format("%1$s:%2$d", this.getUrl().getHost(), 
						this.getUrl().getPort()));
			}
		}
		prefsedt.commit();
	}
	/**
	 * Each step's exceptions are logged and dropped, so a failure in preferences still lets the
	 * intent data apply. Intent data runs last and overrides the stored choice.
	 */
	public void getSavedSettings(){
		try {
			getSettingFromPreference();
		} catch (Exception e) {
			//抛弃
			Log.e(TAG, "getSettingFromPreference()",e);
			Log.e(TAG, "TraderSystemSetting clearRecord()",e);
		}
		try {
			getSettingFromIntentData();
		} catch (Exception e) {
			// 抛弃
			Log.e(TAG, "getSettingFromIntentData()",e);
		}
	}
	/**
	 * The company is set before the server index because setCompany rebuilds the list that index
	 * refers to. setSelectedServerIndex reassigns isUserDefined from the index, replacing the
	 * value just read.
	 */
	private void getSettingFromPreference(){
		SharedPreferences shrefLocalInfo = TraderApplication.getTrader().mAppContext
				.getSharedPreferences("fUserLocalInfo", Context.MODE_PRIVATE);
		this.isUserDefined =shrefLocalInfo.getBoolean("bPathUserDefined", false);
		int companyPos = shrefLocalInfo.getInt("iPathCompany", 0);
		int severPos = shrefLocalInfo.getInt("iPathSever", 0);
		int conPos = shrefLocalInfo.getInt("iPathConnect", 0);
		this.setCompany(companyPos);
		this.setSelectedServerIndex(severPos);
		if(this.getServer()!=null){
			this.getServer().setSelected(conPos);
		}
		// The stored string is parsed back into the selected URL; if parsing fails, the
		// user-defined flag is cleared.
		if(this.isUserDefined){
			String urlString =shrefLocalInfo.getString("strPathUserDefined", "");
			this.isUserDefined = this.setUsrDefinedUrl( urlString);
		}
	}
	
	private void getSettingFromIntentData(){
		if(TraderSetting.getMainIntentData()!=null){
			Uri uri = TraderSetting.getMainIntentData().getData();
			if(uri!=null){
				String companyPath = uri.getHost().toLowerCase();
				// A URI without a path makes substring(1) throw; getSavedSettings catches and logs
				// it.
				String[] args = uri.getPath().toLowerCase().substring(1).split("/");
				String serverName = args.length>0? args[0]:"";
				 
				Log.d("getSettingFromIntentData", "getSettingFromIntentData companyPath = "+companyPath);
				Log.d("getSettingFromIntentData", "getSettingFromIntentData serverName = "+serverName);
				//查找server 使用serverName进行模糊匹配 多个匹配取第一个
				MyServer myServer=null;
				int tempServerPos = -1;
				for (int i = 0; i < mServers.size(); i++) {
					myServer = mServers.get(i);
					if(myServer.isUserDefined){
						continue;
					}
					// CompanyPath 精确匹配 不进行模糊匹配
					if(companyPath.equalsIgnoreCase(myServer.getCompanyPath()) && myServer.getName().toLowerCase().contains(serverName)){
						tempServerPos = i;
						break;
					}
				}
				
				Log.d("getSettingFromIntentData", "getSettingFromIntentData myServer.name = "+myServer.getName());
				Log.d("getSettingFromIntentData", "getSettingFromIntentData tempServerPos = "+tempServerPos);
				
				// The company position defaults to 0 when no company code equals the server's; a
				// null companyCode never matches.
				if(tempServerPos>=0){
					int companyPos = 0;
					int serverPos = 0;
					for (int i = 0; i < mCompanies.size(); i++) {
						if(mCompanies.get(i).getCode().equals(myServer.getCompanyCode())){
							companyPos = i;
							Log.d("getSettingFromIntentData", "getSettingFromIntentData companyPos = "+companyPos);
							break;
						}
					}
					if(companyPos>=0 && companyPos<= mCompanies.size()){
						setCompany(companyPos);
					}
					// The server is found again by name in the rebuilt company list, defaulting to
					// position 0.
					for (int i = 0; i < mCompanyServers.size(); i++) {
						if(mCompanyServers.get(i).getName().equals(myServer.getName())){
							serverPos = i;
							Log.d("getSettingFromIntentData", "getSettingFromIntentData serverPos = "+serverPos);
							break;
						}
					}				
					if(serverPos>=0 && serverPos<= mCompanyServers.size()){
						// Company mode uses the position in mCompanyServers; otherwise it uses the
						// position in mServers. The first URL is then selected.
						this.setSelectedServerIndex(isCompanyExist ? serverPos : tempServerPos);
						this.getServer().setSelected(0);
					}
				}
			}
		}
	}

	/**
	 * One endpoint of a server: a trading host and port, an optional quotation host and port, a
	 * theme path and localized names. Missing ports fall back to the outer settings' defaults.
	 */
	public class MyUrl extends BMessage {
		private String host;
		private int port;

		private String themePath = "";

		private LocaleText titleNames = null;
		private LocaleText urlNames = null;
		public LocaleText getTitleNames() {
			return titleNames;
		}
		public void setTitleNames(LocaleText titleNames) {
			this.titleNames = titleNames;
		}
		private String quotation_host="";
		private int  quotation_port=0;
		private String mConnectPath=null;
		private String name;
		@Deprecated
		private String displayText;// 名称

		public MyUrl() {
		}

		public MyUrl(String name) {
			this.name = name;

		}

		public String getName() {
			return name;
		}

		public String getHost() {
			return host;
		}
		public void setHost(String host) {
			this.host =host;
		}

		/**
		 * A non-positive port is replaced by the outer defaultPort and stored, so later reads of
		 * the field see the default too.
		 */
		public int getPort() {
			if(this.port<=0){
				this.port = PathSetting.this.getDefaultPort();
			}
			return port;
		}
		public void setPort(int port) {
			this.port = port;
		}
		public String getQuotation_host(){
			return this.quotation_host;
		}
		public void setQuotation_host(String quotation_host){
			this.quotation_host =quotation_host;
		}
		public int getQuotation_port() {
			return this.quotation_port;
		}
		public void setQuotation_port(int quotation_port) {
			this.quotation_port = quotation_port;
		}
		public String getThemePath() {
			return this.themePath;
		}
		/**
		 * Appends a missing trailing slash, so "a.com/t" becomes "a.com/t/". Null and empty values
		 * are stored unchanged.
		 */
		public void setThemePath(String path){
			if(path!=null && path.length()>0 && !path.endsWith("/")){
				themePath= path+"/";
			}else{
				themePath = path;
			}
		}
		@Override
		public boolean setValue(Node item) {
			boolean ret = true;
			String nodeName = item.getNodeName();
			if (nodeName.equalsIgnoreCase("displayText")) {
				this.displayText = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("name")) {
				this.name = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("host")) {
				this.host = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("port")) {
				this.port = MyDom.parseInteger(item);
			} else if (nodeName.equalsIgnoreCase("quotation_host")) {
				this.quotation_host= MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("quotation_port")) {
				this.quotation_port = MyDom.parseInteger(item);
			} else if (nodeName.equalsIgnoreCase("themePath")) {
				this.themePath = MyDom.getString(item);
			}else if (nodeName.equalsIgnoreCase("titleNames")) {
				this.titleNames = new LocaleText();
				this.titleNames.parserXml(item);
			}else if (nodeName.equalsIgnoreCase("urlNames")) {
				this.urlNames = new LocaleText();
				this.urlNames.parserXml(item);
			} else {
				ret = false;
			}
			return ret;
		}
		public String getConnectPath() {
			String ret =null;
			if( this.mConnectPath!=null){
				ret = this.mConnectPath;
			}else if(!TraderFunc.StringIsNullOrEmpty(this.themePath)){
				String httpprefix="";
				if(!this.themePath.contains("http")){
					httpprefix ="http://";
				}
				try {
					URL url = new URL(httpprefix +this.themePath);
					if(url != null && url.getHost() != null)
					{
						ret = httpprefix + this.themePath;
					}
					else
					{
						ret = httpprefix + this.host + this.themePath;
					}
				} catch (Exception e) {
					Log.e(TAG, "getConnectPath()",e);
					// If themePath does not parse as a URL, the host is put in front of it.
					ret = httpprefix + this.host + this.themePath;
				}
				this.mConnectPath = ret;
			}
			return ret;
		}

		/**
		 * Parses "host[:port][&[qhost:]qport]", splitting only at the first '&' and first ':'.
		 * "a:7000&b:7001" gives a:7000 and quotation b:7001. "a&7001" gives quotation a:7001, "a&"
		 * gives a with the default quotation port, and "a" uses the default port and clears the
		 * quotation fields. Null clears host and port. A non-numeric port throws
		 * NumberFormatException to the caller.
		 */
		private void format(String urlStr){
			if (urlStr != null) {
				if (urlStr.contains("&")) {
					String tradingUrl = urlStr.substring(0, urlStr.indexOf('&'));
					String quotationUrl = urlStr.substring(urlStr.indexOf('&')+ 1, urlStr.length());
					if (tradingUrl.contains(":")) {
						this.host = tradingUrl.substring(0,tradingUrl.indexOf(':'));
						this.port = Integer.valueOf(tradingUrl.substring(tradingUrl.indexOf(':') + 1,tradingUrl.length()));
					} else {
						this.host = tradingUrl;
						this.port = PathSetting.this.defaultPort;
					}
					if (quotationUrl.contains(":")) {
						this.quotation_host = quotationUrl.substring(0,quotationUrl.indexOf(':'));
						this.quotation_port = Integer.valueOf(quotationUrl.substring(quotationUrl.indexOf(':') + 1,
										quotationUrl.length()));
					} else {
						this.quotation_host = this.host;
						this.quotation_port = MyStringHelper.isNullOrEmpty(quotationUrl) ? PathSetting.this.defaultQuotationPort: Integer.valueOf(quotationUrl);
					}
				} else {
					if (urlStr.contains(":")) {
						this.host = urlStr.substring(0,urlStr.indexOf(':'));
						this.port = Integer.valueOf(urlStr.substring(urlStr.indexOf(':') + 1,urlStr.length()));
					} else {
						this.host = urlStr;
						this.port = PathSetting.this.defaultPort;
					}
					this.quotation_host="";
					this.quotation_port=0;
				}
			} else {
				this.host = "";
				this.port = 0;
			}
		}

		/**
		 * Output that format can read back: "a:7000&b:7001" when the quotation host differs,
		 * otherwise "a:7000&7001", which format reads with the quotation host equal to host.
		 */
		public String toUrlString() {
			if (this.quotation_port > 0) {
				if (!MyStringHelper.isNullOrEmpty(this.quotation_host)&& !this.host.equalsIgnoreCase(this.quotation_host)) {
					return this.host + ":" + this.port + "&" + this.quotation_host + ":" + this.quotation_port;
				} else {
					return this.host + ":" + this.port + "&" + this.quotation_port;
				}
			} else {
				if (this.isNotEmpty()) {
					return this.host + ":" + this.port;
				} else {
					return "";
				}
			}
		}
		/**
		 * Reads the port field directly, so the default port that getPort would apply is not
		 * counted here.
		 */
		public boolean isNotEmpty() {
			return (this.host != null && this.host.length() > 0 && this.port > 0);
		}
		/**
		 * Localized urlNames win, then displayText, then name; the result is null if all of them
		 * are unset.
		 */
		public String getDisplayText() {
			String value=null;
			if(this.urlNames!=null)
			{
				TraderEnums.LanguageType languageType =TraderFunc.getLanguageType(null);
				value =this.urlNames.getValue(languageType);
			}else
			if(!MyStringHelper.isNullOrEmpty(this.displayText))
			{
				value = this.displayText;
			}else
			{
				value =this.name;
			}
			return value;
		}
	}

	/**
	 * One selectable server with its URLs and the index of the chosen URL. The two-argument
	 * constructor builds the user-defined entry around a single placeholder URL.
	 */
	public class MyServer extends BMessage {
		private String name = "";
		private LocaleText serverNames = null;
		private String companyCode = null;
		private String companyPath = null;
		private final List<MyUrl> mUrls = new ArrayList<PathSetting.MyUrl>();
		private boolean isUserDefined = false;
		@Deprecated
		private String displayText = null;// 名称
		private int selected = 0;

		public MyServer() {
		}

		public MyServer(String name, MyUrl userDefineUrl) {
			this();
			this.isUserDefined = true;
			this.name = name;
			this.mUrls.add(userDefineUrl);
		}

		public String getName() {
			return name;
		}

		/**
		 * Clamps an out-of-range index to 0 and stores it; getSelectedUrl then needs at least one
		 * URL.
		 */
		public int getSelected() {
			if(selected >=mUrls.size()){
				selected= 0;
			}
			return selected;
		}

		public MyUrl getSelectedUrl() {
			return this.mUrls.get(this.getSelected());
		}

		/**
		 * No range check here; getSelected clamps on the next read.
		 */
		public void setSelected(int selected) {
			synchronized (this) {
				this.selected = selected;
			}
		}

		@Override
		public boolean setValue(Node item) {
			boolean ret = true;
			String nodeName = item.getNodeName();
			if (nodeName.equalsIgnoreCase("name")) {
				this.name = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("displayText")) {
				this.displayText = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("companyCode")) {
				this.companyCode = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("companyPath")) {
				this.companyPath = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("Url")) {
				MyUrl u = new MyUrl();
				u.parserXml(item);
				mUrls.add(u);
			} else if (nodeName.equalsIgnoreCase("serverNames")) {
				this.serverNames = new LocaleText();
				this.serverNames.parserXml(item);
			} else {
				ret = false;
			}
			return ret;
		}
		public String getCompanyCode() {

			return this.companyCode;
		}
		public String getCompanyPath() {
			return this.companyPath;
		}

		/**
		 * The user-defined entry always shows the string resource, whatever names it was given.
		 */
		public String getDisplayText() {
			String resString =null;
			if(this.isUserDefined){
				resString = TraderFunc.getResString(R.string.connect_user_define);
			}else{
				if(this.serverNames!=null){
					TraderEnums.LanguageType languageType =TraderFunc.getLanguageType(null);
					resString = this.serverNames.getValue(languageType);
				}else if (!MyStringHelper.isNullOrEmpty(this.displayText)) {
					resString = this.displayText;
				} else {
					resString = this.name;
				}
			}
			return resString;
		}
	}

	/**
	 * A company entry. Its code links it to servers through their companyCode.
	 */
	public class MyCompany extends BMessage {
		private String code = "";
		@Deprecated
		private String name = null;// 名称
		private LocaleText companyNames = null;

		@Override
		public boolean setValue(Node item) {
			boolean ret = true;
			String nodeName = item.getNodeName();
			if (nodeName.equalsIgnoreCase("code")) {
				this.code = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("name")) {
				this.name = MyDom.getString(item);
			} else if (nodeName.equalsIgnoreCase("companyNames")) {
				// Repeated companyNames nodes are parsed into the same LocaleText object.
				if(this.companyNames== null){
					this.companyNames = new LocaleText();
				}
				this.companyNames.parserXml(item);
			} else {
				ret = false;
			}
			return ret;
		}

		public String getCode() {
			return code;
		}
		/**
		 * Localized names win, then the plain name, otherwise "".
		 */
		public String getNameText() {
			String value = "";
			if(this.companyNames!=null)
			{
				TraderEnums.LanguageType languageType =TraderFunc.getLanguageType(null);
				value =this.companyNames.getValue(languageType);
			}else
			if(!MyStringHelper.isNullOrEmpty(this.name)){
					value = this.name;
			}else
			{
				value="";
			}
			return value;
		}
	}
}
