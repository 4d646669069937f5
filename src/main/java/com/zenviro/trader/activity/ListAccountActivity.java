/*
 * Shows the signed-in trader's account states in a list. When the agent system setting is enabled,
 * it adds a footer of agent shortcuts that open dialog fragments for fans, vouchers and rankings.
 * The activity only hosts AccountStateFragment. That fragment builds an AccountStates list from
 * the trader data, adds its footers, then redraws the list or the agent figures whenever a message
 * code it declares arrives through its handler callback. Each dialog fragment pairs with a
 * BaseAdapter that copies or wraps data from the shared TraderApplication trader object. The
 * ranking dialog can also start a background request that redraws its list when it completes.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.data.AccountStates;
import com.zenviro.trader.data.AgentSystemData;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Voucher;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyButtonBar;

import java.util.ArrayList;
import java.util.List;

/**
 * 账户信息主界面
 */
public class ListAccountActivity extends BaseFragmentActivity {

	public static final String LOG_TAG = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.fragment_contain);
		// Only a fresh start adds the fragment; after recreation the fragment manager restores the
		// existing one, so adding again would stack a second copy in the container.
		if (savedInstanceState == null) {
			AccountStateFragment newOrder = AccountStateFragment
					.newInstance(getIntent().getExtras());
			// The intent extras become the fragment's arguments, and the add is pushed onto the
			// back stack under the fragment class's simple name.
			getSupportFragmentManager()
					.beginTransaction()
					.add(R.id.fragment_container, newOrder)
					.addToBackStack(AccountStateFragment.class.getSimpleName())
					.commit();
		}
	}

	public static class AccountStateFragment extends BaseMsgFragment {

		/**
		 * Row data for the account list, created in onActivityCreated and read later by
		 * addFootView and by the message handler, so both depend on that step having run first.
		 */
		private AccountStates mAccountStates;
		private View _view = null;
		/**
		 * Shared agent data object taken from the trader data; onResume asks it to load
		 * asynchronously, and the handler redraws the footer figures when its message code
		 * arrives.
		 */
		private AgentSystemData mAgentSystemData;
		private TextView mAccountStatePromptView;// 提示内容
		private View myfansView;// "我的粉丝"按钮
		private View myCommissionView;// "我的共享"按钮
		private View myShareView;// "我的推广"按钮
		private View myVoucherView;// "我的代金券"按钮
		private View mRanklist;// "排行榜"按钮
		/**
		 * Set only when the agent footer is built; otherwise it stays null, which is why
		 * updateAgentItemText checks it before writing.
		 */
		private TextView myfansText;
		private TextView myCommissionText;

		public static AccountStateFragment newInstance(Bundle args) {
			AccountStateFragment f = new AccountStateFragment();
			f.setArguments(args);

			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			// Inflate the layout for this fragment
			_view = inflater.inflate(R.layout.fragment_accountstate, container,
					false);

			MyTheme.setMainBg(_view);
			// 设置标题
			TextView tv = (TextView) _view.findViewById(R.id.text_title);
			// A layout without the title view is tolerated; the title is simply not set.
			if (tv != null)
				tv.setText(R.string.AccountWindowTitle);

			return _view;
		}

		@Override
		public void onResume() {
			// onActivityCreated runs earlier in the fragment lifecycle, so mAgentSystemData is
			// already assigned when this runs.
			super.onResume();
			// The fetch is asynchronous, so the redraw right after shows only the figures already
			// held; fresh numbers appear when the handler receives the agent-data code and calls
			// updateAgentSystemData again.
			mAgentSystemData.getDataAsync();
			updateAgentSystemData();
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			mAccountStates = new AccountStates();
			mAccountStates.setListData(TraderApplication.getTrader()
					.getTraderData().getAccount());

			// The states must be computed here, before addFootView below reads their alert level
			// for the prompt text.
			mAccountStates.update();

			// 获取到代理商数据
			mAgentSystemData = TraderApplication.getTrader().getTraderData()
					.getAgentSystemData();

			ListView list = (ListView) _view
					.findViewById(R.id.listview_accountState);
			// Footers are added before setAdapter, which older platform versions require for
			// ListView footers to appear at all.
			addFootView(list);

			list.setAdapter(mAccountStates.getAdapterInstance(getActivity()));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id1) {
					ImageView iv = (ImageView) view
							.findViewById(R.id.imge_dropdown);
					// Only rows showing the drop-down icon have an expandable detail area; clicks
					// on any other row do nothing.
					if (iv == null || iv.getVisibility() != View.VISIBLE) {
						return;
					}
					View detail = view.findViewById(R.id.layout_detail);
					// Each click flips the detail block between VISIBLE and GONE, so a second tap
					// collapses it again.
					detail.setVisibility(detail.getVisibility() == View.VISIBLE ? View.GONE
							: View.VISIBLE);
				}
			});
		}

		private final String _handlerCallBackKey = "AccountStateFragmentCallBackKey";

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		/**
		 * Callback returned by getMyMessageHandlerCallBack; it routes each incoming code to a
		 * redraw of either the account list or the agent figures.
		 */
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(
				this, _handlerCallBackKey) {
			public void handleMessage(Message msg) {
				try {

					Log.d("AccountStateFragment",
							" handleBaseMessage what =  " + msg.what);

					// Codes 10002 and 10003 both redraw the account list, 10018 redraws the agent
					// figures, and any other code is ignored.
					switch (msg.what) {
					case 10002:
					case 10003:
						updateAccountStates();
						break;
					case 10018:
						updateAgentSystemData();
						break;
					}
				} catch (Exception e) {
					// An exception from either redraw is logged and swallowed so it does not
					// escape the message handler.
					Log.d("AccountStateFragment", "handleBaseMessage  ", e);

				}
			};
		};

		/**
		 * Builds one footer holding the account alert prompt and, when the agent system is
		 * enabled, a second footer of agent rows, storing the views that later redraws write to.
		 */
		private void addFootView(ListView toView) {
			Activity ctx = getActivity();
			// Everything runs in one try block: if a lookup fails, the views after it stay unset,
			// and the null checks in the redraw methods keep later refreshes from failing on them.
			try {
				LayoutInflater inflater = ctx.getLayoutInflater();

				View mFootView = inflater.inflate(
						R.layout.item_list_account_footview, toView, false);
				ViewHelper.setViewBgDrawable(mFootView,
						MyTheme.getItemTileDrawable());
				ViewHelper.setViewBgDrawable(
						mFootView
								.findViewById(R.id.text_itemAccountState_AlertLevel),
						MyTheme.getGroupBarDrawable());
				toView.addFooterView(mFootView);

				mAccountStatePromptView = (TextView) mFootView
						.findViewById(R.id.text_itemAccountState_Prompt);

				// Shows the alert level already computed by mAccountStates.update() in
				// onActivityCreated.
				if (mAccountStatePromptView != null)
					mAccountStatePromptView.setText(mAccountStates
							.getAlertLevelResId());

				// Without the agent setting no second footer is added, and myfansText and
				// myCommissionText stay null.
				if (TraderApplication.getTrader().getSettings().IsAgentSystemEnabled) {
					mFootView = inflater.inflate(
							R.layout.item_list_account_footview2, toView, false);
					toView.addFooterView(mFootView);

					myfansView = mFootView.findViewById(R.id.layout_myfans);
					myfansText = (TextView) myfansView
							.findViewById(R.id.text_myfans2);
					ViewHelper.setViewBgDrawable(myfansView,
							MyTheme.getItemTileDrawable());
					ViewHelper.setViewBgDrawable(
							myfansView.findViewById(R.id.text_myfans1),
							MyTheme.getGroupBarDrawable());

					// Tapping the fans row redraws the footer text and opens the fans dialog only
					// when there are direct fans.
					myfansView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showMyFans();
						}
					});

					// The commission row is styled and its value text kept so updateAgentItemText
					// can fill it.
					myCommissionView = mFootView
							.findViewById(R.id.layout_myCommission);
					myCommissionText = (TextView) myCommissionView
							.findViewById(R.id.text_myCommission2);
					ViewHelper.setViewBgDrawable(myCommissionView,
							MyTheme.getItemTileDrawable());
					ViewHelper.setViewBgDrawable(
							myCommissionView.findViewById(R.id.text_myCommission1),
							MyTheme.getGroupBarDrawable());

					myShareView = mFootView.findViewById(R.id.layout_myShare);
					ViewHelper.setViewBgDrawable(myShareView,
							MyTheme.getItemTileDrawable());
					ViewHelper.setViewBgDrawable(
							myShareView.findViewById(R.id.text_myShare1),
							MyTheme.getGroupBarDrawable());

					myShareView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showMyShare();
						}
					});

					myVoucherView = mFootView
							.findViewById(R.id.layout_myVoucher);
					ViewHelper.setViewBgDrawable(myVoucherView,
							MyTheme.getItemTileDrawable());
					ViewHelper.setViewBgDrawable(
							myVoucherView.findViewById(R.id.text_myVoucher1),
							MyTheme.getGroupBarDrawable());

					// Opens the voucher list as a dialog over this screen.
					myVoucherView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showMyVoucher();
						}
					});

					mRanklist = mFootView.findViewById(R.id.layout_ranklist);
					ViewHelper.setViewBgDrawable(mRanklist,
							MyTheme.getItemTileDrawable());
					ViewHelper.setViewBgDrawable(
							mRanklist.findViewById(R.id.text_ranklist1),
							MyTheme.getGroupBarDrawable());

					// Opens the ranking dialog, which reads the ranking lists held in the shared
					// agent data.
					mRanklist.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showRanklist();
						}
					});

				}
			} catch (Exception e) {
				TraderLog.e("ListAccountActivity", "addFootView", e);
			}
		}

		/**
		 * 更新账户信息
		 */
		private void updateAccountStates() {
			// Recomputes the states from the list data first, then notifies the adapter so visible
			// rows redraw, then refreshes the footer prompt because the alert level may change
			// with the new states.
			mAccountStates.update();
			mAccountStates.getAdapter().notifyDataSetChanged();

			if (mAccountStatePromptView != null)
				mAccountStatePromptView.setText(mAccountStates
						.getAlertLevelResId());
		}

		/**
		 * 更新代理商系统数据
		 */
		private void updateAgentSystemData() {
			// Agent redraws always go through updateAgentItemText, so both the handler and
			// onResume share the same null handling.
			TraderLog.d(LOG_TAG, "updateAgentSystemData() start...");
			{
				updateAgentItemText();
			}
		}

		/**
		 * 刷新代理商系统数据显示
		 */
		private void updateAgentItemText() {
			// Each text is written only when its footer row exists, that is when the agent system
			// is enabled.
			if (myCommissionText != null) // 设置可用共享额度
			{
				// A missing commission value shows "-" instead of a number.
				if (mAgentSystemData.getEnableCommission() != null) {
					myCommissionText.setText(""
							+ mAgentSystemData.getEnableCommission().getValue());
				} else {
					TraderLog.d(LOG_TAG, "getmEnableCommission=null");
					myCommissionText.setText("-");
				}
			}
			if (myfansText != null) {
				if (mAgentSystemData.getAccountFans() != null) {
					TraderLog.d(LOG_TAG, "getAccountFans="+mAgentSystemData.getAccountFans().DirectAccountCount);
					// Fills the two placeholders of the agent_AccountFans_Count string with the
					// direct and total counts as text; DirectAccountCount 3 and TotalAccountCount
					// 10 pass "3" and "10".
					myfansText.setText(String.format(
							getString(R.string.agent_AccountFans_Count),
							"" + mAgentSystemData.getAccountFans().DirectAccountCount, 
							"" + mAgentSystemData.getAccountFans().TotalAccountCount));
				} else {
					// Without fans data both counts show as "0".
					myfansText.setText(String.format(
							getString(R.string.agent_AccountFans_Count), "0", "0"));
				}
			}
		}

		/**
		 * 显示我的粉丝
		 */
		private void showMyFans() {
			// Redraws the footer text first; if fans data exists, it then overwrites the fans text
			// with the fixed " %1d (总数：%2d )" pattern, so direct 3 and total 10 give " 3 (总数：10
			// )".
			updateAgentItemText();
			TraderLog.d(LOG_TAG, "showMyFans() start...");
			// The dialog opens only when fans data exists and has at least one direct fan, so
			// AccountFansFragment is never opened from here with null data; with zero direct fans
			// only the text changes.
			if ((mAgentSystemData.getAccountFans() != null)
					&& (mAgentSystemData.getAccountFans().DirectAccountCount > 0)) {
				Log.i(LOG_TAG, "showMyFans()");
				myfansText.setText(String.format(" %1d (总数：%2d )",
						mAgentSystemData.getAccountFans().DirectAccountCount,
						mAgentSystemData.getAccountFans().TotalAccountCount));
				AccountFansFragment fragment = AccountFansFragment.newInstance();
				fragment.show(getFragmentManager(), "AccountFansFragment");
			} else {
				TraderLog.d(LOG_TAG, "showMyFans() : no data to show.");
				if (mAgentSystemData.getAccountFans() != null) {
					myfansText.setText(String.format(" %1d (总数：%2d )",
							mAgentSystemData.getAccountFans().DirectAccountCount,
							mAgentSystemData.getAccountFans().TotalAccountCount));
				}
			}
		}

		/**
		 * 显示我的共享
		 */
		private void showMyShare() {
			TraderFunc.shareTrader(getActivity());
		}

		/**
		 * 显示我的代金券
		 */
		private void showMyVoucher() {
			TraderLog.d(LOG_TAG, "showMyVoucher() start...");
			if ((mAgentSystemData.getRankingLists() != null)) {
				Log.i(LOG_TAG, "showMyVoucher()");
				VouchorFragment fragment = VouchorFragment.newInstance();
				fragment.show(getFragmentManager(), "VouchorFragment");
			} else {
				TraderLog.d(LOG_TAG, "showMyVoucher() : no data to show.");
			}
		}

		/**
		 * 显示排行榜
		 */
		private void showRanklist() {
			TraderLog.d(LOG_TAG, "showRanklist() start...");
			// The ranking dialog opens only once ranking lists are held; otherwise the tap is just
			// logged.
			if ((mAgentSystemData.getRankingLists() != null)) {
				Log.i(LOG_TAG, "showRanklist()");
				RankingListFragment fragment = RankingListFragment
						.newInstance();
				fragment.show(getFragmentManager(), "RankingListFragment");
			} else {
				TraderLog.d(LOG_TAG, "showMyFans() : no data to show.");
			}
		}

		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {

			return _handlerCallBack;
		}

		/**
		 * These codes are declared to the base class for this fragment; the switch in
		 * _handlerCallBack handles the same three.
		 */
		@Override
		public Integer[] getMyMessageWhats() {

			// Keep this list and the switch in _handlerCallBack in step.
			return new Integer[] { 10002, 10003, 10018 };
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 0x04 is the same value as the platform's KeyEvent.KEYCODE_BACK.
		final int KEYCODE_BACK = 0x04;
		// Back returns false without calling super, so the activity's default handling of the back
		// key-down is skipped here.
		if (keyCode == KEYCODE_BACK) {
			// 返回键不响应
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 我的代金券列表
	 * 
	 * @remark 添加Fragment方式显示
	 * @see VouchorFragment.newInstance()
	 */
	public static class VouchorFragment extends BaseDialogFragment {

		/**
		 * Activity saved in onCreate so onStop can cancel the feedback instance with it.
		 */
		private Activity _activity;
		private View _view;
		private MyButtonBar _Buttonbar;
		private VouchorAdapter _Adapter;
		private Account _Account;

		/**
		 * Index of the chosen tab, passed straight to VouchorAdapter.update as a Voucher.StateType
		 * ordinal; 0 at start.
		 */
		private int _selectTab = 0;

		public static VouchorFragment newInstance() {
			VouchorFragment instance = new VouchorFragment();

			return instance;
		}

		private void initData() {
			// Called from onCreate, before onCreateView, so the adapter exists when initView binds
			// it to the list.
			_Account = TraderApplication.getTrader().getAccount();
			_Adapter = new VouchorAdapter(getActivity());
		}

		private void updateData() {
			// With no vouchers the adapter is not updated and keeps its previous rows, which are
			// empty on first show.
			if (_Adapter != null && _Account.getVouchers().size() > 0) {
				_Adapter.update(_selectTab);
			}
		}

		private void initView(View view) {
			MyTheme.setMainBg(view);
			String titleString = getString(R.string.agent_Vouchor);

			{// set title
				TextView text_title = (TextView) view
						.findViewById(R.id.text_title);
				text_title.setText(titleString);
			}
			{// init button back

				Button btnBack = (Button) view
						.findViewById(R.id.button_headback);
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						onBack();
					}
				});

			}
			{// init button
				_Buttonbar = (MyButtonBar) view
						.findViewById(R.id.MyButtonBar_bar1);
				// Starts the bar on tab 0, matching the initial _selectTab.
				_Buttonbar.setMyButtonBar(0);
				_Buttonbar
						.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {

							@Override
							public void onClick(int pos) {
								// Tab 1 switches the second column header to the used-time label
								// and every other tab shows the end-time label, matching what
								// VouchorAdapter puts in that column.
								_selectTab = pos;

								((TextView) _view.findViewById(R.id.list_normal_bar).findViewById(R.id.text2))
										.setText(_selectTab == 1 ? R.string.agent_Vouchor_UsedTime
												: R.string.agent_Vouchor_EndTime);

								updateData();
							}
						});
			}

			ListView listView1 = (ListView) view.findViewById(R.id.listView1);
			listView1.setAdapter(_Adapter);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			_activity = getActivity();
			// The style is set in onCreate because a DialogFragment reads it when the dialog is
			// built, which happens later.
			setStyle(STYLE_NO_TITLE, R.style.AppTheme_Black);
			initData();
		}

		@Override
		public void onResume() {
			super.onResume();
			updateData();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.fragment_agent_voucher,
					container, false);
			initView(_view);

			return _view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			// Touches outside the dialog do not dismiss it; the header back button calls dismiss
			// instead.
			dialog.setCanceledOnTouchOutside(false);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public void onStop() {
			super.onStop();
			// Every stop cancels the shared TaskFeedback instance 1 using the saved activity.
			TaskFeedback.getInstance(1, _activity)
					.cancel();
		}

		@Override
		public void onDestroy() {

			super.onDestroy();
		}

		private void onBack() {

			this.dismiss();
		}
	}

	/**
	 * Holds those vouchers of the current account that match one state, refilled by update.
	 */
	public static class VouchorAdapter extends BaseAdapter {
		private Activity _activity;
		private List<Voucher> _voucher;

		public VouchorAdapter(Activity activity) {
			_activity = activity;
			_voucher = new ArrayList<Voucher>();
		}

		private Voucher.StateType _type = Voucher.StateType.valid;

		public void update(int pos) {
			_voucher.clear();
			// pos picks a state by ordinal, so 0 gives Voucher.StateType.values()[0]; a pos beyond
			// the enum's size throws ArrayIndexOutOfBoundsException.
			_type = Voucher.StateType.values()[pos];
			Account account = TraderApplication.getTrader().getAccount();
			// The list is cleared and rebuilt from the account on each call, so repeated calls
			// never duplicate entries.
			for (Voucher v : account.Vouchers) {
				if (v.getType() == _type)
					_voucher.add(v);
			}

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return _voucher.size();
		}

		@Override
		public Voucher getItem(int position) {
			return _voucher.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			Voucher voucher = this.getItem(position);

			ListItemView listItemView = null;
			// Rows are recycled: a new row is inflated and its three text views cached in a
			// ListItemView tag, while a reused row takes them back from the tag instead of
			// searching again.
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = LayoutInflater.from(_activity).inflate(
						R.layout.item_list_agent_accountfans, null);

				listItemView.text1 = (TextView) convertView
						.findViewById(R.id.text1);
				listItemView.text2 = (TextView) convertView
						.findViewById(R.id.text2);
				listItemView.text3 = (TextView) convertView
						.findViewById(R.id.text3);

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			// Column one shows the start time and column three the amount, both passed straight to
			// setText.
			listItemView.text1.setText(voucher.getBeginTime());
			// 已使用的代金券显示使用时间，其余显示到期时间
			listItemView.text2
					.setText(voucher.getType() == Voucher.StateType.Used ? voucher
							.getUsedTime() : voucher.getEndTime());
			listItemView.text3.setText(voucher.getAmount());

			return convertView;
		}

		class ListItemView { // 自定义控件集合

			public TextView text1;
			public TextView text2;
			public TextView text3;
		}
	}

	/**
	 * 排行榜
	 */
	public static class RankingListFragment extends BaseDialogFragment
			implements AbsListView.OnScrollListener {

		private Activity _activity;
		private View _view;
		private AgentSystemData _AgentSystemData;
		private RankingListAdapter _Adapter;
		/**
		 * Ranking type index from the tab bar; it chooses both the SparseArray shown and the
		 * request arguments used when loading more.
		 */
		private int _selectType = 0;
		/**
		 * The running load task, kept so a new load can cancel it before starting.
		 */
		private SampleTask _sampleTask = null;
		private AgentSystemData.RankingLists _rankingLists = null;

		private boolean _isLoading = false; // 是否正在加载

		public static RankingListFragment newInstance() {
			RankingListFragment instance = new RankingListFragment();

			return instance;
		}

		private void initData() {
			_AgentSystemData = TraderApplication.getTrader().getTraderData()
					.getAgentSystemData();
			_Adapter = new RankingListAdapter(getActivity());
		}

		private void updateDataAndView() {
			// textTitle2 is assigned in initView; the check covers calls made before the view
			// exists.
			if (textTitle2 != null)
				textTitle2
						.setText(_selectType == 1 ? R.string.agent_Vouchor_UsedTime
								: R.string.agent_Vouchor_EndTime);

			// Without ranking lists the adapter keeps its current rows.
			if (_Adapter != null && _AgentSystemData.getRankingLists() != null) {
				_Adapter.update(_AgentSystemData.getRankingLists()
						.GetSparseArray(_selectType));
			}
		}

		private void initView(View view) {
			MyTheme.setMainBg(view);
			String titleString = getString(R.string.agent_RankingList);

			{// set title
				TextView text_title = (TextView) view
						.findViewById(R.id.text_title);
				text_title.setText(titleString);
			}
			{// init button back

				Button btnBack = (Button) view
						.findViewById(R.id.button_headback);
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						onBack();
					}
				});

			}

			{// init right button
				Button btnRight = (Button) view
						.findViewById(R.id.button_right);
				btnRight.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The right button loads on demand, separate from the scroll-to-bottom
						// trigger.
						onLoadMore();
					}
				});
				btnRight.setText(R.string.agent_getMore);
				btnRight.setVisibility(View.VISIBLE);
			}

			{// init Buttonbar
				MyButtonBar Buttonbar = (MyButtonBar) view
						.findViewById(R.id.MyButtonBar_bar1);
				Buttonbar.setMyButtonBar(0);
				Buttonbar
						.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {

							@Override
							public void onClick(int pos) {
								// Switching tabs only redraws from data already held; no request
								// is sent.
								_selectType = pos;
								updateDataAndView();
							}
						});
			}

			{// title bar;
				View list_normal_bar = view.findViewById(R.id.list_normal_bar);

				textTitle1 = (TextView) list_normal_bar.findViewById(R.id.text1);
				textTitle2 = (TextView) list_normal_bar.findViewById(R.id.text2);
				textTitle3 = (TextView) list_normal_bar.findViewById(R.id.text3);
				
			}

			ListView listView1 = (ListView) view.findViewById(R.id.listView1);
			listView1.setAdapter(_Adapter);

			// This fragment is its own scroll listener, feeding onScroll and onScrollStateChanged
			// below.
			listView1.setOnScrollListener(this);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			_activity = getActivity();
			setStyle(STYLE_NO_TITLE, R.style.AppTheme_Black);
			initData();
		}

		@Override
		public void onResume() {
			super.onResume();
			updateDataAndView();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.fragment_agent_rankinglist,
					container, false);
			initView(_view);

			return _view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.setCanceledOnTouchOutside(false);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public void onStop() {
			super.onStop();
			TaskFeedback.getInstance(1, _activity)
					.cancel();
		}

		@Override
		public void onDestroy() {

			super.onDestroy();
		}

		private void onBack() {

			this.dismiss();
		}

		/**
		 * Column headers of the list bar, assigned in initView; only textTitle2 is rewritten on
		 * tab changes.
		 */
		TextView textTitle1;
		TextView textTitle2;
		TextView textTitle3;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Index one past the last visible row; first 5 with 10 visible gives 15, so with 15
			// rows in total the bottom row is on screen.
			_last_index = firstVisibleItem+visibleItemCount;
			_total_index = totalItemCount;

			Log.d("RankingListFragment", "last:  " + _last_index);
			Log.d("RankingListFragment", "total: " + _total_index);
		}

		private int _last_index = 0;
		private int _total_index = 0;

		/**
		 * A load starts when the list comes to rest with its bottom row visible and no load
		 * running; the indexes come from the latest onScroll call.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// 滚动到底部并停止时加载更多
			if (_last_index == _total_index && scrollState == SCROLL_STATE_IDLE
					&& !_isLoading) {
				onLoadMore();
			}

		}

		private void onLoadMore() {

			Log.d("RankingListFragment", "onLoadMore(): ");

			// A task still running is cancelled before a new one replaces it, so only the newest
			// load normally redraws the list.
			if (_sampleTask != null) {
				_sampleTask.cancel(true);
			}

			if (_rankingLists == null) {

			}

			// Set before the task starts and cleared in both onPostExecuteResult and
			// onTaskCancelled, blocking the scroll trigger meanwhile; the right button does not
			// check it.
			_isLoading = true;
			_sampleTask = new SampleTask(_activity) {

				@Override
				public void onPostExecuteResult(TaskResult result) {
					// Runs for both OK and FAILED results: it closes the feedback, shows the
					// finished toast and redraws from whatever the shared agent data now holds.
					TaskFeedback.getInstance(1,
							this.mContext).cancel();

					Toast.makeText(RankingListFragment.this._activity, R.string.agent_loadFinish,
							Toast.LENGTH_SHORT).show();

					updateDataAndView();
					_isLoading = false;
				}

				@Override
				public void onTaskCancelled() {
					TaskFeedback.getInstance(1,
							this.mContext).cancel();

					_isLoading = false;
				}

				@Override
				protected TaskResult _doInBackground(TaskParams... arg0) {
					TaskResult result = null;
					try {

						// The request is built from the shared agent data and the arguments stored
						// for the current type; any exception, including absent ranking lists, is
						// logged and reported as FAILED.
						SampleRequest req = SampleRequest.getTopListByLoginName(
								_AgentSystemData, _AgentSystemData
										.getRankingLists().getRankingRequestArgs(
												_selectType));
						req.onRequest();

						result = TaskResult.OK;
					} catch (Exception e) {
						Log.e("RankingListFragment", "onLoadMore()", e);
						result = TaskResult.FAILED;
					}

					return result;
				}

			};

			_sampleTask.executeTask();
		}
	}

	/**
	 * Flattens a ranking SparseArray into a list ordered by rank number.
	 */
	public static class RankingListAdapter extends BaseAdapter {
		private Activity _activity;
		private List<AgentSystemData.RankingListItem> _rankingList;

		public RankingListAdapter(Activity activity) {
			_activity = activity;
			_rankingList = new ArrayList<AgentSystemData.RankingListItem>();
		}

		public void update(SparseArray<AgentSystemData.RankingListItem> array) {
			_rankingList.clear();
			// 名次从 1 开始
			for (int pos = 0; pos < array.size(); pos++) {
				// Keys are read as 1 up to size, so three entries keyed 1, 2 and 3 give three rows
				// in that order; a key in that range with no entry is skipped.
				AgentSystemData.RankingListItem item = array.get(pos + 1);
				if (item != null)
					_rankingList.add(item);
			}

			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return _rankingList.size();
		}

		@Override
		public AgentSystemData.RankingListItem getItem(int position) {
			return _rankingList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AgentSystemData.RankingListItem rankingListItem = this.getItem(position);

			ListItemView listItemView = null;
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = LayoutInflater.from(_activity).inflate(
						R.layout.item_list_agent_accountfans, null);

				listItemView.text1 = (TextView) convertView
						.findViewById(R.id.text1);
				listItemView.text2 = (TextView) convertView
						.findViewById(R.id.text2);
				listItemView.text3 = (TextView) convertView
						.findViewById(R.id.text3);

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			// The rank number is turned into text; the mobile and amount fields fill the other two
			// columns.
			listItemView.text1.setText("" + rankingListItem.NO);
			listItemView.text2.setText(rankingListItem.Mobile);
			listItemView.text3.setText(rankingListItem.Amount);

			return convertView;
		}

		class ListItemView { // 自定义控件集合

			public TextView text1;
			public TextView text2;
			public TextView text3;
		}
	}

	/**
	 * 我的粉丝列表
	 * 
	 * @remark 添加Fragment方式显示
	 * @see AccountFansFragment.newInstance()
	 */
	public static class AccountFansFragment extends BaseDialogFragment {

		private Activity _activity;
		private View _view;
		private AgentSystemData _AgentSystemData;
		private AccountFansAdapter _Adapter;
		/**
		 * Fans data read once in initData; the adapter keeps this same object, so onResume's
		 * notify shows changes made inside it but not a different object stored in AgentSystemData
		 * later.
		 */
		private AgentSystemData.AccountFans _AccountFans;

		public static AccountFansFragment newInstance() {
			AccountFansFragment instance = new AccountFansFragment();

			return instance;
		}

		private void initData() {
			_AgentSystemData = TraderApplication.getTrader().getTraderData()
					.getAgentSystemData();
			// showMyFans opens this dialog only when this value is non-null and has direct fans.
			_AccountFans = _AgentSystemData.getAccountFans();
			_Adapter = new AccountFansAdapter(getActivity(), _AccountFans);
		}

		private void updateData() {
			if (_Adapter != null) {
				_Adapter.notifyDataSetChanged();
			}
		}

		private void initView(View view) {
			MyTheme.setMainBg(view);
			String titleString = getString(R.string.agent_AccountFans);

			{// set title
				TextView text_title = (TextView) view
						.findViewById(R.id.text_title);
				text_title.setText(titleString);
			}
			{// init button back

				Button btnBack = (Button) view
						.findViewById(R.id.button_headback);
				btnBack.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {

						onBack();
					}
				});

			}

			ListView listView1 = (ListView) view.findViewById(R.id.listView1);
			listView1.setAdapter(_Adapter);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			_activity = getActivity();
			setStyle(STYLE_NO_TITLE, R.style.AppTheme_Black);
			initData();
		}

		@Override
		public void onResume() {
			super.onResume();
			// Only notifies the adapter; no new data is fetched.
			updateData();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.fragment_agent_accountfans,
					container, false);
			initView(_view);

			return _view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dialog = super.onCreateDialog(savedInstanceState);
			dialog.setCanceledOnTouchOutside(false);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public void onStop() {
			super.onStop();
			TaskFeedback.getInstance(1, _activity)
					.cancel();
		}

		@Override
		public void onDestroy() {

			super.onDestroy();
		}

		private void onBack() {

			this.dismiss();
		}
	}

	public static class AccountFansAdapter extends BaseAdapter {
		private Activity _activity;
		private AgentSystemData.AccountFans _accountFans;

		public AccountFansAdapter(Activity activity, AgentSystemData.AccountFans accountFans) {
			_activity = activity;
			_accountFans = accountFans;
		}

		@Override
		public int getCount() {

			// The count comes straight from Details, so both the fans object and its Details list
			// must be non-null.
			return _accountFans.Details.size();
		}

		@Override
		public AgentSystemData.AccountFansDetail getItem(int position) {
			return _accountFans.Details.get(position);
		}

		@Override
		public long getItemId(int position) {
			return (long) position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			AgentSystemData.AccountFansDetail accountFansDetail = this.getItem(position);

			ListItemView listItemView = null;
			if (convertView == null) {
				listItemView = new ListItemView();
				convertView = LayoutInflater.from(_activity).inflate(
						R.layout.item_list_agent_accountfans, null);

				listItemView.text1 = (TextView) convertView
						.findViewById(R.id.text1);
				listItemView.text2 = (TextView) convertView
						.findViewById(R.id.text2);
				listItemView.text3 = (TextView) convertView
						.findViewById(R.id.text3);

				convertView.setTag(listItemView);
			} else {
				listItemView = (ListItemView) convertView.getTag();
			}

			// The three columns receive IconUrl, Name and RegisterTime as plain text.
			listItemView.text1.setText(accountFansDetail.IconUrl);
			listItemView.text2.setText(accountFansDetail.Name);
			listItemView.text3.setText(accountFansDetail.RegisterTime);

			return convertView;
		}

		class ListItemView { // 自定义控件集合

			public TextView text1;
			public TextView text2;
			public TextView text3;
		}
	}
}
