/*
 * Holds one trading account's state as parsed from XML "Account" messages: identity and
 * organization fields, funds, customer settings, and the lists and maps of instruments, open
 * positions, working orders, quotations, chat messages, physical and pending inventories,
 * binary-option orders, logs and vouchers. parserXml hands the node to the base-class parser, and
 * setValue dispatches each child by name, merging incremental Add, Updated and Removed sections
 * through setLisByXmlNode or setMapByXmlNode and raising private change flags. notifyUpdate, run
 * at the end of every parserXml call, recomputes positions and funds where needed, broadcasts one
 * public message per raised flag and then clears it. Init must run once Settings and Instruments
 * are filled, because it builds the Positions array that updatePositions, setToPositions and
 * getPositions index in the order of Settings.SelectableInstruments. Most mutations lock the
 * Account itself, while several lookups lock only the list they scan.
 */
package com.zenviro.trader.message;

import android.util.Log;
import android.util.SparseArray;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.AccountFundHelper;
import com.zenviro.trader.data.InstrumentSelectableItem;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.PhysicalOrderManager;
import com.zenviro.trader.data.Positions;
import com.zenviro.trader.data.TraderData;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.SortHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Account extends BMessage implements MessagePackable {

    // ==========================================================================
    // 字段的定义开始
    public UUID Id;// 投资者Id
    /**
     * isCustomerUser and isEmployee compare this with CustomerId: equal ids mean the login is the
     * customer, different ids mean an employee acting for the customer.
     */
    public UUID UserId;
    public UUID CustomerId;
    public String OrganizationCode;
    public String OrganizationName;
    public String OrganizationPhone;
    public String Code;
    public String Name;
    public String Remark;
    /**
     * Written from the "AlertLevel" node, which also raises bAlertLevelUpdate and clears the
     * settings' alert-level-checked mark so the new level is evaluated again.
     */
    public int AlertLevel = 0;
    /**
     * isAllowTraderResetAlertLevel allows a reset only while this is below 1, so the default 0
     * permits it and any positive value forbids it.
     */
    public int ForbiddenAlert = 0;
    public BigDecimal RateCommission;
    public BigDecimal RateLevy;
    public String NewAccountRegisterUrl = null;
    /**
     * @brief 授信金额
     */
    public BigDecimal CreditAmount = BigDecimal.ZERO;
    /**
     * 资金信息
     */
    public boolean IsMultiCurrency;
    /**
     * Starts true, so the feature stays enabled unless an "EnablePI" node turns it off.
     */
    public boolean EnablePI = true;
    /**
     * Created on the first "Fund" or "Funds" node and reused afterwards; getCurrency reads its
     * mFund.Id, so currency and margin checks need a fund to have been parsed.
     */
    public AccountFund accountFund;
    public boolean EnableAccountTransfer = false;
    public boolean AllowAddNewPosition = true;
    public boolean IsAutoClose = false;
    public QuotationClient QuotationClientInfo;
    public OrganizationInformation OrganizationInfo;
    /**
     * Bit mask of enabled counterparties; setCounterPartyTypeEnable ORs a counterparty's Id into
     * it, so a mask of 1 with Id 4 becomes 5, and setting the same Id twice leaves it unchanged.
     */
    public int CounterPartiesMask = 0;

    public List<Instrument> Instruments = new ArrayList<Instrument>();// 品种信息列表
    public List<OpenPosition> OpenPositions = new ArrayList<OpenPosition>();// 当前持仓列表
    public List<WorkingOrder> WorkingOrders = new ArrayList<WorkingOrder>();// 当前挂单列表
    public List<Quotation> Quotations = new ArrayList<Quotation>(); // 行情报价列表
    public List<ChatMessage> Messages = new ArrayList<ChatMessage>(); // 公告列表
    public HashMap<UUID, Currency> Currencies = new HashMap<UUID, Currency>(); // 汇率信息列表
    public HashMap<UUID, PriceAlert> PriceAlerts = new HashMap<UUID, PriceAlert>(); //价格提醒列表
    /**
     * Keyed by order id and maintained by setMapByXmlNode; updatePositions places these into the
     * Positions groups next to OpenPositions, and getOpenPositionById falls back to this map and
     * then to DeficitInventories.
     */
    public HashMap<UUID, PhysicalOrder> PhysicalInventories = new HashMap<UUID, PhysicalOrder>();
    /**
     * Receives entries from both "PendingInventories" and "DeliveryRequests" nodes, keyed by
     * request id, so the two sources share one map and one id space.
     */
    public HashMap<UUID, PendingInventory> PendingInventories = new HashMap<UUID, PendingInventory>();
    public HashMap<UUID, PhysicalOrder> DeficitInventories = new HashMap<UUID, PhysicalOrder>();
    public List<DeliveryHoliday> DeliveryHolidays = new ArrayList<DeliveryHoliday>();
    /**
     * Filled from the "BOOrders" node using child elements named "Order"; each such node raises
     * bBOOrderUpdate.
     */
    public HashMap<UUID, BOOrder> BOOrders = new HashMap<UUID, BOOrder>();
    public HashMap<UUID, BOBetType> BOBetTypes = new HashMap<UUID, BOBetType>();
    public List<LogDetail> LogDetails = new ArrayList<LogDetail>();
    public List<Voucher> Vouchers = new ArrayList<Voucher>();
    public String SessionId;
    /**
     * Created on the first "Settings" node; Init, notifyUpdate and the permission checks
     * dereference it, so they rely on the settings having been parsed before they run.
     */
    public CustomerSetting Settings;
    public AccountMarginSetting MarginSetting;// 帐户保证金信息
    public List<InstrumentMarket.CounterParty> CounterParties = new ArrayList<InstrumentMarket.CounterParty>();

    public PasswordValidInfo PasswordInfo = null;
    public VerificationInfo VerificationCode = null;

    // ==========================================================================
    // 字段的定义结束
    private Positions[] mPositionsArray;
    /**
     * Cache from a quotation sequence number to an instrument id, filled lazily by getInstrumentId
     * and emptied only by clear(); 50 is just the initial capacity.
     */
    private SparseArray<UUID> InstrumentIDs = new SparseArray<UUID>(50);

    /**
     * Instruments chosen for display, in display order; updates to it synchronize on the list
     * object itself rather than on the Account.
     */
    private List<InstrumentSelectableItem> mSettingInstruments = new ArrayList<InstrumentSelectableItem>();
    /**
     * Final and parsed in place from "QuoteAnswer" nodes, so every holder of the reference sees
     * later answers.
     */
    private final QuoteAnswer mQuoteAnswer = new QuoteAnswer();

    // 数据变化标志，由 notifyUpdate() 发送通知后复位
    private boolean bInsUpdate = false;
    /**
     * Raised when an instrument is added or removed, or directly by setInstrumentStateChange, but
     * not when an existing instrument is updated in place; notifyUpdate then prunes the selection
     * and resets the physical order manager.
     */
    private boolean bInsReset = false;
    private boolean bOpenUpdate = false;
    private boolean bWorkUpdate = false;
    private boolean bChatMsgUpdate = false;
    /**
     * Raised when an incoming or merged working order is a non-spot order in the Executed,
     * Canceled or Placed phase.
     */
    private boolean bWorkNotify = false;
    private boolean bQuotionUpdate = false;
    /**
     * Raised when an incoming working order belongs to the current placing instruction; it stays
     * raised until notifyUpdate finds a placing instruction to report to.
     */
    private boolean bWrokResultUpdate = false;
    private boolean bSettingUpdate = false;
    private boolean bPriceAlertHit = false;
    private boolean bPhyInvetoryUpdate = false;
    private boolean bPhyPendingUpdate = false;
    private boolean bPhyDeficitUpdate = false;
    private boolean bBOOrderUpdate = false;
    /**
     * Raised by a new CreditAmount; it shares the quotation broadcast so profit and loss views
     * refresh.
     */
    private boolean bNeedRecalcTraderPL = false;
    private boolean bAlertLevelUpdate = false;
    private boolean bLogUpdate = false;

    /**
     * The lock only guards reading a final field; callers receive the live object that later
     * parses overwrite.
     */
    public QuoteAnswer getQuoteAnswer() {
        synchronized (this) {
            return mQuoteAnswer;
        }
    }

    /**
     * Applies the settings' mobile style if one is set, appends a selectable item for every
     * instrument missing from Settings.SelectableInstruments, rebuilds the selected-instrument
     * list, and recreates one empty Positions group per selectable item before updatePositions
     * fills them.
     */
    public void Init() {
        synchronized (this) {
            if (Settings.getMobileStyle() != null) {
                TraderSetting.setTraderMobileStyle(Settings.getMobileStyle());
            }
            // The nested scan is proportional to instruments times selectable items; after it,
            // every instrument id appears in Settings.SelectableInstruments, so setToPositions can
            // find a group for any position on a known instrument.
            for (int i = 0; i < Instruments.size(); i++) {
                boolean isExist = false;
                Instrument ins = Instruments.get(i);
                for (int j = 0; j < Settings.SelectableInstruments.size(); j++) {
                    SelectableItem item = Settings.SelectableInstruments.get(j);
                    if (item.Id.equals(ins.Id)) {
                        isExist = true;
                        break;
                    }
                }
                // A missing instrument gets a placeholder item in group "NewGroup" using its
                // Description as both code and name, and the gap is logged as an error.
                if (!isExist) {
                    SelectableItem item = new SelectableItem();
                    item.Id = ins.Id;
                    item.Group = "NewGroup";
                    item.Code = ins.Description;
                    item.Name = ins.Description;
                    Settings.SelectableInstruments.add(item);
                    Log.e("BMessage", "Instrument  UUID = " + item.Id.toString() + "Not Exist in SelectableItem");
                }
            }
            initSettingInstruments();
            // Index i here matches index i of Settings.SelectableInstruments; setToPositions
            // relies on this, so the array must be rebuilt whenever that list changes, and every
            // group starts empty.
            mPositionsArray = new Positions[Settings.SelectableInstruments.size()];
            for (int i = 0; i < mPositionsArray.length; i++) {
                SelectableItem item = Settings.SelectableInstruments.get(i);
                mPositionsArray[i] = new Positions();
                mPositionsArray[i].mInstrumentID = item.Id;
            }
        }
        // Runs after the lock is released; updatePositions takes the same lock itself and fills
        // the groups just created.
        updatePositions();
    }

    /**
     * With instruments present, every instrument becomes a selected entry in Instruments order and
     * the settings' own selection flags are ignored; with none, it falls back to the selectable
     * items that the settings mark as selected.
     */
    private void initSettingInstruments() {
        if (mSettingInstruments == null) {
            mSettingInstruments = new ArrayList<InstrumentSelectableItem>();
        } else {
            mSettingInstruments.clear();
        }
        if (Instruments.size() > 0) {
            for (int i = 0; i < Instruments.size(); i++) {
                InstrumentSelectableItem ins = new InstrumentSelectableItem(Instruments.get(i));
                ins.IsSelected = true;
                mSettingInstruments.add(ins);
            }
        } else {
            updateInstrumentSelectableItem(true);
        }

    }

    /**
     * Re-runs Init, prunes the selection through the account that the application holds, and asks
     * the setting data to reset its selectable instruments; any exception is logged and swallowed,
     * so the steps that completed before it stay applied.
     */
    public void UpdateSelectableItem() {
        try {
            Init();
            TraderApplication.getTrader().getAccount().updateInstrumentSelectableItem(false);
            if (TraderApplication.getTrader().getTraderData().getmSettingData() != null) {
                TraderApplication.getTrader().getTraderData().getmSettingData().resetSelectableInstruments();
                Log.d("UpdateSelectableItem", "UpdateSelectableItem success");
            }
        } catch (Exception e) {
            Log.e("UpdateSelectableItem", "UpdateSelectableItem", e);
        }
    }

    /**
     * With bySetting true the list is rebuilt from the settings' selectable items that are marked
     * selected; with false it is pruned in place, dropping entries whose instrument no longer
     * exists or whose selectable item is not found, and marking the survivors selected.
     */
    public void updateInstrumentSelectableItem(boolean bySetting) {
        if (bySetting) {
            synchronized (mSettingInstruments) {
                if (mSettingInstruments == null) {
                    mSettingInstruments = new ArrayList<InstrumentSelectableItem>();
                } else {
                    mSettingInstruments.clear();
                }
                for (int i = 0; i < Settings.SelectableInstruments.size(); i++) {
                    InstrumentSelectableItem ins = new InstrumentSelectableItem(Settings.SelectableInstruments.get(i));
                    if (ins.IsSelected) {
                        mSettingInstruments.add(ins);
                    }
                }
            }
        } else {
            synchronized (mSettingInstruments) {
                if (mSettingInstruments != null) {
                    for (int i = 0; i < mSettingInstruments.size(); i++) {
                        UUID id = mSettingInstruments.get(i).Id;
                        if (getInstrumentById(id) == null) {
                            // remove(i--) steps back so the element that slides into slot i is
                            // checked next; removing index 2 of five entries makes the old index 3
                            // the new index 2, which the loop then visits.
                            mSettingInstruments.remove(i--);
                        } else if (getSettings().getSelectableItem(id, true) == null) {
                            mSettingInstruments.remove(i--);
                        } else {
                            mSettingInstruments.get(i).SetIsSelect(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Finds the position's instrument by index in Settings.SelectableInstruments and adds the
     * position to the Positions group at that index, after applying the instrument's default lot
     * decimals; the length check covers items appended after Init built the array.
     */
    private boolean setToPositions(OpenPosition openPositon) {
        // 把openPositon放到mPositionArray中执行。
        boolean result = false;
        for (int index = 0; index < Settings.SelectableInstruments.size(); index++) {
            SelectableItem item = Settings.SelectableInstruments.get(index);
            if (item.Id.equals(openPositon.InstrumentId) && mPositionsArray.length > index) {
                this.setDefLotDecimal(openPositon);
                mPositionsArray[index].setPosition(openPositon);
                result = true;
                Log.d("PositionsGroup", "setToPositions() this.mPositionsArray[index] = " + mPositionsArray[index].getInstrumentName()
                        + " mPositionArray[index].size()= " + mPositionsArray[index].listOpenPositions.size());
                break;
            }
        }
        // A position whose instrument has no selectable item, or whose index lies beyond the
        // array, lands in no group and is only logged.
        if (!result) {
            Log.d("PositionsGroup", "setToPositions() failed openPositon.id = " + openPositon.InstrumentId
                    + " openPositon.instruemntName = " + openPositon.getInstrumentName());
        }
        return result;
    }

    /**
     * Does nothing when the instrument is unknown, leaving the position's lot decimals as parsed.
     */
    private void setDefLotDecimal(OpenPosition openPositon) {

        Instrument ins = getInstrumentById(openPositon.InstrumentId);
        if (ins != null) {
            ins.setDefLotDecimal(openPositon);
        }
    }

    /***
     * 初始化该用户的持有仓位
     */
    public void updatePositions() {
        // Clears every group and then redistributes OpenPositions, PhysicalInventories and
        // DeficitInventories in that order; before Init the array is null and nothing happens.
        // Holding the Account lock keeps parserXml, which takes the same lock, from changing these
        // collections mid-pass.
        synchronized (this) {
            if (mPositionsArray != null) {
                int i = 0;
                for (i = 0; i < mPositionsArray.length; i++) {
                    mPositionsArray[i].listOpenPositions.clear(); //清空。
                }
                OpenPosition openPositon = null;
                for (i = 0; i < this.OpenPositions.size(); i++) {
                    openPositon = OpenPositions.get(i);
                    setToPositions(openPositon);
                }
                for (OpenPosition openPositonTemp : this.PhysicalInventories.values()) {
                    openPositon = openPositonTemp;
                    setToPositions(openPositon);
                }
                for (OpenPosition openPositonTemp : this.DeficitInventories.values()) {
                    openPositon = openPositonTemp;
                    setToPositions(openPositon);
                }
            }
        }
    }

    /**
     * Delegates entirely to the working-order store in the application's trader data.
     */
    public void initWorkOrders() {
        TraderApplication.getTrader().mTraderData.getWorkings().reSetWorkOrder();
    }

    public UUID getId() {
        return Id;
    }

    public UUID getUserId() {
        return UserId;
    }

    public UUID getCustomerId() {
        return CustomerId;
    }

    public AccountFund getAccountFund() {
        return accountFund;
    }

    public String getSession() {
        return SessionId;
    }

    public CustomerSetting getSettings() {
        return Settings;
    }

    /**
     * Gives instruments a Sequence of 0, 1, 2 in selected-list order and then sorts Instruments by
     * their comparator; a selection of B, X, A where X no longer exists yields B=0, A=1 and
     * removes X. Unselected instruments keep their old Sequence, and any throwable stops the pass
     * before the sort.
     */
    public void sortInstruments() {
        int Sequence = 0;
        for (int i = 0; i < mSettingInstruments.size(); i++) {
            try {
                InstrumentSelectableItem item = mSettingInstruments.get(i);
                if (getInstrumentById(item.Id) != null) {
                    getInstrumentById(item.Id).Sequence = Sequence++;
                } else {
                    mSettingInstruments.remove(i--);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                return;
            }
        }
        Collections.sort(Instruments, Instrument.getComparator());
    }

    public List<Instrument> getInstruments() {
        return Instruments;
    }

    /**
     * Returns a new array on each call, but the Instrument objects in it are the same ones the
     * account holds.
     */
    public Instrument[] getCopyInstruments() {
        Instrument[] instrument = new Instrument[0];
        return Instruments.toArray(instrument);
    }

    /**
     * Scans the whole list without stopping early, so with duplicate ids the last match wins;
     * returns null when nothing matches. It locks the Instruments list, not the Account.
     */
    public Instrument getInstrumentById(UUID instrumentId) {

        synchronized (Instruments) {
            Instrument ret = null;
            for (int i = 0; i < Instruments.size(); i++) {
                if (Instruments.get(i).Id.equals(instrumentId)) {
                    ret = Instruments.get(i);
                }
            }
            return ret;
        }
    }

    /**
     * Checks the cache first, then scans Instruments for a matching quotation sequence and caches
     * the first match. A miss is not cached, so an unknown sequence is rescanned on every call and
     * yields null; cached ids persist until clear().
     */
    public UUID getInstrumentId(int sequenceForQuotation) {
        UUID instrumentID = InstrumentIDs.get(sequenceForQuotation);
        if (instrumentID == null) {
            for (int i = 0; i < Instruments.size(); i++) {
                if (Instruments.get(i).getSequenceForQuotation() == sequenceForQuotation) {
                    instrumentID = Instruments.get(i).getId();
                    InstrumentIDs.put(sequenceForQuotation, instrumentID);
                    return instrumentID;
                }
            }
        } else {
            return instrumentID;
        }
        return instrumentID;
    }

    /**
     * OpenPositions is searched first and the first match returned; otherwise the physical map and
     * then the deficit map are consulted, and null comes back when none holds the id.
     */
    public OpenPosition getOpenPositionById(UUID Id) {
        synchronized (this) {
            OpenPosition ret = null;
            for (int i = 0; i < OpenPositions.size(); i++) {
                if (OpenPositions.get(i).Id.equals(Id)) {
                    ret = OpenPositions.get(i);
                    return ret;
                }
            }

            if (PhysicalInventories.containsKey(Id)) {
                ret = PhysicalInventories.get(Id);
            } else if (DeficitInventories.containsKey(Id)) {
                ret = DeficitInventories.get(Id);
            }
            return ret;
        }
    }

    /**
     * The full scan keeps the last match, so a duplicate id resolves to the later order; it locks
     * the WorkingOrders list only.
     */
    public WorkingOrder getWorkingOrderById(UUID Id) {
        synchronized (WorkingOrders) {
            WorkingOrder ret = null;
            for (int i = 0; i < WorkingOrders.size(); i++) {
                if (WorkingOrders.get(i).Id.equals(Id)) {
                    ret = WorkingOrders.get(i);
                }
            }

            return ret;
        }
    }

    /**
     * Each incoming quotation is merged into the existing entry for its instrument or, if there is
     * none, added after initPrivateData, and the merged entry is then pushed to its instrument.
     */
    public void UpdateQuotation(List<Quotation> quotations) {
        synchronized (Quotations) {
            for (int j = 0; j < quotations.size(); j++) {
                Quotation srcQuotation = quotations.get(j);
                Quotation desQuotation = this.getQuotationById(srcQuotation.InstrumentId);
                // getQuotationById creates a blank entry for any known instrument, so a null here
                // means the instrument is unknown; in that case the push below is skipped as well.
                if (desQuotation == null) {
                    srcQuotation.initPrivateData();
                    Quotations.add(srcQuotation);
                } else {
                    desQuotation.updateFrom(srcQuotation);
                }
                if (this.getInstrumentById(srcQuotation.InstrumentId) != null) {
                    this.getInstrumentById(srcQuotation.InstrumentId).updateQuotation(desQuotation);
                }
            }
        }
    }

    /**
     * The scan keeps the last match; when none exists but the instrument is known, a blank
     * quotation with only InstrumentId set is added to Quotations and returned, so this lookup can
     * grow the list. Null is returned only for unknown instruments.
     */
    public Quotation getQuotationById(UUID InstrumentId) {
        Quotation ret = null;
        for (int i = 0; i < Quotations.size(); i++) {
            if (Quotations.get(i).InstrumentId.equals(InstrumentId)) {
                ret = Quotations.get(i);
            }
        }
        if (ret == null) {
            if (getInstrumentById(InstrumentId) != null) {
                ret = new Quotation();
                ret.InstrumentId = InstrumentId;
                Quotations.add(ret);
            }
        }
        return ret;
    }

    public boolean isEnablePI() {
        return EnablePI;
    }

    /**
     * True when the login user is the customer; isEmployee returns the opposite for the same ids.
     */
    public boolean isCustomerUser() {
        return this.getUserId().equals(this.getCustomerId());
    }

    /**
     * Editing bank accounts needs both the settings switch and a customer login; an employee login
     * is refused even when the setting allows it.
     */
    public boolean isAllowEditBankAccount() {
        return this.getSettings().AllowEditBankAccountInTrader && isCustomerUser();

    }

    public List<ChatMessage> getMessages() {
        return Messages;
    }

    /**
     * Keeps the last message with a matching id and locks the Messages list while scanning.
     */
    public ChatMessage getMessageById(UUID Id) {
        ChatMessage ret = null;
        synchronized (Messages) {
            for (int i = 0; i < Messages.size(); i++) {
                if (Messages.get(i).Id.equals(Id)) {
                    ret = Messages.get(i);
                }
            }

            return ret;
        }
    }

    /**
     * Removes only the first message with the id and returns it, or null; this locks the Account
     * rather than the Messages list used by getMessageById.
     */
    public ChatMessage deleteMessageById(UUID Id) {
        ChatMessage ret = null;
        synchronized (this) {
            for (int i = 0; i < Messages.size(); i++) {
                if (Messages.get(i).Id.equals(Id)) {
                    ret = Messages.remove(i);
                    break;
                }
            }

            return ret;
        }
    }

    /**
     * Counts messages whose isRead() is false; an empty list gives 0.
     */
    public int getUnReadMessageCount() {
        int count = 0;
        for (int i = 0; i < this.Messages.size(); i++) {
            ChatMessage chat = Messages.get(i);
            if (!chat.isRead()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the live list, not a copy; the lock is released on return, so a caller iterating it
     * is not protected from concurrent changes.
     */
    public List<InstrumentSelectableItem> getSelectedInstrumentList() {
        synchronized (mSettingInstruments) {
            return mSettingInstruments;
        }
    }

    /**
     * Keeps only the items marked selected, in the caller's order and as the caller's objects,
     * re-sequences and sorts the instruments to match, then broadcasts the instrument-set action.
     */
    public void setSettingInstruments(List<InstrumentSelectableItem> list) {
        synchronized (mSettingInstruments) {
            mSettingInstruments.clear();
            for (int i = 0; i < list.size(); i++) {
                InstrumentSelectableItem item = list.get(i);
                if (item.getIsSelected()) {
                    mSettingInstruments.add(item);
                }
            }
            sortInstruments();
            TraderFunc.sendPublicMessage(10005, TraderPreferences.ACTION_NAME_INSTRUMENTSET);
        }
    }

    /**
     * Linear search over the groups built by Init; returns null when no group has the instrument
     * id.
     */
    public Positions getPositions(UUID InstrumentId) {
        Positions positions = null;
        for (int i = 0; i < mPositionsArray.length; i++) {
            if (InstrumentId.equals(mPositionsArray[i].mInstrumentID)) {
                positions = mPositionsArray[i];
                break;
            }
        }
        return positions;
    }

    /**
     * Removes only the first element whose Id matches the given object's Id, in the list for its
     * type; DeliveryHoliday and any other type are accepted and ignored, and no lock is taken
     * here.
     */
    public void delete(Object item) {
        if (item != null) {
            if (item instanceof Instrument) {
                Instrument ins = (Instrument) item;
                for (int i = 0; i < Instruments.size(); i++) {
                    if (Instruments.get(i).Id.equals(ins.Id)) {
                        Instruments.remove(i);
                        break;
                    }
                }
            } else if (item instanceof OpenPosition) {
                OpenPosition open = (OpenPosition) item;
                for (int i = 0; i < OpenPositions.size(); i++) {
                    if (OpenPositions.get(i).Id.equals(open.Id)) {
                        OpenPositions.remove(i);
                        break;
                    }
                }
            } else if (item instanceof WorkingOrder) {
                WorkingOrder work = (WorkingOrder) item;
                for (int i = 0; i < WorkingOrders.size(); i++) {
                    if (WorkingOrders.get(i).Id.equals(work.Id)) {
                        WorkingOrders.remove(i);
                        break;
                    }
                }
            } else if (item instanceof ChatMessage) {
                ChatMessage msg = (ChatMessage) item;
                for (int i = 0; i < Messages.size(); i++) {
                    if (Messages.get(i).Id.equals(msg.Id)) {
                        Messages.remove(i);
                        break;
                    }
                }
            } else if (item instanceof DeliveryHoliday) {

            }
        }
    }

    public Positions[] getPositionArray() {
        return mPositionsArray != null ? mPositionsArray : new Positions[0];
    }

    /**
     * True only for non-spot orders in the Executed, Canceled or Placed phase; null input or an
     * exception from the getters yields false.
     */
    private boolean isNotifyOrder(WorkingOrder updateOrder) {
        boolean ret = false;
        try {
            if (updateOrder != null) {
                if (updateOrder.getOrderType() != TraderEnums.OrderType.SpotTrade) {
                    if ((updateOrder.getPhase() == TraderEnums.Phase.Executed)
                            || (updateOrder.getPhase() == TraderEnums.Phase.Canceled)
                            || (updateOrder.getPhase() == TraderEnums.Phase.Placed)) {
                        ret = true;
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Reads the placing instruction of the current new-order draft in trader data; null when there
     * is no draft.
     */
    private PlacingInstruction getPlacingInstruction() {
        MakeOrder makeOrder = TraderApplication.getTrader().getTraderData().getNewOrder();
        return makeOrder != null ? makeOrder.getPlacingInstruction() : null;
    }

    /**
     * Matches either the order's Id or its TransactionId against the ids of the placed orders, so
     * if the instruction placed order P and the server reports an order whose TransactionId is P,
     * the result is true.
     */
    private boolean isResultOrder(WorkingOrder updateOrder) {
        PlacingInstruction mPlacingInstruction = getPlacingInstruction();
        if (mPlacingInstruction != null) {
            if (mPlacingInstruction.PlaceOrders != null) {
                for (int i = 0; i < mPlacingInstruction.PlaceOrders.size(); i++) {
                    UUID id = mPlacingInstruction.PlaceOrders.get(i).Id;
                    if (id.equals(updateOrder.Id) || id.equals(updateOrder.TransactionId)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Runs under the Account lock at the end of parserXml. Each flag is cleared only after its
     * work and broadcast, and the blocks run in a fixed order so the instrument selection is
     * settled before positions, funds and quotations are refreshed.
     */
    public void notifyUpdate() {
        synchronized (this) {
            if (bInsReset) {
                // When the settings ask for a full selectable-item refresh, this pruning and
                // broadcast are skipped because the block below re-runs Init through
                // UpdateSelectableItem.
                if (!this.getSettings().isNeedNotifySelectableItemUpdate()) {
                    this.updateInstrumentSelectableItem(false);
                    TraderFunc.sendPublicMessage(10005, TraderPreferences.ACTION_NAME_INSTRUMENTSET);
                }
                // Only accounts holding a physical-category instrument reset the physical order
                // manager on an instrument change.
                if (this.hasInstruemnt(TraderEnums.InstrumentCategory.Physical)) {
                    PhysicalOrderManager physicalOrderManager = TraderApplication.getTrader().getTraderData().getPhysicalOrderManager();
                    physicalOrderManager.onResetInstrument();
                }
                bInsReset = false;
                Log.d("BMessage", "bInsReset");
            }

            if (this.getSettings().isNeedNotifySelectableItemUpdate()) {
                this.UpdateSelectableItem();
                this.getSettings().setNeedNotifySelectableItemUpdate(false);
                Log.d("SettingData", "this.getSettings().isNeedNotifySelectableItemUpdate()");
            }

            // Positions and funds are recomputed before the broadcast so receivers read current
            // values; a failure is logged and the message is still sent.
            if (bOpenUpdate) {
                try {
                    this.updatePositions();
                    AccountFundHelper.Calculate(this);
                } catch (Exception e) {
                    Log.e("BMessage", "bOpenUpdate", e);
                }
                TraderFunc.sendPublicMessage(10003, TraderPreferences.ACTION_NAME_ORDER);
                bOpenUpdate = false;
                Log.d("BMessage", "bOpenUpdate");
            }
            if (bWorkUpdate) {
                TraderFunc.sendPublicMessage(10004, TraderPreferences.ACTION_NAME_WORKING);
                bWorkUpdate = false;
            }
            if (bWorkNotify) {
                TraderFunc.sendPublicMessage(10007, TraderPreferences.ACTION_NAME_NOTIFY);
                bWorkNotify = false;
                Log.d("BMessage", "bWorkNotify");
            }

            // Any of the three flags triggers one quotation broadcast; instrument changes also
            // mark the quote store updated first.
            if (bQuotionUpdate || bInsUpdate || bNeedRecalcTraderPL == true) {
                if (bInsUpdate) {
                    TraderApplication.getTrader().mTraderData.getQuotes().setUpdated(true);
                }
                TraderFunc.sendPublicMessage(10002, TraderPreferences.ACTION_NAME_QUOTATION);
                bQuotionUpdate = false;
                bInsUpdate = false;
                bNeedRecalcTraderPL = false;
                Log.d("BMessage", "bQuotionUpdate");
            }

            // The flag is cleared only when a placing instruction exists, so a result that arrives
            // early is reported on a later call once one exists.
            if (bWrokResultUpdate && getPlacingInstruction() != null) {
                getPlacingInstruction().notifyPlaceResult();
                bWrokResultUpdate = false;
                Log.d("MY_TEST", "bWrokResultUpdate");
            }

            if (bSettingUpdate) {
                TraderFunc.sendPublicMessage(10008, TraderPreferences.ACTION_NAME_SETTING);
                bSettingUpdate = false;
            }

            if (bChatMsgUpdate) {
                TraderFunc.sendPublicMessage(10009, TraderPreferences.ACTION_NAME_CHATMESSAGE);
                bChatMsgUpdate = false;
            }

            if (bPriceAlertHit) {
                Log.d("checkPriceAlertStatus", "bPriceAlertHit send ACTION_NAME_PRICEALERTHIT");
                TraderFunc.sendPublicMessage(10012, TraderPreferences.ACTION_NAME_PRICEALERTHIT);
                bPriceAlertHit = false;
            }
            // Physical, deficit and pending changes also rebuild positions, since inventories are
            // placed into the Positions groups, and then one shared broadcast goes out.
            if (bPhyDeficitUpdate || bPhyInvetoryUpdate || bPhyPendingUpdate) {
                try {
                    this.updatePositions();
                    AccountFundHelper.Calculate(this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                TraderFunc.sendPublicMessage(10014, TraderPreferences.ACTION_NAME_PHYSICALORDER);

                if (bPhyDeficitUpdate) {
                    bPhyDeficitUpdate = false;
                }
                if (bPhyInvetoryUpdate) {
                    bPhyInvetoryUpdate = false;
                }
                if (bPhyPendingUpdate) {
                    bPhyPendingUpdate = false;
                }
            }

            if (bBOOrderUpdate) {
                TraderFunc.sendPublicMessage(10015, TraderPreferences.ACTION_NAME_BOORDER);
                bBOOrderUpdate = false;
                Log.d("MY_TEST", "bPhyDeficitUpdate " + TraderPreferences.ACTION_NAME_BOORDER);
            }
            if (bAlertLevelUpdate) {
                TraderFunc.sendPublicMessage(10016, TraderPreferences.ACTION_NAME_ALERTLEVEL);
                bAlertLevelUpdate = false;
            }
            if(bLogUpdate)
            {
                TraderFunc.sendPublicMessage(10017, TraderPreferences.ACTION_NAME_LOGUPDATE);
                bLogUpdate = false;
            }
        }
    }

    /**
     * Dispatches a child node by name and returns false for names it does not handle; a few names
     * are compared case-insensitively. List and map nodes are merged incrementally, and each
     * raises the flag that notifyUpdate later turns into a broadcast.
     */
    @Override
    public boolean setValue(Node item) {
        String nodeName = item.getNodeName();
        boolean ret = true;
        if (nodeName.equals("Id")) {
            this.Id = MyDom.parseUUID(item);
        } else if (nodeName.equals("Code")) {
            this.Code = MyDom.getString(item);
        } else if (nodeName.equals("Fund") || nodeName.equals("Funds")) {
            if (this.accountFund == null) {
                this.accountFund = new AccountFund();
            }
            accountFund.parserXml(item);
            bQuotionUpdate = true;
        } else if (nodeName.equals("Name")) {
            this.Name = MyDom.getString((item));
        } else if (nodeName.equals("Remark")) {
            this.Remark = MyDom.getString(item);
        } else if (nodeName.equals("CreditAmount")) {
            this.CreditAmount = MyDom.parseBigDecimal(item);
            bNeedRecalcTraderPL = true;
        } else if (nodeName.equals("Instruments")) {
            setLisByXmlNode(item, new Instrument());
            bInsUpdate = true;
        } else if (nodeName.equals("OpenPositions")) {
            // Positions and working orders are re-sorted after each merge, so appended entries
            // take their sorted place.
            setLisByXmlNode(item, new OpenPosition());
            SortHelper.sortOrderList(OpenPositions);
            bOpenUpdate = true;
        } else if (nodeName.equals("WorkingOrders")) {
            setLisByXmlNode(item, new WorkingOrder());
            SortHelper.sortOrderList(WorkingOrders);
            bWorkUpdate = true;
        } else if (nodeName.equals("Messages")) {
            setLisByXmlNode(item, new ChatMessage());
            bChatMsgUpdate = true;
        } else if (nodeName.equals("IsMultiCurrency")) {
            this.IsMultiCurrency = MyDom.parseBool(item);
        } else if (nodeName.equals("IsAutoClose")) {
            this.IsAutoClose = MyDom.parseBool(item);
        } else if (nodeName.equals("CounterPartiesMask")) {
            this.CounterPartiesMask = MyDom.parseInteger(item);
        } else if (nodeName.equals("Settings")) {
            if (this.Settings == null) {
                this.Settings = new CustomerSetting();
            }
            this.Settings.parserXml(item);
            bSettingUpdate = true;
        } else if (nodeName.equals("Quotations")) {
            // The merged quotation list is pushed to the trader and funds are recalculated at
            // once; a failure is printed and the quotation flag is still raised.
            setLisByXmlNode(item, new Quotation());
            try {
                TraderApplication.getTrader().UpdateQuotation(Quotations);
                AccountFundHelper.Calculate(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            bQuotionUpdate = true;
        } else if (nodeName.equals("SessionId")) {
            SessionId = MyDom.getString(item);
        } else if (nodeName.equals("UserId")) {
            UserId = MyDom.parseUUID(item);
        } else if (nodeName.equals("CustomerId")) {
            this.CustomerId = MyDom.parseUUID(item);
        } else if (nodeName.equalsIgnoreCase("OrganizationCode")) {
            OrganizationCode = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("OrganizationName")) {
            OrganizationName = MyDom.getString(item);
        } else if (nodeName.equalsIgnoreCase("OrganizationPhone")) {
            OrganizationPhone = MyDom.getString(item);
        } else if (nodeName.equals("QuoteAnswer")) {
            this.mQuoteAnswer.parserXml(item);
        } else if (nodeName.equals("AlertLevel")) {
            AlertLevel = MyDom.parseInteger(item);
            bAlertLevelUpdate = true;
            if (this.getSettings() != null) {
                this.getSettings().setAccountAlertLevelChecked(false);
            }
        } else if (nodeName.equals("ForbiddenAlert")) {
            ForbiddenAlert = MyDom.parseInteger(item);
        } else if (nodeName.equals("MarginSetting")) {
            if (this.MarginSetting == null) {
                this.MarginSetting = new AccountMarginSetting();
            }
            this.MarginSetting.parserXml(item);
        } else if (nodeName.equals("RateCommission")) {
            RateCommission = MyDom.parseBigDecimal(item);
        } else if (nodeName.equals("RateLevy")) {
            RateLevy = MyDom.parseBigDecimal(item);
        } else if (nodeName.equals("Currencies")) {
            // Currencies are parsed here through MyDom with element name "Currency", not through
            // setMapByXmlNode.
            MyDom.parseValuesToMap(Currencies, item, new Currency(), "Currency");
        } else if (nodeName.equals("PriceAlerts")) {
            this.setMapByXmlNode(item, PriceAlert.class);
        } else if (nodeName.equals("EnablePI")) {
            this.EnablePI = MyDom.parseBool(item);
        } else if (nodeName.equals("EnableAccountTransfer")) {
            this.EnableAccountTransfer = MyDom.parseBool(item);
        } else if (nodeName.equalsIgnoreCase("NewAccountRegisterUrl")) {
            NewAccountRegisterUrl = MyDom.getString(item);
        } else if (nodeName.equals("AllowAddNewPosition")) {
            AllowAddNewPosition = MyDom.parseBool(item);
        } else if (nodeName.equals("PhysicalInventories") || nodeName.equals("DeficitInventories")) {
            this.setMapByXmlNode(item, PhysicalOrder.class);
        } else if (nodeName.equals("PendingInventories")) {
            this.setMapByXmlNode(item, PendingInventory.class);
        } else if (nodeName.equals("DeliveryRequests")) {
            this.setMapByXmlNode(item, PendingInventory.class);
        } else if (nodeName.equals("BOBetTypes")) {
            BMessage.parseValuesToMap(BOBetTypes, item, new BOBetType(), "BOBetType");
            Log.d("Account", "this.BOBetTypes.values().size() = " + BOBetTypes.values().size());
        } else if (nodeName.equals("BOOrders")) {
            BMessage.parseValuesToMap(BOOrders, item, new BOOrder(), "Order");
            bBOOrderUpdate = true;
            Log.d("Account", "this.BOOrders.values().size() = " + BOOrders.values().size());
        } else if (nodeName.equals("DeliveryHolidays")) {
            MyDom.parseValuesToList(item, DeliveryHolidays, new DeliveryHoliday(), "DeliveryHoliday");
        } else if (nodeName.equals("OrganizationInfo")) {
            // Unlike the other nested objects, organization info is replaced by a new object on
            // every node rather than parsed in place.
            OrganizationInfo = new OrganizationInformation();
            OrganizationInfo.parserXml(item);
        } else if (nodeName.equals("LogDetails")) {
            MyDom.parseValuesToList(item, LogDetails, new LogDetail(), "LogDetail");
            // Log details and vouchers share bLogUpdate, so either node triggers the same log
            // broadcast.
            bLogUpdate = true;
        } else if (nodeName.equals("Vouchers")) {
            MyDom.parseValuesToList(item, Vouchers, new Voucher(), "Voucher");
            bLogUpdate = true;
        } else if (nodeName.equalsIgnoreCase("QuotationClient")) {
            if (this.QuotationClientInfo == null) {
                this.QuotationClientInfo = new QuotationClient();
            }
            this.QuotationClientInfo.parserXml(item);
        } else if (nodeName.equalsIgnoreCase("CounterParties")) {
            BMessage.parseValuesToList(item, CounterParties, new InstrumentMarket.CounterParty(), "CounterParty");
        } else if (nodeName.equalsIgnoreCase("PasswordInfo")) {
            if (this.PasswordInfo == null) {
                this.PasswordInfo = new PasswordValidInfo();
            }
            this.PasswordInfo.parserXml(item);
        } else if (nodeName.equalsIgnoreCase("VerificationInfo")) {
            if (this.VerificationCode == null) {
                this.VerificationCode = new VerificationInfo();
            }
            this.VerificationCode.parserXml(item);
        } else {
            ret = false;
        }
        return ret;
    }

    public boolean isAutoClose() {
        return IsAutoClose;
    }

    /**
     * Only a node named "Account" is parsed; anything else is logged and ignored, yet notifyUpdate
     * still runs so flags raised earlier are flushed.
     */
    @Override
    public void parserXml(Node item) {
        synchronized (this) {
            if (item != null && item.getNodeName().equals("Account")) {
                super.parserXml(item);
            } else {
                Log.e("BMessage", "parserXml Unknown Node Name");
            }
            notifyUpdate();
        }

    }

    /**
     * Walks the "Add", "Updated" and "Removed" sections of a map node. Add puts each entry,
     * replacing one with the same id; Updated re-parses the existing object in place and inserts
     * it if missing. The child element name picks the map, and for physical orders the outer node
     * name picks between the physical and deficit maps.
     */
    private <T> void setMapByXmlNode(Node item, T t) {
        String nodeName = item.getNodeName();
        NodeList properties = item.getChildNodes();
        boolean isUpdate;
        NodeList properties2;
        for (int i = 0; i < properties.getLength(); i++) {
            Node item2 = properties.item(i);
            String nodeName2 = item2.getNodeName();
            if (nodeName2.equals("Add") || nodeName2.equals("Updated")) {
                isUpdate = nodeName2.equals("Updated");
                properties2 = item2.getChildNodes();
                for (int pos = 0; pos < properties2.getLength(); pos++) {
                    Node item3 = properties2.item(pos);
                    String nodeName3 = item3.getNodeName();
                    if (nodeName3.equals("Currency")) {
                        Currency cur = new Currency();
                        cur.parserXml(item3);
                        if (isUpdate) {
                            Currency updateCur = Currencies.get(cur.Id);
                            if (updateCur != null) {
                                updateCur.parserXml(item3);
                            } else {
                                Currencies.put(cur.Id, cur);
                            }
                        } else {
                            Currencies.put(cur.Id, cur);
                        }
                    } else if (nodeName3.equals("PriceAlert")) {
                        PriceAlert priceAlert = new PriceAlert();
                        priceAlert.parserXml(item3);
                        if (isUpdate) {
                            PriceAlert updatePriceAlert = PriceAlerts.get(priceAlert.Id);
                            if (updatePriceAlert != null) {
                                updatePriceAlert.parserXml(item3);
                            } else {
                                PriceAlerts.put(priceAlert.Id, priceAlert);
                            }
                        } else {
                            PriceAlerts.put(priceAlert.Id, priceAlert);
                        }
                        // The hit flag follows the State of the incoming alert element, not the
                        // merged object, and stays raised until notifyUpdate sends it.
                        if (priceAlert != null && priceAlert.State == 1) {
                            bPriceAlertHit = true;
                        }

                    } else if (nodeName3.equals("PhysicalOrder") || nodeName3.equals("Order")) {
                        PhysicalOrder physicalOrder = new PhysicalOrder();
                        physicalOrder.parserXml(item3);
                        if (isUpdate) {
                            PhysicalOrder updatePhysicalOrder = null;
                            // An Order element under a node named neither "PhysicalInventories"
                            // nor "DeficitInventories" is parsed and then stored in no map.
                            if (nodeName.equals("PhysicalInventories")) {
                                updatePhysicalOrder = PhysicalInventories.get(physicalOrder.getId());
                                bPhyInvetoryUpdate = true;
                            } else if (nodeName.equals("DeficitInventories")) {
                                updatePhysicalOrder = DeficitInventories.get(physicalOrder.getId());
                                bPhyDeficitUpdate = true;
                            }
                            if (updatePhysicalOrder != null) {
                                updatePhysicalOrder.parserXml(item3);
                            } else {
                                if (nodeName.equals("PhysicalInventories")) {
                                    PhysicalInventories.put(physicalOrder.getId(), physicalOrder);
                                } else if (nodeName.equals("DeficitInventories")) {
                                    DeficitInventories.put(physicalOrder.getId(), physicalOrder);
                                }
                            }
                        } else {
                            if (nodeName.equals("PhysicalInventories")) {
                                PhysicalInventories.put(physicalOrder.getId(), physicalOrder);
                                bPhyInvetoryUpdate = true;
                            } else if (nodeName.equals("DeficitInventories")) {
                                DeficitInventories.put(physicalOrder.getId(), physicalOrder);
                                bPhyDeficitUpdate = true;
                            }
                        }
                    } else if (nodeName3.equals("DeliveryRequest") || nodeName3.equals("PendingInventory")) {
                        PendingInventory deliveryRequest = new PendingInventory();
                        deliveryRequest.parserXml(item3);
                        if (isUpdate) {
                            PendingInventory updatePendingInventory = null;
                            if (nodeName.equals("DeliveryRequests") || nodeName.equals("PendingInventories")) {
                                updatePendingInventory = PendingInventories.get(deliveryRequest.getId());
                            }

                            if (updatePendingInventory != null) {
                                updatePendingInventory.parserXml(item3);
                            } else {
                                PendingInventories.put(deliveryRequest.getId(), deliveryRequest);
                            }
                        } else {
                            PendingInventories.put(deliveryRequest.getId(), deliveryRequest);
                        }
                        // Any add or update of a pending entry raises the pending flag, whatever
                        // the outer node name.
                        bPhyPendingUpdate = true;
                    }
                }
            } else if (nodeName2.equals("Removed")) {
                // Removal needs only the id, so a temporary object is parsed to read it and the
                // entry is dropped from the map chosen by the outer node name; an absent id
                // changes nothing.
                properties2 = item2.getChildNodes();
                for (int pos = 0; pos < properties2.getLength(); pos++) {
                    Node item3 = properties2.item(pos);
                    String nodeName3 = item3.getNodeName();
                    if (!(t instanceof Currency)) {
                        if (nodeName3.equals("PhysicalOrder") || nodeName3.equals("Order")) {
                            PhysicalOrder physicalOrder = new PhysicalOrder();
                            physicalOrder.parserXml(item3);
                            if (nodeName.equals("PhysicalInventories")) {
                                PhysicalInventories.remove(physicalOrder.getId());
                                bPhyInvetoryUpdate = true;
                            } else if (nodeName.equals("DeficitInventories")) {
                                DeficitInventories.remove(physicalOrder.getId());
                                bPhyDeficitUpdate = true;
                            }
                        } else if (nodeName3.equals("DeliveryRequest") || nodeName3.equals("PendingInventory")) {
                            PendingInventory request = new PendingInventory();
                            request.parserXml(item3);
                            PendingInventories.remove(request.getId());
                            bPhyPendingUpdate = true;
                        }
                    }
                }
            }

        }
    }

    /**
     * Walks the "Add", "Updated" and "Removed" sections of a list node, with the prototype's type
     * choosing which list and element names apply. Updated merges into the existing object by id
     * or appends it; Add appends without checking for an existing id, except for working orders,
     * which re-parse an existing entry instead.
     */
    private <T> void setLisByXmlNode(Node item, T t) {
        boolean isUpdate;
        NodeList properties2;
        NodeList properties = item.getChildNodes();
        for (int i = 0; i < properties.getLength(); i++) {
            Node item2 = properties.item(i);
            String nodeName2 = item2.getNodeName();
            if (nodeName2.equals("Add") || nodeName2.equals("Updated")) {
                isUpdate = nodeName2.equals("Updated");
                properties2 = item2.getChildNodes();
                for (int pos = 0; pos < properties2.getLength(); pos++) {
                    Node item3 = properties2.item(pos);
                    String nodeName3 = item3.getNodeName();
                    if (t instanceof Instrument) {
                        if (nodeName3.equals("Instrument")) {
                            Instrument ins = new Instrument();
                            ins.parserXml(item3);
                            if (isUpdate) {
                                Instrument updateIns = getInstrumentById(ins.Id);
                                if (updateIns != null) {
                                    updateIns.parserXml(item3);
                                } else {
                                    Instruments.add(ins);
                                    // Only new or removed instruments raise bInsReset; updating an
                                    // existing instrument in place leaves it alone.
                                    bInsReset = true;
                                }
                            } else {
                                Instruments.add(ins);
                                bInsReset = true;
                            }
                        }

                    } else if (t instanceof OpenPosition) {
                        if (nodeName3.equals("OpenPosition") || nodeName3.equals("Order")) {
                            OpenPosition op = new OpenPosition();
                            op.parserXml(item3);
                            if (isUpdate) {
                                OpenPosition updateOp = getOpenPositionById(op.Id);
                                if (updateOp != null)
                                    updateOp.parserXml(item3);
                                else
                                    OpenPositions.add(op);
                            } else {
                                OpenPositions.add(op);
                            }
                        }

                    } else if (t instanceof WorkingOrder) {
                        if (nodeName3.equals("WorkingOrder") || nodeName3.equals("Order")) {
                            WorkingOrder wo = new WorkingOrder();
                            wo.parserXml(item3);
                            // Once any order in the batch matches the current placing instruction
                            // the flag stays raised; the check uses the freshly parsed order.
                            if (!bWrokResultUpdate)
                                bWrokResultUpdate = isResultOrder(wo);
                            if (isUpdate) {
                                WorkingOrder updateWo = getWorkingOrderById(wo.Id);
                                if (updateWo != null) {
                                    updateWo.parserXml(item3);
                                    // For an update the phase test uses the merged order, so phase
                                    // fields missing from the element keep their earlier values.
                                    if (isNotifyOrder(updateWo))
                                        bWorkNotify = true;
                                } else {
                                    Log.e("MY_DEBUG2", "The update Order not Existed, id=" + wo.Id);
                                    WorkingOrders.add(wo);
                                    if (isNotifyOrder(wo))
                                        bWorkNotify = true;
                                }

                            } else {
                                WorkingOrder oldWo = getWorkingOrderById(wo.Id);
                                if (oldWo != null) {
                                    Log.e("MY_DEBUG2", "The add Order has Existed,id=" + oldWo.Id);
                                    oldWo.parserXml(item3);
                                } else {
                                    WorkingOrders.add(wo);
                                    if (isNotifyOrder(wo))
                                        bWorkNotify = true;
                                }
                            }
                        }

                    } else if (t instanceof Quotation) {
                        if (nodeName3.equals("Quotation")) {
                            Quotation qt = new Quotation();
                            qt.parserXml(item3);
                            if (isUpdate) {
                                Quotation updateQt = getQuotationById(qt.InstrumentId);
                                if (updateQt != null) {
                                    updateQt.parserXml(item3);
                                } else {
                                    Quotations.add(qt);
                                }
                            } else {
                                Quotations.add(qt);
                            }
                        }

                    } else if (t instanceof ChatMessage) {
                        if (nodeName3.equals("Message")) {
                            ChatMessage cMsg = new ChatMessage();
                            cMsg.parserXml(item3);
                            if (isUpdate) {
                                ChatMessage updateMsg = getMessageById(cMsg.Id);
                                if (updateMsg != null) {
                                    updateMsg.parserXml(item3);
                                } else {
                                    Messages.add(cMsg);
                                }
                            } else {
                                Messages.add(cMsg);
                            }
                        }
                        // The sort runs once for each child node, including non-message ones,
                        // keeping Messages ordered after each insertion.
                        Collections.sort(Messages, ChatMessage.getComparatorInstance());
                    } else if (t instanceof DeliveryHoliday) {
                        if (nodeName3.equals("DeliveryHoliday")) {
                            DeliveryHoliday cMsg = new DeliveryHoliday();
                            cMsg.parserXml(item3);
                            if (!isUpdate) {
                                DeliveryHolidays.add(cMsg);
                            }
                        }
                    }
                }
            } else if (nodeName2.equals("Removed")) {
                properties2 = item2.getChildNodes();
                for (int pos = 0; pos < properties2.getLength(); pos++) {
                    Node item3 = properties2.item(pos);
                    String nodeName3 = item3.getNodeName();
                    // Each removal parses a temporary object just to read its id and deletes the
                    // first list entry with that id; only instrument removals raise a flag here,
                    // while the caller raises the position and order flags for the whole node.
                    if (t instanceof Instrument) {

                        if (nodeName3.equals("Instrument")) {
                            Instrument ins = new Instrument();
                            ins.parserXml(item3);
                            delete(ins);
                            bInsReset = true;
                        }

                    } else if (t instanceof OpenPosition) {
                        if (nodeName3.equals("OpenPosition") || nodeName3.equals("Order")) {
                            OpenPosition op = new OpenPosition();
                            op.parserXml(item3);
                            delete(op);
                        }

                    } else if (t instanceof WorkingOrder) {
                        if (nodeName3.equals("WorkingOrder") || nodeName3.equals("Order")) {
                            WorkingOrder wo = new WorkingOrder();
                            wo.parserXml(item3);
                            delete(wo);
                        }

                    } else if (t instanceof ChatMessage) {
                        if (nodeName3.equals("Message")) {
                            ChatMessage msg = new ChatMessage();
                            msg.parserXml(item3);
                            delete(msg);
                        }
                    }
                }
            }
        }
    }

    /**
     * The account's base currency is the one whose id equals the main fund's id; this requires a
     * parsed fund.
     */
    public Currency getCurrency() {
        return Currencies.get(this.accountFund.mFund.Id);
    }

    public Currency getCurrency(UUID curID) {
        return Currencies.get(curID);
    }

    public PriceAlert getPriceAlert(UUID id) {
        return PriceAlerts.get(id);
    }

    public HashMap<UUID, PriceAlert> getPriceAlerts() {
        return PriceAlerts;
    }

    public boolean getIsMultiCurrency() {
        return IsMultiCurrency;
    }

    public boolean hasInstruemnt(TraderEnums.InstrumentCategory instrumentCategory) {
        boolean ret = false;
        for (Instrument ins : Instruments) {
            if (ins.Category == instrumentCategory) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * False for the base currency and for an id missing from Currencies; true only for a known,
     * non-base currency.
     */
    public boolean getIsOtherCurrency(UUID CurrencyID) {
        if (CurrencyID.equals(this.getCurrency().Id) || this.getCurrency(CurrencyID) == null) {
            return false;
        } else {
            return true;
        }

    }

    // / <summary>
    // / 看保证金是否占用可用保证金
    // / <param name="currencyID">货币ID</param>
    // /<returns>返回保证金是否占用可用保证金</returns>
    // / </summary>
    public boolean hasSufficientUsableMargin(UUID currencyID, BigDecimal amount) {
        // Multi-currency accounts first check the amount against that currency's usable value; for
        // a non-base currency the amount is also converted to the base currency and checked
        // against the main fund, so a converted 120 against a base usable 100 fails.
        // Single-currency accounts compare against the main fund only.
        boolean ret = true;
        if (this.getIsMultiCurrency() == true) // 多币种
        {
            if (amount.compareTo(this.getAccountFund().getCurrencyFund(currencyID).getUsableValue()) > 0) {
                ret = false;
            } else if (!currencyID.equals(this.getCurrency().Id))// 非本币
            {
                Currency currency = this.getCurrency(currencyID);
                BigDecimal usable = this.getAccountFund().getFund().getUsableValue();
                amount = currency.ExchangeTo(amount, this.getCurrency());
                if (amount.compareTo(usable) > 0) {
                    ret = false;
                }
            }

        } else {
            if (amount.compareTo(this.getAccountFund().getFund().getUsableValue()) > 0) {
                ret = false;
            }
        }

        return ret;
    }

    public boolean hasSufficientUsableMargin2(UUID currencyID, BigDecimal amount) {
        // When balance deficits may be paid, every amount passes. Otherwise usable is balance
        // minus necessary plus necessary-for-partial-pay minus unclear amount, so 1000 - 300 + 50
        // - 100 = 650, and an amount of 700 fails while 650 passes.
        if (!getSettings().BalanceDeficitAllowPay) {
            Fund fund = null;
            BigDecimal UsableValue = BigDecimal.ZERO;
            if (this.getIsMultiCurrency()) {
                fund = this.getAccountFund().getFund();
                UsableValue = fund.getBalanceValue().subtract(fund.getNecessaryValue())
                        .add(fund.getNecessaryForPartialPayValue()).subtract(fund.getUnclearAmountValue());
                // A foreign amount is converted and checked against the main fund, then the raw
                // amount is checked against that currency's own fund, so both must hold.
                if (!fund.Id.equals(currencyID)) {
                    Currency currency = this.getCurrency(currencyID);
                    BigDecimal amount2 = currency.ExchangeTo(amount, this.getCurrency());
                    if (amount2.compareTo(UsableValue) > 0)
                        return false;
                }
                fund = this.getAccountFund().getCurrencyFund(currencyID);
                UsableValue = fund.getBalanceValue().subtract(fund.getNecessaryValue())
                        .add(fund.getNecessaryForPartialPayValue()).subtract(fund.getUnclearAmountValue());
                if (amount.compareTo(UsableValue) > 0)
                    return false;
            } else {
                fund = this.getAccountFund().getFund();
                UsableValue = fund.getBalanceValue().subtract(fund.getNecessaryValue())
                        .add(fund.getNecessaryForPartialPayValue()).subtract(fund.getUnclearAmountValue());
                if (amount.compareTo(UsableValue) > 0)
                    return false;
            }
        }
        return true;
    }

    public BigDecimal getCreditAmount() {
        return CreditAmount;
    }

    /**
     * Null or zero yields an empty string; compareTo ignores scale, so 0.00 is blank as well.
     */
    public String getCreditAmountString() {
        if (CreditAmount == null || CreditAmount.compareTo(BigDecimal.ZERO) == 0)
            return "";
        else
            return DecimalHelper.format(CreditAmount);
    }

    /**
     * Empties orders, positions, inventories, logs, vouchers and the sequence cache under the
     * Account lock; instruments, quotations, messages, pending inventories and settings are kept.
     */
    public void clear() {
        synchronized (this) {
            this.WorkingOrders.clear();
            this.OpenPositions.clear();
            this.PhysicalInventories.clear();
            this.DeficitInventories.clear();
            this.LogDetails.clear();
            this.InstrumentIDs.clear();
            this.Vouchers.clear();
        }
    }

    public HashMap<UUID, PhysicalOrder> getPhysicalInventories() {
        return PhysicalInventories;
    }

    public HashMap<UUID, PendingInventory> getPendingInventories() {
        return PendingInventories;
    }

    public HashMap<UUID, PhysicalOrder> getDeficitInventories() {
        return DeficitInventories;
    }

    /**
     * Builds a new list of the orders for the instrument, sorted with the order comparator; the
     * order objects themselves are shared with the map.
     */
    public List<PhysicalOrder> getPhysicalInventories(UUID instrumentID) {
        synchronized (this) {
            List<PhysicalOrder> outList = new ArrayList<PhysicalOrder>();
            for (PhysicalOrder physicalOrder : this.PhysicalInventories.values()) {
                if (physicalOrder.getInstrumentId().equals(instrumentID)) {
                    outList.add(physicalOrder);
                }
            }
            Collections.sort(outList, Order.getComparatorInstance());
            return outList;
        }
    }

    public List<PhysicalOrder> getDeficitInventories(UUID instrumentID) {
        synchronized (this) {
            List<PhysicalOrder> outList = new ArrayList<PhysicalOrder>();
            for (PhysicalOrder physicalOrder : this.DeficitInventories.values()) {
                if (physicalOrder.getInstrumentId().equals(instrumentID)) {
                    outList.add(physicalOrder);
                }
            }
            Collections.sort(outList, Order.getComparatorInstance());
            return outList;
        }
    }

    /**
     * Filters and sorts like the inventory getters above, but without taking the Account lock.
     */
    public List<PendingInventory> getDeliveryRequests(UUID instrumentID) {
        List<PendingInventory> list = new ArrayList<PendingInventory>();

        for (PendingInventory deliveryRequest : this.PendingInventories.values()) {
            if (deliveryRequest.getInstrumentId().equals(instrumentID)) {
                list.add(deliveryRequest);
            }
        }
        Collections.sort(list, PendingInventory.getComparatorInstance());
        return list;
    }

    public TraderData getTraderData() {
        return TraderApplication.getTrader().getTraderData();
    }

    public boolean isAllowAddNewPosition() {
        return AllowAddNewPosition;
    }

    /**
     * Collects every working order whose AssigningOrderId equals the given id; an empty list means
     * none.
     */
    public List<WorkingOrder> getAssigningOrder(UUID assigningOrderId) {
        List<WorkingOrder> ret = new ArrayList<WorkingOrder>();
        synchronized (this) {
            for (WorkingOrder order : WorkingOrders) {
                if (assigningOrderId.equals(order.AssigningOrderId)) {
                    ret.add(order);
                }
            }
            return ret;
        }
    }

    //判断Trader是否可用
    public boolean getTraderEnable() {
        // Trading counts as enabled exactly when there is no disable reason, meaning null or
        // empty.
        String TraderDisableReason = this.getTraderDisableReason();
        return MyStringHelper.isNullOrEmpty(TraderDisableReason) ? true : false;
    }

    /**
     * Reads the account held by the application rather than this instance. Disallowed trading
     * takes precedence over expiry, and any exception, such as missing settings, is reported as
     * disallowed trading.
     */
    public String getTraderDisableReason() {
        String ret = null;
        try {
            Account account = TraderApplication.getTrader().getTraderData().getAccount();
            if (!account.getSettings().isTradingAllowed()) {
                ret = TraderFunc.getResString((R.string.DisallowTrade));
            } else if (account.Settings.isAccountExpired()) {
                ret = TraderFunc.getResString(R.string.AccountExpired);
            }
        } catch (Exception e) {
            ret = TraderFunc.getResString(R.string.DisallowTrade);
            e.printStackTrace();
        }

        return ret;
    }

    public List<DeliveryHoliday> getDeliveryTimeEndDays() {
        return DeliveryHolidays;
    }

    public HashMap<UUID, BOOrder> getBOOrders() {
        return BOOrders;
    }

    public HashMap<UUID, BOBetType> getBOBetTypes() {
        return BOBetTypes;
    }

    public List<WorkingOrder> getWorkingOrders() {
        return this.WorkingOrders;
    }

    /**
     * True as soon as one instrument has the binary-option placing type enabled; false for an
     * empty list.
     */
    public boolean isBinaryOptionExist() {
        boolean ret = false;
        for (Instrument ins : Instruments) {
            if (ins.isBOPlacingTypeEnable()) {
                ret = true;
                break;
            }
        }

        return ret;
    }

    public boolean isEmployee() {
        return !this.UserId.equals(CustomerId);
    }

    public String getOrganizationName() {
        return this.OrganizationName;
    }

    public String getOrganizationPhone() {
        return this.OrganizationPhone;
    }

    public OrganizationInformation getOrganizationInfo() {
        return OrganizationInfo;
    }

    public BigDecimal getRateCommission() {
        return this.RateCommission;
    }

    public BigDecimal getRateLevy() {
        return this.RateLevy;
    }

    public boolean isEnableAccountTransfer() {
        return this.EnableAccountTransfer;
    }

    /**
     * Both the settings switch and a ForbiddenAlert below 1 are needed.
     */
    public boolean isAllowTraderResetAlertLevel() {
        return this.Settings.AllowTraderResetAlertLevel && this.ForbiddenAlert < 1;
    }

    public int getAlertLevel() {
        return this.AlertLevel;
    }

    public String getNewAccountRegisterUrl() {
        return NewAccountRegisterUrl;
    }

    public List<Voucher> getVouchers() {
        return Vouchers;
    }

    public QuotationClient getQuotationClientInfo() {
        return QuotationClientInfo;
    }

    /**
     * Returns the first counterparty with the integer id, or null, while holding the list's lock.
     */
    public InstrumentMarket.CounterParty getCounterParty(int id) {
        synchronized (CounterParties) {
            InstrumentMarket.CounterParty party;
            for (int i = 0; i < CounterParties.size(); i++) {
                party = CounterParties.get(i);
                if (party.getId() == id) {
                    return party;
                }
            }
            return null;
        }
    }

    public int getCounterPartiesMask() {
        return CounterPartiesMask;
    }

    public Collection<InstrumentMarket.CounterParty> getCounterParties() {
        return CounterParties;
    }

    public void setCounterPartyTypeEnable(InstrumentMarket.CounterParty counterParty) {
        CounterPartiesMask = (CounterPartiesMask | counterParty.Id);
    }

    /**
     * Writes the flag directly, so passing false cancels an instrument reset that is still
     * pending.
     */
    public void setInstrumentStateChange(boolean isQuoutaionListUpdate) {
        bInsReset = isQuoutaionListUpdate;
    }

    /**
     * Records a placing error on an order: an unknown id gets a placeholder working order marked
     * as added by placing. The order is set to Canceled unless the remark is one of the two
     * short-sell adjustment remarks, and lot, side, open flag, price and server time are copied
     * from the matching placing order when one exists. No change flag is raised here.
     */
    public void updateOrderErrorCode(UUID id, String remark, PlacingInstruction placingInstruction) {
        synchronized (this) {
            WorkingOrder order = this.getWorkingOrderById(id);
            if (order == null) {
                order = new WorkingOrder();
                order.Id = id;
                order.InstrumentId = placingInstruction.InstrumentId;
                order.setAddByPlacing(true);
                this.WorkingOrders.add(order);
            }

            if (!remark.equalsIgnoreCase("SplittedForHasShortSell")
                    && !remark.equalsIgnoreCase("AdjustedToFullPaidOrderForHasShortSell")) {
                order._Phase = TraderEnums.Phase.Canceled;
            }
            order.Remark = remark;
            // / 初始化报错的Order中的数据
            PlacingOrder placingOrder = placingInstruction.getPlacingOrder(id);
            if (placingOrder != null) {
                order.Lot = placingOrder.getLot();
                order.IsOpen = placingOrder.IsOpen;
                order.IsBuy = placingOrder.IsBuy;
                order.Price = placingOrder.SetPrice;
                order.Time = TimeHelper.getServerTimeInstance();
            }
            Log.d("BMessage", String.format("updateOrderErrorCode(id=%1$s,phase=%2$s,remark=%3$s)", id.toString(),
                    order._Phase, remark));

        }
    }

    /**
     * Marks placeholder orders that were canceled as cleared instead of removing them, so
     * WorkingOrders keeps its size.
     */
    public void ClearPlacingCancelOrder() {
        Log.d("BMessage", "ClearPlacingCancelOrder() Begin");
        synchronized (this) {
            for (WorkingOrder order : WorkingOrders) {
                if (order.isAddByPlacing() && order._Phase == TraderEnums.Phase.Canceled) {
                    order.setCleared(true);
                }
            }
        }
        Log.d("BMessage", "ClearPlacingCancelOrder() End");

    }

    public PasswordValidInfo getPasswordValidInfo() {
        return PasswordInfo;
    }

    public VerificationInfo getVerificationCode() {
        return VerificationCode;
    }

    /**
     * True only when verification info exists and its code is neither null nor empty.
     */
    public boolean isNeedSMSVerify()
    {
        VerificationInfo vrfCode = this.getVerificationCode();
        if (vrfCode == null || MyStringHelper.isNullOrEmpty(vrfCode.getCode())) {
            return false;
        } else {
            Log.d("BMessage", "isNeedSMSVerify VerificationInfo Code present");
            return true;
        }
    }
}
