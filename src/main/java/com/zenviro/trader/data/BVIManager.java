/*
 * Keeps one login session per counterparty id in a shared map, runs a background keeper thread
 * that starts or drops those sessions, and places each order through a session on its own worker
 * thread. An order path first makes sure a session exists, which also starts the keeper if its
 * stop flag is set. Each keeper pass starts unstarted sessions, removes timed-out ones, waits up
 * to 3000 ms and refreshes the quotation watchword when needed. Placing runs quote negotiation if
 * required, converts the instruction into a transaction, waits for the session login, sends the
 * counterparty request and reports progress through handler messages. Clear stops every session
 * and the keeper. The map is guarded by its own monitor, the stop flag by the instance monitor,
 * and a separate object carries wake-ups between threads.
 */
package com.zenviro.trader.data;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.util.Log;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.request.CounterPartyServerRequest;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.PlacingInstruction;
import com.zenviro.trader.message.QuotationClient;
import com.zenviro.trader.message.QuoteAnswer;
import com.zenviro.trader.message.QuoteInfo;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.tcp.TcpClient;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

@SuppressLint("UseSparseArrays")
public class BVIManager {
	/**
	 * Shared instance; the order paths below reach the map through it rather than through this.
	 */
	public final static BVIManager _Def = new BVIManager();
	
	private final String TAG = "BVIManager";

	/**
	 * Sessions keyed by counterparty id; every read and write locks the map itself, and the keeper
	 * holds that lock while it walks the entries.
	 */
	private final HashMap<Integer,CounterPartyLoginInfo> _infos = new HashMap<Integer,CounterPartyLoginInfo>();
	
	/**
	 * 取得平仓方信息
	 ***/
	public CounterPartyLoginInfo getCounterPartyLoginInfo(InstrumentMarket.CounterParty counterParty){
		synchronized (_infos) {
			// Returns null when no session is registered for the id, and callers create one on
			// null.
			return (_infos.containsKey(counterParty.Id))?_infos.get(counterParty.Id):null;
		}
	}
	
	/**
	 * Puts a new session under the counterparty id, unless another thread has registered one
	 * since the caller looked, which is then returned. It then wakes the keeper so the session is
	 * started without waiting out the 3000 ms pause.
	 */
	public CounterPartyLoginInfo createCounterPartyLoginInfo(InstrumentMarket.CounterParty counterParty){
		synchronized (_infos){
			if (_infos.containsKey(counterParty.Id)) {
				return _infos.get(counterParty.Id);
			}
			CounterPartyLoginInfo info = new CounterPartyLoginInfo();
			info.setCounterPartyId(counterParty.Id);
			_infos.put(counterParty.Id, info);
			notifyAll_infosSingel();		
			return info;
		}	
	}
	
	/**
	 * Removes, then stops, under the map lock; an unknown id does nothing. The lock is reentrant,
	 * so the keeper can call this while it already holds it.
	 */
	public void stopAndRemoveCounterPartyLoginInfo(int counterPartyId){
		synchronized (_infos) {
			if(_infos.containsKey(counterPartyId)){
				CounterPartyLoginInfo info = _infos.remove(counterPartyId);
				info.stop();
			}
		}
	}
	
	public Collection<CounterPartyLoginInfo> getCounterPartyLoginInfos(){
		synchronized (_infos){
			// Hands out the map's live values view, not a copy, so later puts and removes show
			// through it after the lock is released.
			return _infos.values();
		}	
	}
	
	/***
	 * 准备即将提交BVI平仓委托
	 **/
	public void prepareForMakeBVIOrder(MakeOrder order){
		try{
			Log.i(TAG, "prepareForMakeBVIOrder Begin");
			Instrument instrument = order.getInstrument();
			// Only instruments with a positive counterparty id go through a session; others make
			// this a no-op. Any exception is printed and swallowed, so a failure here never stops
			// order entry.
			if(instrument != null && instrument.getCounterPartyId() > 0){	
				Log.i(TAG, "prepareForMakeBVIOrder start...");
				final InstrumentMarket.CounterParty counterParty = instrument.getCounterParty();
				CounterPartyLoginInfo counterPartyLoginInfo = _Def.getCounterPartyLoginInfo(counterParty);
				if(counterPartyLoginInfo == null){
					counterPartyLoginInfo = _Def.createCounterPartyLoginInfo(counterParty);
					TraderLog.d(TAG,"placeForBVI() counterPartyLoginInfo Create");
					// A new session may find the keeper stopped, so it is started here if needed.
					checkCounterPartyServerState();
				}
			}
			Log.i(TAG, "prepareForMakeBVIOrder End.");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/***
	 * 完成提交BVI平仓委托后的处理
	 ***/
	private void onFinishMakeBVIOrder(MakeOrder order){
		try{
			Log.i(TAG, "onPlaceFinish Begin");
			Instrument instrument = order.getInstrument();
			if(instrument != null && instrument.getCounterPartyId() > 0){	
				Log.i(TAG, "onPlaceFinish start...");
				final InstrumentMarket.CounterParty counterParty = instrument.getCounterParty();
				CounterPartyLoginInfo counterPartyLoginInfo = _Def.getCounterPartyLoginInfo(counterParty);
				// No session means it was removed, for example after a login timeout, so there is
				// nothing to tell.
				if(counterPartyLoginInfo != null){
					counterPartyLoginInfo.onPlaceFinish();
				}
			}
			Log.i(TAG, "onPlaceFinish End.");
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	/*** 
	 * 代表平仓线程Keeper的控制变量
	 ***/
	private boolean isBGProcessStoped = true;
	/**
	 * Starts the keeper only while the stop flag is set. The flag starts true and is cleared
	 * inside startCounterPartyProcess under this same monitor, so two racing callers start a
	 * single thread.
	 */
	private void checkCounterPartyServerState(){
		synchronized (this) {
			if(!isBGProcessStoped) return;
			startCounterPartyProcess(TraderApplication.getTrader().getTcpClient());
		}
	}
	
	public void Clear(){
		stopBGProcess();
	}
	/**
	 * 停止代表BVI下单线程和登录
	 */	
	private void stopBGProcess(){
		Log.d(TAG,"stopBGProcess Begin");
		// Holding both monitors keeps a session from being added, or the keeper from being
		// restarted, halfway through the shutdown.
		synchronized (_infos) {
		synchronized (this) {
			// A copy is walked, because info.stop() removes its own entry from _infos.
			for(final CounterPartyLoginInfo info : new ArrayList<CounterPartyLoginInfo>(_infos.values())){
				info.stop();
			}
			_infos.clear();
			// Setting the flag and waking the waiter lets the keeper finish its current pass and
			// leave its loop instead of sleeping out the 3000 ms.
			isBGProcessStoped = true;
			notifyAll_infosSingel();
		}
		}
		Log.d(TAG,"stopBGProcess End");
	}
	
	
	/**
	 * 启动代表BVI下单线程和进行登录的处理
	 */
	private void startCounterPartyProcess(final TcpClient tcpClient){
		Log.i(TAG,"startCounterPartyProcess Begin");
		synchronized (this) {
			// Cleared before the thread exists, so its first loop check passes.
			isBGProcessStoped = false;
		}
		final Thread threadCounterPartyKeeper = new Thread(){
			@Override
			public void run() {
				while (!isBGProcessStoped) {
					try {
						runKeepProcess(tcpClient);
					} catch (Throwable e) {
						Log.e(TAG, "threadCounterPartyKeeper runKeepProcess Error.", e);
					}
				}
			}
		};
		threadCounterPartyKeeper.start();
	}
	private void runKeepProcess(TcpClient tcpClient) throws  ConnectionException,Exception{
		Log.d(TAG,"runKeepProcess begin...");
		synchronized (_infos) {
			// Timed-out ids are collected and removed after the loop, because removing from the
			// HashMap while walking its values view would throw ConcurrentModificationException.
			List<Integer> removeIds = new ArrayList<Integer>();
			for (CounterPartyLoginInfo counterPartyLoginInfo : _infos.values()) {
				try {
					// A timed-out session is dropped rather than restarted; the next order for
					// that counterparty creates a fresh one.
					if (counterPartyLoginInfo.isConnectStateTimeOut()) {						
						removeIds.add(counterPartyLoginInfo.getCounterPartyId());
						Log.d(TAG, "removeIds " + counterPartyLoginInfo.getCounterPartyId());
					} else {
						if (!counterPartyLoginInfo.isStarted()) {
							counterPartyLoginInfo.start(tcpClient);
						}
					}
				} catch (Exception e) {
					// One session's failure is logged without skipping the rest.
					Log.e(TAG, "threadLogin Error.", e);
				}
			}
			for (Integer counterPartyId : removeIds) {				
				stopAndRemoveCounterPartyLoginInfo(counterPartyId);				
			}
		}		
		// The wait comes after the map lock is released, so createCounterPartyLoginInfo can add a
		// session and wake the keeper early.
		wait_infosSingel();		
		// check update watchword
		final QuotationClient quotationClient = TraderApplication.getTrader().getAccount().getQuotationClientInfo();
		// The watchword refresh runs at most once per keeper pass, and only when the quotation
		// client reports that it is needed.
		if(quotationClient != null && quotationClient.isNeedGetWatchWord()){
			SampleRequest request = SampleRequest.GetWatchWorldsRequest(quotationClient);
			request.onRequest(); 	
		}
		
		Log.d(TAG,"runKeepProcess Run end");
	}
	
	public void submitNewOrderForBVI(final MakeOrder newOrder,final Handler handle){
		Thread thread=new Thread(){
			@Override
			public void run() {	
				try {		
					placeForBVI();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			private void placeForBVI() throws Exception{
				final TcpClient tcpClient = TraderApplication.getTrader().getTcpClient();
				final String timeStringFormat  = TraderApplication.getTrader().getAccount().getSettings().getTimeOptionFormat(false);
				String timeString;
				final Instrument instrument = newOrder.getInstrument();						
				try{
					InstrumentMarket.CounterParty counterParty = null;										
					// Without a counterparty id the order cannot be routed: message 4 is sent, and
					// the ConnectionException carries the place-failed text to the catch below.
					if(instrument.getCounterPartyId() > 0){
						counterParty = instrument.getCounterParty();	
					}else {
						TraderLog.d(TAG,"placeForBVI() back for counterParty = null");
						handle.sendMessage(handle.obtainMessage(4));
						throw new ConnectionException("counterParty = null", R.string.counterparty_placeFailed);
					}
					TraderLog.d(TAG,"placeForBVI() counterPartyLoginInfo Init...");
					CounterPartyLoginInfo counterPartyLoginInfo = _Def.getCounterPartyLoginInfo(counterParty);
					if(counterPartyLoginInfo == null){
						counterPartyLoginInfo = _Def.createCounterPartyLoginInfo(counterParty);
						TraderLog.d(TAG,"placeForBVI() counterPartyLoginInfo Create");
						checkCounterPartyServerState();
					}	
					TraderLog.d(TAG,"placeForBVI() check counterPartyLoginInfo start");
					// The placing thread starts the session itself rather than waiting for the
					// keeper's next pass.
					if(!counterPartyLoginInfo.isStarted()){
						counterPartyLoginInfo.start(tcpClient);
					}
					counterPartyLoginInfo.preparePlace();
					
					TraderLog.d(TAG,"placeForBVI()  Create PlacingInstruction... ");
					final PlacingInstruction placeInfo = newOrder.createPlacingInstruction(true);						
					if(newOrder.checkIsQuoteRequired()){
						newOrder.getCommitOrder().addShowMessage(TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeStringFormat),
								TraderFunc.getResString(R.string.PlacingConfirmation_InQuoting));
						handle.sendMessage(handle.obtainMessage(4));
						
						QuoteAnswer answer = TraderApplication.getTrader().getTraderData().getAccount().getQuoteAnswer();
						// The shared answer is reset before the request, so a state left by an
						// earlier quote is not read as this one's reply.
						answer.setQuoteState(QuoteAnswer.QUOTE_NULL);
						QuoteInfo quoteInfo = new QuoteInfo();
						quoteInfo.setQuote(newOrder);
						TraderApplication.getTrader().doQuoteRequest(quoteInfo);
						
						// QuoteTimeout is multiplied by 1000 before it reaches waitAnswer; for
						// example 30 gives 30000.
						try { answer.waitAnswer(quoteInfo.QuoteTimeout * 1000); } catch (InterruptedException e) { e.printStackTrace(); }
						// Still QUOTE_NULL after the wait means no reply came; the state is marked
						// QUOTE_TIMEOUT before failing.
						if(answer.getQuoteState() == QuoteAnswer.QUOTE_NULL){
							answer.setQuoteState(QuoteAnswer.QUOTE_TIMEOUT);
							throw new ConnectionException("TimeOut",R.string.PlacingConfirmation_QuoteRequestTimeout);
						}
						// With the shortcut, QUOTE_OK or QUOTE_BACK is accepted at once. Without
						// it, only QUOTE_BACK moves on; message 7 is then sent and the thread
						// waits with no timeout for a second state. QUOTE_OK places, QUOTE_CANCEL
						// reports cancellation, and anything else reports an out-of-date price.
						if(newOrder.isDQShortCutEnable()){
							if(answer.getQuoteState() != QuoteAnswer.QUOTE_OK &&
									answer.getQuoteState() != QuoteAnswer.QUOTE_BACK){
								throw new ConnectionException("cancled",R.string.TransactionError_PriceIsOutOfDate);
							}else{
								newOrder.getCommitOrder().setFromQuoteAnswer(answer);
							}
						}else{
							if(answer.getQuoteState() != QuoteAnswer.QUOTE_BACK){
								throw new ConnectionException("cancled",R.string.TransactionError_PriceIsOutOfDate);
							}else{
								newOrder.getCommitOrder().setFromQuoteAnswer(answer);
								handle.sendMessage(handle.obtainMessage(7));
								try { answer.waitAnswer(); } catch (InterruptedException e) {}
								if(answer.getQuoteState()  != QuoteAnswer.QUOTE_OK){
									if(answer.getQuoteState() == QuoteAnswer.QUOTE_CANCEL){
										throw new ConnectionException("cancled",R.string.CanceledPhaseTitle);
									}else{
										throw new ConnectionException("priceChange",R.string.TransactionError_PriceIsOutOfDate);
									}
								}else{
									newOrder.getCommitOrder().setFromQuoteAnswer(answer);
								}
							}
						}	
					}


					timeString = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeStringFormat);			
					// A pair close fills the instruction from the order and shows each
					// confirmation line; otherwise it is filled from the commit order and shows
					// one line.
					if(newOrder.closeOrders.isPairClose()){
						placeInfo.setPlace(newOrder, false);
						ArrayList<String>arrayList= newOrder.getSubmitConfirmMsgArrays();
						for(int i=0;i<arrayList.size();i++){
							newOrder.getCommitOrder().addShowMessage(timeString,arrayList.get(i));
						}
						handle.sendMessage(handle.obtainMessage(4));
					}else{
						placeInfo.setPlace(newOrder.getCommitOrder());
						newOrder.getCommitOrder().addShowMessage(timeString,newOrder.getSubmitConfirmMsg(false));
					}
					handle.sendMessage(handle.obtainMessage(4));
							
					TraderLog.d(TAG,"placeForBVI()  CounterPartyServerRequest ... ");			
					SampleRequest request = SampleRequest.ConvertPlaceToTransactionRequest(placeInfo);					
					if(newOrder.isDQ()){
						// For DQ orders, message 9 is queued 120000 ms (two minutes) after the
						// request is made.
						handle.sendMessageDelayed(handle.obtainMessage(9), 120000L);
					}
					request.onRequest();
					
					TraderLog.d(TAG,"placeForBVI()  ConvertPlaceToTransactionRequest Finish ");
					// Empty converted XML means the conversion gave no transaction, so nothing is
					// sent to the counterparty.
					if(!MyStringHelper.isNullOrEmpty(placeInfo.getConvertedPlaceToTransactionXml())){
						TraderLog.d(TAG,"placeForBVI()  CounterParty login start... ");
						if(!counterPartyLoginInfo.isLogined()){
							// Polls the login once a second, up to 20 times, so about 20 s. On
							// failure the session is stopped and removed so a later order gets a
							// new one, and the plain Exception lands in the generic catch.
							int seleepCount = 20;
							while(!counterPartyLoginInfo.isLogined() && seleepCount > 0){
								Thread.sleep(1000);
								seleepCount--;
							}
							if(!counterPartyLoginInfo.isLogined()){
								timeString = TraderFunc.getTime (TimeHelper.getServerTimeInstance(), timeStringFormat);
								newOrder.getCommitOrder().addShowMessage(timeString,TraderFunc.getResString(R.string.counterparty_placeFailed));
								newOrder.getCommitOrder().setResultState(true, true);
								counterPartyLoginInfo.stop();
								stopAndRemoveCounterPartyLoginInfo(counterParty.getId());
								throw new Exception("!counterPartyLoginInfo.isLogined()");							
							}
						}
						CounterPartyServerRequest counterPartyTransactionRequest = CounterPartyServerRequest.PlaceForCounterTraderRequest(counterPartyLoginInfo,placeInfo);
						counterPartyTransactionRequest.onRequest();
												
						// The first flag of setResultState is true only for DQ orders at this
						// step.
						if(!newOrder.isDQ()){
							newOrder.getCommitOrder().setResultState(false, true);
						}else{
							newOrder.getCommitOrder().setResultState(true, true);
						}
						handle.sendMessage(handle.obtainMessage(4));						
						newOrder.getCommitOrder().setResult(placeInfo);
						handle.sendMessage(handle.obtainMessage(4));	
						//轮询订单最后成交的信息
						newOrder.getCommitOrder().checkPlaceOrderStateFinished(placeInfo,handle);
						Log.d(TAG, "submitNewOrder PlaceForCounterTrader finish");
					}else{
						TraderLog.e(TAG, "placeForBVI()  ConvertPlaceToTransactionRequest Transaction is Null ");
						timeString = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeStringFormat);
						newOrder.getCommitOrder().addShowMessage(timeString,TraderFunc.getResString(R.string.counterparty_placeFailed));
						handle.sendMessage(handle.obtainMessage(4));						
					}					
					Log.d(TAG, "submitNewOrder on submit finish");	
				}catch(ConnectionException e1){
					// A positive message id picks the specific text; zero or less falls back to
					// the retry message.
					int resID = e1.getMessageStringId();
					timeString = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeStringFormat);
					if(resID > 0){
						newOrder.getCommitOrder().addShowMessage(timeString,TraderFunc.getResString(resID));
					}else{
						newOrder.getCommitOrder().addShowMessage(timeString,TraderFunc.getResString(R.string.CommunicationErrorPlsRetry));
					}
					Log.e(TAG, "submitNewOrder error!");
					e1.printStackTrace();	
				}catch(Exception ex){
					timeString = TraderFunc.getTime(TimeHelper.getServerTimeInstance(), timeStringFormat);
					newOrder.getCommitOrder().addShowMessage(timeString,TraderFunc.getResString(R.string.TransactionError_TransactionNotExists));
					Log.e(TAG, "submitNewOrder error!",ex);
				}				
				// Runs after every outcome, success or failure, and overrides any earlier
				// setResultState. It then tells the session that placing is done.
				newOrder.getCommitOrder().setResultState(false, true);
				newOrder.getPlacingInstruction().updateNotifyMsg();
				handle.sendMessage(handle.obtainMessage(4));
				
				_Def.onFinishMakeBVIOrder(newOrder);
			}
		};
		
		// Order state 0 moves to 1 under the order's own lock, so repeated submits start only one
		// thread per order; any other state makes the call a no-op.
		synchronized (newOrder) {
			if(newOrder.getOrderState() == 0){
				newOrder.setOrderState(1);
				thread.start();
			}
		}				
	}	
	
	
	/******
	 * 线程同步
	 ******/
	private final Object _infosChangeSingel = new Object();
	
	/**
	 * Blocks up to 3000 ms. A notify sent while nobody waits is lost, so this timeout bounds how
	 * late the keeper notices changes. Interruptions are printed and swallowed.
	 */
	public void wait_infosSingel(){
		try{
			Log.d(TAG,"wait_infosSingel");
			synchronized (_infosChangeSingel) {
				_infosChangeSingel.wait(3000);				
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * Wakes every thread blocked in wait_infosSingel; the create and stop paths call it while the
	 * map is locked.
	 */
	public void notifyAll_infosSingel(){
		try{
			Log.d(TAG,"notifyAll_infosSingel");
			synchronized (_infosChangeSingel) {
				_infosChangeSingel.notifyAll();
			}
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

}
