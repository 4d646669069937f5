/*
 * Collects the account's triggered price alerts into a sorted list and shows them through a
 * SimpleAdapter. One controller is cached at a time: getInstance keeps returning it while the same
 * activity asks, and builds a new one for a different activity. initPriceAlerts or
 * updatePriceAlerts fills mPriceAlerts. updateListData turns that list into row maps in mData,
 * which the adapter shares by reference. notifyListUpdate then redraws the list.
 * updatePriceAlertStateAsync hands the controller to the trader on a new thread.
 */
package com.zenviro.trader.activity;

import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SimpleAdapter;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.PriceAlert;
import com.zenviro.trader.message.PriceAlertRequestInfo;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PriceAlertController
{
    /**
     * Activities are compared with equals. The account argument is used only when a new controller
     * is built, so a later call from the same activity keeps the earlier account.
     */
    public static PriceAlertController getInstance(FragmentActivity fragActivity,
            Account account)
    {
        if (Instance == null)
        {
            Instance = new PriceAlertController(fragActivity, account);
        }
        else
        {
            if (!Instance.mActivity.equals(fragActivity))
            {
                Instance = new PriceAlertController(fragActivity, account);
            }
        }
        return Instance;
    }

    public static void setInstanceToNull()
    {
        Instance = null;
    }

    class MyAdapter extends SimpleAdapter
    {
        @SuppressWarnings("unchecked")
        public MyAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to)
        {
            super(context, data, resource, from, to);
            // mData keeps the very list given to the constructor. The raw cast is needed because
            // List<? extends Map<String, ?>> cannot be cast directly to List<Map<String, String>>.
            mData = (List<Map<String, String>>) (List) data;
        }

        public MyAdapter(Context context, List<? extends Map<String, ?>> data)
        {
            // Uses the price alert row layout with the FROM/TO mapping, so the value under key
            // FROM[i] is written into view TO[i].
            this(context, data, R.layout.item_list_pricealert, FROM, TO);
        }

        @Override
        public Map<String, String> getItem(int position)
        {
            // A position past the end returns null instead of throwing.
            return position < mData.size() ? mData.get(position) : null;
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        /**
         * @see BaseAdapter#getView(int, View, ViewGroup)
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = super.getView(position, convertView, parent);
            Map<String, String> map = mData.get(position);
            return view;
        }

        private List<Map<String, String>> mData;
    }

    public List<Map<String, String>> getListData()
    {
        return mData;
    }

    public void setListData(List<Map<String, String>> mData)
    {
        this.mData = mData;
    }

    private FragmentActivity mActivity;

    private BaseAdapter mListAdapter;
    private Account mAccount;
    private ArrayList<PriceAlert> mPriceAlerts = new ArrayList<PriceAlert>();
    private boolean isShowing = false;
    private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
    /**
     * FROM and TO are parallel, five entries each, and index i links a row-map key to a text view.
     */
    public static final String[] FROM = { "Instrument", "Condition",
            "Price", "HitPrice", "HitTime" };
    public static final int[] TO = { R.id.text_item_name,
            R.id.text_item_condition, R.id.text_item_price,
            R.id.text_item_hitprice, R.id.text_item_hittime };
    
    private static PriceAlertController Instance = null;

    PriceAlertController(FragmentActivity fragActivity, Account account)
    {
        mActivity = fragActivity;
        mAccount = account;
        // The adapter receives mData itself, so changes made by updateListData appear after
        // notifyListUpdate. setListData replaces only the controller's field; the adapter keeps
        // the list it was built with.
        mListAdapter = new MyAdapter(mActivity, mData);
    }

    /**
     * An alert counts only when it is non-null, its State is 1, and the account still finds its
     * instrument.
     */
    private boolean isHitPriceAlert(PriceAlert pricealert)
    {
        // State 1：价格提醒已触发
        return pricealert != null
                && pricealert.State == 1
                && mAccount.getInstrumentById(pricealert.InstrumentId) != null;
    }

    /**
     * Rebuilds the list from scratch. updatePriceAlerts below instead keeps the alerts already
     * listed and only adds new hits. In both, contains screens duplicates, so PriceAlert.equals
     * decides which alerts are the same.
     */
    public void initPriceAlerts()
    {
        mPriceAlerts.clear();
        for (PriceAlert priceAlert : mAccount.getPriceAlerts().values())
        {
            if (isHitPriceAlert(priceAlert)
                    && !mPriceAlerts.contains(priceAlert))
                mPriceAlerts.add(priceAlert);
        }
        Collections.sort(mPriceAlerts, PriceAlert.getComparatorInstance());
    }

    public void updatePriceAlerts()
    {
        for (PriceAlert priceAlert : mAccount.getPriceAlerts().values())
        {
            if (isHitPriceAlert(priceAlert)
                    && !mPriceAlerts.contains(priceAlert))
                mPriceAlerts.add(priceAlert);
        }
        Collections.sort(mPriceAlerts, PriceAlert.getComparatorInstance());
    }

    /**
     * Clears and refills the shared row list in the current alert order. A missing HitTime becomes
     * an empty string; otherwise the time is shown as month-day hours:minutes:seconds.
     */
    public void updateListData()
    {
        mData.clear();
        for (PriceAlert priceAlert : getPriceAlerts())
        {
            Map<String, String> data = new HashMap<String, String>();
            data.put(FROM[0], priceAlert.getInstrument());
            data.put(FROM[1], priceAlert.getCondition());
            data.put(FROM[2], priceAlert.Price);
            data.put(FROM[3], priceAlert.HitPrice);
            data.put(
                    FROM[4],
                    priceAlert.HitTime != null ? TraderFunc.getTime(
                            priceAlert.HitTime, "MM-dd HH:mm:ss") : "");
            mData.add(data);
        }
    }

    public ArrayList<PriceAlert> getPriceAlerts()
    {
        return mPriceAlerts;
    }

    public boolean isPriceAlertHit()
    {
        // True as soon as one hit alert is held.
        return mPriceAlerts.size() > 0;
    }

    public boolean isShowing()
    {
        return isShowing;
    }

    public void setShowing(boolean isShowing)
    {
        this.isShowing = isShowing;
    }

    public BaseAdapter getListAdapter()
    {
        return mListAdapter;
    }

    public void setListAdapter(BaseAdapter mAdapter)
    {
        mListAdapter = mAdapter;
    }

    /**
     * 通知list刷新
     * 
     */
    public void notifyListUpdate()
    {
        if (mListAdapter != null)
        {
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Wraps the current alert list in a request object.
     */
    public PriceAlertRequestInfo getRequestInfo()
    {
        PriceAlertRequestInfo ret = new PriceAlertRequestInfo(mPriceAlerts);

        return ret;
    }

    /**
     * Each call starts a new thread. Failures are logged through TraderLog and are not reported
     * back to the caller.
     */
    public void updatePriceAlertStateAsync()
    {

        Runnable mUpdatePriceAlertStateRunnable = new Runnable()
        {

            @Override
            public void run()
            {
                try
                {
                    TraderApplication.getTrader().UpdatePriceAlertState(
                            PriceAlertController.this);
                }
                catch (Exception e)
                {
                    TraderLog.e("UpdatePriceAlertState", e);
                }
            }
        };

        Thread th = new Thread(mUpdatePriceAlertStateRunnable);
        th.start();
    }
}
