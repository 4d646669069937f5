/*
 * Binds quote rows, each a map of values, into a list, on top of SimpleAdapter's own column
 * binding. getView lets the superclass inflate or reuse and fill the row, then initAdapterView
 * styles it. A freshly inflated row gets its theme colours, a ViewHolder stored as its tag, and
 * click listeners once. Every bind then reads "id", "PriceUpDown", "bid", "ask", "askbid", "name1"
 * and "name2" and sets arrows, colours, labels and font size by the configured TraderSetting
 * style. Click listeners read the holder from their view's tag to report the current row position
 * to OnPriceClickListener or OnPricePanelClickListener.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.DrawableHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.widget.MyBuySellPriceButton;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QuotesAdapter extends SimpleAdapter {
    public static final int SMALL_LIST_WIDTH = 100;
    private Context mContext;
    private List<Map<String, Object>> mData;

    /**
     * Only a width above 100 enables the askbid font shrink check in initAdapterView, so a caller
     * must set this to the list's measured width for shrinking to happen.
     */
    public int list_View_Width = 0;// 0表示没有初始化

    /**
     * Both sizes go through TextView.setTextSize(float), so they are in scaled pixels.
     */
    private float small_font_size = 16f;
    private float font_size = 24f;
    private OnPriceClickListener mPriceClickListener = null;
    private OnPricePanelClickListener mOnPricePanelClickListener = null;

    @SuppressWarnings("unchecked")
    public QuotesAdapter(Context context, List<? extends Map<String, ?>> data, int resource,
                         String[] from, int[] to) {
        super(context, data, resource, from, to);

        this.mContext = context;
        // The cast keeps the same list instance that was handed to SimpleAdapter, so getItem and
        // initAdapterView read the rows the superclass binds.
        this.mData = (List<Map<String, Object>>) data;
    }

    /**
     * Positions at or past the end give null instead of throwing.
     */
    public Map<String, Object> getItem(int position) {
        return position < mData.size() ? mData.get(position) : null;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // Styling failures, such as a missing or non-numeric PriceUpDown, are only logged, so the
        // row still shows with SimpleAdapter's plain column binding.
        View view = super.getView(position, convertView, parent);
        try {
            initAdapterView(position, convertView, view);
        } catch (Exception e) {
            Log.e("QuotesAdapter", "getView()", e);
        }
        return view;
    }

    private void initAdapterView(int position, View convertView, View view) {
        ViewHolder viewHolder = null;
        // A null convertView means the superclass just inflated this row, so one-time styling and
        // listener setup runs here; a recycled row keeps all of it and only its holder is fetched
        // from the tag.
        if (convertView == null) {
            viewHolder = new ViewHolder(view, position);
            view.setTag(viewHolder);

            ViewHelper.setViewBgDrawable(view, MyTheme.getPriceBGDrawable());

            ViewHelper.setViewBgDrawable(viewHolder.text_item_quote_high,
                    MyTheme.getPriceHLDrawable());
            ViewHelper.setViewBgDrawable(viewHolder.text_item_quote_low,
                    MyTheme.getPriceHLDrawable());

            TextView insTv = viewHolder.text_item_quote_name;
            ViewHelper.setViewTextColor(insTv, MyTheme.getQuoteTextColor(0));
            int quote_price_text = MyTheme.getQuoteTextColor(1);
            ViewHelper.setViewTextColor(viewHolder.text_item_quote_askbid, quote_price_text);
            ViewHelper.setViewTextColor(viewHolder.text_item_quote_text1, quote_price_text);
            ViewHelper.setViewTextColor(viewHolder.text_item_quote_text2, quote_price_text);
            ViewHelper.setViewTextColor(viewHolder.text_item_quote_high, MyTheme.getQuoteTextColor(2));
            ViewHelper.setViewTextColor(viewHolder.text_item_quote_low, MyTheme.getQuoteTextColor(2));
            ViewHelper.setViewTextColor(viewHolder.text_item_quote_detaillabel,
                    MyTheme.getQuoteTextColor(3));
            ViewHelper.setViewTextColor(viewHolder.text_item_quote_time,
                    MyTheme.getQuoteTextColor(3));

            // Non-default styles colour the second name line; the default style instead makes the
            // price panel clickable.
            if (!TraderSetting.IsDefaultStyle()) {
                viewHolder.text_item_quote_name2.setTextColor(MyTheme.getColor(
                        "quote_title2_text", -9211027));
            } else {
                //quotepricepanel
                View layout_pricepanel = view.findViewById(R.id.layout_pricepanel);
                if (layout_pricepanel != null) layout_pricepanel.setTag(viewHolder);
                // The listener is attached only if one was registered before this row was
                // inflated; rows created earlier never get it.
                if (layout_pricepanel != null && mOnPricePanelClickListener != null) {
                    layout_pricepanel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ViewHolder holder = (ViewHolder) v.getTag();
                            // The listener is checked again at click time because it can be
                            // cleared after the row was set up.
                            if (mOnPricePanelClickListener != null)
                                mOnPricePanelClickListener.onPricePanelClick(v, holder.position);
                        }
                    });
                }
            }

            //quotePrice----Begin
            if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
                // Style2 rows have separate bid and ask button layouts whose label colour is fixed
                // once here.
                int quote_buySell_UpDown_normal_textcolor = MyTheme.getColor(
                        "quote_buySell_Normal_text",
                        -10264226);
                ViewHelper.setViewTextColor(
                        viewHolder.text_item_quote_bid,
                        quote_buySell_UpDown_normal_textcolor);
                ViewHelper.setViewTextColor(
                        viewHolder.text_item_quote_ask,
                        quote_buySell_UpDown_normal_textcolor);

                View priceBidLayout = viewHolder.layout_quote_bid;
                priceBidLayout.setTag(viewHolder);
                // A bid tap reports isBid true; the ask layout below reports false. Both read the
                // position from the holder at click time.
                priceBidLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (mPriceClickListener != null)
                            mPriceClickListener.onBuySellClick(v, holder.position, true);
                    }
                });
                View priceAskLayout = viewHolder.layout_quote_ask;
                priceAskLayout.setTag(viewHolder);
                priceAskLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ViewHolder holder = (ViewHolder) v.getTag();
                        if (mPriceClickListener != null)
                            mPriceClickListener.onBuySellClick(v, holder.position, false);
                    }
                });
            }
            //quotePrice----End

        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Recycled rows show different data over time, so the position is refreshed on every bind;
        // the click listeners rely on it.
        viewHolder.position = position;
        Map<String, Object> map = mData.get(position);
        UUID instrummentID = (UUID) map.get("id");
        // The instrument is looked up by the row's UUID and is only used by the Style2 branch, for
        // IsNormal.
        Instrument instrument = TraderApplication.getTrader().getTraderData().getAccount().getInstrumentById(instrummentID);

        // PriceUpDown is stored as a String; its sign selects the look: below 0 down, 0 unchanged,
        // above 0 up.
        int flag = Integer
                .parseInt((String) map.get("PriceUpDown"));
        TextView tvAskbid = viewHolder.text_item_quote_askbid;
        // Theme colour index 1 is used for an unchanged price and index 4 for any move.
        int quote_price_text = MyTheme.getQuoteTextColor(flag == 0 ? 1 : 4);
        ViewHelper.setViewTextColor(tvAskbid, quote_price_text);
        ViewHelper.setViewTextColor(viewHolder.text_item_quote_text1, quote_price_text);
        ViewHelper.setViewTextColor(viewHolder.text_item_quote_text2, quote_price_text);

        ImageView img = viewHolder.updown_img;
        if (TraderSetting.IsDefaultStyle()) {
            // For example, flag -1 shows the yellow down arrow, and flag 0 hides the arrow while
            // keeping its space.
            if (flag < 0) {// down
                img.setImageResource(R.drawable.arrow_yellow_down);
                img.setVisibility(View.VISIBLE);
            } else if (flag == 0) {// equ
                img.setVisibility(View.INVISIBLE);
            } else {// up
                img.setImageResource(R.drawable.arrow_yellow_up);
                img.setVisibility(View.VISIBLE);
            }
        } else {
            // Style1 overrides the text1/text2 colours set just above, with a neutral colour when
            // unchanged and an up/down text colour otherwise.
            if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style1) {
                if (flag == 0) {
                    img.setVisibility(View.INVISIBLE);
                    int quote_buySell_Normal_text = MyTheme.getColor(
                            "quote_buySell_Normal_text",
                            -10264226);
                    ViewHelper.setViewTextColor(viewHolder.text_item_quote_text1, quote_buySell_Normal_text);
                    ViewHelper.setViewTextColor(viewHolder.text_item_quote_text2, quote_buySell_Normal_text);
                } else {
                    // The image content is cleared so only the triangle background, pointing up
                    // when flag > 0, is visible.
                    img.setImageDrawable(null);
                    Drawable background = DrawableHelper.newTriangleSArrowsDrawable(MyTheme.getPriceBGColor(flag), (flag > 0));
                    img.setBackgroundDrawable(background);
                    img.setVisibility(View.VISIBLE);

                    int quote_buySell_UpDown_text = MyTheme.getColor(
                            "quote_buySell_UpDown_text",
                            -1);
                    ViewHelper.setViewTextColor(viewHolder.text_item_quote_text1, quote_buySell_UpDown_text);
                    ViewHelper.setViewTextColor(viewHolder.text_item_quote_text2, quote_buySell_UpDown_text);
                }
            } else if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
                int priceSetColor;
                // Style2 uses the same colour as the default when unchanged, otherwise theme
                // colours for up or down.
                if(flag == 0){
                    priceSetColor =  quote_price_text;
                }else{
                    priceSetColor = flag > 0
                            ? MyTheme.getColor("quote_price_up_text", -4096)
                            : MyTheme.getColor("quote_price_down_text", -16755480);
                }
                // The bid and ask prices each fill two text parts and their own arrow image with
                // the same colour and direction.
                MyBuySellPriceButton.setQuoteText(mContext, viewHolder.text_bid_1, viewHolder.text_bid_2, viewHolder.updown_img,
                        (String)map.get("bid"), priceSetColor,flag);
                MyBuySellPriceButton.setQuoteText(mContext, viewHolder.text_ask_1,viewHolder.text_ask_2,viewHolder.updown_img2,
                        (String)map.get("ask"), priceSetColor,flag);

                //buyButton
                ViewHelper.setViewBgDrawable(viewHolder.layout_quote_bid,
                                    DrawableHelper.newColorListDrawable(
                                    MyTheme.getQuoteBuySellBtnBGColor(!instrument.IsNormal)));
                //sellButton
                ViewHelper.setViewBgDrawable(viewHolder.layout_quote_ask,
                                    DrawableHelper.newColorListDrawable(
                                    MyTheme.getQuoteBuySellBtnBGColor(instrument.IsNormal)));
                // Labels follow IsNormal: true puts Bid on the bid layout and Ask on the ask
                // layout, false swaps them, matching the swapped button colours above.
                viewHolder.text_item_quote_bid.setText(instrument.IsNormal?R.string.Bid:R.string.Ask);
                viewHolder.text_item_quote_ask.setText(instrument.IsNormal?R.string.Ask:R.string.Bid);
            }
        }
        // Only the Default and Style1 layouts use the single askbid text, with a background chosen
        // by flag.
        if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Default ||
                TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style1) {
            ViewHelper.setViewBgDrawable(tvAskbid, MyTheme.getQuotesBGDrawable(flag));
            // The large size is restored on every bind before measuring, so a recycled row shrunk
            // earlier starts large again and is measured at that size.
            tvAskbid.setTextSize(font_size);
            String text = (String) map.get("askbid");
            if (text != null) {
                String txt = text;
                TextPaint paint = tvAskbid.getPaint();
                int len = (int) paint.measureText(txt);
                // shrink the font when the price text does not fit the list width
                if (list_View_Width > 100 && (len + 20) > list_View_Width) {
                    tvAskbid.setTextSize(small_font_size);
                }
            }
        }

        // The second name line is hidden with GONE when empty, so it takes no space.
        if (!TraderSetting.IsDefaultStyle()) {
            viewHolder.text_item_quote_name.setText((String) map.get("name1"));
            String text_item_quote_name2 = (String) map.get("name2");
            if ((MyStringHelper.isNullOrEmpty(text_item_quote_name2))) {
                viewHolder.text_item_quote_name2.setVisibility(View.GONE);
            } else {
                viewHolder.text_item_quote_name2.setText(text_item_quote_name2);
                viewHolder.text_item_quote_name2.setVisibility(View.VISIBLE);
                ViewHelper.setViewTextColor(viewHolder.text_item_quote_name2,
                        MyTheme.getColor(
                                "quote_title2_text",
                                -9211027)
                );
            }
        }
    }

    public OnPriceClickListener getClickListener() {
        return mPriceClickListener;
    }

    /**
     * The price listener is read at click time, so it can be set or replaced at any point.
     */
    public void setClickListener(OnPriceClickListener clickListener) {
        this.mPriceClickListener = clickListener;
    }

    public OnPricePanelClickListener getPricePanelClickListener() {
        return mOnPricePanelClickListener;
    }

    /**
     * Must be set before rows are inflated for the price panel to receive click handlers.
     */
    public void setPricePanelClickListener(OnPricePanelClickListener onPricePanelClickListener) {
        this.mOnPricePanelClickListener = onPricePanelClickListener;
    }

    /**
     * Caches the row's child views so recycled rows skip repeated lookups. The bid/ask fields stay
     * null outside Style2.
     */
    class ViewHolder {
        int position;
        TextView text_item_quote_high, text_item_quote_low;
        TextView text_item_quote_name, text_item_quote_name2;
        TextView text_item_quote_askbid;
        TextView text_item_quote_text1, text_item_quote_text2;
        TextView text_item_quote_detaillabel;
        TextView text_item_quote_time;
        ImageView updown_img,updown_img2;
        View view;

        // add for style2 ................
        View layout_quote_bid, layout_quote_ask;
        TextView text_item_quote_bid, text_item_quote_ask;

        TextView text_bid_1, text_bid_2,text_ask_1,text_ask_2;

        /**
         * Receives the bound row view, whatever the parameter is called.
         */
        ViewHolder(View convertView, int pos) {
            this.view = convertView;
            this.position = pos;

            text_item_quote_high = (TextView) view
                    .findViewById(R.id.text_item_quote_high);
            text_item_quote_low = (TextView) view
                    .findViewById(R.id.text_item_quote_low);
            text_item_quote_name = (TextView) view
                    .findViewById(R.id.text_item_quote_name);
            text_item_quote_askbid = (TextView) view
                    .findViewById(R.id.text_item_quote_askbid);
            text_item_quote_text1 = (TextView) view
                    .findViewById(R.id.text_item_quote_text1);
            text_item_quote_text2 = (TextView) view
                    .findViewById(R.id.text_item_quote_text2);
            text_item_quote_detaillabel = (TextView) view
                    .findViewById(R.id.text_item_quote_detaillabel);
            text_item_quote_time = (TextView) view
                    .findViewById(R.id.text_item_quote_time);
            updown_img = (ImageView) view.findViewById(R.id.updown_img);

            text_item_quote_name2 = (TextView) view.findViewById(R.id.text_item_quote_name2);

            if (TraderSetting.getTraderMobileStyle() == TraderEnums.TraderMobileStyle.Style2) {
                layout_quote_bid = view.findViewById(R.id.layout_quote_bid);
                layout_quote_ask = view.findViewById(R.id.layout_quote_ask);
                // Under Style2 the row layout must contain layout_quote_bid and layout_quote_ask,
                // or these lookups fail on null.
                text_item_quote_bid = (TextView) layout_quote_bid.findViewById(R.id.text_item_quote_bid);
                text_item_quote_ask = (TextView) layout_quote_ask.findViewById(R.id.text_item_quote_ask);

                text_bid_1 = (TextView) view.findViewById(R.id.text_bid_1);
                text_bid_2 = (TextView) view.findViewById(R.id.text_bid_2);
                text_ask_1 = (TextView) view.findViewById(R.id.text_ask_1);
                text_ask_2 = (TextView) view.findViewById(R.id.text_ask_2);
                updown_img2 = (ImageView) view.findViewById(R.id.updown_img2);
            }
        }
    }

    public interface OnPriceClickListener {
        boolean onBuySellClick(View v, int position, boolean isBid);
    }

    public interface OnPricePanelClickListener {
        boolean onPricePanelClick(View v, int position);
    }
}
