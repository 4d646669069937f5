/*
 * Collects pop-up notices for working orders that are not spot trades and have reached the Placed,
 * Executed or Canceled phase, keeping at most one entry per order id. addWorkMsg inserts or
 * replaces entries. addPendClear records an order's id and phase so that clearPending, run at the
 * start of getMsg, can drop a matching entry. Text is built lazily in getMsg from the order as it
 * stands at that moment, not as it stood when queued. clearPending locks the pending list before
 * the work list.
 */
package com.zenviro.trader.data;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.message.WorkingOrder;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class MsgQueue {

	public static enum MsgElementType {
		WorkOrderPhaseChange, WorkOrderCancelStateChange,
	}

	public class MsgElement {
		private final UUID workID;
		/**
		 * Phase captured at construction; only clearPending reads it, to match a pending snapshot
		 * against a queued entry.
		 */
		private final TraderEnums.Phase Phase;
		private final MsgElementType type;
		/**
		 * getMsg includes only elements whose flag is false.
		 */
		private boolean hasShow;

		public MsgElement(WorkingOrder wo, MsgElementType type) {
			this.workID = wo.Id;
			this.Phase = wo._Phase;
			this.type = type;
			this.hasShow = false;
		}

		public MsgElement(WorkingOrder wo) {
			this(wo, MsgElementType.WorkOrderPhaseChange);
		}


		/**
		 * Looks the order up again by id, so the text reflects its current state. Any exception
		 * during the lookup or the text building is logged and "" is returned, which getMsg then
		 * skips.
		 */
		public String getMessage() {
			String ret = "";
			try {
				WorkingOrder order = TraderApplication.getTrader().getAccount().getWorkingOrderById(workID);
				if(type == MsgElementType.WorkOrderPhaseChange) {
					ret = order.getPlaceWorkResult();
				} else  {
					ret = order.Code + ":" + TraderFunc.getResString(R.string.TransactionError_TransactionCannotBeCanceled);
				}
			} catch (Exception e) {
				TraderLog.e("MsgQueue", e);
			}

			return ret;
		}
	}

	private boolean IsEnable;
	private final List<MsgElement> mWorkMsgQueue;
	private final List<MsgElement> mPendingClearQueue;

	public MsgQueue() {
		super();
		this.IsEnable = true;
		this.mWorkMsgQueue = new ArrayList<MsgElement>();
		this.mPendingClearQueue = new ArrayList<MsgElement>();
	}

	public synchronized boolean isEnable() {
		return IsEnable;
	}

	public synchronized void setIsEnable(boolean isEnable) {
		IsEnable = isEnable;
	}

	/**
	 * If an entry with the same id already exists, it is replaced in place, keeping its position
	 * in the queue; otherwise the new entry is appended. Because of the early return, the debug
	 * log is written only on append.
	 */
	public void addWorkMsg(WorkingOrder updateOrder, MsgElementType type) {
		if(isNotifyOrder(updateOrder)) {
			synchronized (mWorkMsgQueue) {

				for (int i = 0; i < mWorkMsgQueue.size(); i++) {
					MsgElement e = mWorkMsgQueue.get(i);
					if (e.workID.equals(updateOrder.Id)) {
						MsgElement e1 = new MsgElement(updateOrder,type);
						mWorkMsgQueue.set(i,e1);
						return;
					}
				}
				MsgElement e = new MsgElement(updateOrder, type);
				mWorkMsgQueue.add(e);
			}
			TraderLog.d("MsgQueue", "addWorkMsg()");
		}
	}

	/**
	 * A null order, or any exception thrown while reading the type or phase, yields false, so the
	 * order is silently not queued.
	 */
	private boolean isNotifyOrder(WorkingOrder updateOrder) {
		boolean ret = false;
		if (updateOrder != null) {
			try {
				if (updateOrder.getOrderType() != TraderEnums.OrderType.SpotTrade) {
					if ((updateOrder.getPhase() == TraderEnums.Phase.Executed) || (updateOrder.getPhase() == TraderEnums.Phase.Canceled) || (updateOrder.getPhase() == TraderEnums.Phase.Placed)) {
						ret = true;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}

	/**
	 * Removes only the first match. That is enough because addWorkMsg never lets two entries share
	 * an id.
	 */
	public void clearWorkMsg(WorkingOrder clear) {

		synchronized (mWorkMsgQueue) {
			for (int i = 0; i < mWorkMsgQueue.size(); i++) {
				MsgElement e = mWorkMsgQueue.get(i);
				if (e.workID.equals(clear.Id)) {
					mWorkMsgQueue.remove(i);
					break;
				}
			}
		}
	}

	public void clearWorkMsg(UUID id) {

		synchronized (mWorkMsgQueue) {
			for (int i = 0; i < mWorkMsgQueue.size(); i++) {
				MsgElement e = mWorkMsgQueue.get(i);
				if (e.workID.equals(id)) {
					mWorkMsgQueue.remove(i);
					break;
				}
			}
		}
	}

	/**
	 * Adds a snapshot only to the pending list. Nothing is removed until clearPending runs.
	 */
	public void addPendClear(WorkingOrder pendClear) {
		if (pendClear != null) {
			synchronized (mPendingClearQueue) {
				MsgElement e = new MsgElement(pendClear);
				mPendingClearQueue.add(e);
			}
		}
	}

	public void clearWorkMsg() {
		synchronized (mWorkMsgQueue) {
			mWorkMsgQueue.clear();
		}
	}

	/**
	 * Removes at most one work entry per call, returning after the first id-and-phase match.
	 * Pending snapshots are never removed from their own list. Example: pending [A/Executed] and
	 * queued [A/Placed] removes nothing, because the phases differ.
	 */
	public void clearPending() {
		synchronized (mPendingClearQueue) {
		synchronized (mWorkMsgQueue) {
			for (int j = 0; j < mPendingClearQueue.size(); j++) {
				MsgElement eClear = mPendingClearQueue.get(j);
				for (int k = 0; k < mWorkMsgQueue.size(); k++) {
					MsgElement e = mWorkMsgQueue.get(k);
					if (e.workID.equals(eClear.workID)
							&& e.Phase == eClear.Phase) {
						mWorkMsgQueue.remove(k);
						return;
					}
				}
			}

		}
		}
	}

	/**
	 * Returns null when disabled or when no unshown entry yields non-empty text. Otherwise each
	 * message is followed by " \n", so messages "X" and "Y" give "X \nY \n".
	 */
	public String getMsg() {
		String ret = null;
		if (!this.isEnable()) {
			return ret;
		}

		clearPending();

		synchronized (mWorkMsgQueue) {
			ret = "";
			boolean isNewMsg = false;
			for (int i = 0; i < mWorkMsgQueue.size(); i++) {
				MsgElement e = mWorkMsgQueue.get(i);

				if (e.hasShow == false) {
					String msgString = e.getMessage();
					if (!MyStringHelper.isNullOrEmpty(msgString)) {
						isNewMsg = true;
						ret += e.getMessage() + " \n";
					}
				}
			}
			if (isNewMsg) {
				TraderLog.d("MsgQueue", "getMsg()" + ret);
			} else {
				TraderLog.d("MsgQueue", "getMsg() = null" + ret);
				ret = null;
			}
		}

		return ret;

	}

}
