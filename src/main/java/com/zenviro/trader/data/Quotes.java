/*
 * Turns the account's quotations into the row maps that the quote list adapters display. Init
 * takes the selected instrument list, the account and its quotation list from the application's
 * trader data, and it must run before any rebuild. update and updateInstrument clear mListData and
 * add one map, built by getHashMap, for each selected instrument whose market is selected and that
 * has a quotation. update only runs while isUpdated is set, which setMktInfoType, updateQuotation
 * and setUpdated do. The adapters made here are handed the same mListData, so a rebuild changes
 * what they bind, and mLastShowedPrice keeps each instrument's last bid so a row can show whether
 * the price rose or fell.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.InstrumentMarket;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class Quotes {
    private final String TAG = "Quotes";

    private Account mAccount;

    /**
     * Keys of each row map; FROM1 and FROM2 choose which of them the adapters bind.
     */
    public static final String ID = "id";

    public static final String NAME = "name";

    public static final String ISACT = "isActive";

    public static final String TIME = "time";

    public static final String ASKBID = "askbid";

    /**
     * POS_LEFT and POS_RIGHT hold high and low, close and change, or the two interest rates,
     * depending on the market info type chosen in getHashMap.
     */
    public static final String POS_LEFT = "pos_high";

    public static final String POS_RIGHT = "pos_low";

    public static final String POS_BS_LEFT = "buysell1";

    public static final String POS_BS_RIGHT = "buysell2";

    public static final String POS_DETAIL_LABEL = "DETAIL_LABEL";

    public static final String PRICEUPDOWN = "PriceUpDown";

    // 以下为 详细信息部分
    public static final String POS_LABEL = "pos_label";

    /**
     * Parallel to TO1, with eight entries each: the value under FROM1[i] is shown in view TO1[i].
     */
    static final String[] FROM1 = {NAME, ASKBID, TIME, POS_LEFT, POS_RIGHT, POS_BS_LEFT, POS_BS_RIGHT, POS_DETAIL_LABEL};

    static final int[] TO1 = {R.id.text_item_quote_name, R.id.text_item_quote_askbid, R.id.text_item_quote_time,
            R.id.text_item_quote_high, R.id.text_item_quote_low, R.id.text_item_quote_text1, R.id.text_item_quote_text2, R.id.text_item_quote_detaillabel};

    public static final String PRICE = "price";

    public static final String BID = "bid";

    public static final String ASK = "ask";

    public static final String PRICE_HIGH = "price_high";

    public static final String NAME1 = "name1";

    public static final String NAME2 = "name2";

    public static final String PRICE_LOW = "price_low";

    public static final String PRECLOSE = "preClose";

    public static final String PRICECHANGE = "PriceChange";

    public static final String INS_RATE_SELL = "rateSell";

    public static final String INS_RATE_BUY = "rateBuy";

    /**
     * Parallel to TO2, with twelve entries each; TIME appears twice and is bound to the time view
     * both times. QuoteDetailAdapter replaces the PRICEUPDOWN text with an arrow and colours the
     * two entries after it, BID and ASK.
     */
    static final String[] FROM2 = {NAME, TIME, PRICEUPDOWN, BID, ASK, TIME, PRICE_HIGH, PRICE_LOW,

    PRECLOSE, PRICECHANGE, INS_RATE_SELL, INS_RATE_BUY};

    static final int[] TO2 = {R.id.text_item_quote_name, R.id.text_item_quote_time, R.id.text_item_quote_change,
            R.id.text_item_quote_bid, R.id.text_item_quote_ask, R.id.text_item_quote_time,
            R.id.text_item_quote_high, R.id.text_item_quote_low, R.id.text_item_quote_close,
            R.id.text_item_quote_PriceChangeNet, R.id.text_item_quote_rate_sell, R.id.text_item_quote_rate_buy};

    private List<InstrumentSelectableItem> mSettingInstruments;

    private int mQuoteType = 0;

    /**
     * A value of -1 means the setting has not been read yet. getMktInfoType loads it from the
     * customer setting on first use, and setMktInfoType overrides it.
     */
    private int mktInfoType = -1;
    /**
     * Refilled from the customer setting each time getCaculateChangeWithDenominator runs.
     */
    private Boolean CaculateChangeWithDenominator = null;

    /**
     * The rows handed to each adapter created here; update and updateInstrument clear and refill
     * this list in place.
     */
    private List<Map<String, Object>> mListData = new ArrayList<Map<String, Object>>();

    /**
     * The bid string last shown for each instrument id. Init clears it, so the first rebuild after
     * Init shows no direction.
     */
    private Map<UUID, String> mLastShowedPrice = new HashMap<UUID, String>();

    /**
     * Dirty flag: update returns at once unless it is true, and sets it back to false when done.
     */
    private boolean isUpdated = false;

    public void Init() {
        mSettingInstruments = TraderApplication.getTrader().getTraderData().getAccount().getSelectedInstrumentList();
        Log.i(TAG, "this.mSettingInstruments size = " + mSettingInstruments.size());
        mAccount = TraderApplication.getTrader().getTraderData().getAccount();
        mQuotations = mAccount.Quotations;
        mLastShowedPrice.clear();
    }

    public int getQuoteType() {
        return mQuoteType;
    }

    public void setQuoteType(int quoteType) {
        synchronized (this) {
            mQuoteType = quoteType;
        }
    }

    public int getMktInfoType() {
        if (mktInfoType < 0) {
            mktInfoType = TraderApplication.getTrader().mTraderData.getCustomer().getSetting().getMarketinfoType();
        }
        return mktInfoType;
    }

    private boolean getCaculateChangeWithDenominator() {
        if (CaculateChangeWithDenominator == null) {
        }
        CaculateChangeWithDenominator = TraderApplication.getTrader().getTraderData().getCustomer().getSetting().CaculateChangeWithDenominator;
        return CaculateChangeWithDenominator;

    }

    /**
     * Marks the data dirty and rebuilds at once, but only after Init has loaded the instrument
     * list.
     */
    public void setMktInfoType(int mktInfoType) {
        this.mktInfoType = mktInfoType;
        isUpdated = true;
        if (mSettingInstruments != null) {
            update();
        }

    }

    private List<Quotation> mQuotations = null;

    /**
     * Only marks the data dirty; the next update reads the quotation list taken in Init rather
     * than the argument.
     */
    public void updateQuotation(List<Quotation> q) {
        isUpdated = true;
    }

    public Quotation getQuotations(UUID instrumentID) {
        return mAccount.getQuotationById(instrumentID);

    }

    /**
     * Builds one row from a quotation and its instrument, which may be null. The name parts come
     * from indexes 1 to 3 of the formatted instrument name.
     */
    private HashMap<String, Object> getHashMap(Quotation q) {
        HashMap<String, Object> mMap = new HashMap<String, Object>();
        Instrument instrument = TraderApplication.getTrader().getTraderData().getAccount().getInstrumentById(q.InstrumentId);

        mMap.put(ID, q.InstrumentId);
        String[] names = MyStringHelper.getInstrumentFormatString(InstrumentSelectableItem.getInstrumentName(q.InstrumentId));
        mMap.put(NAME, names[1]);
        mMap.put(NAME1, names[2]);
        mMap.put(NAME2, names[3]);
        mMap.put(ISACT, Boolean.toString(InstrumentSelectableItem.getIsActiveInAccount(q.InstrumentId)));

        // 非交易时间显示“休市”字样
        if (instrument != null && instrument.isTradingTime()) {

            mMap.put(TIME, q.getTimeString());
        } else {
            mMap.put(TIME, TraderFunc.getResString(R.string.HasClosed));
        }

        mMap.put(PRICE, q.getPriceHead());
        mMap.put(BID, q.getBid());
        mMap.put(ASK, q.getAsk());

        mMap.put(PRICE_HIGH, q.GetFullHigh());
        mMap.put(PRICE_LOW, q.GetFullLow());
        mMap.put(PRECLOSE, q.GetFullClose());
        mMap.put(PRICECHANGE, q.getPriceChange(getCaculateChangeWithDenominator()));
        if (instrument != null) {
            mMap.put(INS_RATE_SELL, instrument.getInterestRate(true));
            mMap.put(INS_RATE_BUY, instrument.getInterestRate(false));
        } else {
            Log.e(TAG, q.InstrumentId + ": instrument == null ");
            mMap.put(POS_LEFT, "-");
            mMap.put(POS_RIGHT, "-");
        }

        // The market info type is compared by ordinal. For HiLo, the mobile style sets the label
        // and the order: Style2 puts the low on the left, and the other styles put the high there.
        if (getMktInfoType() == TraderEnums.QuotationMarketType.HiLo.ordinal()) {
            if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style1) {
                String detailLabel = TraderFunc.getResString(R.string.SellHiLo);
                mMap.put(POS_DETAIL_LABEL, detailLabel);
                mMap.put(POS_LEFT, q.GetFullHigh());
                mMap.put(POS_RIGHT, q.GetFullLow());
            } else if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
                String detailLabel = TraderFunc.getResString(R.string.SellLowHigh);
                mMap.put(POS_DETAIL_LABEL, detailLabel);
                mMap.put(POS_LEFT, q.GetFullLow());
                mMap.put(POS_RIGHT, q.GetFullHigh());
            } else {
                String detailLabel = TraderFunc.getResString(R.string.HiLo);
                mMap.put(POS_DETAIL_LABEL, detailLabel);
                mMap.put(POS_LEFT, q.GetFullHigh());
                mMap.put(POS_RIGHT, q.GetFullLow());
            }
        } else if (getMktInfoType() == TraderEnums.QuotationMarketType.PreviousClose.ordinal()) {
            mMap.put(POS_DETAIL_LABEL, TraderFunc.getResString(R.string.PreClose));
            mMap.put(POS_LEFT, q.GetFullClose());
            mMap.put(POS_RIGHT, q.getPriceChange(getCaculateChangeWithDenominator()));

        } else {
            mMap.put(POS_DETAIL_LABEL, TraderFunc.getResString(R.string.Rate));
            if (instrument != null) {
                mMap.put(POS_LEFT, instrument.getInterestRate(true));
                mMap.put(POS_RIGHT, instrument.getInterestRate(false));
            } else {
                mMap.put(POS_LEFT, "-");
                mMap.put(POS_RIGHT, "-");
            }
        }

        String bs1, bs2;
        if (instrument != null) {
            // Single-price instruments show only the bid. IsNormal decides whether Bid or Ask is
            // the left label.
            mMap.put(ASKBID, instrument.getIsSinglePrice() ? q.getBid() : q.getHeadBidAsk());
            bs1 = TraderFunc.getResString(instrument.IsNormal ? R.string.Bid : R.string.Ask);
            bs2 = TraderFunc.getResString(instrument.IsNormal ? R.string.Ask : R.string.Bid);
            mMap.put(POS_BS_LEFT, bs1);
            mMap.put(POS_BS_RIGHT, bs2);

        } else {
            mMap.put(ASKBID, q.getHeadBidAsk());
            mMap.put(POS_BS_LEFT, "-");
            mMap.put(POS_BS_RIGHT, "-");

        }

        // put stores the new bid and returns the one shown last time. compareTo ignores scale and
        // yields -1, 0 or 1: a last bid of "1.2345" and a new bid of "1.2350" give "1" (up), while
        // "1.20" against "1.2" gives "0". The result is kept as a string because
        // QuoteDetailAdapter parses it with Integer.parseInt. A missing old or new bid gives "0".
        String lastBidPrice = mLastShowedPrice.put(q.InstrumentId, q.Bid);
        if (!MyStringHelper.isNullOrEmpty(q.Bid) && !MyStringHelper.isNullOrEmpty(lastBidPrice)) {
            BigDecimal priceOld = new BigDecimal(lastBidPrice);
            mMap.put(PRICEUPDOWN, Integer.toString(new BigDecimal(q.Bid).compareTo(priceOld)));
        } else {
            mMap.put(PRICEUPDOWN, Integer.toString(0));
        }
        return mMap;
    }

    /**
     * Rebuilds whatever the dirty flag says and leaves the flag unchanged. It uses the first
     * quotation whose id matches.
     */
    public synchronized void updateInstrument() {
        if (mSettingInstruments != null) {

            mListData.clear();
            for (int i = 0; mSettingInstruments != null && i < mSettingInstruments.size(); i++) {
                InstrumentSelectableItem insSym = mSettingInstruments.get(i);
                UUID id = insSym.Id;
                Quotation quotation = null;
                Instrument instrument = mAccount.getInstrumentById(id);

                // Instruments whose market is not selected in InstrumentMarket._Def get no row.
                if (!InstrumentMarket._Def.isSelected(instrument)) {
                    Log.d(TAG, "updateInstrument() InstrumentMarket notSelect :" + instrument.Description);
                    continue;
                }

                for (int pos = 0; pos < mQuotations.size(); pos++) {
                    if (id.equals(mQuotations.get(pos).InstrumentId)) {
                        quotation = mQuotations.get(pos);
                        break;
                    }
                }

                if (quotation != null) {

                    HashMap<String, Object> mMap = getHashMap(quotation);
                    mListData.add(mMap);

                }
            }
        }
    }

    public void setUpdated(boolean isUpdated) {
        this.isUpdated = isUpdated;
    }

    /**
     * Needs Init first, because it reads mSettingInstruments without a null check. Unlike
     * updateInstrument, it skips null quotations and, having no break, keeps the last match.
     */
    public synchronized void update() {

        if (isUpdated == false) {
            return;
        }

        mListData.clear();
        for (int i = 0; i < mSettingInstruments.size(); i++) {
            InstrumentSelectableItem insSym = mSettingInstruments.get(i);
            UUID id = insSym.Id;
            Quotation quotation = null;
            Instrument instrument = mAccount.getInstrumentById(id);

            if (!InstrumentMarket._Def.isSelected(instrument)) {
                Log.d(TAG, "updateInstrument() InstrumentMarket notSelect :" + instrument.Description);
                continue;
            }

            for (int pos = 0; pos < mQuotations.size(); pos++) {
                if (mQuotations.get(pos) == null) {
                    continue;
                }
                if (id.equals(mQuotations.get(pos).InstrumentId)) {
                    quotation = mQuotations.get(pos);
                }
            }

            if (quotation != null) {

                HashMap<String, Object> mMap = getHashMap(quotation);
                mListData.add(mMap);
            }
        }

        // Cleared only after a full rebuild, so an exception above leaves the data marked dirty.
        isUpdated = false;
    }

    /**
     * The three styles differ only in row layout; each binds FROM1 to TO1.
     */
    public QuotesAdapter createQuotesAdapter(Context context) {
        QuotesAdapter mAdapter;
        if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style1) {
            mAdapter = new QuotesAdapter(context, mListData, R.layout.item_list_quote1_style1, FROM1, TO1);
        } else if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
            mAdapter = new QuotesAdapter(context, mListData, R.layout.item_list_quote1_style2, FROM1, TO1);
        } else {
            mAdapter = new QuotesAdapter(context, mListData, R.layout.item_list_quote1, FROM1, TO1);
        }

        return mAdapter;

    }

    /**
     * With a head view, the rows follow its horizontal scrolling and use the item_list_quote_head
     * layout.
     */
    public QuoteDetailAdapter createQuoteDetailAdapter(Context context, View head) {
        QuoteDetailAdapter mAdapter = new QuoteDetailAdapter(context, mListData, head, FROM2, TO2);
        return mAdapter;
    }

    /**
     * Takes the caller's layout and no head, so the adapter runs in pad mode without scroll
     * linking.
     */
    public QuoteDetailAdapter createQuoteDetailAdapterForPad(Context context, int layoutID) {
        QuoteDetailAdapter mAdapter = new QuoteDetailAdapter(context, mListData, layoutID, FROM2, TO2);

        return mAdapter;
    }
}
