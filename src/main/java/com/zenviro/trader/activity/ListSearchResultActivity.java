/*
 * Shows the result of an order search as a list of working orders. The activity wraps a single
 * fragment and adds it only when there is no saved state. The fragment does not read its
 * arguments; it takes the current object from the application's action controller. When that
 * object is SearchData, its result working-order manager supplies the list adapter, and if the
 * manager reports a BO order query result, the header's lot column is retitled. For any other
 * object the list gets no adapter.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.SearchData;
import com.zenviro.trader.data.WorkingOrderManager;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

public class ListSearchResultActivity extends BaseFragmentActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_contain);
        ListWorkResult newFragment = null;

        Bundle b = getIntent().getExtras();
        newFragment = ListWorkResult.newInstance(b);

        // With saved state, the fragment manager restores the earlier fragment, so the instance
        // just built is not added.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, newFragment)
                    .commit();
        }
    }

    public static class ListWorkResult extends Fragment {
        private View _view = null;
        private Activity _activity = null;

        private WorkingOrderManager.MyWorkingsAdapter mAdapter = null;
        private WorkingOrderManager mWorkings = null;
        private SearchData mSearchData;

        public static ListWorkResult newInstance(Bundle args) {
            ListWorkResult f = new ListWorkResult();
            f.setArguments(args);
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            _view = inflater.inflate(R.layout.layout_search_result, container, false);
            MyTheme.setMainBg(_view);
            // _activity is set before initWidget because both the back button and the adapter rely
            // on it.
            _activity = getActivity();
            initWidget();
            return _view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

        }

        private void initWidget() {
            View list_normal_lbar = _view.findViewById(R.id.list_normal_bar);
            ViewHelper.setViewBgDrawable(list_normal_lbar, MyTheme.getItemTileDrawable());

            TextView tv = (TextView) _view.findViewById(R.id.text_title);
            if (tv != null) {
                tv.setText(R.string.OrderQueryWindowTitle);
            }

            Button btnBack = (Button) _view.findViewById(R.id.button_headback);
            btnBack.setOnClickListener(new Button.OnClickListener() {

                public void onClick(View v) {// 返回按钮 （左上角）
                    _activity.finish();

                }
            });

            // 查询结果部分
            Object oc = TraderApplication.getTrader().getActCtl().getCObject();
            // The search result comes through shared application state; for anything other than
            // SearchData, mWorkings stays null and the list has no adapter.
            if (oc instanceof SearchData) {
                mSearchData = (SearchData) oc;
                mWorkings = mSearchData.resultWorkings;
                mAdapter = mWorkings.getAdapterInstance(_activity, true);
                ListView list = (ListView) _view.findViewById(R.id.listview_worklist);
                list.setAdapter(mAdapter);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    }
                });
            }
            // The null check covers the case above where no SearchData was found; the retitled
            // column sits in the header bar fetched at the top of this method.
            if (mWorkings != null && mWorkings.isBOOrderQueryResult()) {
                TextView text_item_worklist_lot = (TextView) list_normal_lbar
                        .findViewById(R.id.text_item_worklist_lot);
                text_item_worklist_lot.setText(R.string.InstrumentWindow_UpDown);
            }

        }
    }

}
