/*
 * Collects order-query criteria from three option lists built at construction: instruments with an
 * "All" entry, query types, and days 1 to 7. setSearch turns chosen positions into the string
 * fields orderType, instrumentID and lastDays, so it must run before doSubmit. doSubmit either
 * builds the result from local working orders for type "4", or runs a background SearchOrderTask
 * that passes this object to the trader's submitQueryOrder. Results are loaded through setResult
 * into a WorkingOrderManager, and onSearchSuccess opens ListSearchResultActivity with this object.
 */
package com.zenviro.trader.data;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.ListSearchResultActivity;
import com.zenviro.trader.com.result.OrdersResult;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.SortHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class SearchData extends BMessage {
    /**
     * The values copied from the chosen DataItems; orderType holds "0" to "4".
     */
    public String orderType;
    public String instrumentID, lastDays;

    /**
     * Each list's order matches the text arrays handed to selectors, since setSearch indexes them
     * by the chosen position.
     */
    private final List<DataItem> mInstrumentItems = new ArrayList<DataItem>();
    private final List<DataItem> mDateItems = new ArrayList<DataItem>();
    private final List<DataItem> mTypeItems = new ArrayList<DataItem>();

    private Activity mActivity;

    /**
     * Cleared before each background query and rebuilt by setResult.
     */
    public WorkingOrderManager resultWorkings;

    public final static int[] STATUS_array = {
            R.string._queryOrderDiv__queryAll,
            R.string._queryOrderDiv__orderStatus_select__Confirmed,
            R.string._queryOrderDiv__orderStatus_select__Canceled,
            R.string._queryOrderDiv__orderStatus_select__Pending
    };

    public boolean isAllInstrument;

    public SearchData(Activity act) {
        this.mActivity = act;

        String strAll = act.getString(R.string._queryOrderDiv__queryAll);
        // The "All" entry has value "", which doSubmit treats as no instrument filter.
        mInstrumentItems.add(new DataItem(0, strAll, "", null));
        Instrument[] ins = TraderApplication.getTrader().getTraderData().getAccount().getCopyInstruments();
        DataItem item;
        for (int i = 0; i < ins.length; i++) {
            // Indices start at 1 because slot 0 holds "All"; the value is the instrument's UUID
            // string.
            item = new DataItem(i + 1, ins[i].Description, ins[i].getId().toString(), ins[i]);
            mInstrumentItems.add(item);
        }

        mTypeItems.add(new DataItem(0, act.getString(R.string.OrderQueryType_All), "0", null));
        // When none-BO menus are hidden only "All" is offered, so the local type "4" path cannot
        // be chosen.
        if (!TraderApplication.getTrader().getAccount().getSettings().isHideNoneBOMenu()) {
            mTypeItems.add(new DataItem(OrderQueryType.ExecutedCloseOrder, act.getString(R.string.OrderQueryType_ExecutedCloseOrder), "1", null));
            mTypeItems.add(new DataItem(OrderQueryType.ExecutedOpenOrder, act.getString(R.string.OrderQueryType_ExecutedOpenOrder), "2", null));
            mTypeItems.add(new DataItem(OrderQueryType.ExecutedOrder, act.getString(R.string.OrderQueryType_ExecutedOrder), "3", null));
            mTypeItems.add(new DataItem(OrderQueryType.UnconfirmPendingOrder, act.getString(R.string.OrderQueryType_UnconfirmPendingOrder), "4", null));
        }
        for (int i = 1; i <= 7; i++) {
            String text = "" + i;
            // Days 1 to 7 sit at indices 0 to 6, and the value is the day count as text.
            item = new DataItem(i - 1, text, text, text);
            mDateItems.add(item);
        }
    }

    /**
     * Arguments are list positions; one out of range throws IndexOutOfBoundsException.
     */
    public void setSearch(int mTypeSelect, int instrumentSelect, int daysSelect) {
        orderType = mTypeItems.get(mTypeSelect).value;
        instrumentID = mInstrumentItems.get(instrumentSelect).value;
        lastDays = mDateItems.get(daysSelect).value;
    }

    public void setResult(OrdersResult result) {
        resultWorkings = new WorkingOrderManager();
        resultWorkings.setSearchResult(true);
        // The orders are sorted in place before being loaded into a manager flagged as a search
        // result.
        SortHelper.sortOrderList(result.WorkingOrders);
        resultWorkings.reSetWorkOrderForSearch(result.WorkingOrders);
    }

    public boolean getResultOk() {
        // Always true, so every OK task result leads to onSearchSuccess.
        return true;
    }

    public static class  OrderQueryType{
        public final static int All = 0;
        public final static int ExecutedCloseOrder = 1;
        public final static int ExecutedOpenOrder = 2;
        public final static int ExecutedOrder = 3;
        public final static int UnconfirmPendingOrder = 4;
    }

    public String[] getTypeItemTextArray() {
        return getItemTexts(mTypeItems);
    }

    public String[] getDaysItemTextArray() {
        return getItemTexts(mDateItems);
    }

    public String[] getInstrumentItemTextArray() {
        return getItemTexts(mInstrumentItems);
    }

    public void doSubmit() {
        // unconfirmed pending orders are taken from local data, the rest are queried from the server
        if (orderType.equals("4")) {
            // This local path runs synchronously with no progress feedback; a malformed
            // instrumentID makes UUID.fromString throw IllegalArgumentException.
            OrdersResult order = new OrdersResult();
            UUID instrumentid = null;
            if (!MyStringHelper.isNullOrEmpty(instrumentID)) {
                instrumentid = UUID.fromString(instrumentID);
            }
            order.addUnconfirmPendingOrders(this.getAccount().getWorkingOrders(), instrumentid);
            this.setResult(order);
            onSearchSuccess();
        } else {
            // A new task starts only when none is running, so a second submit during a query is
            // ignored.
            if (mSearchTask == null || mSearchTask.getStatus() != AsyncTask.Status.RUNNING) {
                mSearchTask = new SearchOrderTask();
                mSearchTask.setCancelable(false);
                mSearchTask.setListener(this.mTaskListener);
                TaskParams params = new TaskParams();
                params.put("key", "SearchOrder");
                mSearchTask.execute(params);
            }
        }
    }

    private SearchOrderTask mSearchTask;

    private TaskListener mTaskListener = new TaskAdapter() {
        public String getName() {
            return "SearchOrder";
        }

        @Override
        public void onPreExecute(GenericTask task) {
            // Shows submitting progress that onPostExecute later ends with success or cancel.
            TaskFeedback.getInstance(1, mActivity)
                    .start(mActivity.getString(R.string.ActivateAccount_Submitting));
        }

        @Override
        public void onPostExecute(GenericTask task, TaskResult result) {
            if (result == TaskResult.OK) {
                TaskFeedback.getInstance(1, mActivity).success("");
                if (getResultOk()) {
                    onSearchSuccess();
                }
            } else {
                TaskFeedback.getInstance(1, mActivity).cancel();

                // On failure the progress is cancelled and a retry message shown; the OK button
                // only dismisses the dialog.
                AlertDialog dlg = new AlertDialog.Builder(mActivity)
                        .setTitle(R.string.OrderQueryWindowTitle)
                        .setMessage(R.string.CommunicationErrorPlsRetry)
                        .setPositiveButton(R.string.OK,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int whichButton) {
                                    }
                                }).create();
                dlg.show();
            }
        }

        @Override
        public void onProgressUpdate(GenericTask task, Object param) {
        }
    };

    private class SearchOrderTask extends GenericTask {
        private String msg = "";

        @Override
        protected TaskResult _doInBackground(TaskParams... params) {
            try {
                // Stale results are dropped first; a ConnectionException or any other Throwable
                // becomes FAILED, and only the latter is printed.
                resultWorkings = null;
                TraderApplication.getTrader().submitQueryOrder(SearchData.this);
            } catch (ConnectionException e) {
                return TaskResult.FAILED;
            } catch (Throwable e) {
                e.printStackTrace();
                return TaskResult.FAILED;
            }
            return TaskResult.OK;
        }
    }

    public void onSearchSuccess() {
        // Passes this object so the result activity can read resultWorkings.
        TraderApplication.getTrader().getActCtl().startAct(this, mActivity, ListSearchResultActivity.class);
    }

    /**
     * Texts come out in list order, so an array position equals the index setSearch expects.
     */
    private String[] getItemTexts(List<DataItem> items) {
        String[] ret = new String[items.size()];
        for (int i = 0; i < items.size(); i++) {
            ret[i] = items.get(i).text;
        }
        return ret;
    }

    /**
     * text is shown in selectors; value is what setSearch copies into the query fields.
     */
    class DataItem {
        int index;
        String text;
        String value;
        Object bindObject;

        DataItem(int index, String text,String value, Object bindObject) {
            this.index = index;
            this.text = text;
            this.value = value;
            this.bindObject = bindObject;
        }
    }
}
