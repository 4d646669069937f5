/*
 * Drives one trading session over a TCP client: it opens the connection, logs in, loads account
 * data, and then runs background threads that read server batches and route them. Requests are
 * written to mTcpClient's output stream. Replies carrying an invoke ID are handed to the
 * SignalObject stored under that ID in SignalContainer.Default, while command items update
 * quotations and account funds. The login flag decides which reader runs: onLogin's loop reads
 * while it is set, and onServer's loop retries instead of recovering. An optional quotation
 * connection has its own login and reader threads, stopped through a shared flag, and heartbeats,
 * recovery, logout, relogin prompts and exit are coordinated through AppControl's app state.
 */
package com.zenviro.trader;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.zenviro.trader.activity.ActivityControl;
import com.zenviro.trader.activity.AlertReLoginActivity;
import com.zenviro.trader.activity.BOOrderActivity;
import com.zenviro.trader.activity.BOOrderController;
import com.zenviro.trader.activity.CloseOrderActivity;
import com.zenviro.trader.activity.LoginActivity;
import com.zenviro.trader.activity.NewOrderActivity;
import com.zenviro.trader.activity.PriceAlertController;
import com.zenviro.trader.activity.WorkmodifyController;
import com.zenviro.trader.com.BCommand;
import com.zenviro.trader.com.SignalContainer;
import com.zenviro.trader.com.SignalObject;
import com.zenviro.trader.com.request.AccountBankReferenceDataRequest;
import com.zenviro.trader.com.request.ApplyDeliveryRequest;
import com.zenviro.trader.com.request.ApplyRequest;
import com.zenviro.trader.com.request.CancelOrderRequest;
import com.zenviro.trader.com.request.ClearOrderRequest;
import com.zenviro.trader.com.request.GetAccountBanksApprovedRequest;
import com.zenviro.trader.com.request.GetChartDataRequest;
import com.zenviro.trader.com.request.GetDeliveryAddress;
import com.zenviro.trader.com.request.GetInitData;
import com.zenviro.trader.com.request.HeartbeatRequest;
import com.zenviro.trader.com.request.InstalmentPayoff;
import com.zenviro.trader.com.request.LogOutRequest;
import com.zenviro.trader.com.request.LogRequest;
import com.zenviro.trader.com.request.LoginRequest;
import com.zenviro.trader.com.request.ModifyOrderRequest;
import com.zenviro.trader.com.request.PaymentInstructionRequest;
import com.zenviro.trader.com.request.PlaceRequest;
import com.zenviro.trader.com.request.QueryOrderRequest;
import com.zenviro.trader.com.request.QuotationServerRequest;
import com.zenviro.trader.com.request.QuoteRequest;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.request.UpdateAccountsSetting;
import com.zenviro.trader.com.request.UpdateInstrumentSetting;
import com.zenviro.trader.com.request.UpdatePasswordRequest;
import com.zenviro.trader.com.request.UpdatePriceAlertStateRequest;
import com.zenviro.trader.com.request.VerifyMarginPin;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.data.AccountBankSetting;
import com.zenviro.trader.data.AccountBanks;
import com.zenviro.trader.data.AccountFundHelper;
import com.zenviro.trader.data.AppControl;
import com.zenviro.trader.data.BVIManager;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.data.InstalmentPayoffInfo;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.data.MakeDelivery;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.SearchData;
import com.zenviro.trader.data.TraderData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.ChartDataInfo;
import com.zenviro.trader.message.Country;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.EnumFlags;
import com.zenviro.trader.message.InstruementInfo;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.LogInfo;
import com.zenviro.trader.message.LoginInfo;
import com.zenviro.trader.message.PathSetting;
import com.zenviro.trader.message.PaymentInfo;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.PriceAlertRequestInfo;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.message.QuotationCmd;
import com.zenviro.trader.message.QuoteAnswer;
import com.zenviro.trader.message.QuoteInfo;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.VerifyMarginPinInfo;
import com.zenviro.trader.message.WorkOrderInfo;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.ConnectionUnavailableException;
import com.zenviro.trader.tcp.PackageHead;
import com.zenviro.trader.tcp.TcpClient;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyDialog;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Trader {
    private final String TAG = "Trader";

    private MyNotifyMsgDialog mNotifyMsgDialg;
    /**
     * Starts at -1 and changes only through setStartedCount; within this class only its getter
     * reads it.
     */
    private int mStartedCount = -1;

    public final Context mAppContext;
    public final SharedPreferences mPref;

    /**
     * Created lazily by login or replaced by setServerUrl. Most request methods call
     * getOutputStream on it without a null check, so one of those two must have run first.
     */
    private TcpClient mTcpClient;
    /**
     * While true, onLogin's reader thread keeps reading and onServer's loop resumes after a
     * ConnectionException instead of starting recovery. login sets it before sending its request
     * and clears it once setup is complete.
     */
    private boolean mOnLoginingFlag = false;

    public final TraderData mTraderData;

    /**
     * Read by both quotation threads as their stop condition. stopQuotionServerDataProcess sets
     * it, and startQuotionServerDataProcess resets it to false before starting new threads.
     */
    private boolean isStopQuotationServerProcess = false;
    private ActivityControl mActCtl;

    private final IMobile MobileApi;

    /**
     * Only stores the collaborators and builds an empty TraderData. No TCP client exists until
     * setServerUrl or login runs, and Init must still be called before mActCtl can be used.
     */
    public Trader(final Context appContext, IMobile imobile) {
        Log.d(TAG,"Trader created Trader(Context appContext)");

        mTcpClient = null;
        mAppContext = appContext;
        MobileApi = imobile;
        this.mPref = PreferenceManager.getDefaultSharedPreferences(appContext);

        mTraderData = new TraderData();
    }

    public TcpClient getTcpClient(){
        return mTcpClient;
    }

    public boolean isOnLoginFlag() {
        return this.mOnLoginingFlag;
    }

    public void setOnLoginFlag(boolean OnLoginFlag) {
        synchronized (this) {
            this.mOnLoginingFlag = OnLoginFlag;
        }
    }

    /**
     * Must run before getActCtl is used, since mActCtl stays null until here. Log-file writing is
     * turned on only when the package name equals one of the two loader package names listed.
     */
    public void Init() {
        mTraderData.Init();
        this.mActCtl = new ActivityControl();

        TraderLog.initBuglyCrashReport(this.mAppContext);

        if (this.mAppContext.getPackageName().equals("com.zenviro.trader.loader") ||
        	this.mAppContext.getPackageName().equals("com.zenviro.trader.loader.demo")) {
            TraderSetting.setWriteLogFile(true);
        }
    }

    /**
     * Logs each read, so every call leaves a debug line.
     */
    public int getStartedCount() {
        Log.d(TAG,"getStartedCount() = " + mStartedCount);
        return this.mStartedCount;
    }

    public void setStartedCount(int StartedCount) {
        this.mStartedCount = StartedCount;
    }

    public IMobile getMobileApi() {
        return this.MobileApi;
    }

    public Context getAppContext() {
        return this.mAppContext;
    }

    public SharedPreferences getPref() {
        return this.mPref;
    }

    public TraderData getTraderData() {
        return this.mTraderData;
    }

    public Account getAccount() {
        return this.mTraderData.getAccount();
    }
    
    /**
     * Returns null while no account has been loaded; recoverConnectionProcess passes the result
     * straight on to the recover request.
     */
    public CustomerSetting getSettings(){
    	if( this.mTraderData != null && this.mTraderData.getAccount() != null ){
    		return this.mTraderData.getAccount().getSettings();
    	}
    	return null;
    }

    public String getString(int StringId) {
        return this.mAppContext.getString(StringId);
    }

    public ActivityControl getActCtl() {
        return this.mActCtl;
    }

    public String[] getStringArray(int StringId) {
        return this.mAppContext.getResources().getStringArray(StringId);
    }

    /**
     * The language type is looked up with a null argument, and only its enum name is returned.
     */
    public String getLanguageString() {
    	TraderEnums.LanguageType languageType = TraderFunc.getLanguageType(null);
    	return languageType.toString();
    }

    /**
     * Reports false when no client exists yet. The check runs under the client's lock, the same
     * lock doStopConnect holds while closing.
     */
    public boolean isTcpConnected() {
        boolean result = false;
        if (this.mTcpClient != null) {
            synchronized (this.mTcpClient) {
                result = this.mTcpClient.isConnected();
            }
        }
        return result;
    }

    /**
     * Closes only a connected client and keeps the TcpClient object, so login can start it again
     * later; does nothing when no client exists.
     */
    public void doStopConnect() {

        if (this.mTcpClient != null) {
            synchronized (this.mTcpClient) {
                if (this.mTcpClient.isConnected()) {
                    this.mTcpClient.close();
                }
            }
        }
    }

    /**
     * Any existing client is closed first if connected and then discarded, so the next login
     * connects to myUrl.
     */
    public void setServerUrl(PathSetting.MyUrl myUrl) {
    	if( mTcpClient == null ){
    		mTcpClient = new TcpClient(myUrl);
    	}else{
    		this.doStopConnect();
            mTcpClient = new TcpClient(myUrl);
    	}
    }

    /**
     * Runs the whole login on the calling thread and reports failure by throwing
     * ConnectionException. Order matters: the session data is reset, the connection is restarted,
     * the reader is started, the request is sent, and only then is an account chosen and
     * initialized.
     */
    public void login(String Username, String Password) throws ConnectionException {

        mTraderData.Init();
        // With no URL set through setServerUrl, the client is built from the path setting's URL.
        if (mTcpClient == null) {
        	PathSetting path = TraderSetting.getPathSetting();
            mTcpClient = new TcpClient(path.getUrl());
        }
        // An open connection is closed before start, so each login begins on a freshly started
        // connection.
        if (mTcpClient.isConnected()) {
            mTcpClient.close();
        }
        mTcpClient.start();

        Log.d("MY_DEBUG", "Attempt to Login " + Username + " ...");
        LoginInfo loginInfo = new LoginInfo(Username, Password);
        mTraderData.getCustomer().setLoginInfo(loginInfo);
        // The version field carries the language string, not an application version.
        loginInfo.version = getLanguageString();
        
        // The stream is fetched after start, so it belongs to the connection just opened.
        OutputStream ops = mTcpClient.getOutputStream();
        LoginRequest loginRqst = new LoginRequest(ops, loginInfo);
        loginInfo.prepareLogin(loginRqst);

        // Replies are matched to their signals by a reader loop, and onLogin's loop runs only
        // while this flag is set. That is why the flag is set and the reader is started before the
        // login request goes out.
        setOnLoginFlag(true);
        Log.d("MY_DEBUG", "start on Listener of Login server");
        onLogin();
        
        loginRqst.onRequest();
        // With a default account and no activation pending, the default account is used. Its
        // settings are updated first when the customer setting asks for it, and the login fails
        // with FailedToUpdateAccountSetting if loginInfo does not report a successful update.
        if( mTraderData.getCustomer().isDefAccount() && !mTraderData.getCustomer().needActiveCustomer()){
            CustomerSetting setting = mTraderData.getCustomer().setting;
            loginInfo.accountId = setting.SelectableAccounts.get(setting.getDefaultAccount()).Id.toString();
            if( this.mTraderData.getCustomer().getSetting().isNeedUpdateAccountSetting(UUID.fromString(loginInfo.accountId)) ){
            	this.UpdateAccountSetting(loginInfo);
            }

            if (!loginInfo.isUpdateAccountSettingSuccess()) {
                throw new ConnectionException("login UpdateAccountSettingFailed",
                        R.string.FailedToUpdateAccountSetting);
            }
            this.Init(loginInfo);
            // The flag stays set when the account needs SMS verification, so onLogin's reader
            // keeps running after this method returns.
            if (mTraderData.getAccount().isNeedSMSVerify() == false){
                setOnLoginFlag(false);
            }
            setting.setFirstLoginSetting(false);
            
        }else{
            // Otherwise the first selectable account is used and the login flag is left set. An
            // empty SelectableAccounts list makes get(0) throw IndexOutOfBoundsException.
            CustomerSetting setting = TraderApplication.getTrader().mTraderData.getCustomer().setting;
            loginInfo.accountId = setting.SelectableAccounts.get(0).Id.toString();
            this.Init(loginInfo);
        }
    }

    /**
     * Sends the account settings update on the calling thread and then reinitializes the main
     * data; it leaves the login flag alone.
     */
    public void UpdateAccountSetting(final LoginInfo loginInfo) throws ConnectionException{
        Log.d(TAG, " UpdateAccountSetting(LoginInfo loginInfo) ");

        // init data and Recieve Data
        
        OutputStream ops = mTcpClient.getOutputStream();
        UpdateAccountsSetting updateRequest = new UpdateAccountsSetting(ops, loginInfo);
        updateRequest.onRequest();
        
        this.prepareMainData();
        
    }

    /**
     * Requests the initial data and reinitializes the main data on the calling thread. It starts
     * the quotation threads only when both the global setting and the client allow the quotation
     * server.
     */
    public void Init(final LoginInfo loginInfo) throws ConnectionException {

        // init data and Recieve Data
        
        OutputStream ops = mTcpClient.getOutputStream();
        GetInitData getInitData = new GetInitData(ops, loginInfo);
        getInitData.onRequest();
        
        prepareMainData();

        if (TraderSetting.IS_QuotationServerEnable() && this.mTcpClient.IsUseQuotationServer()) {
            this.startQuotionServerDataProcess(loginInfo);
        }

        Log.d(TAG, " Init(LoginInfo loginInfo) ");
    }

    /**
     * Does nothing when loginInfo already reports a notified login. Otherwise the request runs on
     * a separate thread, so its failures are only logged and never reach the caller.
     */
    public void NotifyLogin() throws ConnectionException{
        final LoginInfo loginInfo = mTraderData.getCustomer().getLoginInfo();

        if (loginInfo.isNotifyLogin() == false) {
        	Thread th = new Thread() {
                public void run() {
                    try {
                        SampleRequest sq = SampleRequest.NotifyLoginRequest(loginInfo);
                        sq.onRequest();
                        Log.d(TAG, " NotifyLogin()");
                    } catch (Exception ex) {
                    	Log.e(TAG, " NotifyLogin()", ex);
                    }
                } // End of Run()
            };
            th.start();
        }
    }

    /**
     * Sends on the caller's thread. Results carrying a ChartData node and no invoke ID are routed
     * to the chart managers by onServerDataReceived.
     */
    public void GetChartData(final ChartDataInfo info) throws ConnectionException{
        OutputStream ops = mTcpClient.getOutputStream();
        GetChartDataRequest request = new GetChartDataRequest(ops, info);
        request.onRequest();
    }

    /**
     * Reinitializes the account, quotes, working orders and positions group, and clears the work
     * messages. Both Init(LoginInfo) and UpdateAccountSetting call it right after their data
     * request returns.
     */
    private void prepareMainData() {
        mTraderData.getAccount().Init();
        mTraderData.getQuotes().Init();
        mTraderData.getWorkings().Init();
        mTraderData.getMsgQueue().clearWorkMsg();
        mTraderData.getmPositionsGroup().InitData();
    }

    /**
     * A null order is ignored. The intent carries no extras, so the order reaches the activity
     * only through mTraderData.
     */
    public void startNewOrderActivity(Context context, MakeOrder newOrder) {

        if (newOrder != null) {
            mTraderData.setNewOrder(newOrder);
            Intent intent = new Intent(context, NewOrderActivity.class);
            context.startActivity(intent);
        }
    }
    /**
     * Goes through the application's Trader ActivityControl, which exists only after Init has run;
     * a null order is ignored.
     */
    public void startBOOrderActivity(Context context, MakeBOOrder newOrder) {

        if (newOrder != null) {
            mTraderData.setNewBOOrder(newOrder);
            TraderApplication.getTrader().getActCtl().startAct(context, context, BOOrderActivity.class);
        }
    }

    /**
     * context must be a FragmentActivity; any other context makes the cast throw
     * ClassCastException.
     */
    public void createDQCloseOrders(Context context, MakeOrder newOrder) {
        CloseOrderActivity.showDialog((FragmentActivity) context, newOrder);
    }

    /**
     * Places the order on a background thread and reports progress to handle through numbered
     * messages. Errors are written into the commit order's message list and never thrown to the
     * caller.
     */
    public void submitNewOrder(MakeOrder newOrder, Handler handle) {

        Thread thread = new Thread() {
        	
        	   public void run() {
        		   try {
        			   place();
        		   }catch(Exception e) {
        			   e.printStackTrace();
        		   }
        	   }
        	   // The time format is read from the loaded account's settings before the inner try,
        	   // so a missing account ends here with an exception that run only prints.
        	   private void place() throws Exception {
        		   String timeOptionFormat = TraderApplication.getTrader().getAccount().getSettings().getTimeOptionFormat(false);
        		   try {
        			   OutputStream ops = mTcpClient.getOutputStream();
        			   PlacingInstruction placeInfo = newOrder.createPlacingInstruction();
					   // Orders that need a quote send a quote request first and wait for its
					   // answer before placing.
					   if (newOrder.checkIsQuoteRequired()) {
						   newOrder.getCommitOrder().addShowMessage(TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeOptionFormat), getString(R.string.PlacingConfirmation_InQuoting));
						   handle.sendMessage(handle.obtainMessage(4));
						   QuoteAnswer answer = TraderApplication.getTrader().getTraderData().getAccount().getQuoteAnswer();
						   // The answer is reset to QUOTE_NULL before the request goes out, so a
						   // state that is still QUOTE_NULL after the wait means no answer
						   // arrived.
						   answer.setQuoteState(QuoteAnswer.QUOTE_NULL);

						   QuoteInfo quoteInfo = new QuoteInfo();
						   quoteInfo.setQuote(newOrder);
						   doQuoteRequest(quoteInfo);

						   try {
							   // Waits up to QuoteTimeout seconds; for example, a QuoteTimeout of
							   // 10 waits at most 10000 ms. An interrupt only ends the wait early.
							   answer.waitAnswer(quoteInfo.QuoteTimeout * 1000);
						   } catch (InterruptedException e) {
							   e.printStackTrace();
						   }

						   if (answer.getQuoteState() == QuoteAnswer.QUOTE_NULL) {
							   // TimeOut
							   answer.setQuoteState(QuoteAnswer.QUOTE_TIMEOUT);
							   throw new ConnectionException("TimeOut", R.string.PlacingConfirmation_QuoteRequestTimeout);
						   }

						   // With the DQ shortcut, an answer of QUOTE_OK or QUOTE_BACK is applied
						   // at once, and any other state fails with the out-of-date price
						   // message.
						   if (newOrder.isDQShortCutEnable() == true) {
							   if (answer.getQuoteState() == QuoteAnswer.QUOTE_OK || answer.getQuoteState() == QuoteAnswer.QUOTE_BACK) {
								   newOrder.getCommitOrder().setFromQuoteAnswer(answer);
							   } else{
								   throw new ConnectionException("cancled", R.string.TransactionError_PriceIsOutOfDate);
							   }
						   } else {
							   // Without the shortcut, only QUOTE_BACK goes on: the quoted price
							   // is applied, message 7 is sent, and the thread then waits with no
							   // timeout. Any other state, QUOTE_OK included, fails with the
							   // out-of-date price message.
							   if (answer.getQuoteState() == QuoteAnswer.QUOTE_BACK) {
								   newOrder.getCommitOrder().setFromQuoteAnswer(answer);
								   handle.sendMessage(handle.obtainMessage(7));

								   try {
									   answer.waitAnswer();
								   } catch (InterruptedException e) {
								   }

								   // After that wait, QUOTE_CANCEL reports cancellation, QUOTE_OK
								   // applies the answer again, and any other state fails with the
								   // out-of-date price message.
								   if (answer.getQuoteState() == QuoteAnswer.QUOTE_CANCEL) {
									   throw new ConnectionException("cancled", R.string.CanceledPhaseTitle);
								   } else if (answer.getQuoteState() != QuoteAnswer.QUOTE_OK) {
									   // "price Change"
									   throw new ConnectionException("priceChange", R.string.TransactionError_PriceIsOutOfDate);
								   } else {
									   newOrder.getCommitOrder().setFromQuoteAnswer(answer);
								   }
							   } else {
								   throw new ConnectionException("cancled", R.string.TransactionError_PriceIsOutOfDate);
							   }
						   }
                       }

        			   String timeString = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeOptionFormat);

        			   // Pair-close orders are placed from the order itself and get one
        			   // confirmation line per entry. Other orders are placed from the commit
        			   // order with a single confirmation message.
        			   if (newOrder.closeOrders.isPairClose() ) {
        				   placeInfo.setPlace(newOrder, false);
        				   ArrayList<String> list = newOrder.getSubmitConfirmMsgArrays();
        				   for (int i = 0; i < list.size(); i++) {
        					   newOrder.getCommitOrder().addShowMessage(timeString, list.get(i));
        				   }
        				   handle.sendMessage(handle.obtainMessage(4));
        			   } else {
        				   placeInfo.setPlace(newOrder.getCommitOrder());
        				   newOrder.getCommitOrder().addShowMessage(timeString, newOrder.getSubmitConfirmMsg(false));
        			   }

        			   handle.sendMessage(handle.obtainMessage(4));

                       // The request is stored on the commit order before it is sent, so the
                       // commit order holds it while the send is in progress.
                       PlaceRequest placeRequest = new PlaceRequest(ops, placeInfo);
        			   newOrder.getCommitOrder().setPlaceRequest(placeRequest);

        			   // For DQ orders, message 9 is queued 120000 ms (two minutes) ahead, before
        			   // the request is sent.
        			   if (newOrder.isDQ() == true) {
        				   handle.sendMessageDelayed(handle.obtainMessage(9), 120000L);
        			   }

                       placeRequest.onRequest();

        			   // Only DQ orders get true as the first flag of setResultState; both cases
        			   // pass true as the second.
        			   if (newOrder.isDQ() == false) {
        				   newOrder.getCommitOrder().setResultState(false, true);
        			   } else {
        				   newOrder.getCommitOrder().setResultState(true, true);
        			   }

        			   handle.sendMessage(handle.obtainMessage(4));
        			   newOrder.getCommitOrder().setResult(placeInfo);
        			   handle.sendMessage(handle.obtainMessage(4));

        			   newOrder.getCommitOrder().checkPlaceOrderStateFinished(placeInfo, handle);

        			   Log.d(TAG, "submitNewOrder on submit finish");
        		   } catch (ConnectionException e) {
        			   
        			   // A positive resource ID carried by the exception is shown. Zero or a
        			   // negative value falls back to the generic communication-error text.
        			   int resID = e.getMessageStringId();

        			   String timeString = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeOptionFormat);
        			   if (resID > 0) {
        				   newOrder.getCommitOrder().addShowMessage(timeString, TraderFunc.getResString(resID));
        			   } else {
        				   newOrder.getCommitOrder().addShowMessage(timeString, TraderFunc.getResString(R.string.CommunicationErrorPlsRetry));
        			   }

        			   Log.e(TAG, "submitNewOrder error!");
        			   e.printStackTrace();
        			   
        		   } catch (Exception e) {
        			   
        			   String timeString = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeOptionFormat);
        			   newOrder.getCommitOrder().addShowMessage(timeString, TraderFunc.getResString(R.string.TransactionError_TransactionNotExists));
        			   Log.e(TAG, "submitNewOrder error!", e);
        		   }
        		   // Runs after the inner try completes and after each caught failure, so those
        		   // paths end with setResultState(false, true), an updated notify message and a
        		   // final message 4.
        		   newOrder.getCommitOrder().setResultState(false, true);
        		   newOrder.getPlacingInstruction().updateNotifyMsg();        			   
        		   handle.sendMessage(handle.obtainMessage(4));
        	   }
        };

        // Only an order in state 0 starts a thread, and it moves to state 1 under the order's
        // lock. A repeated call for the same order therefore starts no second thread.
        synchronized (newOrder) {
            if (newOrder.getOrderState() == 0) {
                newOrder.setOrderState(1);
                thread.start();
            }
        }

    }

    /**
     * Sends the quote request on its own thread and only prints a ConnectionException. A failed
     * send reaches submitNewOrder only as a missing answer, which then times out.
     */
    public void doQuoteRequest(final QuoteInfo quoteInfo) {

        Thread thread = new Thread() {
            public void run() {
                try {
                    OutputStream ops = mTcpClient.getOutputStream();
                    QuoteRequest quoteRequest = new QuoteRequest(ops, quoteInfo);
                    quoteRequest.onRequest();
                } catch (ConnectionException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * Sends on the caller's thread, so a ConnectionException reaches the caller directly.
     */
    public void submitModifyOrder(WorkmodifyController.WorkModifiy workModify, Handler handle) throws ConnectionException {
    	OutputStream ops = mTcpClient.getOutputStream();
    	ModifyOrderRequest modifyRequet = new ModifyOrderRequest(ops, workModify);
        modifyRequet.onRequest();
    }

    public void submitQueryOrder(SearchData searchData) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();

        QueryOrderRequest queryRequet = new QueryOrderRequest(ops, searchData);

        queryRequet.onRequest();
    }

    public void setInstrumentList(InstruementInfo instrumentList) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();
        UpdateInstrumentSetting setInstrumentsRequest = new UpdateInstrumentSetting(ops, instrumentList);

        setInstrumentsRequest.onRequest();
    }

    /**
     * Password and telephone PIN changes both go through UpdatePasswordRequest; the two differ
     * only in the info object taken from the customer.
     */
    public void updatePassword() throws ConnectionException {

        OutputStream ops = mTcpClient.getOutputStream();

        UpdatePasswordRequest request = new UpdatePasswordRequest(ops, this.mTraderData.getCustomer().getPWInfo());

        request.onRequest();
    }
    
    public void changeTelephonePin() throws ConnectionException {

        OutputStream ops = mTcpClient.getOutputStream();

        UpdatePasswordRequest request = new UpdatePasswordRequest(ops, this.mTraderData.getCustomer().getTelephonePinInfo());

        request.onRequest();
    }

    public void clearWorkOrder(WorkOrderInfo orderInfo) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();

        ClearOrderRequest clearOrderRequest = new ClearOrderRequest(ops, orderInfo);
        clearOrderRequest.onRequest();
    }

    public void CancelWorkOrder(WorkOrderInfo orderInfo) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();

        CancelOrderRequest cancelOrderRequest = new CancelOrderRequest(ops, orderInfo);
        cancelOrderRequest.onRequest();
    }

    public void VerifyMarginPin(VerifyMarginPinInfo verifyMarginPinInfo) throws ConnectionException {

        OutputStream ops = mTcpClient.getOutputStream();
        VerifyMarginPin request = new VerifyMarginPin(ops, verifyMarginPinInfo);
        request.onRequest();
    }

    public void paymentInstruction(PaymentInfo info) throws ConnectionException {
    	
    	OutputStream ops = mTcpClient.getOutputStream();
        PaymentInstructionRequest payRequest = new PaymentInstructionRequest(ops, info);
        payRequest.onRequest();
    }

    public void BankAccountEdit(final AccountBankSetting.BankAccountSubmitInfo submitInfo) throws ConnectionException {

            OutputStream ops = mTcpClient.getOutputStream();
            ApplyRequest applyRequest = new ApplyRequest(ops, submitInfo);
            applyRequest.onRequest();
    }

    /**
     * Places a binary-option order on a background thread and reports to the controller with
     * codes. It sends 101 for any failure or timeout, and 100 once the placed order is found,
     * followed by 40 or 20 for a canceled or executed phase.
     */
    public void SubmitBOOrder(final MakeBOOrder newBOOrder, final BOOrderController controller) {

        Thread thread = new Thread() {
            public void run() {
                try {
                    OutputStream ops = mTcpClient.getOutputStream();
                    PlacingInstruction placeInstion = newBOOrder.createPlacingInstruction();
                    PlaceRequest request = new PlaceRequest(ops, placeInstion);
                    request.onRequest();


                    // A missing error code, or one that is not OK, goes straight to 101 without
                    // polling.
                    if (placeInstion.getResultErrorCode() != null && placeInstion.getResultErrorCode().isResultOk()) {
                        // Polls every 100 ms for up to 60000 ms, which is at most 600 checks,
                        // until the placed order appears.
                        for (long timeCount = 60 * 1000; timeCount > 0; timeCount -= 100) {
                            if (newBOOrder.getPlacedBOOrder(placeInstion) != null) {
                                break;
                            }
                            Thread.sleep(100);
                        }

                        // The order is looked up once more after the loop, so one that is found at
                        // the last check is still reported as complete.
                        BOOrder boOrder = newBOOrder.getPlacedBOOrder(placeInstion);
                        if (boOrder == null) {
                            //call back PlacingTimeout
                            controller.sendMessage(101);
                        } else {
                            //call back onComplete
                            controller.sendMessage(100);

                            // A phase other than Canceled or Executed sends only 100.
                            if (boOrder.getPhase() == TraderEnums.Phase.Canceled) {
                                //call back onExpired
                                controller.sendMessage(40);
                            } else if (boOrder.getPhase() == TraderEnums.Phase.Executed) {
                                //call back onResult
                                controller.sendMessage(20);
                            }
                        }
                    } else {
                        controller.sendMessage(101);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    controller.sendMessage(101);
                }
            }
        };

        thread.start();

    }

    /**
     * Returns at once and sends the log on its own thread. Failures are only logged and do not
     * reach the caller.
     */
    public void SaveLog(final LogInfo info) throws ConnectionException {

        Thread thread = new Thread() {
            public void run() {
                try {
                    OutputStream ops = mTcpClient.getOutputStream();
                    LogRequest request = new LogRequest(ops, info);
                    request.onRequest();
                } catch (Exception e) {
                    Log.e("SaveLog", e.getMessage(), e);
                }
            }
        };
        thread.start();
    }

    /**
     * Starts the login-phase reader, which loops while the login flag is set. On the first
     * ConnectionException it stops, after broadcasting message 10006 with the disconnection action
     * and notifying every signal object in the container.
     */
    public void onLogin() {
        Thread thread = new Thread() {
            public void run() {
                Log.i(TAG, "onLogin run...");

                while (Trader.this.isOnLoginFlag()) {
                    try {
                        onLoginDataReceived();
                    } catch (ConnectionException ex) {
                        Log.e("MY_DEBUG", "ConnectionException:", ex);
                        String action = TraderPreferences.ACTION_NAME_DISCONNECTION;
                        TraderFunc.sendPublicMessage(10006, action);
                        SignalContainer.Default.NotifyAllSignalObject();
                        break;
                    }
                }
                Log.i("MY_DEBUG", "onLogin stop");
            }
        };
        thread.start();
    }

    /**
     * Throws the Kickout ConnectionUnavailableException when the client reports the connection as
     * unavailable. Only BResult items whose invoke ID has a registered SignalObject are used;
     * commands and unmatched results read during login are dropped.
     */
    private void onLoginDataReceived() throws ConnectionUnavailableException, ConnectionException {

        if (mTcpClient.isConnectionUnavailable()) {
            throw new ConnectionUnavailableException("!mTcpClient.isConnected()", R.string.Kickout);
        }
        PackageHead head = new PackageHead();
        
        List<Object> myList = mTcpClient.RecieveData(head);

        // Every result matched to a signal is handed over, including later items in the same
        // batch.
        for (int i = 0; i < myList.size(); i++) {

            Object item = myList.get(i);

            if (item instanceof BResult) {
                final java.util.UUID invokeID = ((BResult) item).getinvokeID();
                final SignalObject signal = invokeID == null ? null : SignalContainer.Default.get(invokeID.toString());
                if (signal != null) {
                    // The result node is set and notify is called while holding the signal's lock,
                    // as Object.notify requires. The entry is then removed, so the same invoke ID
                    // finds no signal a second time.
                    synchronized (signal) {
                        signal.setResultNode(((BResult) item).getResultNode());
                        signal.notify();
                        SignalContainer.Default.remove(invokeID.toString());
                        Log.i("MY_DEBUG", "signal.notify()" + invokeID.toString());
                        continue;
                    }
                }
            }
        }
    }

    /**
     * Starts the main reader thread, which reads batches until a ConnectionException decides
     * whether to retry, recover or stop.
     */
    public void onServer(final ITraderService service) {
        Thread thread = new Thread() {
            public void run() {
                Log.i(TAG , "onServer run...");

                while (true) {
                    try {

                        while (true) {
                            onServerDataReceived();
                            Log.i(TAG , "onServerDataReceived() finish");
                        }

                    } catch (ConnectionException ex) {
                    	TraderLog.w("TCP_Recover", "onServer onServerDataReceived ConnectionException.", ex);

                    	// While the login flag is set, the error is ignored and reading resumes at
                    	// once.
                    	if (isOnLoginFlag()) {
                            continue;
                        }

                    	boolean isRecovering;
                        // A Kickout ends the thread after the disconnection broadcast. Other
                        // errors go to recoverConnection, and reading resumes only when it returns
                        // true.
                        if (ex.getMessageStringId() == R.string.Kickout) {
                        	sendDisconnectionMessage();
                        	
                        	isRecovering = false;
                        } else {
                        	isRecovering = recoverConnection();
                        }
                        
                        if( isRecovering ){
                        	continue;
                        }
                        break;
                    }
                }

                Log.i(TAG, "onServer stop");
            }
        };
        thread.start();
    }

	/**
	 * Broadcasts an intent with the disconnection action through the application context; the
	 * method name is the only text in its log line.
	 */
	private void sendDisconnectionMessage() {
		Log.i(TAG , "onDisconnection()");
		
		String action = TraderPreferences.ACTION_NAME_DISCONNECTION;
		Intent mIntent = new Intent(action);
		mAppContext.sendBroadcast(mIntent);
	}

    
    /**
     * Reads one batch and routes each item. A BResult with an invoke ID goes to its waiting
     * signal, a BResult without one but with a ChartData node updates the chart managers, and
     * BCommand items go to onCommand. The heartbeat IO time is set only when the read does not
     * throw.
     */
    private void onServerDataReceived() throws ConnectionException {

        if (mTcpClient.isConnectionUnavailable()) {
            throw new ConnectionUnavailableException("!mTcpClient.isConnected()", R.string.Kickout);
        }

        PackageHead head = new PackageHead();
        List<Object> myList = mTcpClient.RecieveData(head);

        for (int i = 0; i < myList.size(); i++) {

            Object item = myList.get(i);

            if (item instanceof BResult) {
                final java.util.UUID invokeID = ((BResult) item).getinvokeID();
                if( invokeID != null ){
                    final SignalObject signal = SignalContainer.Default.get(invokeID.toString());
	                if (signal != null) {
	                    synchronized (signal) {
	                        signal.setResultNode(((BResult) item).getResultNode());
	                        signal.notify();
	                        SignalContainer.Default.remove(invokeID.toString());
	                        Log.i("MY_DEBUG", "signal.notify()" + invokeID.toString());
	                        // The remaining items of this batch are still processed.
	                        continue;
	                    }
	                }	
                }else if( BResult.getContextNode(((BResult) item).getResultNode(), "ChartData") != null ){
                    try{
	                	BResult bResult = (BResult) item;
                		ChartDataInfo chartResult = ChartDataManager.parserChartResult(bResult.getResultNode());
	                	ChartDataManager chartDataManager = mTraderData.getChartDataManager();
	                	if( chartDataManager != null ){
	                		chartDataManager.updateChartData(chartResult);
	                	}
	                	chartDataManager = mTraderData.getPlaceChartDataManager();
	                	if( chartDataManager != null ){
	                		chartDataManager.updateChartData(chartResult);
	                	}
                    }catch(Exception e) {
                        Log.w(TAG, "ChartData", e);
                    }
                }
                // Every BResult ends here whether or not it matched, so a result with an
                // unregistered invoke ID is dropped.
                continue;
            } else if (item instanceof BCommand) {
                onCommand((BCommand) item);
                continue;
            }else if (item instanceof ChartDataInfo) {
                try{
                	TraderApplication.getTrader().mTraderData.getChartDataManager().getChartDataInfo().parserXml(((BResult) item).getResultNode());
                }catch(Exception e) {
                    Log.e(TAG, "ChartDataInfo", e);
                }
            }
        }
        
        // for Heartbeat IO Time
        HeartbeatRequest.HeartbeatHelper.setLastIOTime();
    }

    /**
     * Starts two threads for the quotation connection: one logs in to the quotation server, and
     * the other reads its batches. The reader starts right away and does not wait for the login to
     * succeed.
     */
    private void startQuotionServerDataProcess(final LoginInfo loginInfo) {

    	Log.i(TAG, "startQuotionServerDataProcess Begin");
        synchronized (this) {
            this.isStopQuotationServerProcess = false;
        }

        Thread threadLogin = new Thread() {
            public void run() {
                // Declared outside the retry loop, so failures keep counting across retries after
                // an exception.
                int timeCount = 0;
                // retry the login loop after an unexpected error
                while (true) {
                    try {

                        // Allows up to four attempts. Each failure adds one to timeCount, and the
                        // fourth failure (timeCount 4 > 3) sends the disconnection broadcast
                        // instead of sleeping another 3000 ms.
                        while (!isStopQuotationServerProcess) {

                            if (onQuotationSeverLogin(loginInfo)) {
                            	Log.i(TAG, "onQuotationSeverLogin Success");
                                break;
                            }

                            timeCount++;
                            Log.i(TAG, "onQuotationSeverLogin Failed Count:" + timeCount);

                            if (timeCount > 3) {
                        		sendDisconnectionMessage();
                                break;
                            }
                            
                            Thread.sleep(3000);
                        }
                        // Any normal exit from the inner loop ends the thread. Only an exception
                        // returns to the outer loop, which retries with no delay.
                        return;

                    } catch (Exception ex) {
                        Log.e(TAG, "threadLogin Error.",ex);
                    }
                }
            }
        };
        threadLogin.start();
        
        Thread threadQuotationSeverDataReceived = new Thread(){
            public void run() {
                Log.i(TAG , "startQuotionServerDataProcess run...");

                try{

                    // Stops when the client no longer uses the quotation server, which also sets
                    // the stop flag for the login thread. It also stops when resetting a lost
                    // quotation connection fails, or on any error; each of these failures sends
                    // the disconnection broadcast.
                    while (!isStopQuotationServerProcess) {
                        
                        // Check use quotation server 
                        if( !mTcpClient.IsUseQuotationServer() ){
                            stopQuotionServerDataProcess();
                            break;
                        }
                        
                        // Check quotation Connection
                        if( mTcpClient.isQuotationConnectionUnavailable() ){
                        	// An unavailable quotation connection is reset instead of read, and
                        	// the loop goes on only when the reset succeeds.
                        	boolean recoverSuccess = mTcpClient.resetQuotationConnection();
                        	if( !recoverSuccess ){
                        		sendDisconnectionMessage();
                        		break;
                        	}
                        }else{
                        	onQuotationSeverDataReceived();
                            Log.i(TAG , "threadQuotationSeverDataReceived() finish");
                        }
                    }

                }catch(ConnectionException ex){
                    TraderLog.w(TAG, "threadQuotationSeverDataReceived ConnectionException.");

                    if (ex.getMessageStringId() == R.string.Kickout) {
                		sendDisconnectionMessage();
                    }else{
                    	sendDisconnectionMessage();
                    }
                }catch(Throwable th){
                    TraderLog.w(TAG, "threadQuotationSeverDataReceived exception.");
                    sendDisconnectionMessage();
                }
                
                Log.i(TAG , "startQuotionServerDataProcess finish.");
            }
        };
        
        threadQuotationSeverDataReceived.start();
        Log.i(TAG, "startQuotionServerDataProcess End.");
    }

    private void stopQuotionServerDataProcess() {
        synchronized (this) {
            this.isStopQuotationServerProcess = true;
        }
    }

    /**
     * The authenticated flag is cleared first, so the result reflects only this attempt. Any
     * exception counts as a failed login.
     */
    private boolean onQuotationSeverLogin(final LoginInfo loginInfo) {
        boolean result = false;
        try {
            QuotationClient client = getAccount().getQuotationClientInfo();
            client.setAuthenticated(false);
            QuotationServerRequest loginRequest = QuotationServerRequest.loginForQuotationServer(loginInfo, client);
            loginRequest.onRequest();
            result = client.isAuthenticated();
        } catch (Exception ex) {
            Log.e(TAG, "onQuotationSeverLogin Error.", ex);
        }
        return result;
    }

    /**
     * Reads one batch from the quotation connection. Matched results wake their signals and
     * BCommand items go to onCommand, while other items are dropped. The quotation heartbeat IO
     * time is updated only when the read does not throw.
     */
    private void onQuotationSeverDataReceived() throws ConnectionException{
        PackageHead head = new PackageHead();

        List<Object> myList = mTcpClient.RecieveData_Q(head);

        Log.d(TAG, "onQuotationSeverDataReceived() Package Size: " + myList.size());

        for (int i = 0; i < myList.size(); i++) {
            Object item = myList.get(i);

            if (item instanceof BResult) {
                final java.util.UUID invokeID = ((BResult) item).getinvokeID();
                if( invokeID != null ){
                    final SignalObject signal = SignalContainer.Default.get(invokeID.toString());
	                if (signal != null) {
	                    synchronized (signal) {
	                        signal.setResultNode(((BResult) item).getResultNode());
	                        signal.notify();
	                        SignalContainer.Default.remove(invokeID.toString());
	                        Log.i("MY_DEBUG", "signal.notify()" + invokeID.toString());
	                        continue;
	                    }
	                }
                }
            } else if (item instanceof BCommand) {
                onCommand((BCommand) item);
            }
        }

        // for Heartbeat IO Time
        QuotationServerRequest.HeartbeatHelper.setLastIOTime();
    }
    
    /**
     * Retries the restart about once a second for up to 1000 * (1 + 29) = 30000 ms. Each try
     * sleeps 1000 ms, starts the client, calls notifyAll_Recover and sends the recover request
     * with the current settings. The first try without an exception ends the loop.
     */
    private void recoverConnectionProcess() {
    	Thread th = new Thread() {
			public void run() {
				long timeStart = System.currentTimeMillis();
				long timeNow = timeStart;

				while (timeNow < timeStart + (1000 * (1 + 29))) {
					try {
						Thread.sleep(1000);

						if (mTcpClient != null) {
							mTcpClient.start();
							mTcpClient.notifyAll_Recover();
							
							CustomerSetting setting = getSettings();
								
							SampleRequest sq = SampleRequest.recoverRequest(setting);
							sq.onRequest();
						}else{
							TraderLog.d("TCP_Recover", "recoverConnectionProcess() mTcpClient == null");
						}

						TraderLog.d("TCP_Recover", "recoverConnection() Thread finish.");
						break;
					} catch (Exception ex) {
						TraderLog.e("TCP_Recover", "recoverConnection", ex);
						// timeNow advances only on failure; that is enough for the loop condition,
						// since a success breaks out.
						timeNow = System.currentTimeMillis();
					}
				}

				// A status other than Normall after the loop marks the client Unavailable, which
				// makes onHeartbeat throw from then on.
				if (mTcpClient.getTcpStatus() != EnumFlags.TcpStatus.Normall) {
                    mTcpClient.setTcpStatus(EnumFlags.TcpStatus.Unavailable);
                    TraderLog.d("TCP_Recover", "recoverConnection RecoverFailed.");
                }else {
					TraderLog.d("TCP_Recover", "recoverConnection Recover Success.");
				}

				TraderLog.d("TCP_Recover", "recoverConnection Thread end");
			}
		};

		th.start();
	}
    
    
    /**
     * Synchronized, so only one recovery is set up at a time. It returns true only after starting
     * a recovery from Normall status in app state 0. When recovery is disabled or the status is
     * not Normall, it broadcasts disconnection and returns false, and in other app states it
     * returns false silently.
     */
    public synchronized boolean recoverConnection() {
    	boolean isRecovering = false;

    	TraderLog.d("TCP_Recover", "checkConnection()");

    	if( !TraderSetting.IS_RecoverEnable() ){
    		TraderLog.d("TCP_Recover", "NOT  NewLoginMode");
    		sendDisconnectionMessage();
    	}else if (AppControl.getAppState() == 0) {

			if (mTcpClient.getTcpStatus() == EnumFlags.TcpStatus.Normall) {

				TraderLog.d("TCP_Recover", "recoverConnection Begin...");
				TraderFunc.sendPublicMessage(10019, "MSG_RECOVERSTART");

				// The client is closed and marked Recovering before the recovery thread starts, so
				// onHeartbeat skips its requests in the meantime.
				mTcpClient.close();
				mTcpClient.setTcpStatus(EnumFlags.TcpStatus.Recovering);

				recoverConnectionProcess();
				// Paired with the notifyAll_Recover call that recoverConnectionProcess makes after
				// restarting the client.
				mTcpClient.wait_Recover();
				
				isRecovering = true;
			} else{
				TraderLog.d("TCP_Recover", "RecoverFailed seedDisconnectionMessage");
				mTcpClient.setTcpStatus(EnumFlags.TcpStatus.Unavailable);
				sendDisconnectionMessage();
			}
		} else{
			isRecovering = false;
		}
    	
        return isRecovering;
    }
    /**
     * Returns quietly while recovering and throws when the client is missing or unavailable.
     * Otherwise it sends a heartbeat unless the helper skips this one, and then handles the
     * quotation server when the client uses it.
     */
    public void onHeartbeat() throws ConnectionException {

    	if (mTcpClient != null && mTcpClient.getTcpStatus() == EnumFlags.TcpStatus.Recovering) {
            return;
        } else if (mTcpClient == null || mTcpClient.getTcpStatus() == EnumFlags.TcpStatus.Unavailable || mTcpClient.isConnectionUnavailable()) {
            throw new ConnectionException("mTcpClient == null || mTcpClient.isConnectionUnavailable() ");
        }

    	
        if( HeartbeatRequest.HeartbeatHelper.trySkipRequest() == true ){
            Log.i(TAG, "onHeartbeat() -- Skip this Heartbeat Request  --");
        }else{
            OutputStream ops = mTcpClient.getOutputStream();
            HeartbeatRequest hRequest = new HeartbeatRequest(ops, null);
            hRequest.onRequest();
        }

        if( mTcpClient.IsUseQuotationServer() ){
            this.QuotationServerTimerRequest();
        }
    }

    /**
     * Does nothing until the quotation client is authenticated, and throws when the quotation
     * connection is unavailable. A changed instrument quote policy array is sent in place of that
     * call's heartbeat and then marked processed.
     */
    private void QuotationServerTimerRequest() throws ConnectionException{
        QuotationClient quotationClientInfo = this.getAccount().getQuotationClientInfo();
        if( quotationClientInfo.isAuthenticated() ){

            if( mTcpClient.isQuotationConnectionUnavailable() ){

                TraderLog.e(TAG, "QuotationServerTimerRequest() Error : this.mTcpClient.isQuotationConnectionUnavailable() == true");
                throw new ConnectionException("this.mTcpClient.isQuotationConnectionUnavailable() == true");
            }

            if( quotationClientInfo.isInstrumentQuotePolicyIDArrayChanged() ){
                QuotationServerRequest qRequest = QuotationServerRequest.createUpdateInstrumentRequest(quotationClientInfo);
                qRequest.onRequest();
                quotationClientInfo.setInstrumentQuotePolicyIDArrayChangeProcessed();
            }else{
                if( QuotationServerRequest.HeartbeatHelper.trySkipRequest() == true ){
                    Log.i(TAG, "QuotationServerTimerRequest() -- Skip this Heartbeat Request  --");
                }else{
                    QuotationServerRequest qRequest = QuotationServerRequest.createQuotationHeartbeatRequest();
                    qRequest.onRequest();
                }
            }
        }else{
            Log.d(TAG, "QuotationServerTimerRequest() QuotationClient is not Authenticated()");
        }
    }

    /**
     * Each QuotationCmd in the list updates quotations, recalculates account funds and broadcasts
     * message 10002 with the quotation action. A command that holds two of them does all of this
     * twice; other item types are only logged.
     */
    private void onCommand(BCommand commend) {

        List<Object> myList = commend.getCmdList();
        for (int i = 0; i < myList.size(); i++) {
            Object item = myList.get(i);

            if (item instanceof QuotationCmd) {
                QuotationCmd qcmd = (QuotationCmd) item;
                ArrayList<Quotation> qList = qcmd.getUpdateQuotes();
                Log.i(TAG, "get Quotation size = " + qList.size());
                this.UpdateQuotation(qList);

                AccountFundHelper.Calculate(mTraderData.getAccount());
                TraderFunc.sendPublicMessage(10002, TraderPreferences.ACTION_NAME_QUOTATION);

            } else {
                Log.w("MY_DEBUG", "unknrown commend");
            }
        }
    }

    /**
     * Time of the last back press that showed the exit toast. Because it starts at 0, the first
     * press always shows the toast.
     */
    private long mExitTime = 0;

    /**
     * A second back press within 2000 ms of the toast exits the app. For example, presses at 5000
     * and 6500 ms exit, while presses at 5000 and 7500 ms only show the toast again. Returns true
     * for the back key and false for any other key.
     */
    public boolean onKeyBackDown(Context context, int keyCode, KeyEvent event) {
        boolean result = true;
        if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if ((System.currentTimeMillis() - mExitTime) > 2000) {
                Toast.makeText(context, R.string.str_for_exit, Toast.LENGTH_LONG).show();
                mExitTime = System.currentTimeMillis();
            } else {
                this.exitApp(context);
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Applies the same list to the account, the quote list and the shared chart cache, in that
     * order.
     */
    public void UpdateQuotation(List<Quotation> quotations) {

        this.mTraderData.getAccount().UpdateQuotation(quotations);
        this.mTraderData.getQuotes().updateQuotation(quotations);
        ChartDataManager.getCache().updateChartQuotations(quotations);
    }

    /**
     * The dialog is built once, with the first activity passed here, and later calls reuse it even
     * for a different activity. Errors are only printed.
     */
    public void showNotifyMsg(Activity activity) {
        try {
            if (mNotifyMsgDialg == null) {

                mNotifyMsgDialg = new MyNotifyMsgDialog();

                mNotifyMsgDialg.createDialog(activity);
            }

            mNotifyMsgDialg.show();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void checkNotifyMsg() {
        if (this.mNotifyMsgDialg != null) {
            this.mNotifyMsgDialg.check();
        }
    }

    /**
     * Closes the client whether or not it is connected, sets the stop flag for the quotation
     * threads and clears BVIManager's default instance. The client object is kept for a later
     * login.
     */
    public void stopConnect() {

        Log.i(TAG, "## stopConnect()");

        if(this.mTcpClient != null) {
            this.mTcpClient.close();
        }
        this.stopQuotionServerDataProcess();
        BVIManager._Def.Clear();
    }

    /**
     * Loads the reference data first when accountBanks is not initialized, then the approved
     * accounts when they are not yet ready. Each request runs on the caller's thread and is
     * followed by UpdateAccountBanks.
     */
    public void GetAccountBanksApproved(AccountBanks accountBanks) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();

        if (accountBanks.isInit() == false) {
            AccountBankReferenceDataRequest request1 = new AccountBankReferenceDataRequest(ops, accountBanks);
            request1.onRequest();
            accountBanks.UpdateAccountBanks();
        }

        if (accountBanks.isBankAccountReady() == false) {
            GetAccountBanksApprovedRequest request2 = new GetAccountBanksApprovedRequest(ops, accountBanks);
            request2.onRequest();
            accountBanks.UpdateAccountBanks();
        }
    }

    public void GetAccountBankReferenceData(AccountBanks accountBanks) throws ConnectionException {
        OutputStream ops = mTcpClient.getOutputStream();

        if (accountBanks.isInit() == false) {
            // An empty country ID asks for the general reference data before any single country is
            // requested.
            accountBanks.setRequestCountryId("");
            AccountBankReferenceDataRequest request1 = new AccountBankReferenceDataRequest(ops, accountBanks);
            request1.onRequest();
            accountBanks.UpdateAccountBanks();
        }

        if (accountBanks.isReferenceDataReady() == false) {
            // Per-country requests are sent only when there are at most two country IDs; with
            // more, no country data is requested here.
            if( accountBanks.getCountryIds().length <= 2){
                for (Country country : accountBanks.Countries.values()) {
                    if (country.get_IsReady() == false ){
                        accountBanks.setRequestCountryId(country.get_Id());
                        AccountBankReferenceDataRequest request2 = new AccountBankReferenceDataRequest(ops, accountBanks);
                        request2.onRequest();
                    }
                }
                accountBanks.UpdateAccountBanks();
            }
        }
    }
    
    /**
     * Requests each given country that is not ready, reusing accountBanks' request country ID for
     * each one, then updates the account banks once.
     */
    public void getAccountBankReferenceDataOfAccountBanks(AccountBanks accountBanks, Country[] Countries) throws ConnectionException{
    	OutputStream ops = mTcpClient.getOutputStream();
    	for (Country country : Countries ){
            if (country.get_IsReady() == false ){
                accountBanks.setRequestCountryId(country.get_Id());
                AccountBankReferenceDataRequest request2 = new AccountBankReferenceDataRequest(ops, accountBanks);
                request2.onRequest();
            }
        }
        accountBanks.UpdateAccountBanks();
    }

    public void UpdatePriceAlertState(PriceAlertController mPriceAlertController) throws ConnectionException {

        PriceAlertRequestInfo requestInfo = mPriceAlertController.getRequestInfo();
        // Nothing is sent when the alert ID string is empty.
        if (requestInfo.getPriceAlertIDs().length() > 0) {
            OutputStream ops = mTcpClient.getOutputStream();
            UpdatePriceAlertStateRequest request = new UpdatePriceAlertStateRequest(ops, requestInfo);
            request.onRequest();
        }
    }

    public void ApplyDelivery(MakeDelivery makeDelivery) throws ConnectionException {
        ApplyDeliveryRequest request = new ApplyDeliveryRequest(mTcpClient.getOutputStream(), makeDelivery);
        request.onRequest();
    }

    public void GetDeliveryAddress(MakeDelivery makeDelivery) throws ConnectionException {
        GetDeliveryAddress request = new GetDeliveryAddress(mTcpClient.getOutputStream(), makeDelivery);
        request.onRequest();
    }

    public void InstalmentPayoff(InstalmentPayoffInfo info) throws ConnectionException {
        InstalmentPayoff request = new InstalmentPayoff(mTcpClient.getOutputStream(), info);
        request.onRequest();
    }

    public void GetInstrumentIcons(Instrument instrumnet) throws ConnectionException {
        SampleRequest sq = SampleRequest.GetInstrumentIconActionRequest(getAccount(), instrumnet);
        sq.onRequest();
    }

    public void ResetAlertLevelAsync(final UUID accountID) {
    	Thread thread = new Thread() {
            public void run() {
                try {
                    SampleRequest sq = SampleRequest.ResetAlertLevelRequest(accountID);
                    sq.onRequest();
                } catch (Exception ex) {
                    Log.e(TAG, "ResetAlertLevelAsync", ex);
                }
            }
        };

        thread.start();
    }

    /**
     * Sends only the logout request; endLogout must follow to clear the data and close the
     * connection.
     */
    public void startLogout(final Context context) throws ConnectionException{

        Log.i(TAG, "## logOut(final Context context) Start");

        OutputStream ops = mTcpClient.getOutputStream();
        LogOutRequest logRequest = new LogOutRequest(ops, new BMessage());
        logRequest.onRequest();

        Log.i("TraderloginOut", "loginOut Success");
    }

    /**
     * Session data is cleared before the connection and quotation threads are stopped.
     */
    public void endLogout() {

        Log.i(TAG, "## endLogout()");
        this.mTraderData.clearDataForLogout();
        this.stopConnect();

    }

    /**
     * Synchronized, so only the first call made while the app state is 0 moves it to state 3,
     * stops the connection and opens AlertReLoginActivity. Later calls do nothing.
     */
    public void onDisconnection(Context context) {

        synchronized (this) {
            if (AppControl.getAppState() == 0) {
                AppControl.setAppState(3);
                
                TraderApplication.getTrader().stopConnect();
                
                Intent it = new Intent(context, AlertReLoginActivity.class);
                context.startActivity(it);
            
                Log.d(TAG, " startRelogin () end");
            }
        }
    }
    
    /**
     * Unlike onDisconnection, this sets state 3 unconditionally and returns to LoginActivity with
     * the activities above it cleared.
     */
    public void loginOutForSetting(Context context){
    	Log.i(TAG, "## loginOutForSetting(Context context)  Start");

        AppControl.setAppState(3);
        this.stopConnect();

        Intent intent = new Intent(TraderApplication.getTrader().mAppContext, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
        
    }
    
    public void loginOutForActionTimeout(final Context currentContext){
    	loginOutForActionTimeout(currentContext, TraderEnums.LogoutTypes.LogoutForActionTimeout);
    }
    
    /**
     * Runs once per timeout cycle. The message manager's process state must be 0 and is set to 1,
     * and the logout thread sets it to 2 after success. App state 3 means a relogin is already
     * pending, so the method returns with the process state left at 1.
     */
    public void loginOutForActionTimeout(final Context currentContext, final TraderEnums.LogoutTypes logoutTypes){
    	try{
	    	
	    	if( this.getTraderData().getMessageManager().getProcessStateForLastUserActionTime() == 0 ) {
		    	this.getTraderData().getMessageManager().setProcessStateForLastUserActionTime(1);

		    	
		    	final Trader trader = this;
		    	
		        synchronized (this) {
		            if (AppControl.getAppState() == 3){
		            	Log.i(TAG, "## loginOutForActionTimeout setAppState == APP_PENGING_RELOGIN, do nothing and return");
		            	
		            	return;
		            }
		            AppControl.setAppState(3);
		            Log.i(TAG, "## loginOutForActionTimeout setAppState APP_PENGING_RELOGIN");
		        }
		    	
		    	// The logout request and stopConnect run on a separate thread. A failure there is
		    	// only logged and leaves the process state at 1.
		    	Runnable loginOutForActionTimeoutRunnable = new Runnable(){

					@Override
					public void run() {
						try{
	                        Log.i(TAG, "## logOut(final Context context) Start");
	
	                        OutputStream ops = mTcpClient.getOutputStream();
	                        LogOutRequest logRequest = new LogOutRequest(ops, new BMessage());
	                        logRequest.onRequest();
	
	                        Log.i(TAG, "loginOutForActionTimeoutRunnable Success");
	
	                        Log.i(TAG, "## endLogout()");

	                        trader.stopConnect();

				            trader.getTraderData().getMessageManager().setProcessStateForLastUserActionTime(2);
				            Log.i(TAG, "## loginOutForActionTimeoutRunnable() MSG_LOGOUT" );
		                }catch (Exception ex) {
				            Log.e("Trader", "## loginOutForActionTimeoutRunnable() MSG_LOGOUTFAILED", ex);
		                }
					}
		        };
		        
		        Thread th = new Thread( loginOutForActionTimeoutRunnable);
		        th.start();
		        // Falls back to the application context when no context is given.
		        final Context context;
		        if( currentContext == null ){
		        	context = mAppContext;
		        }else{
		        	context = currentContext;
		        }

				// The UI step runs at once on the caller's thread, without waiting for the logout
				// thread. A background timeout shows a dialog offering sign-in or exit, and any
				// other type opens AlertReLoginActivity with IsLogoutForTimeout set.
				if( logoutTypes == TraderEnums.LogoutTypes.LogoutForBackgroundTimeout ){
                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getText(R.string.Prompt_TraderIdleTimeout));

                    final Context context1 = context;
                    builder.setPositiveButton(R.string.login_label_signin,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent intent = new Intent(mAppContext, LoginActivity.class);
                                    // LoginActivity receives the logout type as a string extra.
                                    intent.putExtra("LogoutTypes", logoutTypes.toString());
                                    context1.startActivity(intent);

                                    // The current screen is finished after LoginActivity starts,
                                    // for either activity type.
                                    if( context1 instanceof FragmentActivity){
                                        ((FragmentActivity)context1).finish();
                                    }else if( context1 instanceof Activity){
                                        ((Activity)context1).finish();
                                    }
                                    Log.d(TAG, " loginOutForActionTimeout start LoginActivity");
                                }
                            });

                    builder.setNegativeButton(R.string.Exit, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            final Context context1 = context;
                            exitApp(context1);
                        }
                    });
                    AlertDialog dialog = builder.create();
                    dialog.show();
				}else{
	                Intent it = new Intent(context, AlertReLoginActivity.class);
	                it.putExtra("IsLogoutForTimeout", true);
	                context.startActivity(it);
	                Log.d(TAG, " loginOutForActionTimeout () end");
				}
	    	}else{
	    		Log.i(TAG, "## loginOutForActionTimeout setAppState == APP_PENGING_RELOGIN, do nothing and return");
	    	}
	    	}catch(Exception ex){
	    		Log.e(TAG, " loginOutForActionTimeout () Error", ex);
	    	}
    }
    
    /**
     * Sets app state 1, stops the connection, and starts MainActivity with KeyFlag 0 and
     * FLAG_ACTIVITY_CLEAR_TOP. It then ends the process with System.exit(0) right after the start
     * call.
     */
    public void exitApp(Context context) {

        Log.i(TAG, "## exitApp(Context context)  Start");

        AppControl.setAppState(1);
        this.stopConnect();

        Intent intent = new Intent(context, MainActivity.class);
        Bundle extras = new Bundle();
        extras.putInt("KeyFlag", 0);
        intent.putExtras(extras);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);

        System.exit(0);
    }


    /**
     * Notification dialog whose text comes from the message queue; pressing OK clears the work
     * messages.
     */
    private class MyNotifyMsgDialog extends MyDialog {
        @Override
        public String getMsg() {
            return Trader.this.mTraderData.getMsgQueue().getMsg();
        }

        @Override
        public void onOkClick() {
            // Remove Msg;
            Trader.this.mTraderData.getMsgQueue().clearWorkMsg();
        }

        @Override
        public void show() {
            super.show();
            TraderLog.i("Trader.ShowNotifyDialog", "MyNotifyMsgDialog.show()");
        }
    }
}
