/*
 * Turns the current account's messages into a list of display maps and gives that same list to a
 * SimpleAdapter for the message screen. update() rebuilds the list while holding its own lock and
 * the account's lock, and getAdapterInstance creates the adapter once, bound to that list, so
 * later rebuilds change the rows the adapter reads.
 */
package com.zenviro.trader.data;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.ChatMessage;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用於「訊息」頁面的資料 :
 * 
 * 訊息的
 * 
 * Id , 標題 , 是否閱讀 , 日期
 * 
 * class ChartMsgAdopter .
 */
public class ChatMsgData {

	public static final String ID = "id";
	public static final String TIME = "time";
	public static final String TITLE = "title";
	public static final String TEXT = "text";
	public static final String ChatMsgType = "MessageType";
	/**
	 * 已讀 / 未讀 的顯示文字
	 */
	public static final String IsRead = "IsRead";

	/**
	 * MessageObject : Messages 目前的物件.
	 */
	public static final String MessageObject = "MessageObject";

	/**
	 * Shared by reference with the adapter; update clears and refills it rather than replacing it,
	 * which keeps the adapter reading the current rows.
	 */
	public List<Map<String, Object>> listData = new ArrayList<Map<String, Object>>();
	private ChatMsgAdopter mAdapter;

	/**
	 * Takes the listData lock first and then the account lock while copying messages in their
	 * stored order.
	 */
	public void update() {
		synchronized (listData) {
			ChatMsgData.this.listData.clear();
			final Account account = TraderApplication.getTrader().mTraderData
					.getAccount();

			synchronized (account) {

				for (int i = 0; i < account.Messages.size(); i++) {
					listData.add(getMap(account.Messages.get(i)));
				}
			}
		}
	}

	public int getMessageCount() {
		synchronized (this.listData) {
			return this.listData.size();
		}
	}

	/**
	 * Stores the message object itself under MessageObject beside its display fields; PublishTime
	 * becomes a yyyy-MM-dd HH:mm:ss string.
	 */
	private HashMap<String, Object> getMap(ChatMessage msg) {

		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put(MessageObject, msg);
		map.put(ID, msg.Id.toString());

		map.put(TIME, TraderFunc.getTime(msg.PublishTime, "yyyy-MM-dd HH:mm:ss"));
		map.put(TITLE, msg.Title);
		map.put(TEXT, msg.Content);

		map.put(ChatMsgType, msg.getTypeString());

		// Only plain messages get a read or unread label; other types get an empty string so the
		// bound text view shows nothing.
		if (msg.getType() == TraderEnums.MessageType.Message) {
			map.put(IsRead, TraderFunc.getResString((msg.isRead()) ? R.string.MessageIsRead
					: R.string.MessageUnRead));
		} else {
			map.put(IsRead, "");
		}

		return map;
	}

	/**
	 * The first caller's Context stays in the adapter; later calls return the same adapter
	 * whatever context they pass.
	 */
	public ChatMsgAdopter getAdapterInstance(Context context) {
		if (this.mAdapter != null) {
			return this.mAdapter;
		}
		// Binds TIME, TITLE and IsRead, in that order, to the three text views of the item layout.
		this.mAdapter = new ChatMsgAdopter(context, this.listData,
				R.layout.item_list_chatmsg,
				new String[] { TIME, TITLE, IsRead }, new int[] {
						R.id.text_itemmsg_name, R.id.text_itemmsg_title,
						R.id.text_itemmsg_isread });
		return this.mAdapter;
	}

	public class ChatMsgAdopter extends SimpleAdapter {
		public Context mContext = null;
		public List<Map<String, Object>> mListData = null;

		@SuppressWarnings("unchecked")
		public ChatMsgAdopter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.mContext = context;
			this.mListData = (List<Map<String, Object>>) data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View ret = super.getView(position, convertView, parent);
			return ret;

		}

	}

}
