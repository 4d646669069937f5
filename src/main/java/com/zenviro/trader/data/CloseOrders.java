/*
 * Builds the list of open positions a new order can close against, lets the user pick them and set
 * lots in an Android list, and hands the result to the order's commit order. prepare stores the
 * instrument and its two close lot settings. setCloseOrderList then fills mListItems from physical
 * inventory groups or account positions. setDefaultLot or setCloseItemList decide which items
 * start checked. MyListAdapter shares the same mListItems list object, so refilling it changes
 * what the list shows. onItemClick and the lot button change checked and setLot under the
 * instrument's max close lot, and subclasses supply onOkClick.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.CommitOrder;
import com.zenviro.trader.message.CustomerSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.LotSetting;
import com.zenviro.trader.message.OpenCloseRelation;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * Abstract: a subclass must implement onOkClick before it can be created.
 */
public abstract class CloseOrders
{

    /** 合约状况 */
    public Instrument mInstrument = null;
    /** 现货反向list */
    private final List<CloseItem> mListItems = new ArrayList<CloseOrders.CloseItem>();

    /** DQ平仓的Lot设定 */
    private LotSetting mDQCloseLotSetting;
    /** 限价止损平仓的Lot设定 */
    private LotSetting mLTCloseLotSetting;

    /** 是否是正常下单情况 */
    private boolean isNormalPlace = true;
    /* 是否是配对平仓 */
    private boolean isPairClose = false;

    /**
     * Null means the close mode has not been read yet; prepare sets it directly and isDQClose
     * fills it lazily.
     */
    private Boolean mIsDQClose = null;

    public boolean isDQClose()
    {
        // On first use the value is copied from the trader's current new order and kept after
        // that, so later changes to that order's mode are not seen here.
        if (mIsDQClose == null)
        {
            mIsDQClose = TraderApplication.getTrader().getTraderData().getNewOrder().isDQ();
        }
        return mIsDQClose;
    }

    public List<CloseItem> getListItems()
    {
        return mListItems;
    }

    /**
     * Both settings stay null until prepare has run, so callers that read fields such as Decimals
     * or Max need prepare first.
     */
    public LotSetting getLotSetting(boolean isDQ)
    {
        return isDQ ? mDQCloseLotSetting : mLTCloseLotSetting;
    }

    public void prepare(Instrument instrument, boolean isDQ)
    {
        mInstrument = instrument;
        mIsDQClose = isDQ;
        mDQCloseLotSetting = mInstrument.SpotTradeCloseLotSettings;
        mLTCloseLotSetting = mInstrument.LimitStopCloseLotSettings;
    }

    /**
     * 设置当前选中的逆行平仓单
     * 
     * @param newOrder
     */
    public void setCommitOrderCloseLot(MakeOrder newOrder)
    {
        // Passes this whole object to the commit order; the checked flags and setLot values of
        // mListItems are the state it receives.
        CommitOrder co = newOrder.getCommitOrder();
        co.setOpenCloseRelations(this);
    }

    /**
     * 设定现货反向MyListAdapter的默认显示 将LotString(lot)显示为默认值
     */
    public void setDefaultCloseOrderList(MakeOrder newOrder)
    {
        if (mListItems.size() > 0)
        {
            mListItems.clear();
        }
        // Rebuilds the items first, because setDefaultLot walks mListItems to check them.
        setCloseOrderList(newOrder);
        setDefaultLot(newOrder);
    }

    public void setCloseOrderList(MakeOrder newOrder, boolean isClearOldRelations, boolean isUpdateMax)
    {
        List<OpenCloseRelation> openCloseRelations = newOrder.getCommitOrder().openCloseRelations;

        // In pair-close mode the list is left exactly as it was built.
        if (isPairClose) return;
        if (isClearOldRelations)
        {
            // Clearing the relations and rebuilding leaves every item unchecked, since each new
            // CloseItem starts with checked false.
            if (openCloseRelations != null) openCloseRelations.clear();
            setCloseOrderList(newOrder);
        }
        else
        {
            setCloseOrderList(newOrder);
            // Re-applies the order's existing relations to the freshly built items by matching
            // open order ids.
            setCloseItemList(openCloseRelations);
            // For limit/stop orders the closable lot of each item is read again with isDQ false,
            // so allLot follows the current limit type.
            if (isUpdateMax && !newOrder.isDQ())
            {
                for (int i = 0; i < mListItems.size(); i++)
                {
                    CloseItem item = mListItems.get(i);
                    item.ResetAllLot(false, newOrder.getLimitTypeString());
                }
            }
        }

    }

    /**
     * 设定现货反向MyListAdapter的mListItems用于显示
     */
    public void setCloseOrderList(MakeOrder newOrder)
    {

        mListItems.clear();
        Instrument instrument = newOrder.getInstrument();
        // For a physical instrument, a buy order draws from the deficit inventory group and a sell
        // order from the inventory group, both keyed by instrument id.
        if (instrument.isPhysical())
        {
            PhysicalOrderManager physicalOrderManager = TraderApplication.getTrader().getTraderData()
                    .getPhysicalOrderManager();
            // Refreshes the manager before the groups are read.
            physicalOrderManager.updateData();
            boolean isBuy = newOrder.getIsBuy();

            PhysicalOrderGroup group;
            if (isBuy) group =
                (PhysicalOrderGroup) physicalOrderManager.getDeficitInventoryGroups().get(instrument.Id);
            else group =
                (PhysicalOrderGroup) physicalOrderManager.getInventoryOrderGroups().get(instrument.Id);
            // Walks backwards, so the list shows the source order reversed: positions A, B, C
            // become items C, B, A.
            for (int i = group.getPhysicalOrders().size() - 1; i >= 0; i--)
            {
                OpenPosition open = group.getPhysicalOrders().get(i);
                // Keeps only positions in the opposite direction to the new order, or every
                // position when pair-closing.
                if (isPairClose || isBuy != open.IsBuy)
                {
                    CloseItem item = new CloseItem(open, newOrder.isDQ(), newOrder.getLimitTypeString());
                    // Positions with no closable lot are left out, so every listed item has allLot
                    // above zero.
                    if (item.allLot.compareTo(BigDecimal.ZERO) > 0) mListItems.add(item);
                }
            }
        }
        else
        {
            // Non-physical instruments take their open positions from the account's Positions for
            // this instrument.
            Positions p =
                (Positions) TraderApplication.getTrader().mTraderData.getAccount().getPositions(instrument.Id);
            boolean isBuy = newOrder.getIsBuy();
            for (int i = p.listOpenPositions.size() - 1; i >= 0; i--)
            {
                OpenPosition open = p.listOpenPositions.get(i);
                if (isPairClose || isBuy != open.IsBuy)
                {
                    CloseItem item = new CloseItem(open, newOrder.isDQ(), newOrder.getLimitTypeString());
                    if (item.allLot.compareTo(BigDecimal.ZERO) > 0) mListItems.add(item);
                }
            }
        }
    }

    /**
     * 设定默认的交易量
     */
    @SuppressWarnings("boxing")
    private void setDefaultLot(MakeOrder newOrder)
    {
        BigDecimal all = new BigDecimal(0);
        final LotSetting setting = getLotSetting(newOrder.isDQ());
        //  如果设定了“选择默认平仓订单”（总是用最早的开仓单）的情况下，需要从最上面将平仓单挑选到设定的数字为止

        CustomerSetting customerSetting = TraderApplication.getTrader().getTraderData().getAccount().Settings;
        BigDecimal max = newOrder.getMaxCloseLot();
        // The target is capped at the smaller of the order's max close lot and the setting's Max.
        if (setting.Max.compareTo(max) < 0)
        {
            max = setting.Max;
        }
        BigDecimal defaultValue = max;

        //如果用户设置的默认的平仓订单Lot为开仓单的值
        if (customerSetting.getCloseLotOption() == CustomerSetting.DefaultCloseLotSettingOption.SettingOpenLot)
        {
            // With the open-lot option, the target becomes the customer's default new lot for this
            // instrument, passed through the order's lot setting with rounding down.
            defaultValue =
                newOrder.getLotSetting().getDefaultLot(
                        TraderApplication.getTrader().mTraderData.getAccount().Settings.getDefaultNewLot(
                                newOrder.getInstrument().getId(), true), RoundingMode.DOWN);
            Log.d("SetDefaultLot", "defaultValue = " + defaultValue);
        }

        // Greedy fill from the top: with target 5 and allLot 2, 4, 3, the first item gets 2, the
        // second gets 3 to reach 5, and the third stays unchecked because the total is no longer
        // below 5.
        for (int j = 0; j < mListItems.size(); j++)
        {
            CloseItem item = mListItems.get(j);
            if (item != null && all.compareTo(defaultValue) < 0)
            {

                item.checked = true;
                if (all.add(item.allLot).compareTo(defaultValue) <= 0)
                {
                    item.setLot = item.allLot;
                    // The scaled value replaces the plain copy assigned just above.
                    item.setLot = DecimalHelper.trySetScale(item.allLot, setting.Decimals);
                }
                else
                {
                    // The last item takes only the remainder still needed to reach the target.
                    item.setLot = defaultValue.subtract(all);
                    item.setLot = DecimalHelper.trySetScale(item.setLot, setting.Decimals);
                }
                all = all.add(item.setLot);
            }
            else
            {
                item.checked = false;
            }
        }

        // Passes the new selection on to the commit order.
        setCommitOrderCloseLot(newOrder);

    }

    /**
     * 设定接收到的现货反向
     * 
     * @param openCloseRelations
     */
    @SuppressWarnings("boxing")
    public void setCloseItemList(List<OpenCloseRelation> openCloseRelations)
    {
        // Unchecks everything first, so items with no matching relation end unchecked; a null
        // relation list leaves all of them unchecked.
        int j = 0;
        for (j = 0; j < mListItems.size(); j++)
        {
            mListItems.get(j).checked = false;
        }
        for (int i = 0; (openCloseRelations != null) && (i < openCloseRelations.size()); i++)
        {
            OpenCloseRelation relation = (OpenCloseRelation) openCloseRelations.get(i);
            // Each relation is compared against every item; a relation whose OpenOrderId matches
            // no item has no effect.
            for (j = 0; j < mListItems.size(); j++)
            {
                CloseItem item = mListItems.get(j);
                if (relation != null && relation.OpenOrderId.equals(item.openOrder.Id))
                {
                    item.checked = true;
                    // The closed lot is scaled to the decimals of the current close mode's
                    // setting.
                    item.setLot =
                        DecimalHelper.trySetScale(relation.ClosedLot, getLotSetting(isDQClose()).Decimals);
                }
            }
        }
    }

    /**
     * Created lazily; getAdapter() returns null until getAdapter(context) has run once, and later
     * calls reuse the first context and instrument.
     */
    private MyListAdapter mAcapter = null;

    public BaseAdapter getAdapter()
    {
        return mAcapter;
    }

    public MyListAdapter getAdapter(Context context)
    {
        if (mAcapter == null) mAcapter = new MyListAdapter(context, mInstrument, this.mListItems);
        return mAcapter;
    }

    /** item中带开仓单的明细信息 */
    public class CloseItem
    {
        /** 现货反向中的开仓单 */
        public OpenPosition openOrder;
        /** code */
        public String code;
        /** 该开仓单允许平仓的最大的Lot */
        public BigDecimal allLot;
        /** 用户设置的本次平仓的Lot */
        public BigDecimal setLot;
        /** 描述 */
        public String detail;
        /** 是否被用户选中，在列表中打勾 */
        public boolean checked = false;

        /**
         * Scale used for the lot shown in detail; set by setLotDecimals.
         */
        public int decimals;

        public CloseItem(OpenPosition p, boolean isDQ, String type)
        {
            openOrder = p;
            code = p.Code;
            // allLot is the position's closable lot for the given mode and limit type, and setLot
            // starts at zero.
            allLot = p.getCloseAbleLot(isDQ, type);
            checked = false;
            setLot = new BigDecimal(0);
            // Decimals come from the setting of isDQClose(), not from the isDQ argument; before
            // prepare there is no setting and decimals stays 0.
            final LotSetting lotSet = getLotSetting(isDQClose());
            if (lotSet != null)
            {
                setLotDecimals(isDQ, lotSet.Decimals);
            }
            // Built last, because setDetail formats the lot with the decimals just set.
            detail = setDetail();
        }

        /** 重新setAllLot */
        public void ResetAllLot(boolean isDQ, String type)
        {
            // Guards the allLot update with the item's own lock.
            synchronized (this)
            {
                allLot = openOrder.getCloseAbleLot(isDQ, type);
            }
        }

        public void setLotDecimals(boolean isDQ, int decimals)
        {
            this.decimals = decimals;
            // Rescales both lots in place, so values already shown change scale as well.
            setLot = DecimalHelper.trySetScale(setLot, decimals);
            allLot = DecimalHelper.trySetScale(allLot, decimals);
        }

        public String getDetail()
        {
            return detail;
        }

        public String setDetail()
        {
            // The detail reads as execute day, buy/sell text, lot at the item's decimals with the
            // short lot title, then price.
            detail =
                new String(openOrder.getExecuteDay() + " " + openOrder.getBuySellString() + " "
                        + DecimalHelper.trySetScale(openOrder.Lot, decimals).toString()
                        + TraderFunc.getResString(R.string.place_LotShortTitle) + " " + openOrder.Price);
            return detail;
        }
    }

    public class MyListAdapter extends BaseAdapter
    {

        /** 画面绘制 */
        private LayoutInflater listContainer;
        /** context */
        public final Context _context;
        /** LimitStop的Lot设定 */
        public LotSetting mLotSetting;
        /** 合约信息 */
        public final Instrument mInstrument;
        /** 现货反向list */
        public final List<CloseItem> mListItems;

        public BigDecimal mLotCount;

        /** 构造函数 */
        public MyListAdapter(Context context, Instrument instrument, List<CloseItem> listItems)
        {
            _context = context;
            mInstrument = instrument;
            mListItems = listItems;
            listContainer = LayoutInflater.from(context);
            // Always the limit/stop close setting; getView uses its Min to enable the lot button
            // in either close mode.
            mLotSetting = instrument.LimitStopCloseLotSettings;
        }

        /**
         * ListView Item数
         */
        @Override
        public int getCount()
        {
            return mListItems == null ? 0 : mListItems.size();
        }

        /**
         * 获取数据
         */
        @Override
        public Object getItem(int position)
        {
            return mListItems.get(position);
        }

        /**
         * 获取项目id
         */
        @Override
        public long getItemId(int position)
        {
            return position;
        }

        private void setLot(final int position, final View checkView, final View buttonLotSet,
                final int defaultStrId, boolean isDQ)
        {
            final CloseItem itemData = mListItems.get(position);
            // A null limit means the max close lot is already used up by the other items.
            final ValueLimit setting = CloseOrders.this.getLotSetting(position, itemData, isDQ);
            // A null limit or a minimum of zero or less shows the max-lot toast instead of the
            // picker.
            if ((setting != null) && (setting.minDecimalValue.compareTo(BigDecimal.ZERO) > 0))
            {
                final NumberInputData numberInputData = new NumberInputData();
                numberInputData.setTitle(R.string.place_pleaseInputLot);
                numberInputData.setClearEnable(false);
                numberInputData.setValueLimit(setting);
                // The picker opens on the current lot for a checked item, or the full closable lot
                // for an unchecked one.
                if (itemData.checked)
                {
                    setting.setValue = itemData.setLot;
                }
                else
                {
                    setting.setValue = itemData.allLot;
                }
                final NumberInputData.OnBtnClickListener onListener = new NumberInputData.OnBtnClickListener() {
                    @Override
                    public void onBtnOkClick(BigDecimal vlaue)
                    {
                        // Confirming a value checks the item and shows the value on the button; a
                        // null value unchecks it and restores the default button text.
                        if (vlaue != null)
                        {
                            itemData.setLot = vlaue;
                            itemData.checked = true;
                            checkView.setVisibility(ImageView.VISIBLE);
                            ((Button) buttonLotSet).setText(itemData.setLot.toString());
                        }
                        else
                        {
                            itemData.checked = false;
                            checkView.setVisibility(ImageView.INVISIBLE);
                            ((Button) buttonLotSet).setText(defaultStrId);
                        }
                    }
                };
                numberInputData.setOnListener(onListener);
                TraderApplication.getTrader().mTraderData.startNumberPicker(_context, numberInputData);
            }
            else
            {
                showMaxLotSetedMessage(_context);
            }
        }

        /**
         * 画面绘制
         */
        @Override
        public View getView(final int selectID, View convertView, ViewGroup parent)
        {
            // Uses the view-holder pattern: the holder is stored as the row's tag on inflate and
            // read back when a row view is reused.
            ListItemView listItemView = null;
            final View imageCheckView;
            final CloseItem itemData = mListItems.get(selectID);
            if (convertView == null)
            {
                listItemView = new ListItemView();

                convertView = listContainer.inflate(R.layout.item_list_closeorder, null);
                listItemView.instrumentCode =
                    (TextView) convertView.findViewById(R.id.text_closeorder_code);
                listItemView.detail =
                    (TextView) convertView.findViewById(R.id.text_closeorder_detail);
                listItemView.check =
                    (ImageView) convertView.findViewById(R.id.imageView_check);
                listItemView.logSet = (Button)convertView.findViewById(R.id.button_closeorder_lotset);
                imageCheckView = listItemView.check;

                convertView.setTag(listItemView);
                convertView.setBackgroundDrawable(MyTheme.getListLikeItemBg());
            }
            else
            {
                listItemView = (ListItemView) convertView.getTag();
                imageCheckView = listItemView.check;
            }
            // 每次绑定当前位置，避免复用的View指向旧的item
            listItemView.logSet.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View buttonLotSet)
                {
                    setLot(selectID, imageCheckView, buttonLotSet, R.string.Instruction_Lot, isDQClose());
                }
            });

            /** 进行资料的描画 */
            listItemView.instrumentCode.setText(itemData.openOrder.getInstrumentName());
            listItemView.detail.setText(itemData.getDetail());
            listItemView.check.setVisibility(itemData.checked ? ImageView.VISIBLE : ImageView.INVISIBLE);
            // The lot button is enabled only when allLot is strictly greater than the limit/stop
            // Min.
            listItemView.logSet.setEnabled((itemData.allLot != null)
                    && (itemData.allLot.compareTo(this.mLotSetting.Min) > 0));
            /** 交易量设定值 */
            setLotString(itemData, listItemView.logSet);
            return convertView;
        }

        public ListItemView getListItemView()
        {
            return null;
        }

        public final class ListItemView
        {
            /** 画面的code ,布局的第一行左 */
            public TextView instrumentCode;
            /** 画面的详细描述 ,布局的第二行 */
            public TextView detail;
            /** 欲平仓的lot数 */
            public Button logSet;
            /** 是否选中的标志图 */
            public ImageView check;
        }
    }

    /** 在按钮上显示设定的交易量 */
    private void setLotString(CloseItem item, Button btnLogSet)
    {
        // Checked items show their set lot; unchecked items show the generic lot label.
        if (item.checked)
        {
            btnLogSet.setText(item.setLot.toString());
        }
        else
        {
            btnLogSet.setText(R.string.Instruction_Lot);
        }
    }

    /** 取得平仓单的合计 */
    @SuppressWarnings("boxing")
    public BigDecimal getLotSetCount()
    {
        // Sum of setLot over checked items only; unchecked items count zero even if they hold a
        // value.
        BigDecimal lotCount = new BigDecimal(0);
        for (int i = 0; i < mListItems.size(); i++)
        {
            CloseItem itemData = mListItems.get(i);
            if (itemData.checked)
            {
                lotCount = lotCount.add(itemData.setLot);
            }

        }
        return lotCount;
    }

    /** 是否存在就是Checked */
    public boolean getChecked()
    {
        for (int i = 0; i < mListItems.size(); i++)
        {
            CloseItem itemData = mListItems.get(i);
            if (itemData.checked)
            {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否是正常下单情况
     */
    public boolean isNormalPlaceOrder()
    {
        return isNormalPlace;
    }

    public void setNormalPlaceOrder(boolean isNormalPlaceOrder)
    {
        this.isNormalPlace = isNormalPlaceOrder;
    }

    /** 设置是否是配对平仓 */
    public void setPairClose(boolean isPairClose)
    {
        this.isPairClose = isPairClose;
    }

    /** 判断是否是配对平仓 */
    public boolean isPairClose()
    {
        return isPairClose;
    }

    /** 取得平仓单除了当前itme中的lot的平仓量 */
    @SuppressWarnings("boxing")
    private BigDecimal getLotSetCount(CloseItem butItemData)
    {
        // Removes this item's own share, so the limit for it is worked out against what the other
        // items already use.
        BigDecimal lotCount = getLotSetCount();
        if (butItemData.checked)
        {
            lotCount = lotCount.subtract(butItemData.setLot);
        }
        return lotCount;
    }

    /** 设定checkbox有效的情况下，取得Lot设定画面需要的Lot限定信息 */
    @SuppressWarnings("boxing")
    private ValueLimit getLotSetting(int position, CloseItem itemData, boolean isDQ)
    {

        ValueLimit setting = null;
        BigDecimal max;
        if (isDQ)
        {
            // The cap check uses the isDQ argument, while the limits built below use the setting
            // of isDQClose().
            max = this.mInstrument.SpotTradeCloseLotSettings.Max;
        }
        else
        {
            max = this.mInstrument.LimitStopCloseLotSettings.Max;
        }

        // No limit is built when the others already reach the cap: with Max 10 and others at 10,
        // the result is null.
        if ((max != null) && (max.compareTo(getLotSetCount(itemData)) > 0))
        {
            final LotSetting lotSetting = CloseOrders.this.getLotSetting(isDQClose());
            // Side effect: rescales the item's lots to the setting's decimals.
            itemData.setLotDecimals(isDQ, lotSetting.Decimals);

            // With Max 10, others 7 and allLot 5, maxValue is 3, the smaller of 10 minus 7 and 5.
            BigDecimal maxValue = lotSetting.Max.subtract(getLotSetCount(itemData));
            if (maxValue.compareTo(itemData.allLot) > 0)
            {
                maxValue = itemData.allLot;
            }
            //最大值小于默认值的时候，以最大值作为默认值
            BigDecimal defaultValue = null;
            // The default is lowered to maxValue when it would exceed it: with Default 4 and
            // maxValue 3 the default is 3, while with Default 1 it stays 1.
            if (maxValue.compareTo(lotSetting.Default) < 0)
            {
                defaultValue = maxValue;
            }

            setting = new ValueLimit(defaultValue != null ? defaultValue : lotSetting.Default,
                            maxValue, lotSetting.Min, lotSetting.Step);
            setting.setDecimalLen(lotSetting.Decimals);
        }

        return setting;
    }

    private int MaxCmpSet()
    {
        final LotSetting spotReverse = getLotSetting(isDQClose());
        // A result of zero or below means the checked lots already reach or pass the Max of the
        // current close mode.
        return spotReverse.Max.compareTo(getLotSetCount());
    }

    private void showMaxLotSetedMessage(Context context)
    {
        Toast.makeText(context, R.string.TransactionError_OrderLotExceedMaxLot, Toast.LENGTH_SHORT).show();
    }

    /**
     * 现货反向被点击
     * 
     * @param context
     * @param parent
     * @param view
     * @param position
     * @param id
     */
    @SuppressWarnings("boxing")
    public void onItemClick(Context context, AdapterView<?> parent, View view, int position, long id,
            boolean isDQ)
    {
        // 取得点击的item
        CloseItem item = mListItems.get(position);
        // A closable lot below the minimum is only logged; the click is still handled.
        if ((item.allLot == null)
                || (item.allLot.compareTo(getLotSetting(isDQClose()).Min) < 0))
        {
            Log.w("CloseOrders",
                "(item.allLot == null || item.allLot.compareTo(this.getLotSetting(this.isDQClose()).Min) < 0)");
        }

        // At the cap only a new check is refused; unchecking an item is still allowed.
        if ((MaxCmpSet() <= 0) && (item.checked == false))
        {
            showMaxLotSetedMessage(context);
        }
        else
        {
            // 选中状态取反
            item.checked = !item.checked;
            // 选中标志显示
            view.findViewById(R.id.imageView_check).setVisibility(
                item.checked ? ImageView.VISIBLE : ImageView.INVISIBLE);

            Button logSet = (Button) view.findViewById(R.id.button_closeorder_lotset);
            if (item.checked)
            {
                ValueLimit limit = getLotSetting(position, item, isDQ);
                if (limit != null)
                {
                    // A newly checked item takes the largest lot allowed for it.
                    item.setLot = limit.maxDecimalValue;
                    // If that allowed lot is zero while the position still has a closable lot, the
                    // full allLot is used instead, scaled to the limit's decimals.
                    if (item.allLot.compareTo(BigDecimal.ZERO) > 0
                            && item.setLot.compareTo(BigDecimal.ZERO) == 0)
                    {
                        item.setLot = DecimalHelper.trySetScale(item.allLot, limit.getShowDecimalLen());
                    }
                }
                else
                {
                    // Without a limit the item is checked with a lot of zero.
                    item.setLot = new BigDecimal(0);
                }
            }
            // Refreshes the button text from the new checked state and lot.
            setLotString(item, logSet);
        }
    }

    /**
     * @brief: 点击OK button
     */
    public abstract void onOkClick();
}
