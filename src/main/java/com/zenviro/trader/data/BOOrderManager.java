/*
 * Groups the account's BO orders by instrument and shows them in an expandable list.
 * UpdateOrderList locks the account, then keeps one group per instrument ID, empties each group
 * and refills it from the account's BO orders by InstrumentId. It then rebuilds the shown list
 * with only the non-empty groups and sorts each group's orders. The adapter from
 * createBOOrderAdapter holds that same list object, so it sees each rebuild without copying. A
 * group row shows the instrument's description and bid, and a child row shows one order's phase,
 * type, lot, price and odds.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.BOOrder;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class BOOrderManager {

    /**
     * Reads group and child rows straight from the shared group list by position.
     */
    public static class BOOrderAdapter extends BaseExpandableListAdapter {
        Context mContext;
        private List<BOOrderGroup> mData = new ArrayList<BOOrderGroup>();

        private class GroupHolder {
            View view;
            TextView text_name;
            TextView text_time;
            ImageView img;

            GroupHolder(View convertView) {
            	this.view = convertView;
                this.text_name = (TextView) convertView.findViewById(R.id.text_name);
                this.text_time = (TextView) convertView.findViewById(R.id.text_time);
                this.img = (ImageView) convertView.findViewById(R.id.tag_img);
            }
        }

        private class ChildHolder {
            View view;

            TextView text_item_phase;
            TextView text_item_type;
            TextView text_item_lot;
            TextView text_item_price;
            TextView text_item_odds;

            ChildHolder(View convertView) {
            	this.view = convertView;
                this.text_item_phase = (TextView) convertView.findViewById(R.id.text_item_phase);
                this.text_item_type = (TextView) convertView.findViewById(R.id.text_item_type);
                this.text_item_lot = (TextView) convertView.findViewById(R.id.text_item_lot);
                this.text_item_price = (TextView) convertView.findViewById(R.id.text_item_price);
                this.text_item_odds = (TextView) convertView.findViewById(R.id.text_item_odds);
            }
        }

        public BOOrderAdapter(Context context, List<BOOrderGroup> data) {
            this.mContext = context;
            this.mData = data;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public int getGroupCount() {
            return mData.size();
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // The group's order list is final and created with the group, so it is never null
            // here.
            return mData.get(groupPosition).getBOOrders().size();
        }

        @Override
        public BOOrderGroup getGroup(int groupPosition) {
            return mData.get(groupPosition);
        }

        @Override
        public BOOrder getChild(int groupPosition, int childPosition) {
            return mData.get(groupPosition).getBOOrders() != null ? mData.get(groupPosition)
                    .getBOOrders().get(childPosition) : null;
        }

        @Override
        public long getGroupId(int groupPosition) {
            // Group IDs are the position shifted left 16 bits; child IDs add the child index, so
            // group 2, child 3 gives 131072 + 3 = 131075, unique only while child indexes stay
            // below 65536.
            return (long) groupPosition << 16;
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return ((long) groupPosition << 16) + childPosition;
        }

        @Override
        public boolean hasStableIds() {
            // The IDs are computed from positions, so they change whenever groups are rebuilt or
            // reordered.
            return false;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                ViewGroup parent) {
            GroupHolder holder;
            // Each row is inflated once and its holder is cached in the view tag, so recycled
            // views skip the findViewById lookups.
            if (convertView == null) {
                convertView = LayoutInflater.from(this.mContext).inflate(
                        R.layout.item_list_boordergroup, null);
                ViewHelper.setViewBgDrawable(convertView, MyTheme.getGroupBarDrawable());
                holder = new GroupHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (GroupHolder) convertView.getTag();
            }

            BOOrderGroup group = getGroup(groupPosition);
            holder.text_name.setText(group.getInstrument().Description);
            Quotation q = group.getInstrument().getQuotation();
			// The time field shows the instrument's bid, or an empty string while there is no
			// quotation.
			holder.text_time.setText(q == null ? "" : q.getBid());
            // The arrow follows the group's own isExpanded flag, not the isExpanded argument that
            // the list passes in.
            holder.img.setImageResource(group.isExpanded() ? R.drawable.list_indecator_button_down
                    : R.drawable.list_indecator_button);

            return convertView;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                View convertView, ViewGroup parent) {
            ChildHolder holder;
            if (convertView == null) {
                convertView = LayoutInflater.from(this.mContext).inflate(R.layout.item_list_boorder,
                        null);
                holder = new ChildHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (ChildHolder) convertView.getTag();
            }

            BOOrder order = getChild(groupPosition, childPosition);
            holder.text_item_phase.setText(order.getBOPhaseString());
            holder.text_item_type.setText(order.getBOTypeString());
            holder.text_item_lot.setText(order.getLotString(true));
            holder.text_item_price.setText(order.Price);
            holder.text_item_odds.setText(order.getBOOddsString());

            return convertView;
        }
    }

    /**
     * Holds the orders for one instrument; the Instrument is looked up through the account on
     * every call instead of being stored.
     */
    public static class BOOrderGroup {
        private final List<BOOrder> mBOOrderList = new ArrayList<BOOrder>();

        /**
         * New groups start expanded.
         */
        private boolean isExpanded = true;

        private UUID instrumentID;
        private Account account;

        public BOOrderGroup(Account account, UUID instrumentID) {
            this.account = account;
            this.instrumentID = instrumentID;
        }

        public UUID getInstrumentID() {
            return instrumentID;
        }

        public BOOrder getBOOrder(int index) {
            return mBOOrderList.get(index);
        }

        public List<BOOrder> getBOOrders() {
            return mBOOrderList;
        }

        public boolean isExpanded() {
            return isExpanded;
        }

        public void setExpanded(boolean isExpanded) {
            this.isExpanded = isExpanded;
        }

        public Instrument getInstrument() {
            return account.getInstrumentById(instrumentID);
        }

        public void clearData(){
            mBOOrderList.clear();
        }
    }

    private final HashMap<UUID, BOOrderGroup> mBOGroupHashMap = new HashMap<UUID, BOOrderGroup>();
    private final List<BOOrderGroup> mBOOrderGroup = new ArrayList<BOOrderGroup>();
    private BOOrderAdapter mBOOrderAdapter = null;
    /**
     * The account is read once, when the manager is constructed.
     */
    private Account mAccount = TraderApplication.getTrader().getAccount();

    public void UpdateOrderList() {
        synchronized (mAccount) {
            for (Instrument ins : mAccount.Instruments) {
                // Groups are created once per instrument ID and then reused, so each update clears
                // and refills the same group objects.
                if (!mBOGroupHashMap.containsKey(ins.Id)) {
                    mBOGroupHashMap.put(ins.Id, new BOOrderGroup(mAccount, ins.Id));
                }
                mBOGroupHashMap.get(ins.getId()).clearData();
            }

            for (BOOrder order : mAccount.getBOOrders().values()) {
                // Each order's InstrumentId must match an instrument in mAccount.Instruments,
                // because the map lookup is used without a null check.
                mBOGroupHashMap.get(order.InstrumentId).getBOOrders().add(order);
            }

            // The shown list is cleared and refilled in place so that an adapter already holding
            // it sees the new contents.
            mBOOrderGroup.clear();
            // Group order follows HashMap iteration, so no instrument order is guaranteed.
            for (BOOrderGroup g : mBOGroupHashMap.values()) {
                if (g.getBOOrders().size() > 0) {
                    mBOOrderGroup.add(g);
                }

                // Every group is sorted, including empty ones that were left out of the shown
                // list.
                Collections.sort(g.getBOOrders(), BOOrder.GetBOOrderComparator());
            }
        }
    }

    public List<BOOrderGroup> getBOOrderGroup() {
        return mBOOrderGroup;
    }

    public BOOrderAdapter createBOOrderAdapter(Context context) {
        mBOOrderAdapter = new BOOrderAdapter(context, mBOOrderGroup);
        return mBOOrderAdapter;
    }

    public BOOrderAdapter getBOOrderAdapter() {
        return mBOOrderAdapter;
    }

    /**
     * Orders newer orders first: it compares submit times when both exist, otherwise it uses the
     * difference of getTime values, so rhs at 5000 ms and lhs at 2000 ms gives 3000 and puts lhs
     * after rhs; any exception yields -1.
     */
    private Comparator<BOOrder> __BOOrderComparator = new Comparator<BOOrder>() {
        @Override
        public int compare(BOOrder lhs, BOOrder rhs) {
            int ret = -1;
            try {
                ret = (lhs.getSubmitTime() == null || rhs.getSubmitTime() == null) ? (int) (rhs
                        .getTime().getTime() - lhs.getTime().getTime()) : (rhs.getSubmitTime()
                        .compareTo(lhs.getSubmitTime()));
            } catch (Exception ex) {
            }
            return ret;
        }
    };
}
