/*
 * Wraps an entry from the current account's selectable-instrument settings with an extra flag
 * marking it as chosen for a change-to selection. Instances are built either by copying an
 * existing entry or from an instrument, whose group, code and selection state come from the
 * matching entry in the account settings. The static helpers all read the account held by the
 * application's trader data; getIsActiveInAccount decides whether an instrument is in use by
 * scanning the account's positions, orders and inventories, and getRequsetShow builds on it to
 * decide visibility.
 */
package com.zenviro.trader.data;

import android.util.Log;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PendingInventory;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.message.SelectableItem;
import com.zenviro.trader.message.WorkingOrder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class InstrumentSelectableItem extends SelectableItem {
	private static final String TAG = "InstrumentSymbol";
	private boolean isSelectedForChangeTo = false;

	public InstrumentSelectableItem(SelectableItem selectableItem) {
		super();
		copyFromSelectableItem(selectableItem);
	}

	public InstrumentSelectableItem(Instrument ins) {
		super();
		this.Id = UUID.fromString(ins.Id.toString());
		this.Name = ins.Description;
		// Precondition: the instrument must appear in the account's selectable instruments, since
		// getInstrumentItem returns null otherwise and reading its Group then throws.
		SelectableItem item = getInstrumentItem(Id);
		this.Group = item.Group;
		this.Code = item.Code;
		isSelectedForChangeTo = item.IsSelected;
	}

	/**
	 * Copies field references only; the change-to flag is not copied, so the copy constructor
	 * leaves it false.
	 */
	public void copyFromSelectableItem(SelectableItem o) {
		Id = o.Id;
		Name = o.Name;
		Group = o.Group;
		IsRequired = o.IsRequired;
		IsSelected = o.IsSelected;
		Code = o.Code;
		Sequence = o.Sequence;
	}

	public boolean isSelectForChangeTo() {
		return isSelectedForChangeTo;
	}

	public void setSelectForChangeTo(boolean isSelectForChangeTo) {
		isSelectedForChangeTo = isSelectForChangeTo;
	}

	/**
	 * Keeps the change-to flag in step whenever the base selection changes.
	 */
	@Override
	public void SetIsSelect(boolean value) {
		super.SetIsSelect(value);
		isSelectedForChangeTo = value;
	}

	public boolean getIsActive() {
		return getIsActiveInAccount(this.Id);
	}

	/**
	 * Once account settings are prepared only active instruments are shown; before that, required
	 * ones are shown as well.
	 */
	public boolean getRequsetShow(boolean isAccountSettingPrepared) {
		if (isAccountSettingPrepared) {
			return getIsActive();
		} else {
			return getIsRequired() || getIsActive();
		}
	}

	/*
	 * ---------------------------Static methods---------------------------------
	 */
	public static String getInstrumentName(UUID id) {
		String ret = "";
		Account account = TraderApplication.getTrader().getTraderData().getAccount();
		ArrayList<SelectableItem> list = account.Settings.SelectableInstruments;

		// The loop does not stop on a match, so with duplicate ids the last entry's name wins; no
		// match returns the empty string.
		for (int i = 0; i < list.size(); i++) {
			SelectableItem item = list.get(i);
			if (item.Id.equals(id)) {
				ret = item.Name;
			}
		}
		return ret;
	}

	/**
	 * Returns the first entry with the given id, or null after logging when none matches.
	 */
	public static SelectableItem getInstrumentItem(UUID id) {
		SelectableItem ret = null;
		Account account = TraderApplication.getTrader().getTraderData().getAccount();
		ArrayList<SelectableItem> list = account.Settings.SelectableInstruments;
		for (int i = 0; i < list.size(); i++) {
			SelectableItem item = list.get(i);
			if (item.Id.equals(id)) {
				ret = item;
				break;
			}
		}
		if (ret == null) {
			Log.e(TAG, "getInstrumentItem UUID = " + id.toString() + " failed");
		}
		return ret;
	}

	public static String[] getGroupsNames() {
		Account account = TraderApplication.getTrader().getTraderData().getAccount();
		ArrayList<ArrayList<SelectableItem>> group = account.Settings.getInstrumentGroup();
		String[] ret = new String[group.size()];

		for (int i = 0; i < group.size(); i++) {
			ArrayList<SelectableItem> list = group.get(i);
			// An empty group gets the literal text "null" so the array keeps one slot per group
			// index.
			if (list.isEmpty()) {
				ret[i] = "null";
			} else {
				ret[i] = list.get(0).Group;
			}
		}
		return ret;
	}

	public static boolean getIsInAccount(UUID InstrumentId) {
		Account accout = TraderApplication.getTrader().getTraderData().getAccount();
		if (accout.getInstrumentById(InstrumentId) != null)
			return true;
		else
			return false;
	}

	public static boolean getIsActiveInAccount(UUID InstrumentId) {
		boolean ret = false;

		// A null id counts as inactive, as does an instrument the account does not hold.
		if (InstrumentId == null)
			return ret;

		try {
			Account account = TraderApplication.getTrader().getTraderData().getAccount();

			// All scans run while holding the account's monitor, in order open positions, working
			// orders, BO orders, physical, pending and deficit inventories, returning true on the
			// first match; null entries are skipped.
			synchronized (account) {
				if (account.getInstrumentById(InstrumentId) == null)
					return ret;
				if (account.getPositions(InstrumentId).listOpenPositions.size() > 0)
					return true;

				List<WorkingOrder> WorkingOrders = account.WorkingOrders;
				for (int i = 0; i < WorkingOrders.size(); i++) {
					WorkingOrder order = WorkingOrders.get(i);
					if (order != null) {
						if (InstrumentId.equals(order.InstrumentId)) {
							return true;
						}
					}
				}
				Iterator<BOOrder> iterator = account.BOOrders.values().iterator();
				BOOrder tempOrder;
				while (iterator.hasNext()) {
					tempOrder = iterator.next();
					if (tempOrder != null) {
						if (InstrumentId.equals(tempOrder.InstrumentId)) {
							return true;
						}
					}
				}
				Iterator<PhysicalOrder> iterator1 = account.PhysicalInventories.values().iterator();
				PhysicalOrder tempP;
				while (iterator1.hasNext()) {
					tempP = iterator1.next();
					if (tempP != null) {
						if (InstrumentId.equals(tempP.InstrumentId)) {
							return true;
						}
					}
				}
				Iterator<PendingInventory> iterator2 = account.PendingInventories.values().iterator();
				PendingInventory tempPending;
				while (iterator2.hasNext()) {
					tempPending = iterator2.next();
					if (tempPending != null) {
						if (InstrumentId.equals(tempPending.InstrumentId)) {
							return true;
						}
					}
				}
				Iterator<PhysicalOrder> iterator3 = account.DeficitInventories.values().iterator();
				PhysicalOrder tempDe;
				while (iterator3.hasNext()) {
					tempDe = iterator3.next();
					if (tempDe != null) {
						if (InstrumentId.equals(tempDe.InstrumentId)) {
							return true;
						}
					}
				}
			}
		} catch (Exception e) {
			// Any exception during the scan, such as a missing account, is reported as inactive.
			return false;
		}

		return ret;
	}
}
