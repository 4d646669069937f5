/*
 * Lets the user choose instruments in an expandable list and reorder them in a draggable list,
 * with a button bar switching between the two views. Both adapters and the instrument group come
 * from the trader's shared SettingData, so edits here act on that shared object. Confirm refreshes
 * the group's sort list and runs SetSettingTask in the background to send it through the trader.
 * The task listener shows progress, then on OK saves the set, stores the list on the account and
 * closes the activity; on failure it reports an error and stays open. A message callback also
 * handles the action-timeout logout.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.InstrumentSelectableItem;
import com.zenviro.trader.data.SettingData;
import com.zenviro.trader.message.InstruementInfo;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.DraggableListView;
import com.zenviro.trader.widget.MyButtonBar;

import java.util.List;

public class TabSettingInstrument extends BaseFragmentActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Themes are applied before super.onCreate, so the theme is in place before any view is
        // created.
        TraderFunc.setThemes(this);
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Adds the fragment only on first creation; a recreated activity reuses the restored one.
        if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
            SetInstrumentFragment setFragment = new SetInstrumentFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, setFragment).commit();
        }
    }

    public static class SetInstrumentFragment extends BaseMsgFragment {
        private Activity mActivity;
        private View mView = null;
        
        private SettingData mSettingData;
        private ExpandableListView mExpandableListView;
        private DraggableListView mSortList;
        private SettingData.InstrumentGroup mInStrumentGroup;
        private SettingData.MyInsSortAdapter mSortAdapter;
        private SettingData.MyInsSetAdapter mInsSetAdapter;
        
        /**
         * Any result other than OK, including null, takes the failure path.
         */
        private TaskListener mSetInsTaskListener = new TaskAdapter() {
            @Override
            public void onPreExecute(GenericTask task) {
                onSetInsBegin();
            }

            @Override
            public void onPostExecute(GenericTask task, TaskResult result) {
                if (result == TaskResult.OK) {
                    onSetInsSuccess(result);
                } else {
                    onSetInsFailed();
                }
            }

            @Override
            public void onProgressUpdate(GenericTask task, Object param) {
            }

            public String getName() {
                return "SettingInstrument";
            }
        };
        
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            mActivity = getActivity();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // mView must be assigned before prepareData, which finds the button bar and both lists
            // through it.
            mView = inflater.inflate(R.layout.layout_setting_instrument, container, false);
            InitView(mView);
            prepareData();
            return mView;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }
        
        private void InitView(View container) {
            MyTheme.setMainBg(container);
            
            TextView tv = (TextView) container.findViewById(R.id.text_title);    
            tv.setText(R.string.Instrument);
            
            Button btnBack = (Button) container.findViewById(R.id.button_headback);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Back finishes without running the task or calling saveSet.
                    mActivity.finish();
                }
            });
            
            Button btnRight = (Button) container.findViewById(R.id.button_right);
            btnRight.setText(R.string.Confirm);
            btnRight.setVisibility(View.VISIBLE);
            btnRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onSetInstrumentOkClick();
                }
            });   
        }

        private void prepareData() {
            mSettingData = TraderApplication.getTrader().mTraderData.getmSettingData();
            mInStrumentGroup = mSettingData.getInstrumentGroup();
            // updateSet runs each time the view is built, before either adapter is attached to its
            // list.
            mInStrumentGroup.updateSet();
            
            MyButtonBar buttonBar = (MyButtonBar) mView.findViewById(R.id.MyButtonBar_bar2);
            buttonBar.setMyButtonBar(0);
            mExpandableListView = (ExpandableListView) mView.findViewById(R.id.EPlist_instrument);
            mInsSetAdapter = mSettingData.getMyInsSetAdapter();
            mExpandableListView.setAdapter(mInsSetAdapter);
            
            mSortList = (DraggableListView) mView.findViewById(R.id.list_inssort);
            mSortAdapter = mSettingData.getMyInsSortAdapter();
            mSortList.setAdapter(mSortAdapter);
            
            buttonBar.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {
                @Override
                public void onClick(int position) {
                    // Position 0 shows the selection list; any other position calls
                    // updateSortListArray and notifies the sort adapter before showing it, then
                    // invalidates the adapter once visible.
                    if (position == 0) {
                        mExpandableListView.setVisibility(View.VISIBLE);
                        mSortList.setVisibility(View.GONE);
                        mInsSetAdapter.notifyDataSetChanged();
                    } else {
                        mInStrumentGroup.updateSortListArray();
                        mSortAdapter.notifyDataSetChanged();
                        mExpandableListView.setVisibility(View.GONE);
                        mSortList.setVisibility(View.VISIBLE);
                        mSortAdapter.notifyDataSetInvalidated();
                    }
                }
            });

            DraggableListView.DropListener onDrop = new DraggableListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    // Dropping on the same row does nothing, and a target at or past the count is
                    // ignored. Example with 5 rows, from 1 to 3: the item is removed (4 left) and
                    // inserted at index 3, becoming the fourth row; to = 5 is rejected.
                    if (from != to) {
                        if (to >= mSortAdapter.getCount()) {
                            return;
                        }
                        InstrumentSelectableItem item = mSortAdapter.getItem(from);
                        mSortAdapter.remove(item);
                        mSortAdapter.insert(item, to);
                        mSortAdapter.notifyDataSetChanged();
                    }
                }
            };

            DraggableListView.RemoveListener onRemove = new DraggableListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    // Removal only changes the adapter; the group's list is refreshed from its own
                    // state on Confirm.
                    mSortAdapter.remove(mSortAdapter.getItem(which));
                }
            };

            mSortList.setDropListener(onDrop);
            mSortList.setRemoveListener(onRemove);
            mSortList.getAdapter();
        }
        
        private void onSetInstrumentOkClick() {
            // sortListArray is refreshed at click time, and the background task reads it from the
            // group field.
            mInStrumentGroup.updateSortListArray();
            UpdateInstrumentSetting(mInStrumentGroup.sortListArray);
        }
        
        private void UpdateInstrumentSetting(List<InstrumentSelectableItem> list) {
            SetSettingTask mSetInsTask = new SetSettingTask();
            mSetInsTask.setListener(mSetInsTaskListener);

            TaskParams params = new TaskParams();
            // Parameters are empty because the task takes its data from fragment fields; a fresh
            // task is created on each click.
            mSetInsTask.execute(params);
        }
        
        private class SetSettingTask extends GenericTask {
            private String msg = "";

            @Override
            protected TaskResult _doInBackground(TaskParams... params) {
                publishProgress(mActivity.getString(R.string.ActivateAccount_Submitting));

                try {
                    InstruementInfo info = new InstruementInfo();
                    info.sortListArray = mInStrumentGroup.sortListArray;
                    TraderApplication.getTrader().setInstrumentList(info);
                } catch (ConnectionException e) {
                    if (e instanceof ConnectionException) {
                        msg = mActivity.getString(R.string.NetworkError);
                        Log.e("SettingController", msg);
                    }
                    return TaskResult.FAILED;
                }
                return TaskResult.OK;
            }
        }
        
        private void onSetInsBegin() {
            // Begin, success and failure all call getInstance with the same arguments.
            TaskFeedback.getInstance(1, mActivity).start(mActivity.getString(R.string.ActivateAccount_Submitting));
        }

        private void onSetInsSuccess(TaskResult result) {
            // saveSet and the account update happen only after an OK result, then the activity
            // closes.
            TaskFeedback.getInstance(1, mActivity).success("");
            mInStrumentGroup.saveSet();
            TraderApplication.getTrader().getTraderData().getAccount().setSettingInstruments(mInStrumentGroup.sortListArray);
            mActivity.finish();
        }

        private void onSetInsFailed() {
            // The activity stays open with the user's edits in place, so Confirm can be pressed
            // again.
            TaskFeedback.getInstance(1, mActivity).failed(mActivity.getString(R.string.instrumentmessage));
            Log.e("SettingController", "SetInsFailed failed!!");
        }
        
        
        private final String _handlerCallBackKey = "SetInstrumentFragmentCallBackKey";
        
        private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this, _handlerCallBackKey) {
            @Override
            public void handleMessage(Message msg) {
                try {
                    Log.d("SetInstrumentFragment", " handleBaseMessage what =  " + msg.what);
                    // Of the registered codes, only this one has a branch; it logs the user out
                    // for the action timeout.
                    if(msg.what == 10020){
                        TraderApplication.getTrader().loginOutForActionTimeout(getActivity());
                    }

                } catch (Exception e) {
                    Log.d("AccountStateFragment", "handleBaseMessage  ", e);
                }
            }
        };
        
        @Override
        public Integer[] getMyMessageWhats(){
            return new Integer[]{10006, 10020};
        }

        @Override
        public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
            return _handlerCallBack;
        }

    }
}
