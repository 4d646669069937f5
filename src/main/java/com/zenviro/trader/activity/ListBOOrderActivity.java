/*
 * Hosts a fragment that shows the BO orders from the application's BOOrderManager in an expandable
 * list whose adapter the manager creates. The list is rebuilt from the manager when the fragment
 * resumes and whenever message 10015 arrives. Both refresh paths lock the manager while they
 * update it and notify the adapter. Each group records its expand and collapse state on the group
 * object, and tapping a child that is a BOOrder opens the order activity for it.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.BOOrderManager;
import com.zenviro.trader.data.MakeBOOrder;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

public class ListBOOrderActivity extends BaseFragmentActivity {
    final static String TAG = "ListOpenActivity";
    static final int GROUP_FLAG = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_contain);
        // After recreation the fragment manager restores the fragment that was already added, so
        // adding it again would stack a second copy.
        if (savedInstanceState != null) {
            return;
        }


        ListBOOrderFragment newfragment = ListBOOrderFragment.newInstance(null);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_container, newfragment);
        transaction.addToBackStack("ListOpenFragment");
        transaction.commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back returns false without reaching super.onKeyDown, so the superclass's handling of the
        // back key is skipped for this activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public static class ListBOOrderFragment extends BaseMsgFragment {
        private BOOrderManager mBOOrderManager = null;
        private Activity _activity = null;
        private BOOrderManager.BOOrderAdapter mAdapter = null;
        private View _view = null;
        private final String _handlerCallBackKey = "ListBOOrderFragmentCallBackKey";
        private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey) {
            public void handleMessage(android.os.Message msg) {
                try {
                    Log.d("ListBOOrderFragment", " handleBaseMessage what =  "
                            + msg.what);
                    // Only 10015 causes a refresh. The mAdapter check skips messages that arrive
                    // before initView has created the adapter.
                    switch (msg.what) {
                        case 10015:
                            if (mAdapter != null) {
                                updateBOList();
                            }
                            break;
                        default:
                            break;
                    }

                } catch (Exception ex) {
                    Log.d("ListBOOrderFragment", "handleBaseMessage  ", ex);
                }
            }
        };

        @Override
        public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
            return _handlerCallBack;
        }


        @Override
        public Integer[] getMyMessageWhats() {
            // This is the single code that handleMessage acts on, so the two lists must change
            // together.
            return new Integer[]{
                    10015,
            };
        }

        public static ListBOOrderFragment newInstance(Bundle args) {
            ListBOOrderFragment f = new ListBOOrderFragment();
            f.setArguments(args);
            return f;
        }


        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            _activity = getActivity();

            // The manager is taken from the application-wide trader data, so other screens see the
            // same order list and the same lock object.
            mBOOrderManager = TraderApplication.getTrader().mTraderData.getBOOrderManager();
        }


        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            _view = inflater.inflate(R.layout.fragment_boorderlist, container, false);
            initView();
            return _view;
        }

        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshing on every resume picks up changes made while the fragment was paused,
            // including changes made in the order screen opened from a child click.
            updateBOList();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        private void updateBOList() {
            if (null != mAdapter) {
                // Rebuilding the list and notifying the adapter happen inside one lock on the
                // manager, so other code that locks the manager never sees the adapter notified
                // halfway through a rebuild.
                synchronized (mBOOrderManager) {
                    mBOOrderManager.UpdateOrderList();
                    mAdapter.notifyDataSetChanged();
                    Log.d("MY_TEST", "updateWorkList");
                }

            }

        }

        private void initView() {
            MyTheme.setMainBg(_view);

            View list_normal_lbar = _view.findViewById(R.id.list_normal_bar);
            Drawable d = MyTheme.getItemTileDrawable();
            ViewHelper.setViewBgDrawable(list_normal_lbar, d);
            //		1).准备好一个可折叠列表
            ExpandableListView mExpandableListView = (ExpandableListView) _view.findViewById(R.id.expandableListView1);

            mExpandableListView.setEnabled(true);

            // The adapter comes from the manager, and the group listeners below reach it again
            // through getBOOrderAdapter().
            mAdapter = mBOOrderManager.createBOOrderAdapter(_activity);

            mExpandableListView.setAdapter(mAdapter);

            mExpandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

                @Override
                public void onGroupExpand(int groupPosition) {

                    // Saving the expanded state on the group keeps it with the data. The null
                    // check covers positions that the adapter does not map to a group.
                    BOOrderManager.BOOrderGroup group = mBOOrderManager.getBOOrderAdapter().getGroup(groupPosition);
                    if (null != group)
                        group.setExpanded(true);
                }
            });

            mExpandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
                @Override
                public void onGroupCollapse(int groupPosition) {

                    BOOrderManager.BOOrderGroup group = mBOOrderManager.getBOOrderAdapter().getGroup(groupPosition);
                    if (null != group)
                        group.setExpanded(false);

                }
            });

            mExpandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    Object childObject = mAdapter.getChild(groupPosition, childPosition);
                    if (null != childObject) {
                        // Only BOOrder children open the order screen; the MakeBOOrder wrapper
                        // carries the chosen order into startBOOrderActivity.
                        if (childObject instanceof BOOrder) {
                            BOOrder order = (BOOrder) childObject;

                            MakeBOOrder makeBO = new MakeBOOrder(order);
                            TraderApplication.getTrader().startBOOrderActivity(_activity, makeBO);

                        }
                    }
                    // The click is reported as handled for every child, including children that
                    // are not BOOrder.
                    return true;
                }
            });

        }
    }

}
