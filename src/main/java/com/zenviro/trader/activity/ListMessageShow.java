/*
 * Pages through the account's messages one per screen, starting at the one whose id came in the
 * "id" extra. ListMessageShow builds a ViewHolder that wires the header, the pager and the
 * first/last buttons. MyPageAdapter keeps its own list of message copies, taken under the account
 * lock, and creates one MessageShowFragment per page from a Bundle of the message fields.
 * Selecting a page marks an unread message as read and sends that state on a background thread.
 * Message code 10009 only raises a flag, and the pager reloads its list at the next scroll-state
 * change; transfer messages get accept and decline buttons that run SetTransferStateTask.
 */
package com.zenviro.trader.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.ChatMessage;
import com.zenviro.trader.message.MyDom;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ListMessageShow extends BaseMsgFragmentActivity {
	private ViewHolder mHolder;
	private final String  _handlerCallBackKey = "ListMessageShowCallBackKey";

	/**
	 * This callback does not reload anything itself; it only sets the holder's flag, which
	 * updateViewPagerForFlag consumes when the user next starts or ends a swipe.
	 */
	private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(this,_handlerCallBackKey) {
		@Override
		public void handleMessage(Message msg) {
			try {
				Log.d("ListMessageShow", " handleBaseMessage what =  "+msg.what);
				switch (msg.what)
				{ 
				case 10009:
					mHolder.isMessegeListUpdateFlag=true;
					break;
				}
			}catch (Exception e) {
				Log.d("ListMessageShow", "handleBaseMessage  ", e);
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
		// These are the codes this activity asks to receive; keep them in step with the cases the
		// callback handles.
		return new Integer[]{10009};		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_msgshow_pager);
		// The extra is required: a missing extras Bundle or a non-UUID "id" makes this line throw,
		// and the activity does not start.
		UUID uuid = UUID.fromString((String) getIntent().getExtras().get("id"));

		ViewHolder holder = new ViewHolder(this, findViewById(R.id.layout_msgshow),uuid);
		holder.InitWidget();
		mHolder = holder;
	}

	public static class ViewHolder
	{
		MyPageAdapter mAdapter;
		ViewPager mPager;
		FragmentActivity mFragActivity;
		View mContainer;
		/**
		 * Set by the activity's message callback and cleared by updateViewPagerForFlag once the
		 * adapter has been reloaded.
		 */
		boolean isMessegeListUpdateFlag = false;
		/**
		 * Id of the message on the current page, replaced by onMessageSelected each time a page is
		 * selected.
		 */
		UUID mSelectMessageId;
		
		public ViewHolder(FragmentActivity fragActivity, View container,UUID id)
		{
			mFragActivity = fragActivity;
			mContainer = container;
			mSelectMessageId = id;
			InitWidget();
		}
		
		public void InitWidget() 
		{
			View head = mContainer.findViewById(R.id.title_normaltab);
	    	Button button_headback = (Button)head.findViewById(R.id.button_headback);
	    	
	    	button_headback.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mFragActivity.finish();
				}
			});
	        Button button_right = (Button)head.findViewById(R.id.button_right);
	        
	        button_right.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
				}
			});
			TextView tv =(TextView)mContainer.findViewById(R.id.text_title);  	
			if (tv!=null)
				tv.setText(R.string.MessageWindow_Title);		
			
			mAdapter = new MyPageAdapter(mFragActivity.getSupportFragmentManager());
			mPager = (ViewPager) mContainer.findViewById(R.id.msgpager);
					
			mPager.setAdapter(mAdapter);
			
			// A scroll-state change is where a pending list reload is applied; selecting a page
			// marks its message as read.
			mPager.setOnPageChangeListener(
					new ViewPager.OnPageChangeListener(){
	
						@Override
						public void onPageScrollStateChanged(int state)
						{
							updateViewPagerForFlag();
						}
	
						@Override
						public void onPageScrolled(int position, float positionOffset,
								int positionOffsetPixels) {
						}
	
						@Override
						public void onPageSelected(int selectPosition) 
						{
							onMessageSelected(selectPosition);
						}
				
					});
				//设置到某一页
			Button button = (Button)mContainer.findViewById(R.id.goto_first);
			button.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					mPager.setCurrentItem(0);
				}
				
			});
			
			Button button1 = (Button)mContainer.findViewById(R.id.goto_last);
			button1.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// With five messages, getCount() is 5 and this moves to page 4.
					mPager.setCurrentItem(mAdapter.getCount()-1);					
				}
				
			});
			
			// getPosition returns -1 when the id is not in the copied list, and Math.max turns
			// that into 0, so the first page is shown and marked read instead. The explicit
			// onMessageSelected call is needed because the pager starts on page 0 and does not
			// report selecting the page it is already on.
			int selectPosition = Math.max(0, mAdapter.getPosition(mSelectMessageId));
			onMessageSelected(selectPosition);
			mPager.setCurrentItem( Math.max(0, mAdapter.getPosition(mSelectMessageId)));
		}

		public void updateMessageViewPager()
		{
			mAdapter.updateList();
		}
		
		// reload the pages only when the message list changed meanwhile
		private void updateViewPagerForFlag() {
			if(isMessegeListUpdateFlag){
				mAdapter.updateList();
				isMessegeListUpdateFlag=false;
			}
			
		}
		
		/**
		 * Only unread messages are changed and reported, so flipping back to a page does not send
		 * the request again. The read flag is set on the adapter's entry before the thread starts,
		 * and a failed request is printed and not retried.
		 */
		private void  onMessageSelected(int selectPosition)
		{
			if (mAdapter!=null){
			final ChatMessage chatMessage = mAdapter.getChatMessage(selectPosition);
			mSelectMessageId = chatMessage.getId();
				if (!chatMessage.isRead())
				{
					chatMessage.setIsRead(true);
					Runnable runable = new Runnable(){
						@Override
						public void run() {
							try {
								SampleRequest request = SampleRequest.getUpdateMessageStateRequest(chatMessage); 
								request.onRequest();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}; 	
					   Thread th = new Thread(runable);
					   th.start();
				}
			}
			   
		}

	}
	public static class MyPageAdapter extends FragmentStatePagerAdapter 
	{
		private List<ChatMessage> mMessages = new ArrayList<ChatMessage>();
		public MyPageAdapter(FragmentManager fm) 
		{
			super(fm);
			Init();

		}
		
		private void Init()
		{
		   // Holds the account's monitor while copying, so code that also synchronizes on the
		   // account cannot change Messages between the size check and get.
		   Account account = TraderApplication.getTrader().getTraderData().getAccount();
           synchronized(account)
           {
			for (int i = 0; i < account.Messages.size();i++)
			{
				mMessages.add(account.Messages.get(i).getCopyInstance()); 
			}
           }
		}

		@Override
		public int getCount() {
			return mMessages.size();
		}

		/**
		 * The pager calls this when it needs a page. The time is formatted as yyyy-MM-dd HH:mm:ss,
		 * and MessageType carries the type name that MessageShowFragment parses back into the
		 * enum.
		 */
		@Override
		public Fragment getItem(int position) 
		{			
			ChatMessage msg = mMessages.get(position);
			Bundle bundle = new Bundle();
			bundle.putString("id", msg.Id.toString());
			bundle.putString("title", msg.Title);
			bundle.putString("text", msg.Content);
			bundle.putString("time", TraderFunc.getTime(msg.PublishTime,"yyyy-MM-dd HH:mm:ss"));
			bundle.putString("id", msg.Id.toString());
			bundle.putString("MessageType", msg.getTypeString());
			
		 return MessageShowFragment.newInstance(bundle,msg);
		}
		
		/**
		 * Linear search by id; returns -1 for a null id or when no message matches.
		 */
		public int getPosition(UUID id)
		{
			if (id!=null)
			{
				for (int i=0;i<mMessages.size();i++ )
				{
					if  (mMessages.get(i).Id.equals(id))
						return i;
				}
			}
			return -1;
		}
		
		/**
		 * Returns null when position is at or beyond the end of the list.
		 */
		public ChatMessage getChatMessage(int position)
		{
			ChatMessage RetValue = null;
			if (position < mMessages.size() )
			{
				RetValue = mMessages.get(position);
			}
			return RetValue;
		}
		
		
		/**
		 * An out-of-range position leaves the list unchanged, but the pager is still told to
		 * refresh.
		 */
		public void onDelete(int position) {
			if (mMessages.size() > position ){
				mMessages.remove(position);
			}
			notifyDataSetChanged();			
		}

		/**
		 * Replaces the whole list with fresh copies taken under the account lock, then notifies
		 * the pager so it rebuilds its pages from the new contents.
		 */
		public void updateList() {
			mMessages.clear();
			Account account = TraderApplication.getTrader().getTraderData()
					.getAccount();
			synchronized (account) {
				for (int i = 0; i < account.Messages.size(); i++) {
					mMessages.add(account.Messages.get(i).getCopyInstance());
				}
			}
			notifyDataSetChanged();
		}
	}

	public static class MessageShowFragment extends Fragment {
		private View _view = null;
		TraderEnums.MessageType mMessageType;
		String mID;
		String mTime;
		String mTitle;
		String mText;
		private Button _buttonDecline = null;
		private Button _buttonAccept = null;
		private ChatMessage mChatMessage;
		private SetTransferStateTask _accountTransferTask = null;
		
		/**
		 * Create a new instance of MessageShowFragment with the given
		 * arguments and message.
		 */
		public static MessageShowFragment newInstance(Bundle args, ChatMessage msg) {
			// The message is held only in a field. When the framework recreates the fragment from
			// its saved arguments, mChatMessage is null, and getArgumentsBundle rebuilds one.
			MessageShowFragment f = new MessageShowFragment();

			f.setArguments(args);
			f.setChatMessage(msg);
			return f;
		}

		public ChatMessage getChatMessage() {
			return mChatMessage;
		}

		public void setChatMessage(ChatMessage chatMessage) {
			this.mChatMessage = chatMessage;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}
		@Override
		public void onResume() {
			super.onResume();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.fragment_msgshow, container, false);
			// Everything after inflation sits in one try block, so a failing theme call or missing
			// view is printed and the partly filled view is still returned.
			try
			{
	        ViewHelper.setViewBgDrawable(_view.findViewById(R.id.layout_msgshow_item),MyTheme.getLightBgDrawable());
			
	        ViewHelper.setViewBgDrawable(_view.findViewById(R.id.layout1),MyTheme.getListLikeItemBg());
	        ViewHelper.setViewBgDrawable(_view.findViewById(R.id.layout2),MyTheme.getListLikeItemBg());
	        ViewHelper.setViewBgDrawable(_view.findViewById(R.id.layout3),MyTheme.getListLikeItemBg());
			
			getArgumentsBundle();
				
			TextView title = (TextView)_view.findViewById(R.id.text_msg_title);
			title.setText(mTitle);
			TextView time = (TextView)_view.findViewById(R.id.text_msg_time);
			time.setText(mTime);
			TextView text = (TextView)_view.findViewById(R.id.text_msg_text);
			text.setText(mText);
			
			final View layout5 = _view.findViewById(R.id.layout5);
			// Only transfer messages show the accept and decline row; for any other type the row
			// is removed from the layout.
			if(mMessageType == TraderEnums.MessageType.Transfer){
				layout5.setVisibility(View.VISIBLE);
				
				Button buttonAccept = (Button)layout5.findViewById(R.id.button_accept);
				buttonAccept.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onSetTransferState(true);
					}
				});
				buttonAccept.setEnabled(true);
				_buttonAccept = buttonAccept;
				
				Button buttonDecline = (Button)layout5.findViewById(R.id.button_decline);
				buttonDecline.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onSetTransferState(false);
					}
				});
				buttonDecline.setEnabled(true);
				_buttonDecline = buttonDecline;
			} else {
				layout5.setVisibility(View.GONE);
			}
			}catch(Exception e){
				e.printStackTrace();
			}
			return _view;
		}
		
		private void getArgumentsBundle(){
			Bundle myBunde = getArguments();
			if(myBunde == null)
				return;
			mID = (String)myBunde.get("id");
			mTime = (String)myBunde.get("time");
			mTitle = (String)myBunde.get("title");
			mText = (String)myBunde.get("text");
			mMessageType = MyDom.parseEnumsName((String)myBunde.get("MessageType"), TraderEnums.MessageType.class) ;
			// A message passed in through newInstance is kept. Otherwise a minimal one is built
			// from the arguments with only Id, Content, Title and Type set.
			if(mChatMessage == null){
				ChatMessage msg = new ChatMessage();
				msg.Id = UUID.fromString(mID);
				msg.Content = mText;
				msg.Title = mTitle;
				msg.Type = mMessageType;
				mChatMessage = msg;
			}
		}
		
		private void onSetTransferState(boolean isAccept)
		{
			// The chosen action is stored on the message, which _doInBackground then sends. A task
			// left over from an earlier tap is cancelled and replaced by a new one.
			mChatMessage.setMessageAction(isAccept?TraderEnums.MessageAction.AcceptTransfer:TraderEnums.MessageAction.DeclineTransfer);
			if (_accountTransferTask != null) {
				_accountTransferTask.cancel(true);
				_accountTransferTask = null;
			}
			_accountTransferTask = new SetTransferStateTask(getActivity(),mChatMessage.getMessageAction());
			TaskParams params = new TaskParams();
			_accountTransferTask.execute(params);
		}
		
		/**
		 * On success both buttons are disabled so the transfer cannot be answered again, and the
		 * activity closes when the account has no messages left. _buttonAccept is assigned
		 * together with _buttonDecline, so checking one covers both.
		 */
		private void onTaskResult(boolean isSuccess) {
			if (isSuccess) {
				if (TraderApplication.getTrader().getAccount().getMessages().size() == 0){
					getActivity().finish();
				}
				if(_buttonDecline != null){
					_buttonDecline.setEnabled(false);
					_buttonAccept.setEnabled(false);
				}
			} 
		}
		
		private class SetTransferStateTask extends SampleTask {
			private TraderEnums.MessageAction _action;
			public SetTransferStateTask(Context context) {
				super(context);
			}
			public SetTransferStateTask(Context context,TraderEnums.MessageAction state) {
				super(context);
				_action = state;
			}

			@Override
			public void onPostExecuteResult(TaskResult result) {

				// Buttons are updated before the toast, and the success text depends on which
				// action was sent.
				onTaskResult(result == TaskResult.OK);
				if (result == TaskResult.OK) {
					Toast.makeText(
							getActivity(),
							_action.equals(TraderEnums.MessageAction.AcceptTransfer)?R.string.AccountTransfer_AcceptSuccess:R.string.AccountTransfer_DeclineSuccess,
							1).show();
				} else {
					String toastText = getActivity().getString(
							R.string.AccountTransfer_OperationFailed);
					Toast.makeText(getActivity(), toastText, 1).show();
				}
			}

			@Override
			public void onTaskCancelled() {
				// do nothing
			}


			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				// Starts as OK and becomes FAILED if the request throws anything, errors included,
				// or if the message does not report isSetStateOK after the request.
				TaskResult result = TaskResult.OK;
				try {
					SampleRequest request = SampleRequest.SetTransferState(mChatMessage);
					request.onRequest();
					if (!mChatMessage.isSetStateOK()) {
						result = TaskResult.FAILED;
					}
				} catch (Exception e) {
					e.printStackTrace();
					result = TaskResult.FAILED;
				} catch (Throwable e) {
					e.printStackTrace();
					result = TaskResult.FAILED;
				}
				return result;
			}
		}
	}
}
