/*
 * Shows one instrument's quotations in a dialog, colouring each row by the sign of its price flag.
 * ShowPriceRowDialog puts the instrument into the PriceRowData holder before the dialog is shown.
 * onCreateView then fills that holder through initData and attaches a PriceRowAdapter that reads
 * the same holder, so a later refresh only has to rebuild the holder and notify the adapter.
 * getMyMessageWhats asks for message 10002, and the callback answers it by calling
 * updateOrderList. When no instrument is set, no view is built.
 */
package com.zenviro.trader.activity;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.Quotation;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog that lists the quotation history of one instrument, newest first. The instrument must be
 * set through ShowPriceRowDialog before the view is created; an instance without one closes.
 */
public class ListPriceRowFragment extends BaseMsgDialogFragment {

	private FragmentActivity mActivity;

	private ListView mList;

	private View mView;

	private PriceRowAdapter mPriceRowAdapter;
	/**
	 * Created along with the fragment so ShowPriceRowDialog can set the instrument before show;
	 * the adapter is handed this same object, not a copy.
	 */
	private PriceRowData mPriceRowData = new PriceRowData();

	/**
	 * Reads rows straight from the shared holder's list, so update must have run once before the
	 * list asks for rows, or getCount meets a null list; item ids are simply positions.
	 */
	class PriceRowAdapter extends BaseAdapter {

		private Context mContext;
		private PriceRowData mPriceRowData;
		private int mResource = R.layout.item_list_pricerow;

		public PriceRowAdapter(Context context, PriceRowData data) {
			mContext = context;
			mPriceRowData = data;
		}

		@Override
		public int getCount() {
			return mPriceRowData.mQuotations.size();
		}

		@Override
		public Object getItem(int position) {
			return mPriceRowData.mQuotations.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ListItemHolder itemHolder;
			// Inflates a row only when the ListView offers no recycled view; the holder kept in
			// the tag spares repeated findViewById calls when a row is reused.
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(mContext);
				convertView = inflater.inflate(mResource, null);

				itemHolder = this.new ListItemHolder(convertView);
				convertView.setTag(itemHolder);
			} else {
				itemHolder = (ListItemHolder) convertView.getTag();
			}

			setTextView(position, itemHolder);

			return convertView;
		}

		private void setTextView(int position, ListItemHolder itemHolder) {
			Quotation quotation = (Quotation) getItem(position);

			itemHolder.text_item_time.setText(quotation.getTimeString());

			itemHolder.text_item_price.setText(quotation.getBid());
			itemHolder.text_item_volume.setText(quotation.getVolume());
			itemHolder.text_item_totalvolume
					.setText(quotation.getTotalVolume());
			itemHolder.text_item_updown.setText(quotation.getUpdown());

			// One colour is used for the whole row, chosen by the sign of the price flag: positive
			// looks up pricerow_up, negative pricerow_down and zero pricerow_equal, each passing
			// its own default as the second argument.
			int textColor;
			if (quotation.getPriceFlag() > 0) {
				textColor = MyTheme.mColors.getColor("pricerow_up",
						-42663);
			} else if (quotation.getPriceFlag() < 0) {
				textColor = MyTheme.mColors.getColor("pricerow_down",
						-16722109);
			} else {
				textColor = MyTheme.mColors.getColor("pricerow_equal",
						-1);
			}
			itemHolder.text_item_time.setTextColor(textColor);

			itemHolder.text_item_price.setTextColor(textColor);
			itemHolder.text_item_volume.setTextColor(textColor);
			itemHolder.text_item_totalvolume.setTextColor(textColor);

			itemHolder.text_item_updown.setTextColor(textColor);

		}

		public final class ListItemHolder {
			TextView text_item_time;
			TextView text_item_price;
			TextView text_item_volume;
			TextView text_item_totalvolume;
			TextView text_item_updown;

			public ListItemHolder(View view) {
				text_item_time = (TextView) view
						.findViewById(R.id.text_item_time);
				text_item_price = (TextView) view
						.findViewById(R.id.text_item_price);
				text_item_volume = (TextView) view
						.findViewById(R.id.text_item_volume);
				text_item_totalvolume = (TextView) view
						.findViewById(R.id.text_item_totalvolume);
				text_item_updown = (TextView) view
						.findViewById(R.id.text_item_updown);
			}
		}

	}

	/**
	 * Holds the instrument and a reordered copy of its quotation list; setInstrument and update
	 * both lock on this object.
	 */
	class PriceRowData {
		private Instrument mInstrument;

		private List<Quotation> mQuotations;

		public void setInstrument(Instrument instruemt) {
			synchronized (this) {
				mInstrument = instruemt;
			}
		}

		/**
		 * Rebuilds the list from nothing on every call, walking the instrument's list from last
		 * entry to first and appending, so [a, b, c] becomes [c, b, a]. The walk stops at the
		 * first quotation already taken in this pass, judged by equals. It returns true as soon as
		 * one entry is added, so the result is true for any non-empty source list and false only
		 * for an empty one. An instrument must be set first.
		 */
		public boolean update() {
			boolean ret = false;
			synchronized (this) {
				if (mQuotations == null)
					mQuotations = new ArrayList<Quotation>();
				else
					mQuotations.clear();
				
				// Next insert position; counting upward keeps entries from the end of the source
				// list ahead of earlier ones.
				int i1 = 0;
				List<Quotation> list = mInstrument.getQuotationList(); 
				for (int i = list.size()-1; i >= 0; --i) {
					if(mQuotations.contains(list.get(i)))
						break;
					mQuotations.add(i1++, list.get(i));
					ret = true;
				}
			}
			return ret;
		}
	}

	private final String _handlerCallBackKey = "ListPriceRowCallBackKey";

	/**
	 * Any exception thrown while refreshing is logged under the callback key instead of leaving
	 * handleMessage.
	 */
	private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(
			this, _handlerCallBackKey) {

		@Override
		public void handleMessage(Message msg) {
			try {
				switch (msg.what) {
				case 10002:
					updateOrderList();
					break;
				default:
					break;
				}

			} catch (Exception e) {
				Log.d(_handlerCallBackKey, "handleBaseMessage  ", e);
			}

		}

	};

	@Override
	public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
		return _handlerCallBack;
	}

	@Override
	public Integer[] getMyMessageWhats() {
		// Only this one message is requested, and the callback above answers it with a reload.
		Integer[] whats = { 10002, };
		return whats;
	}

	public static void ShowPriceRowDialog(FragmentActivity fragActivity,
			Instrument instrument) {
		// The instrument goes onto the new instance before show because onCreate and onCreateView
		// test for it, and the fragment keeps no arguments it could be restored from.
		ListPriceRowFragment f = new ListPriceRowFragment();
		f.mPriceRowData.setInstrument(instrument);
		f.show(fragActivity.getSupportFragmentManager(), "ListPriceRowFragment");
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mActivity = getActivity();
		// The instrument is not saved with the fragment: recreated by the system, the fragment
		// has nothing to show and closes.
		if (mPriceRowData.mInstrument == null)
			dismiss();
		setStyle(STYLE_NO_TITLE,
				android.R.style.Theme_Black_NoTitleBar);
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Without an instrument no view is inflated, so update is never called on a null
		// instrument from here.
		if (mPriceRowData.mInstrument == null)
			return null;
		mView = inflater.inflate(R.layout.fragment_pricerow, container, false);

		// initData must run before prepareView, because prepareView attaches the adapter that
		// initData creates.
		initData();
		prepareView();
		return mView;
	}

	@Override
	public android.app.Dialog onCreateDialog(Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		// Touches outside the dialog do not close it; it closes through the header back button,
		// which calls dismiss.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void dismiss() {
		super.dismiss();
	}

	private void initData() {
		mPriceRowData.update();
		mPriceRowAdapter = new PriceRowAdapter(mActivity, mPriceRowData);
	}

	private void prepareView() {

		MyTheme.setMainBg(mView);

		View list_normal_lbar = mView.findViewById(R.id.list_normal_bar);
		ViewHelper.setViewBgDrawable(list_normal_lbar, MyTheme.getItemTileDrawable());
		
		
		TextView tv = (TextView) mView.findViewById(R.id.text_title);
		if (tv != null) {
			tv.setText(R.string.InstrumentWindow_QuotationHistory);
		}

		Button btnBack = (Button) mView.findViewById(R.id.button_headback);
		btnBack.setOnClickListener(new Button.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mList = (ListView) mView.findViewById(R.id.listView1);
		mList.setAdapter(mPriceRowAdapter);

	}

	private void finish() {
		dismiss();
	}

	/**
	 * Redraws only when update reports entries; since update rebuilds the whole list, the adapter
	 * is told of a full data change.
	 */
	private void updateOrderList() {
		boolean refresh = mPriceRowData.update();
		if (refresh) {
			mPriceRowAdapter.notifyDataSetChanged();
			Log.d("PriceRow", "updateOrderList() update");
		}
		Log.d("PriceRow", "updateOrderList() finish");
	}

}
