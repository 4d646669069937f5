/*
 * Shows the account's log entries, newest first, in a fragment that the activity places in its
 * content view. LogMsgData copies the account's LogDetails into row maps that hold the formatted
 * time, the description and the LogDetail itself. Its adapter is built on that same list, so each
 * update refills the rows the adapter shows. Every row is single-line until tapped, and the
 * expanded flag lives on each LogDetail. The list is rebuilt when message 10017 arrives, and every
 * row is collapsed again on each resume.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.ChatMessage;
import com.zenviro.trader.message.LogDetail;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ListLogShow extends BaseFragmentActivity {
    public static final String TAG = "ListLogShow";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getSupportFragmentManager();
        Fragment f = fm.findFragmentById(android.R.id.content);
        // After recreation the restored fragment is already in the content view, so a new one is
        // added only when none is found.
        if (null == f) {
            // This hosts LogShowFragment.
            f = new LogShowFragment();
            fm.beginTransaction().add(android.R.id.content, f).commit();
        }
    }

    static class LogMsgData {
        public static final String TIME = "time";
        public static final String TEXT = "text";
        public static final String DATA = "data";
        /**
         * The adapter wraps this list directly, so update must clear and refill it in place rather
         * than replace it.
         */
        public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
        private LogDetailAdopter mAdapter;
        private String mTimeOptionFormat;

        public LogMsgData() {
            // The time format is read once, so a later change to the setting shows only in a
            // LogMsgData built afterwards, such as the one onActivityCreated makes.
            mTimeOptionFormat = TraderApplication.getTrader().mTraderData.getAccount()
                    .getSettings().getTimeOptionFormat4TradeLog();
        }

        public void update() {
            // The row list is locked first and the account second, so the rows are rebuilt from a
            // consistent view of LogDetails.
            synchronized (listData) {
                listData.clear();
                Account acn = TraderApplication.getTrader().mTraderData.getAccount();
                synchronized (acn) {
                    // Newest entries first
                    for (int i = acn.LogDetails.size() - 1; i >= 0; i--) {
                        // Walking backwards reverses the account order: LogDetails [a, b, c]
                        // become rows [c, b, a].
                        listData.add(getMap(acn.LogDetails.get(i)));
                    }
                }
            }
        }

        private HashMap<String, Object> getMap(LogDetail logDetail) {
            HashMap<String, Object> mMap = new HashMap<String, Object>();
            // The LogDetail is kept under DATA so that clicks and getView can read and toggle its
            // expanded flag. Only TIME and TEXT are bound to views.
            mMap.put(DATA, logDetail);
            mMap.put(TIME,
                    TraderFunc.getTime(logDetail.getTime(), mTimeOptionFormat));
            mMap.put(TEXT, logDetail.getDescription());
            return mMap;
        }

        /**
         * Builds the adapter once and returns the cached one afterwards, so the context passed to
         * later calls is ignored.
         */
        public LogDetailAdopter getAdapterInstance(Context context) {
            if (null != mAdapter) {
                return mAdapter;
            } else {
                mAdapter = new LogDetailAdopter(context, listData,
                        R.layout.item_list_logmsg, new String[]{TIME, TEXT},
                        new int[]{R.id.text_itemmsg_name,
                                R.id.text_itemmsg_title});
                return mAdapter;
            }
        }
    }

    static class LogDetailAdopter extends SimpleAdapter {
        public List<Map<String, Object>> mListData;
        public Context mContext = null;

        public LogDetailAdopter(Context context,
                                List<? extends Map<String, ?>> data, int resource,
                                String[] from, int[] to) {
            super(context, data, resource, from, to);
            mContext = context;
            mListData = (List<Map<String, Object>>) data;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ViewHolder viewHolder;

            // A recycled view already carries its holder, so findViewById runs only once per row
            // view.
            if (view.getTag() == null) {
                viewHolder = new ViewHolder(view);
                view.setTag(viewHolder);
            }
            viewHolder = (ViewHolder) view.getTag();
            LogDetail logDetail = (LogDetail) mListData.get(position).get(LogMsgData.DATA);
            // The single-line setting is applied in both directions every time, because a recycled
            // view may still carry the state of the row it showed before.
            if (logDetail.isExpanded()) {
                viewHolder.textView.setSingleLine(false);
            } else {
                viewHolder.textView.setSingleLine(true);
            }
            return view;
        }
    }

    static class ViewHolder {
        View _view;
        TextView timeView;
        TextView textView;

        ViewHolder(View view) {
            _view = view;
            timeView = (TextView) view.findViewById(R.id.text_itemmsg_name);
            textView = (TextView) view.findViewById(R.id.text_itemmsg_title);
        }

    }

    public static class LogShowFragment extends BaseMsgFragment {
        private Activity _activity;
        private View _view = null;
        private LogMsgData mData = null;
        private SimpleAdapter mAdopter;
        private final String _handlerCallBackKey = "ListLogShowCallBackKey";
        /**
         * Only message 10017 triggers a refresh, and any exception thrown while refreshing is
         * logged instead of being raised.
         */
        private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey) {
            public void handleMessage(android.os.Message msg) {
                try {
                    Log.d("LogShowFragment", " handleMessage what =  "
                            + msg.what);
                    switch (msg.what) {
                        case 10017:
                            updateLogList();
                            break;
                        default:
                            break;
                    }

                } catch (Exception ex) {
                    Log.d("LogShowFragment", "handleMessage  ", ex);
                }
            }
        };

        public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
            return _handlerCallBack;
        }

        public static LogShowFragment newInstance(Bundle args, ChatMessage msg) {
            LogShowFragment f = new LogShowFragment();
            f.setArguments(args);
            return f;
        }


        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }

        public void onResume() {
            super.onResume();
            // The expanded flags are stored on the account's LogDetail objects and outlive this
            // fragment, so every row is collapsed each time the screen returns. onActivityCreated
            // has already created mData before the first resume.
            setLogListExpand(false);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            _view = inflater.inflate(R.layout.fragment_loglist, container, false);
            MyTheme.setMainBg(_view);
            ViewHelper.setViewBgDrawable(_view.findViewById(R.id.list_normal_bar),
                    MyTheme.getItemTileDrawable());
            return _view;
        }

        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            _activity = getActivity();
            // A new LogMsgData is built each time the activity is created, which also re-reads the
            // time format.
            mData = new LogMsgData();
            mData.update();
            ListView listView = (ListView) _view.findViewById(R.id.listview_msglist);

            listView.setDivider(MyTheme.getListDivDrawble());
            // The divider is 2 pixels tall.
            listView.setDividerHeight(2);

            mAdopter = mData.getAdapterInstance(getActivity());
            listView.setAdapter(mAdopter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                                        int position, long id) {
                    onLogMessageShow(position);
                }
            });
        }


        private void updateLogList() {
            try {
                // Skips refreshes until onActivityCreated has set the adapter; update refills the
                // list that the adapter already wraps.
                if (null != mAdopter) {
                    mData.update();
                    mAdopter.notifyDataSetChanged();
                }
            } catch (Exception ex) {
                Log.e(ListLogShow.TAG, "updateLogList", ex);
            }
        }

        private void onLogMessageShow(int position) {
            try {
                // The position maps straight to listData because the list has no header rows.
                // Tapping a row flips its flag, for example from collapsed to expanded to show the
                // full description.
                LogDetail logDetail = (LogDetail) mData.listData.get(position).get(
                        LogMsgData.DATA);
                logDetail.setExpanded(!logDetail.isExpanded());
                mAdopter.notifyDataSetChanged();
            } catch (Exception ex) {
                Log.e(ListLogShow.TAG, "onLogMessageShow", ex);
            }
        }

        private void setLogListExpand(boolean isExpand) {
            try {
                // Sets the same flag on every row and then redraws once. If this runs before mData
                // exists, the resulting exception is caught and logged.
                for (int i = 0; i < mData.listData.size(); i++) {
                    LogDetail logDetail = (LogDetail) mData.listData.get(i).get(
                            LogMsgData.DATA);
                    logDetail.setExpanded(isExpand);
                }
                mAdopter.notifyDataSetChanged();
            } catch (Exception ex) {
                Log.e(ListLogShow.TAG, "setLogListExpand", ex);
            }
        }

        @Override
        public Integer[] getMyMessageWhats() {
            // This is the only code that handleMessage acts on, so this list must stay in step
            // with it.
            return new Integer[]{
                    10017,
            };
        }
    }
}
