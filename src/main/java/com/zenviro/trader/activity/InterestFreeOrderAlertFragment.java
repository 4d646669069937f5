/*
 * Shows a dialog listing orders that the caller supplies, one row per order with its execute day,
 * price, interest rate, lot and interest-free days. showDialog creates the fragment and hands it a
 * Controller, which owns both the row list and the adapter built on that same list. When the view
 * is created, initWidget asks the controller to rebuild its rows and then attaches the adapter.
 * MyAdapter is a SimpleAdapter that binds each row map to the item layout through FROM and TO, and
 * reads its count and items from the shared list.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.widget.MyButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog listing the controller's orders. initWidget dereferences mController, which showDialog sets
 * before the dialog is shown and its view created, and onCreate builds for a recreated instance.
 */
public class InterestFreeOrderAlertFragment extends BaseDialogFragment {
    /**
     * Parallel to TO, so the key at FROM[i] is shown in the view with id TO[i]; both arrays hold
     * five entries, and updateListData puts its values in this same key order.
     */
    public static final String[] FROM = {"daytime", "Price", "rate", "lot", "days"};
    public static final int[] TO = {R.id.text_item_day, R.id.text_item_condition, R.id.text_item_price,
            R.id.text_item_hitprice, R.id.text_item_hittime};
    private String TAG = "InterestFreeOrderAlertFragment";
    private View mView;
    private Activity mActivity;
    private Controller mController;
    private ListView mListView;

    /**
     * The controller is assigned straight to the new instance and is not put into the empty args
     * bundle, so it exists only for this instance.
     */
    public static void showDialog(FragmentActivity fragActivity, Controller controller) {
        Log.d("checkPriceAlertStatus", "InterestFreeOrderAlertFragment showDialog()");
        Bundle args = new Bundle();
        InterestFreeOrderAlertFragment newFragment = InterestFreeOrderAlertFragment.newInstance(args);
        newFragment.mController = controller;
        newFragment.show(fragActivity.getSupportFragmentManager(), "InterestFreeOrderAlertFragment");
    }

    public static InterestFreeOrderAlertFragment newInstance(Bundle args) {
        InterestFreeOrderAlertFragment f = new InterestFreeOrderAlertFragment();
        f.setArguments(args);
        return f;
    }

    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "Fragment-->onCreate");
        super.onCreate(savedInstanceState);
        // Stored before the fallback below, because the Controller built there casts this activity
        // to FragmentActivity.
        mActivity = this.getActivity();
        // Recreated by the system, the fragment builds its controller again from the account.
        if (mController == null)
            mController = new Controller((FragmentActivity) mActivity, TraderApplication.getTrader().getAccount(),
                    PhysicalOrder.getInterestFreeAlertOrders());
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.fragment_interestfree, container, false);
        initWidget();
        return mView;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setTitle(R.string.Warning);
        // Taps outside the dialog do not dismiss it; the confirm button wired in initWidget calls
        // dismiss().
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    private void initWidget() {
        View list_normal_lbar = mView.findViewById(R.id.list_normal_bar);
        Drawable d = MyTheme.getItemTileDrawable();
        // 76 out of 255 draws the bar tile at about 30% opacity.
        d.setAlpha(76);
        ViewHelper.setViewBgDrawable(list_normal_lbar, d);

        MyButton button_confirm = (MyButton) mView.findViewById(R.id.button_confirm);
        button_confirm.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        mListView = (ListView) mView.findViewById(R.id.listview_pricealert);
        // The rows are rebuilt before setAdapter, so the first layout pass already sees one row
        // per order.
        mController.updateListData();
        mListView.setAdapter(mController.getListAdapter());
    }

    public static class Controller {
        private FragmentActivity mActivity;
        private Account mAccount;
        private MyAdapter mListAdapter;
        private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
        /**
         * The constructor overwrites this initial value with its list argument, although the
         * initializer call still runs first.
         */
        private ArrayList<PhysicalOrder> list = PhysicalOrder.getInterestFreeAlertOrders();

        public Controller(FragmentActivity fragActivity, Account account,
                          ArrayList<PhysicalOrder> list) {
            mActivity = fragActivity;
            mAccount = account;
            this.list = list;

            // The adapter receives this same mData list, so updateListData's clear-and-add on
            // mData changes what the adapter shows.
            mListAdapter = new MyAdapter(mActivity, mData);
        }

        public List<Map<String, String>> getListData() {
            return mData;
        }

        public void setListData(List<Map<String, String>> mData) {
            this.mData = mData;
        }

        /**
         * Rebuilds the rows from list each time it is called and does not call
         * notifyDataSetChanged, so a caller that refreshes an attached adapter must notify it. An
         * empty order list leaves zero rows.
         */
        public void updateListData() {
            mData.clear();
            Map map;
            for (PhysicalOrder order : list) {
                map = new HashMap<String, String>();

                // Keys are filled in the order of FROM
                int index = 0;
                map.put(FROM[index++], order.getExecuteDay());
                map.put(FROM[index++], order.Price);
                map.put(FROM[index++], order.getInterestRateString());
                map.put(FROM[index++], order.getLotString(false));
                // Concatenating with "" turns the numeric day count into text, because
                // SimpleAdapter binds these values as strings in the row's text views.
                map.put(FROM[index++], "" + order.getInterestFreeDay());

                mData.add(map);
            }

        }

        public MyAdapter getListAdapter() {
            return mListAdapter;
        }


    }

    public static class MyAdapter extends SimpleAdapter {
        private List<Map<String, String>> mData;

        public MyAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                         String[] from, int[] to) {
            super(context, data, resource, from, to);
            // The unchecked cast keeps a typed reference to the same list that was passed to the
            // superclass, so getItem and getCount read the rows the base class binds.
            mData = (List<Map<String, String>>) data;

        }

        public MyAdapter(Context context, List<? extends Map<String, ?>> data) {
            this(context, data, R.layout.item_list_interestfree,
                    FROM, TO);
        }

        public Map<String, String> getItem(int position) {
            Map<String, String> ret = null;
            // A position at or past the end returns null instead of throwing; a negative position
            // still reaches mData.get.
            if (position < mData.size())
                ret = mData.get(position);
            return ret;
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            Map<String, String> map = mData.get(position);
            return view;
        }
    }

}
