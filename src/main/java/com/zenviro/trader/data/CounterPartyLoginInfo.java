/*
 * Keeps the session to one counterparty server. start launches two threads. A worker opens or
 * reuses the TCP connection for the counterparty and logs in, with up to three tries. A receiver
 * runs while started and connected, reads packets and hands each BResult to the SignalObject
 * waiting on its invoke id. Connection and login flags live in ConnectState and are read and
 * written under that object's monitor, while the started flag is guarded by this instance. Both
 * failure paths end in stopBGProcess: login never succeeding, and the receiver throwing.
 * stopBGProcess clears the started flag so the receiver loop exits, and it closes the connection.
 * preparePlace and onPlaceFinish bracket a placing operation so the 30-second timeout cannot
 * expire while one is running.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.SignalContainer;
import com.zenviro.trader.com.SignalObject;
import com.zenviro.trader.com.request.CounterPartyServerRequest;
import com.zenviro.trader.com.result.BResult;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.PackageHead;
import com.zenviro.trader.tcp.TcpClient;
import com.zenviro.trader.tcp.TcpConnection;

import java.util.List;
import java.util.UUID;

@SuppressWarnings("ucd")
public class CounterPartyLoginInfo  extends BMessage {
    public static final String TAG = "CounterPartyLoginInfo";
    /**
     * Mutable connection status; every access from the outer class holds this object's monitor.
     */
    static class ConnectState {
        static final long ConnectStateTimeOut = 30*1000;

        boolean isConnected;
        boolean isLogined;
        int count;
        long lastTime;
        boolean isPlaceing;

        ConnectState(){
            isConnected = false;
            isLogined = false;
            count = 0;
            lastTime = System.currentTimeMillis();
            isPlaceing = false;
        }

        /**
         * True only when no placing is in progress and more than 30000 ms have passed since
         * lastTime. For example, lastTime at 0 and a check at 31000 gives true, but gives false if
         * isPlaceing is set.
         */
        boolean isTimeOut(){
            return !isPlaceing && (System.currentTimeMillis() - lastTime) > ConnectStateTimeOut;
        }
    }

    private int CounterPartyId ;
    private String SessionId = "" ;
    private final ConnectState mConnectState;
    private boolean isStarted ;

    public CounterPartyLoginInfo() {
        mConnectState = new ConnectState();
        isStarted = false;
    }


    public boolean isConnected(){
        synchronized (mConnectState) {
            return mConnectState.isConnected;
        }
    }

    public boolean isLogined(){
        synchronized (mConnectState) {
            return mConnectState.isLogined;
        }
    }

    /**
     * Refreshing lastTime restarts the 30-second window checked by isTimeOut.
     */
    public void updateConnectState(){
        synchronized (mConnectState) {
            mConnectState.lastTime = System.currentTimeMillis();
            Log.d(TAG, "mConnectState.lastTime = " +  mConnectState.lastTime);
        }
    }

    public boolean isConnectStateTimeOut(){
        synchronized (mConnectState) {
            return mConnectState.isTimeOut();
        }
    }

    /**
     * Fails once the state has already timed out. Otherwise it refreshes lastTime and marks a
     * placing in progress, which keeps isTimeOut false until onPlaceFinish clears the mark.
     */
    public boolean preparePlace(){
        synchronized (mConnectState) {
            if (!mConnectState.isTimeOut()){
                mConnectState.lastTime = System.currentTimeMillis();
                mConnectState.isPlaceing = true;
                return true;
            }
            return false;
        }
    }

    /**
     * After a successful preparePlace, the isPlaceing flag keeps isTimeOut false, so the check
     * passes and the flag is cleared with a fresh lastTime. Called when already timed out and not
     * placing, it changes nothing.
     */
    public void onPlaceFinish(){
        synchronized (mConnectState) {
            if (!mConnectState.isTimeOut()){
                mConnectState.lastTime = System.currentTimeMillis();
                mConnectState.isPlaceing = false;
            }
        }
    }



    public int getCounterPartyId() {
        return CounterPartyId;
    }

    public void setCounterPartyId(int counterPartyId) {
        this.CounterPartyId = counterPartyId;
    }

    public String getSessionId() {
        return SessionId;
    }

    public void setSessionId(String sessionId) {
        SessionId = sessionId;
    }

    /**
     * Resolves the counterparty by the stored id through the account from getAccount(), so the id
     * must be set before start.
     */
    public InstrumentMarket.CounterParty getCounterParty(){
        return getAccount().getCounterParty(getCounterPartyId());
    }

    public boolean isStarted(){
        synchronized (this){
            return isStarted;
        }
    }

    public void stop(){
        stopBGProcess();
    }

    public void start(TcpClient tcpClient){
        startBGProcess(tcpClient);
    }

    /**
     * Held on this so stops from the receiver, the login worker or an outside caller run one at a
     * time.
     */
    private void stopBGProcess(){
        synchronized (this) {
            Log.i(TAG, "Session = " + getSessionId() + " stopBGProcess start...");

            // Clearing the flag first makes the receiver loop leave at its next isStarted check.
            isStarted = false;
            BVIManager._Def.stopAndRemoveCounterPartyLoginInfo(this.getCounterPartyId());

            // The connection is removed from the application's TcpClient, which need not be the
            // one passed to start. It is closed only if one was registered for this counterparty.
            TcpConnection tcpConnection = TraderApplication.getTrader().getTcpClient()
                    .removeTcpConnection(this.getCounterParty());
            if (tcpConnection != null){
                tcpConnection.close();
            }
            Log.i(TAG, "stopBGProcess end");
        }
    }
    private void startBGProcess(TcpClient tcpClient) {
        // Set before either thread starts so the receiver's first isStarted check sees true.
        synchronized (this) {
            isStarted = true;
        }
        final TcpClient tcpClient0 = tcpClient;
        // Runs connection setup and login. An exception escaping it is only logged; the stop on
        // failure happens inside backPrepareProcess.
        Thread threadBackProcess = new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "thread threadBackProcess run...");
                try {
                    backPrepareProcess(tcpClient0);
                }catch(Exception e){
                    TraderLog.w(TAG, "threadBackProcess exception.");
                    e.printStackTrace();
                }
            }
        };
        threadBackProcess.start();


        final TcpClient tcpClient1 = tcpClient;
        // Polls every 200 ms until the login worker marks the state connected, then performs one
        // read per pass. Any Throwable, including an interrupt during the sleep, stops the whole
        // session.
        Thread threadStartBGReceived = new Thread() {
            @Override
            public void run() {
                Log.i(TAG, "thread StartBGReceived run...");
                try{
                    while(isStarted()) {
                        if (isConnected()) {
                            final InstrumentMarket.CounterParty counterParty = getCounterParty();
                            final TcpConnection tcpConnection = tcpClient1.getTcpConnection(counterParty);
                            onCounterPartySeverReceived(tcpClient1, tcpConnection);
                        }else{
                            Thread.sleep(200);
                            TraderLog.w(TAG, "CounterPartyLoginInfo is not Connected, id=" + getCounterPartyId());
                        }
                    }
                }catch (Throwable e) {
                    TraderLog.w(TAG, "StartBGReceived exception.", e);
                    stopBGProcess();
                }
                Log.i(TAG, "StartBGReceived finish.");
            }
        };
        threadStartBGReceived.start();
    }

    /**
     * Returns true as soon as the login request's onRequest returns without throwing; any
     * exception is logged and gives false.
     */
    private boolean login(){
        boolean ret = false;
        try{
            Account account = TraderApplication.getTrader().getAccount() ;
            QuotationClient qc = account.getQuotationClientInfo();
            CounterPartyServerRequest cspr = CounterPartyServerRequest.loginForCounterPartyServer(this, qc)  ;
            cspr.onRequest();
            ret = true;
        }catch(Exception e){
            Log.e(TAG, "onQuotationSeverLogin Error.", e);
        }
        return ret;
    }

    /**
     * Each of up to three tries reuses the registered connection, preparing it again if it is
     * disconnected, or else creates one. It then records whether the connection is up and attempts
     * login. Login is tried even when the connection reports not connected.
     */
    private void backPrepareProcess(TcpClient tcpClient) throws Exception {
        TcpConnection tcpConnection;
        final int backPrepareTryCount = 3;
        final InstrumentMarket.CounterParty counterParty = getCounterParty() ;
        for(int Count = backPrepareTryCount; Count>0; Count--) {
            try {
                tcpConnection = tcpClient.getTcpConnection(counterParty);
                if (tcpConnection != null) {
                    if (!tcpConnection.isConnected()) {
                        tcpConnection.prepareTcpConnect();
                    }
                } else {
                    tcpConnection = tcpClient.createTcpConnection(counterParty);
                }

                synchronized (mConnectState) {
                    if ( tcpConnection != null ){
                        mConnectState.isConnected = tcpConnection.isConnected() ;
                    } else {
                        mConnectState.isConnected = false;
                    }
                }

                // Success ends the loop at once. A failed or throwing try waits one second, so
                // three failures take about three seconds before the stop below.
                final boolean isLogined = login() ;
                if(isLogined){
                    synchronized (mConnectState){
                        mConnectState.isLogined = true;
                    }
                    break;
                }

            } catch (Exception e) {
                Log.e(TAG, "backPrepareProcess Error.", e);
            }
            Thread.sleep(1000);
        }
        // Without a successful login the session is torn down, which also ends the receiver
        // thread.
        if (!mConnectState.isLogined) {
            stopBGProcess();
        }
    }

    /**
     * Reads one batch of objects. For every BResult whose invokeID has a waiting signal, it
     * hands over the result, wakes the waiter and removes the signal.
     */
    private void onCounterPartySeverReceived(TcpClient mTcpClient, TcpConnection tcpConnection) throws ConnectionException {
        final PackageHead packageHead = new PackageHead() ;
        final List<Object> objects = mTcpClient.RecieveData_C(packageHead, tcpConnection);
        TraderLog.d(TAG, "onCounterPartySeverReceived() Package Size: " + objects.size());
        // Objects that are not BResult, have no invoke id or have no waiting signal are dropped.
        for (int i = 0; i < objects.size(); i++) {
            Object object = objects.get(i);
            if (object instanceof BResult) {
                UUID invokeID = ((BResult) object).getinvokeID();
                if (invokeID != null) {
                    SignalObject signal = SignalContainer.Default.get(invokeID.toString());
                    if (signal != null) {
                        // The result is stored before notify, and both happen while holding the
                        // signal's monitor, as notify requires, so a thread waiting on the signal
                        // finds the result once woken.
                        synchronized (signal) {
                            signal.setResultNode(((BResult)object).getResultNode());
                            signal.notify();
                            SignalContainer.Default.remove(invokeID.toString());
                            Log.i("MY_DEBUG", "signal.notify()" + invokeID.toString());
                        }
                        continue;
                    }
                }
            }
        }
    }

}
