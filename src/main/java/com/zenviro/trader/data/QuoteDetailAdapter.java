/*
 * Binds quote row maps to views for a detailed list: the value under each key in the from array is
 * shown in the view whose id sits at the same index of the to array. Rows are inflated once and
 * then recycled through a ListItemHolder tag. When a head view is given, each newly inflated row's
 * horizontal scroll view is hooked to the head's scroll view, so scrolling the head scrolls the
 * rows. With no head the adapter counts as pad and skips that linking. The price-change column
 * shows an up or down arrow taken from the row's PriceUpDown value and colours the two columns
 * after it.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyHScrollView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QuoteDetailAdapter extends SimpleAdapter {

    /**
     * The layout inflated for each new row; the head constructor fixes it to item_list_quote_head.
     */
    private final int mResource;

    /**
     * Parallel to mTO: the value under mFROM[k] is shown in the view with id mTO[k], so mTO must
     * be at least as long as mFROM.
     */
    private final String[] mFROM;

    private final int[] mTO;

    /**
     * Null means pad mode (see isPad); only the head constructor sets it.
     */
    private View mHead = null;

    private Context mContext;

    /**
     * Read directly in getView, where each element is cast to HashMap<String, String>.
     */
    private List<? extends Map<String, ?>> mData;

    public QuoteDetailAdapter(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        this.mResource = resource;
        this.mFROM = from;
        this.mTO = to;
        this.mContext = context;
        this.mData = data;
    }

    /**
     * The head's horizontal scroll view becomes the one that rows follow. A null head leaves
     * mHeadSrcrollView null, and getView then never touches it.
     */
    public QuoteDetailAdapter(Context context, List<? extends Map<String, ?>> data, View head, String[] from, int[] to) {
        this(context, data, R.layout.item_list_quote_head, from, to);
        if (head != null) {
            this.mHead = head;
            mHeadSrcrollView = (MyHScrollView) head.findViewById(R.id.horizontalScrollView1);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ListItemHolder holder = null;
        HashMap<String, String> map = (HashMap<String, String>) mData.get(i);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mResource, null);
            holder = new ListItemHolder();
            if (!isPad()) {
                holder.scrollView1 = (MyHScrollView) convertView.findViewById(R.id.horizontalScrollView1);
                // One listener is added to the head for each inflated row; a recycled row keeps
                // the listener added when it was created.
                mHeadSrcrollView.AddOnScrollChangedListener(new OnScrollChangedListenerImp(holder.scrollView1));
            } else {
                Log.i("MY_TEST", "getView this.getIsPad()");
            }
            holder.textItem = new View[mFROM.length];
            for (int a = 0; a < holder.textItem.length; a++) {
                holder.textItem[a] = convertView.findViewById(mTO[a]);
            }
            convertView.setTag(holder);
        } else {
            holder = (ListItemHolder) convertView.getTag();
        }

        // Views are looked up again on every call, whether recycled or not, so the holder always
        // matches this convertView.
        for (int k = 0; k < holder.textItem.length; k++) {
            holder.textItem[k] = convertView.findViewById(mTO[k]);
            if (holder.textItem[k] instanceof TextView) {
                ((TextView) holder.textItem[k]).setText((String) map.get(mFROM[k]));

                // The change column shows no text, only an arrow. PriceUpDown must parse as an
                // integer: "1" gives the up arrow and the colour MyTheme returns for 1, "-1" gives
                // the down arrow, and "0" clears the arrow and uses the normal text colour.
                if (holder.textItem[k].getId() == R.id.text_item_quote_change) {
                    TextView tv = (TextView) holder.textItem[k];
                    tv.setText("");
                    int upordown = Integer.parseInt((map.get("PriceUpDown")));
                    if (upordown != 0) {
                        Drawable drawable = mContext.getResources().getDrawable(
                                upordown > 0 ? R.drawable.arrow_yellow_up : R.drawable.arrow_yellow_down);
                        // 这一步必须要做,否则不会显示.
                        drawable.setBounds(0, 0, TraderFunc.dip2px(mContext, 15), TraderFunc.dip2px(mContext, 20));
                        // The 15 by 20 dp bounds are converted to pixels for this screen.
                        tv.setCompoundDrawables(drawable, null, null, null);

                        // Colours the two views bound right after the change column. With
                        // Quotes.TO2 these are bid and ask, so the change column may not be one of
                        // the last two entries.
                        int color = MyTheme.getPriceBGColor(upordown);
                        ((TextView) holder.textItem[k + 1]).setTextColor(color);
                        ((TextView) holder.textItem[k + 2]).setTextColor(color);
                    } else {
                        int color = MyTheme.getNormalTextColor();
                        tv.setCompoundDrawables(null, null, null, null);

                        ((TextView) holder.textItem[k + 1]).setTextColor(color);
                        ((TextView) holder.textItem[k + 2]).setTextColor(color);
                    }
                }
            }
        }
        return convertView;
    }

    final class ListItemHolder {
        public MyHScrollView scrollView1;

        public View[] textItem;
    }

    /**
     * Set only when a head view is given; every row scroll view follows it.
     */
    MyHScrollView mHeadSrcrollView;

    private boolean isPad() {
        return mHead == null;
    }

    /**
     * Mirrors the head's scroll position onto one row's scroll view, using smooth scrolling.
     */
    final class OnScrollChangedListenerImp implements MyHScrollView.OnScrollChangedListener {
        MyHScrollView mScrollViewArg;

        public OnScrollChangedListenerImp(MyHScrollView scrollViewar) {
            mScrollViewArg = scrollViewar;
        }

        public void onScrollChanged(int l, int t, int oldl, int oldt) {
            mScrollViewArg.smoothScrollTo(l, t);
        }
    }

}
