/*
 * Routes app-wide action messages, each an int code plus a string, to the Handlers of registered
 * screens. Each MyMessageManger wraps an Android Handler, keeps its own list of accepted codes and
 * registers in the shared map under a random UUID key. sendPublicMessage walks that map and posts
 * matching codes to each Handler, whose owner then passes them to its callbacks. Codes in the
 * buffer filter (quotations by default) are not sent at once: the latest one per code is held
 * until the once-a-second timer started by resetMessageHandleTimer flushes it. The same timer
 * checks every fifth tick whether the user has been idle past the configured timeout and, if so,
 * broadcasts MSG_USERACTIONTIMEOUT.
 */
package com.zenviro.trader.activity;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.util.TimeHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class BaseMessageManager {
	public final static String TAG = "BaseMessgeManger";

	public static BaseMessageManager newInstance() {
		return new BaseMessageManager();
	}

	/**
	 * Quotation is the one code buffered by default, so a burst of price messages reaches screens
	 * at most once per timer tick instead of once per message.
	 */
	private BaseMessageManager() {
		mAllMessageMangers = new ConcurrentHashMap<String, MyMessageManger>();
		MsgSaveToBufferFilter.add(MessageWhat.MSG_QUOTATION);
	}

	/**
	 * Registered children keyed by each one's UUID. The timer thread iterates this map while UI
	 * code adds and removes entries, which a concurrent map allows without
	 * ConcurrentModificationException.
	 */
	private Map<String, MyMessageManger> mAllMessageMangers = null;

	/**
	 * Implemented by screens that receive messages: supplies the codes to subscribe to and the
	 * callback to run for them.
	 */
	public static interface IMessageReceiver {

		public Integer[] getMyMessageWhats();

		public MyMessagehandlerCallback getMyMessageHandlerCallBack();

	}

	/**
	 * Message codes offset from MSG_BASE, so they run from 10001 to 10020; they serve as
	 * Message.what and as SparseArray keys in the buffer.
	 */
	public static class MessageWhat {

		public static final int MSG_BASE = 10000;
		public static final int MSG_ACCOUNT = MSG_BASE + 1;
		public static final int MSG_QUOTATION = MSG_BASE + 2;
		public static final int MSG_ORDER = MSG_BASE + 3;
		public static final int MSG_WORKING = MSG_BASE + 4;
		public static final int MSG_INSTRUMENTSET = MSG_BASE + 5;
		public static final int MSG_DISCONNECTION = MSG_BASE + 6;

		public static final int MSG_NOTIFY = MSG_BASE + 7;
		public static final int MSG_SETTING = MSG_BASE + 8;
		public static final int MSG_CHATMESSAGE = MSG_BASE + 9;

		public static final int MSG_PRICECHART = MSG_BASE + 10;
		public static final int MSG_FOUND = MSG_BASE + 11;
		public static final int MSG_PRICEALERTHIT = MSG_BASE + 12;
		public static final int MSG_NEEDRELOGIN = MSG_BASE + 13;

		public static final int MSG_PHYSICALORDER = MSG_BASE + 14;
		public static final int MSG_BOORDER = MSG_BASE + 15;
		public static final int MSG_ALERTLEVEL = MSG_BASE + 16;

		public static final int MSG_LOG = MSG_BASE + 17;
		public static final int MSG_AgentSystemData = MSG_BASE + 18;

		public static final int MSG_RECOVERSTART = MSG_BASE + 19;
		
		public static final int MSG_USERACTIONTIMEOUT = MSG_BASE + 20;

	}

	/**
	 * Daemon timer driving MyTimerTask; null before resetMessageHandleTimer and after
	 * canclMessageHandleTimer.
	 */
	private Timer __Timer;
	/**
	 * Codes whose messages are buffered rather than sent straight away; also the order in which
	 * handleMessageInBuffer flushes them.
	 */
	private final List<Integer> MsgSaveToBufferFilter = new ArrayList<Integer>();
	/**
	 * At most one pending message per code; a newer message for the same code replaces the older
	 * one, so only the latest is sent at the next flush.
	 */
	private SparseArray<MessageForSend> messageBuffer = new SparseArray<BaseMessageManager.MessageForSend>();

	// ############ User communication

	private final UserActionRecord userActionRecord = new UserActionRecord();

	/**
	 * Called on user input; pushes back the idle timeout measured by checkLastUserActionTime.
	 */
	public void updateLastUserActionTime() {
		synchronized (userActionRecord) {
			userActionRecord.lastUserActionTime = System.currentTimeMillis();
		}
	}
	
	public int getProcessStateForLastUserActionTime()
	{
		return userActionRecord.processStateForLastUserActionTime;
	}
	
	/**
	 * Any nonzero state suspends the idle check until it is set back to 0 or the timer is reset.
	 */
	public void setProcessStateForLastUserActionTime(int processState) {
		synchronized (userActionRecord) {
			userActionRecord.processStateForLastUserActionTime = processState;
		}
		Log.i(TAG, "## setProcessStateForLastUserActionTime() processState = " + processState);
	}

	/**
	 * Returns false while a nonzero process state is set, otherwise true once the user has been
	 * idle longer than traderIdelTimeout minutes. The timestamp is read under the lock and
	 * compared outside it. Example: a timeout of 15 gives a limit of 900000 ms, so 900001 ms since
	 * the last action returns true and exactly 900000 returns false.
	 */
	boolean checkLastUserActionTime(int traderIdelTimeout) {
		final long timespan;
		synchronized (userActionRecord) {
			if(userActionRecord.processStateForLastUserActionTime != 0)
				return false;
			
			timespan = System.currentTimeMillis() - userActionRecord.lastUserActionTime;
		}

		Log.i(TAG, "checkLastUserActionTime() timespan = " + timespan);
		// timeout is given in minutes
		if (timespan  > traderIdelTimeout * 60000L) {
			Log.i(TAG, "checkLastUserActionTime() == true");
			return true;
		}
		return false;
	}

	// ############ Message handle

	public void Clear() {
		// Cancels the timer, drops every child and empties the buffer filter, so later quotation
		// messages are sent immediately rather than buffered.
		canclMessageHandleTimer();
		mAllMessageMangers.clear();
		MsgSaveToBufferFilter.clear();
	}

	public boolean containsChild(String key) {
		synchronized (mAllMessageMangers) {
			return mAllMessageMangers.containsKey(key);
		}
	}

	/**
	 * Null keys or managers are ignored; an existing key is replaced.
	 */
	public void addChild(String key, MyMessageManger manager) {
		synchronized (mAllMessageMangers) {
			if (key != null && manager != null)
				mAllMessageMangers.put(key, manager);
		}
	}

	public void removeChild(String key) {
		synchronized (mAllMessageMangers) {
			mAllMessageMangers.remove(key);
		}
	}

	/**
	 * Drops children whose Handler is a MyBaseHandler with a garbage-collected owner. Keys are
	 * collected first and removed after the loop; children with any other Handler type are kept.
	 */
	public void removeUnActiveChild() {
		synchronized (this) {
			List<String> toRemove = new ArrayList<String>();
			for (MyMessageManger manger : mAllMessageMangers.values()) {
				if (null == manger) {
					continue;
				}
				try {
					if (null != manger && manger.getOwner() instanceof MyBaseHandler) {

						MyBaseHandler<?> owner = (MyBaseHandler<?>) manger.getOwner();
						if (owner.isFinished())
							toRemove.add(manger.getRegisteredKey());
					}
				} catch (Exception ex) {
					Log.d(TAG, "removeUnActiveChild()", ex);
				}
			}
			for (String key : toRemove) {
				mAllMessageMangers.remove(key);
			}
		}
	}

	/**
	 * Buffered codes are only stored here and go out on the next timer tick. Any other code is
	 * offered at once to every child, and each child posts it only if it subscribed to that code.
	 */
	public void sendPublicMessage(Integer msgWhat, String action) {
		if (MsgSaveToBufferFilter.contains(msgWhat)) {
			synchronized (messageBuffer) {
				MessageForSend msg = new MessageForSend(msgWhat, action, new Date());
				messageBuffer.append(msgWhat, msg);
			}

		} else {
			Log.d("sendActionMessage", " action = " + action);
			for (MyMessageManger manger : mAllMessageMangers.values()) {
				manger.sendActionMessage(msgWhat, action);
			}
		}
	}

	/**
	 * Replaces any running timer so only one flush loop exists, then restarts the idle clock.
	 */
	public void resetMessageHandleTimer() {
		if (__Timer != null) {
			__Timer.cancel();
			__Timer.purge();
			__Timer = null;
		}
		__Timer = new Timer(true);
		Date dateNow = TimeHelper.getServerTimeInstance();
		// align the first run to the next full second
		long timeDelay = 1000 - dateNow.getTime() % 1000;
		// The first run waits for the next whole second of server time, then repeats every 1000
		// ms; e.g. a server time ending in 250 ms gives a delay of 750.
		__Timer.schedule(new MyTimerTask(), timeDelay, 1000);

		Log.d("startMessageHandleTimer", " timeDelay = " + timeDelay);

		// Starting the timer counts as user activity and clears any process state, so the idle
		// check starts from now.
		userActionRecord.reset();
	}

	public void canclMessageHandleTimer() {
		if (__Timer != null) {
			__Timer.cancel();
			__Timer.purge();
			__Timer = null;
		}
	}

	/**
	 * Runs on the timer thread. The buffer lock is held while dispatching, so a message added
	 * meanwhile waits for the next tick instead of being removed unsent.
	 */
	private void handleMessageInBuffer() {
		synchronized (messageBuffer) {
			for (Integer msgWhat : MsgSaveToBufferFilter) {
				MessageForSend msgSend = messageBuffer.get(msgWhat);
				if (msgSend != null) {
					sendPublicMessage(msgSend);
					// Clearing the slot after sending stops the same message from going out again
					// on the next tick.
					messageBuffer.remove(msgWhat);
					if (TraderSetting.IS_DEBUG()) {
						String time = TimeHelper.getServerTimeNowString("yyyy-MM-dd HH:mm:ss.SSS");
						Log.d("handleMessageInBuffer", "Time= " + time + ", action = " + msgSend.getAction());
					}
				}
			}
		}
	}

	/**
	 * Sends a buffered message to every child without checking the buffer filter, under the same
	 * lock as removeUnActiveChild so children are not pruned mid-dispatch.
	 */
	private void sendPublicMessage(MessageForSend msgSend) {
		synchronized (this) {
			Log.d("sendActionMessage", " action = " + msgSend.getAction());
			for (MyMessageManger manger : mAllMessageMangers.values()) {
				manger.sendActionMessage(msgSend.getWhat(), msgSend.getAction());
			}
		}
	}

	/**
	 * Wrapper placed in Message.obj; a null payload becomes the string "NULL", so a newly built
	 * object never holds null.
	 */
	static public class MessageObject {
		private Object messageObj;

		MessageObject(Object messageObj) {
			this.messageObj = messageObj;
			if (messageObj == null) {
				this.messageObj = "NULL";
			}
		}

		public Object getMessageObj() {
			return messageObj;
		}

		public void setMessageObj(Object messageObj) {
			this.messageObj = messageObj;
		}

		public String getLogString() {
			return " messageObj " + messageObj.toString();
		}

	}

	static public interface IHandlerOwner {
		public Handler getBaseHandler();

		public MyMessageManger getMessageManger();

		public boolean addMessagehandlerCallback(MyMessagehandlerCallback callback, Integer... msgWhats);

		public boolean removeMessagehandlerCallback(String key);

		public void handleBaseMessage(Message msg);
	}

	/**
	 * Receiver-side callback; it holds its owner weakly so a registered callback does not keep the
	 * owner alive, and getOwner returns null once the owner is collected.
	 */
	static public abstract class MyMessagehandlerCallback {
		public Object getOwner() {
			return this.mOwner.get();
		}

		public WeakReference<Object> mOwner;
		public String mKey = null;

		public MyMessagehandlerCallback(Object owner, String key) {
			this.mOwner = new WeakReference<Object>(owner);
			this.mKey = key;
		}

		public String getKey() {
			return mKey;
		}

		public abstract void handleMessage(Message msg);
	}

	/**
	 * Forwards each message to its owner's handleBaseMessage and drops it once the owner is
	 * collected; isFinished reports that case, which removeUnActiveChild uses to prune children.
	 */
	static public class MyBaseHandler<T extends IHandlerOwner> extends Handler {

		public WeakReference<T> mOwner;

		public MyBaseHandler(T owner) {
			this.mOwner = new WeakReference<T>(owner);
		}

		@Override
		public void handleMessage(Message msg) {
			IHandlerOwner owner = mOwner.get();
			if (owner != null) {
				owner.handleBaseMessage(msg);
			}
		}

		public boolean isFinished() {
			T owner = mOwner.get();
			if (owner == null)
				return true;

			return false;
		}

	}

	/**
	 * One per receiving screen: pairs a Handler with the codes it accepts and the callbacks that
	 * process them. Broadcasts reach it only after RegisterToMessageManager.
	 */
	public static class MyMessageManger {

		/**
		 * Skips codes already present, so each code appears once in the filter.
		 */
		public void addMessages(Integer... messageWhats) {
			for (Integer msgWhat : messageWhats) {
				if (!mMsgFilter.contains(msgWhat)) {
					mMsgFilter.add(msgWhat);
					Log.d("MyMessageManger", "msgWhat = " + msgWhat);
				}
			}
		}

		/**
		 * Callbacks keyed by the caller's key; adding with an existing key replaces the old
		 * callback.
		 */
		private Map<String, MyMessagehandlerCallback> Callbacks = new ConcurrentHashMap<String, MyMessagehandlerCallback>();
		private List<Integer> mMsgFilter;
		private final Handler Owner;
		private final String RegisteredKey;
		private BaseMessageManager Manager;

		public MyMessageManger(Handler owner) {
			this.mMsgFilter = new ArrayList<Integer>();
			// Binds to the manager held by the application's trader data; registering and
			// unregistering both go there.
			this.Manager = TraderApplication.getTrader().getTraderData().getMessageManager();
			this.Owner = owner;
			// A random key gives every instance its own slot in the parent map.
			this.RegisteredKey = UUID.randomUUID().toString();
		}
		
		/**
		 * Runs each callback in turn; an exception from one is logged and the rest still run.
		 */
		public void handleBaseMessage(Message msg)
		{
			Log.d("MyMessageManger", "handleBaseMessage what = " + msg.what);
			
			for (MyMessagehandlerCallback callback: Callbacks.values()) {
				try
				{
					callback.handleMessage(msg);
				}
				catch(Exception ex)
				{
					Log.d("MyMessageManger", "handleBaseMessage", ex);
				}
			}
		}

		/**
		 * Empties the subscribed codes, after which sendActionMessage posts nothing until
		 * addMessages is called again.
		 */
		public void clear() {
			mMsgFilter.clear();
		}

		/**
		 * Returns true only when the code is subscribed and a message was queued; delivery then
		 * happens on the Handler's looper thread, not the caller's.
		 */
		public boolean sendActionMessage(Integer msgWhat, String action) {
			boolean result = false;

			if (mMsgFilter != null) {
				if (mMsgFilter.contains(msgWhat)) {
					Message msg = Owner.obtainMessage(msgWhat);
					MessageObject messageObject = new MessageObject(action);
					msg.obj = messageObject;
					Owner.sendMessage(msg);
					Log.d("sendActionMessage", " msgWhat = " + msgWhat);
					result = true;
				}
			}
			return result;
		}

		private boolean isRegistered() {
			return Manager.containsChild(RegisteredKey);
		}

		Handler getOwner() {
			return this.Owner;
		}

		public String getRegisteredKey() {
			return RegisteredKey;
		}

		public void UnRegister() {
			if (isRegistered())
				Manager.removeChild(RegisteredKey);
		}

		/**
		 * Checking the parent map first keeps the same manager from being added twice.
		 */
		public void RegisterToMessageManager() {
			if (!isRegistered()) {
				Log.d("BaseFragmentActivity", "#Class=" + this.toString() + "# RegisterMessageAction()");
				Manager.addChild(RegisteredKey, this);
			}
		}
		
		public boolean addMsgCallBack(String key, MyMessagehandlerCallback callback) {
			synchronized (this) {
				boolean result = false;
	
				if (callback != null) {
					Callbacks.put(key, callback);
					Log.d("MyMessageManger", "addMsgCallBack key = " + key);
					result = true;
				}
				return result;
			}
		}

		public void removeMsgCallBack(String key) {
			synchronized (this) {
				if (key != null) {
					if (Callbacks.containsKey(key)) {
						Callbacks.remove(key);
						Log.d("MyMessageManger", "removeMsgCallBack key = " + key);
					}
				}
			}
		}

		/**
		 * Finds the entry whose value equals the callback and removes it through the iterator. It
		 * stops at the first match, so only one entry goes even if the same callback sits under
		 * several keys.
		 */
		public void removeMsgCallBack(MyMessagehandlerCallback callback) {
			synchronized (this) {
				String key = null;
				// Find key
				Iterator<String> iterator = Callbacks.keySet().iterator();
				while (iterator.hasNext()) {
					String tempkey = iterator.next();
					if (Callbacks.get(tempkey).equals(callback)) {
						iterator.remove();
						key = tempkey;
						break;
					}
				}
				// Remove value
				if (key != null) {
					Callbacks.remove(key);
				}
			}

		}

	}

	/**
	 * Runs about once a second on the timer thread. Throwable is caught because an exception
	 * escaping a TimerTask would cancel the whole Timer, which would stop both flushing and idle
	 * checks.
	 */
	private class MyTimerTask extends TimerTask {
		static final long HandBufferMessagePeriod = 1000;

		/**
		 * Tick counter; every fifth tick, about every 5 seconds, triggers the idle check.
		 */
		private long runIndex = 0;

		public void run() {
			try {
				runIndex++;

				handleMessageInBuffer();
				// check for user idle timeout every 5 runs
				if (runIndex % 5 == 0) {
					final int traderIdleTimeout = TraderApplication.getTrader().getSettings().getTraderIdleTimeout();
					// A timeout of 0 or less disables the check. The timeout message is not in the
					// buffer filter, so it goes out at once, and it fires again every fifth tick
					// until the user acts or a nonzero process state is set.
					if (traderIdleTimeout > 0 && checkLastUserActionTime(traderIdleTimeout)) {
						sendPublicMessage(MessageWhat.MSG_USERACTIONTIMEOUT, "MSG_USERACTIONTIMEOUT");
					}
				}
			} catch (Throwable th) {
				Log.e(TAG, "MyTimerTask.Run() run index = " + runIndex, th);
			}
		}
	};

	/**
	 * Holder for one buffered broadcast: code, payload and the time it was queued.
	 */
	public static class MessageForSend {
		private int What;
		private String Action;
		private Date Time;

		public MessageForSend(int what, String action, Date time) {
			this.What = what;
			this.Action = action;
			this.Time = time;
		}

		public int getWhat() {
			return this.What;
		}

		public String getAction() {
			return this.Action;
		}

		public Date getTime() {
			return this.Time;
		}

	}

	/**
	 * Idle bookkeeping; a new or reset record starts as if the user had just acted, with process
	 * state 0.
	 */
	class UserActionRecord{
		long lastUserActionTime;
		int processStateForLastUserActionTime;
		
		UserActionRecord()
		{
			this.lastUserActionTime = System.currentTimeMillis();
			processStateForLastUserActionTime = 0;
		}
		
		void reset()
		{
			this.lastUserActionTime = System.currentTimeMillis();
			processStateForLastUserActionTime = 0;
		}
	}
}
