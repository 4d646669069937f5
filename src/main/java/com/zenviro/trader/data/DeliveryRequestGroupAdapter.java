/*
 * Feeds an expandable list with one group row per DeliveryRequestGroup and one child row per
 * pending inventory entry of that group. A group row shows the instrument description, the total
 * weight with its unit and an expand indicator. Groups and children are read straight from the
 * list given to the constructor on every call, so the rows reflect that list's current contents.
 * Row views are reused through holder objects stored in each view's tag.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PendingInventory;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.util.List;

public class DeliveryRequestGroupAdapter extends BaseExpandableListAdapter {
	public final Context mContext ;
	public final  List<DeliveryRequestGroup> mDeliveryRequestGroupList;

    public DeliveryRequestGroupAdapter(Context context, final List<DeliveryRequestGroup> inventoryGroupList){
        super();
        this.mContext = context;
        this.mDeliveryRequestGroupList = inventoryGroupList;
    }

    @Override
    public int getGroupCount() {
        return mDeliveryRequestGroupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return mDeliveryRequestGroupList.get(groupPosition).getDeliveryRequests().size();
    }

    @Override
    public DeliveryRequestGroup getGroup(int groupPosition) {
        return mDeliveryRequestGroupList.get(groupPosition);
    }

    @Override
    public PendingInventory getChild(int groupPosition, int childPosition) {
        return mDeliveryRequestGroupList.get(groupPosition).getDeliveryRequest(childPosition);
    }

    /**
     * Ids are derived from positions: group 2 gets 2 << 16 = 131072, and its child 5 gets 131077.
     * Child ids stay distinct across groups only while childPosition is below 65536.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return (long) groupPosition << 16 ;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return ((long) groupPosition << 16) + childPosition ;
    }

    /**
     * False because ids follow positions and change whenever groups or entries move.
     */
    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    public List<DeliveryRequestGroup> getInventoryGroupList() {
        return mDeliveryRequestGroupList;
    }

    /**
     * Caches the group row's views so a recycled row skips the findViewById lookups.
     */
    private class GroupHolder {
        TextView instrument ;
        TextView weight ;
        ImageView img ;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        GroupHolder groupHolder ;
        // A new row is inflated, given the themed group bar background and tagged with its holder.
        // A recycled row is expected to carry the GroupHolder tag set here.
        if (convertView==null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_inventory_pendinggroup, null);
            ViewHelper.setViewBgDrawable(convertView, MyTheme.getGroupBarDrawable());
            groupHolder=new GroupHolder() ;
            groupHolder.instrument = (TextView) convertView.findViewById(R.id.text_instrument) ;
            groupHolder.weight = (TextView) convertView.findViewById(R.id.text_weight) ;
            groupHolder.img = (ImageView) convertView.findViewById(R.id.tag_img) ;
            convertView.setTag(groupHolder) ;
        }else{
            groupHolder=(GroupHolder) convertView.getTag();
        }
        DeliveryRequestGroup groups = this.getGroup(groupPosition) ;
        Instrument instrument = groups.getInstrument();
        groupHolder.instrument.setText(instrument.Description);

        // Weight string followed by the unit in parentheses; for example "3.75" and "g" give
        // "3.75(g)".
        String weight = String.format("%1$s(%2$s)", groups.getWeightString(), groups.getUnitString() );
        groupHolder.weight.setText(weight);
        
        // The indicator follows the group's own expanded flag, not the isExpanded argument from
        // the list, so that flag must be kept in step by whatever expands or collapses groups.
        if (groups.isExpanded()==false) {
        	Log.d("DeliveryGroup", "33 groups.isExpanded()") ;
        	groupHolder.img.setImageResource(R.drawable.list_indecator_button);
		}else{
			Log.d("DeliveryGroup", "!groups.isExpanded()") ;
			groupHolder.img.setImageResource(R.drawable.list_indecator_button_down);
		}
        
        return convertView;
    }

    private class ChildHolder {
        TextView text_title ;
        TextView text_code ;
        TextView text_time ;
        TextView text_weight ;
        TextView text_state ;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        PendingInventory deliveryRequest = this.getChild(groupPosition, childPosition) ;
        ChildHolder childHolder ;
        if (convertView==null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_list_inventory_pending, null);
            childHolder = new ChildHolder();
            childHolder.text_title = (TextView) convertView.findViewById(R.id.text_title);
            childHolder.text_code = (TextView) convertView.findViewById(R.id.text_code);
            childHolder.text_time = (TextView) convertView.findViewById(R.id.text_time);
            childHolder.text_weight = (TextView) convertView.findViewById(R.id.text_weight);
            childHolder.text_state = (TextView) convertView.findViewById(R.id.text_state);
            convertView.setTag(childHolder) ;
        }else{
            childHolder = (ChildHolder) convertView.getTag();
        }

        // The title is always set to empty so a recycled row never shows earlier text; the other
        // fields come from the entry's formatted getters.
        childHolder.text_title.setText("");
        childHolder.text_code.setText(deliveryRequest.getCode());
        childHolder.text_time.setText(deliveryRequest.getSubmitTimeString());
        childHolder.text_weight.setText(deliveryRequest.getWeightString());
        childHolder.text_state.setText(deliveryRequest.getStatusString());
        return convertView;
    }

}
