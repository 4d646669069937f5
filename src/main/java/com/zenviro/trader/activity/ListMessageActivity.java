/*
 * Shows the account's chat messages in a list and lets the user open or delete them. The activity
 * only hosts ListMessageFragment. That fragment loads rows through ChatMsgData and its adapter,
 * and reloads them on resume and whenever message code 10009 reaches its handler callback. A tap
 * opens ListMessageShow for the row. A long press asks for confirmation, removes the message from
 * the account and from the list at once, sends the delete request on a new thread, and refreshes
 * the rows.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.data.ChatMsgData;
import com.zenviro.trader.message.BMessage;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;

import java.util.Map;
import java.util.UUID;

public class ListMessageActivity extends BaseFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// After a configuration change the fragment manager restores the earlier fragment into
		// android.R.id.content, so a new one is added only on a first start; otherwise two lists
		// would be stacked.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			ListMessageFragment msgFragment = new ListMessageFragment();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, msgFragment).commit();
		}
	
	}
	
	public static class ListMessageFragment extends BaseMsgFragment {
		private Activity _activity;


		private View _view = null;
		private ChatMsgData.ChatMsgAdopter mAdopter;
		private ChatMsgData mData = null;
		private final String  _handlerCallBackKey = "ListMessageFragmentCallBackKey";

		/**
		 * Any exception is logged and swallowed, so a failed refresh cannot crash the screen. Only
		 * code 10009 triggers a reload; other codes are logged and ignored.
		 */
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this,_handlerCallBackKey) {
			@Override
			public void handleMessage(Message msg) {
				try {
					Log.d("ListMessageFragment", " handleBaseMessage what =  "+msg.what);
					switch (msg.what)
					{ 
					case 10009:
						updateList();
						break;
					}
				}catch (Exception e) {
					Log.d("ListMessageFragment", "handleBaseMessage  ", e);
				}	
			}
			
		};
		@Override
		public BaseMessageManager.MyMessagehandlerCallback  getMyMessageHandlerCallBack()
		{
			return _handlerCallBack;
		}
		@Override
	    public Integer[] getMyMessageWhats()
		{
			// These are the codes this fragment asks to receive; keep them in step with the cases
			// the callback above handles.
			return new Integer[]{10009};		
		}
		
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.fragment_msglist, container, false);
			MyTheme.setMainBg(_view);
			ViewHelper.setViewBgDrawable(_view.findViewById(R.id.list_normal_bar),MyTheme.getItemTileDrawable());
			return _view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// _activity is kept for the click handlers, which use it to build the dialog and start
			// the detail activity.
			_activity = getActivity();
			mData = new ChatMsgData();
			mData.update();
			ListView list = (ListView) _view.findViewById(R.id.listview_msglist);
			mAdopter = mData.getAdapterInstance(getActivity());
			list.setAdapter(mAdopter);
			list.setOnItemClickListener(new ListView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					doChatMessageShow(position);
				}

			});
			// Returning true from the handler marks the long press as consumed, so the ordinary
			// click that opens the message does not also fire.
			list.setOnItemLongClickListener(new ListView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view,
						int position, long id) {
					return onChatMessageDelete(position);
				}

			});
			
		}

		@Override
		public void onResume() {
			super.onResume();
			updateList();

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/**
		 * Positions index mData.listData, the rows behind the adapter. The row's id travels as the
		 * "id" extra, which ListMessageShow parses with UUID.fromString, so it must be a UUID
		 * string.
		 */
		private void doChatMessageShow(int position) {
			Map<String, Object> map = mData.listData.get(position);
			Bundle bundle = new Bundle();
			bundle.putString("id", (String) map.get("id"));
			bundle.putString("title", (String) map.get("title"));
			bundle.putString("text", (String) map.get("text"));
			bundle.putString("time", (String) map.get("time"));

			Intent intent = new Intent(_activity, ListMessageShow.class);
			intent.putExtras(bundle);
			_activity.startActivity(intent);

		}

		private boolean onChatMessageDelete(final int position) {
			Map<String, Object> map = mData.listData.get(position);
			final String MsgID =  (String) map.get("id");
			String messageTitle = String.format(_activity.getString(R.string.ConfirmToDelete),  _activity.getString(R.string._messageListDiv__titleText));
			AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
			builder.setTitle(messageTitle);
			builder.setMessage((String) map.get("title"));

			// The negative button carries the confirm label and performs the delete, while the
			// positive one is labelled Cancel and does nothing. The account entry and the row are
			// removed before the request is sent, so the list changes at once; a failed request is
			// only printed.
			builder.setNegativeButton(R.string.PlacingConfrimation_Confirm,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							TraderApplication.getTrader().getAccount().deleteMessageById(UUID.fromString(MsgID));
							mData.listData.remove(position);
							// notify the server off the UI thread
							Runnable runable = new Runnable(){
								@Override
								public void run() {
									try {
										SampleRequest request = SampleRequest.getDeleteMessageRequest(new BMessage(), MsgID); 
										request.onRequest();
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}; 	
							   Thread th = new Thread(runable);
							   th.start();
							updateList();
						}
					});

			builder.setPositiveButton(R.string.Cancel, new
					DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {

						}
					});

			builder.create().show();
			return true;

		}
		private  void  updateList()
		{
			// Both are null until onActivityCreated, so a message or resume that arrives earlier
			// is ignored instead of throwing.
			if (mAdopter!=null && mData!=null)
			{
				mData.update();
				mAdopter.notifyDataSetChanged();		
			}
		}
		
		
	}
}
