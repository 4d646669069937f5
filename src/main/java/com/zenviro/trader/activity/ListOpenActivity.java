/*
 * Shows the account's open positions as an expandable list of groups. Tapping a row opens a detail
 * screen. A context menu (pad UI only) or a style-dependent button offers single or multiple
 * close. The activity only hosts ListOpenFragment. The fragment takes the shared PositionsGroups
 * data from the trader application and refreshes its adapter on resume and when base messages
 * 10001, 10002, 10003 or 10005 arrive. While the fragment is resumed, a timer posts messages to a
 * handler that blinks the multiple-close menu item whenever more than one position in the selected
 * group is checked. Multiple close checks trading permission, account expiry, instrument state and
 * lot limits, then either creates DQ close orders for a pair close or opens the new-order screen.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.actionbarsherlock.view.MenuItem;
import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.data.DetailOpenItem;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.Positions;
import com.zenviro.trader.data.PositionsGroups;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.OpenPosition;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.widget.MyToast;

import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

public class ListOpenActivity extends BaseFragmentActivity {
	/**
	 * Multiplier that packs the group index into a context menu item's order, with the child index
	 * added below it. Child indexes must stay under 1000 or they spill into the group part. For
	 * example, group 2, child 5 gives (1 << 18) + 2005.
	 */
	static final int GROUP_FLAG = 1000;
	/**
	 * The what code of the flicker messages that the timer sends to the handler.
	 */
	static final int MSG_F = 10;
	private static final String TAG = "ListOpenActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_contain);
		// A fragment is built on every call, but it is only added when there is no saved state,
		// because on recreation the fragment manager restores the one it already holds.
		ListOpenFragment newfragment = ListOpenFragment
				.newInstance(getIntent().getExtras());
		// Add the fragment to the 'fragment_container' view
		if (savedInstanceState == null)
			getSupportFragmentManager().beginTransaction()
					.add(R.id.fragment_container, newfragment)
					.addToBackStack("ListOpenFragment").commit();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The back key is reported as not handled and super is not called, so this method gives
		// back no default back handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return false;
		} else
			return super.onKeyDown(keyCode, event);
	}

	public static class ListOpenFragment extends BaseMsgFragment implements
			MenuTraderController.IMultipleCloseListener {
		/**
		 * The fragment's arguments are the hosting intent's extras.
		 */
		public static ListOpenFragment newInstance(Bundle args) {

			ListOpenFragment fragment = new ListOpenFragment();
			fragment.setArguments(args);
			return fragment;
		}

		private MenuTraderActivity _Activity;
		private View mView;

		ExpandableListView mExpandableListView;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Runs before onCreateView so that mAdapter exists when prepareView attaches it. The
			// cast in prepare needs the host to be a MenuTraderActivity.
			prepare();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Only the non-default style layout's button_close is used, by prepareView.
			mView = inflater.inflate(
					TraderSetting.IsDefaultStyle() ? R.layout.fragment_openlist
							: R.layout.fragment_openlist_style1, container,
					false);
			MyTheme.setMainBg(mView);
			prepareView();
			return mView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

		}

		@Override
		public void onResume() {
			super.onResume();
			// Paired with onStop: the list is refreshed and the flicker timer started each time
			// the fragment resumes.
			updateEList();
			startFlickerForMultipleClose();
		}

		@Override
		public void onStop() {
			super.onStop();
			// Leaving the screen unchecks every non-physical open position, drops pending flicker
			// messages and cancels the timer, so no selection or blinking outlasts the screen.
			setOpenOrderListCheckValue(false);
			_handler.removeCallbacksAndMessages(null);
			stopFlickerForMultipleClose();

		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		@Override
		public boolean onContextItemSelected(android.view.MenuItem item) {
			// The menu order encodes the group and child position
			if (item.getGroupId() == R.layout.fragment_openlist) {
				// Orders below Menu.FIRST << 18 (1 << 18 = 262144) did not come from this
				// fragment's menu and go to super. For example, an order of 264149 decodes to
				// 2005, which is group 2, child 5.
				int order = item.getOrder();
				if (order >= Menu.FIRST << 18) {
					int group = (order - (Menu.FIRST << 18)) / GROUP_FLAG;
					int child = (order - (Menu.FIRST << 18)) % GROUP_FLAG;
					switch (item.getItemId()) {
					// Item id 1 closes the single position on that row. Item id 2 runs multiple
					// close on the checked group, so its group and child are ignored.
					case 1:
						OpenPosition position = mAdapter.getChildPosition(
								group, child);
						onCloseOrderClick(position);
						break;
					case 2:
						onMultipleCloseOrderClick();
						break;
					default:
						break;
					}

					return true;
				}
			}
			return super.onContextItemSelected(item);
		}

		private PositionsGroups mData;
		private PositionsGroups.PositionsGroupAdapter mAdapter = null;
		private Timer _flickerTimer = null;
		/**
		 * Cycles 0 to 4 and is sent as arg1. checkFlicker hides the item only when arg1 is 1, so
		 * the item is hidden for 400 ms of every 2 s.
		 */
		private int _flickerTimerCount = 0;
		private MenuItem _MenuMultipleClose = null;
		/**
		 * Made on the thread that builds the fragment, so timer ticks are handled there rather
		 * than on the timer's own thread.
		 */
		private Handler _handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == MSG_F) {
					checkFlicker(msg);
				}
			}
		};

		private void prepare() {
			_Activity = (MenuTraderActivity) getActivity();
			// The PositionsGroups object comes from the trader data and is not created per
			// fragment, so the expansion and check state written here live in that shared data.
			mData = TraderApplication.getTrader().mTraderData
					.getmPositionsGroup();
			mData.prepare(_Activity);
			mAdapter = mData.getEPListAdapter();
		}

		private void prepareView() {
			View list_normal_lbar = mView.findViewById(R.id.list_normal_bar);
			ViewHelper.setViewBgDrawable(list_normal_lbar,
					MyTheme.getItemTileDrawable());
			mExpandableListView = (ExpandableListView) mView
					.findViewById(R.id.expandableListView1);
			ViewHelper.addBlankFootView(_Activity, mExpandableListView);
			mExpandableListView.setAdapter(mAdapter);
			mExpandableListView
					.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
						@Override
						public void onGroupExpand(int groupPosition) {
							// Expansion state is written back to the shared data whenever the user
							// expands or collapses a group.
							mData.setGroupsExpand(groupPosition, true);
						}
					});
			mExpandableListView
					.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
						@Override
						public void onGroupCollapse(int groupPosition) {
							mData.setGroupsExpand(groupPosition, false);
						}
					});
			mExpandableListView
					.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
						@Override
						public boolean onChildClick(ExpandableListView parent,
								View v, int groupPosition, int childPosition,
								long id) {
							// The tapped position is wrapped in a DetailOpenItem and
							// DetailOpenActivity is started through the application's activity
							// controller.
							OpenPosition position = mAdapter.getChildPosition(
									groupPosition, childPosition);
							DetailOpenItem detailItem = new DetailOpenItem();
							detailItem.setListData(position);
							TraderApplication
									.getTrader()
									.getActCtl()
									.startAct(detailItem, _Activity,
											DetailOpenActivity.class);
							return true;
						}
					});
			setExpandableListViewMenu(mExpandableListView);

			// In the non-default style, the visible close button takes the same multiple-close
			// path as the menu.
			if (!TraderSetting.IsDefaultStyle()) {
				Button button_close = (Button) mView
						.findViewById(R.id.button_close);
				button_close.setVisibility(View.VISIBLE);
				button_close.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onMultipleCloseOrderClick();
					}
				});
			}
		}

		private void setExpandableListViewMenu(View view) {
			// The context menu is attached only on pad UI, so onContextItemSelected only sees
			// these items there.
			if (view != null && TraderSetting.isPadUI()) {
				view.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {

					@Override
					public void onCreateContextMenu(ContextMenu menu, View v,
							ContextMenu.ContextMenuInfo menuInfo) {
						try {
							ExpandableListView.ExpandableListContextMenuInfo info = (ExpandableListView.ExpandableListContextMenuInfo) menuInfo;
							int type = ExpandableListView
									.getPackedPositionType(info.packedPosition);
							int group = ExpandableListView
									.getPackedPositionGroup(info.packedPosition);
							int child = ExpandableListView
									.getPackedPositionChild(info.packedPosition);
							// Group rows get no items. Any exception while building the menu, such
							// as a failed instrument lookup, is logged and leaves the menu
							// unfinished.
							if (type == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
								OpenPosition open = mAdapter.getChildPosition(
										group, child);
								Instrument instrument = TraderApplication
										.getTrader().getTraderData()
										.getAccount()
										.getInstrumentById(open.InstrumentId);
								menu.setHeaderTitle(instrument.Description);
								menu.add(
										R.layout.fragment_openlist,
										1,
										(Menu.FIRST << 18) + group * GROUP_FLAG
												+ child, R.string.Close);
								// Multiple close is offered only when the row's instrument is the
								// one the adapter has checked positions for. Both items share one
								// order, and their item ids tell them apart.
								if (open.InstrumentId.equals(mAdapter
										.getCheckInstrumentId())) {
									menu.add(
											R.layout.fragment_openlist,
											2,
											(Menu.FIRST << 18)
													+ group * GROUP_FLAG + child,
											R.string.MultipleClose);
								}
							}
						} catch (Exception e) {
							Log.e(TAG, "setOnCreateContextMenuListener", e);
						}
					}

				});
			}
		}

		private void updateEList() {

			try {
				if (mAdapter != null) {
					// Rebuilds the adapter's rows from the shared data before the list is told to
					// redraw.
					mData.myReSetAdapterData();
					mAdapter.notifyDataSetChanged();
				}
			} catch (Exception ex) {
				Log.e(TAG, "updateEList", ex);
			}

		}

		// Close
		private void onCloseOrderClick(OpenPosition open) {
			if (open != null) {
				// The DetailOpenItem fills newOrder as a close of this one position, then the
				// new-order screen shows it. A null position does nothing.
				MakeOrder newOrder = new MakeOrder(open.getInstrument());
				DetailOpenItem detailItem = new DetailOpenItem();
				detailItem.setCloseOpenOrder(_Activity, newOrder, open, false);
				TraderApplication.getTrader().startNewOrderActivity(_Activity,
						newOrder);
			}
		}

		// 多笔平仓
		@Override
		public void onMultipleCloseOrderClick() {
			Positions pos = mAdapter.getSelectGroupPostions();
			// A null result means there is no selected group to close, so the user gets the
			// ListIsEmpty toast.
			if (pos == null) {
				MyToast.makeTextWithIcon(_Activity, R.string.ListIsEmpty,
						Toast.LENGTH_LONG).show();
			} else {

				if (!TraderApplication.getTrader().getTraderData().getAccount().Settings
						.isTradingAllowed()) {
					Toast.makeText(_Activity, R.string.DisallowTrade,
							Toast.LENGTH_LONG).show();
					return;
				}

				if (TraderApplication.getTrader().getTraderData().getAccount().Settings
						.isAccountExpired()) {
					MyToast.makeTextWithIcon(_Activity,
							R.string.AccountExpired, Toast.LENGTH_LONG).show();
					return;
				}

				MakeOrder newOrder = new MakeOrder(pos.getInstrument());
				newOrder.closeOrders.setNormalPlaceOrder(false);
				String disableTraderReason = newOrder.getInstrument()
						.getTraderDisableReason();
				if (!MyStringHelper.isNullOrEmpty(disableTraderReason)) {
					MyToast.makeTextWithIcon(_Activity, disableTraderReason,
							Toast.LENGTH_LONG).show();
					return;
				}

				// 即期和限价都不可用时不允许平仓
				if (!pos.getInstrument().getDQEnableNow()
						&& !pos.getInstrument().getLimitStopEnable()) {
					MyToast.makeTextWithIcon(_Activity,
							R.string.InstrumentIsNotAccepting,Toast.LENGTH_LONG).show();
					return;
				}

				// Elements 0 and 1 are tested separately for zero. Element 2 is the lot checked
				// against the maximum when only one side is nonzero.
				BigDecimal[] buy_sell_sub_lots = Positions.getBuySellSubLots(pos);
				boolean CheckLot_BuyEqualZero = buy_sell_sub_lots[0].equals(BigDecimal.ZERO) ;
				boolean CheckLot_SellEqualZero = buy_sell_sub_lots[1].equals(BigDecimal.ZERO) ;
								
				// With both sides nonzero, the order becomes a pair close limited by the spot
				// close maximum. For example, lots of 3 and 2 against a maximum of 4 give 5 > 4,
				// so a toast is shown and nothing is placed.
				if (!CheckLot_BuyEqualZero && !CheckLot_SellEqualZero) {
					if(buy_sell_sub_lots[0].add(buy_sell_sub_lots[1]).compareTo(pos.getInstrument().SpotTradeCloseLotSettings.Max)>0){
						String toastMsg = String.format(_Activity.getString(R.string.place_exceedMaxLot),pos.getInstrument().SpotTradeCloseLotSettings.Max);
						MyToast.makeTextWithIcon(_Activity,toastMsg,Toast.LENGTH_LONG).show();
						return;
					}
					newOrder.closeOrders.setPairClose(true);
				} else {
					// With one side at zero, order type 0 and the spot maximum are used when DQ is
					// enabled now. Otherwise order type 1 and the limit-stop maximum are used.
					if(newOrder.getInstrument().getDQEnableNow()){//即期
						newOrder.setOrderType(0);
						if(showLotGreaterThanMaxLot(buy_sell_sub_lots[2],pos.getInstrument().SpotTradeCloseLotSettings.Max)){
							return;
						}
					}else{//限价
						newOrder.setOrderType(1);
						if(showLotGreaterThanMaxLot(buy_sell_sub_lots[2],pos.getInstrument().LimitStopCloseLotSettings.Max)){
							return;
						}
					}
					// If the first element is zero, the order is set to buy; otherwise it is set
					// to sell.
					newOrder.setIsBuy(CheckLot_BuyEqualZero);
					newOrder.closeOrders.setPairClose(false);
					newOrder.setIsOpen(false);
				}

				// The order of these steps matters: the commit order's relations must be built
				// from pos before setCloseItemList reads them and before getCloseLot sums the lot.
				newOrder.closeOrders.setCloseOrderList(newOrder);
				newOrder.getCommitOrder().setOpenCloseRelations(pos);
				newOrder.closeOrders.setCloseItemList(newOrder.getCommitOrder().openCloseRelations);
				BigDecimal lot = newOrder.getCommitOrder().getCloseLot();
				newOrder.setLot(lot);
				Log.e(TAG, "onMultipleCloseOrderClick lot = "
						+ lot.toString());
				// A pair close is sent directly through createDQCloseOrders. A one-sided close
				// still goes through the new-order screen.
				if (newOrder.isPairClose()) {
					TraderApplication.getTrader().createDQCloseOrders(
							_Activity, newOrder);
				} else {
					TraderApplication.getTrader().startNewOrderActivity(
							_Activity, newOrder);
				}
			}
		}

		/**
		 * Returns true and shows a toast when lot is above maxCloseLot. An equal lot passes, so a
		 * lot of 5 against a maximum of 5 returns false.
		 */
		private boolean showLotGreaterThanMaxLot(BigDecimal lot,BigDecimal maxCloseLot){
			boolean greater =  true;
			if(lot.compareTo(maxCloseLot)>0){
				String toastMsg = String.format(_Activity.getString(R.string.PlacingOrder_SumLotGreaterThanMaxLot), lot.toString(),maxCloseLot.toString());
				MyToast.makeTextWithIcon(_Activity,toastMsg, Toast.LENGTH_LONG).show();
			}else{
				greater = false;
			}
			return greater;
		}
		
		private void setOpenOrderListCheckValue(boolean value) {
			Account account = TraderApplication.getTrader().getAccount();
			if (account != null) {
				// Locks the account so that other code synchronizing on the same object cannot
				// change the positions during the loop. Physical positions are skipped.
				synchronized (account) {
					for (Positions position : account.getPositionArray()) {
						if (!position.IsPhysical()) {
							for (OpenPosition order : position.listOpenPositions) {
								order.setIsChecked(value);
							}
						}
					}
				}
			}

		}

		@SuppressLint("NewApi")
		private void checkFlicker(Message msg) {
			if (_Activity != null) {
				// The menu_closeOrder item is looked up once through the activity's controller and
				// cached.
				if (_MenuMultipleClose == null) {
					_MenuMultipleClose = _Activity.getController().getMenu()
							.findItem(R.id.menu_closeOrder);
				}
				if (_MenuMultipleClose != null) {
					Positions pos = mAdapter.getSelectGroupPostions();
					// The item blinks only while more than one position is checked. Otherwise it
					// is forced visible, so it never stays hidden after a blink.
					if (pos != null && Positions.getCheckedCount(pos) > 1) {
						_MenuMultipleClose.setVisible(msg.arg1 == 1 ? false
								: true);
					} else {
						_MenuMultipleClose.setVisible(true);
					}
				} else {
					Log.e(TAG, "checkFlicker _MenuMultipleClose == null ");
				}
			}
		}

		private void startFlickerForMultipleClose() {
			synchronized (this) {
				// Any earlier timer is cancelled first so that repeated resumes do not stack
				// timers. The daemon timer first fires after 400 ms and then every 400 ms, and
				// each tick only posts a message.
				if (_flickerTimer != null) {
					_flickerTimer.cancel();
					_flickerTimer.purge();
				}
				_flickerTimer = new Timer(true);
				_flickerTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						_flickerTimerCount = (_flickerTimerCount + 1) % 5;
						Message msg = _handler.obtainMessage(MSG_F);
						msg.arg1 = _flickerTimerCount;
						_handler.sendMessage(msg);
					}
				}, 400, 400);
			}
		}

		public void stopFlickerForMultipleClose() {
			if (_MenuMultipleClose != null) {
				// Puts the menu item title back to Close when blinking stops.
				_MenuMultipleClose.setTitle(R.string.Close);
			}
			synchronized (this) {
				if (_flickerTimer != null) {
					_flickerTimer.cancel();
					_flickerTimer.purge();
				}
			}
		}

		private final String _handlerCallBackKey = "ListOpenFragmentCallBackKey";

		/**
		 * Registered under _handlerCallBackKey for the whats from getMyMessageWhats. The data is
		 * prepared again if it is missing while the fragment is attached.
		 */
		private BaseMessageManager.MyMessagehandlerCallback _handlerCallBack = new BaseMessageManager.MyMessagehandlerCallback(
				this, _handlerCallBackKey) {

			@Override
			public void handleMessage(Message msg) {
				try {
					Log.d("AccountStateFragment", " handleBaseMessage what =  "
							+ msg.what);
					if ((mData == null || mAdapter == null)
							&& getActivity() != null) {
						prepare();
					}
					switch (msg.what) {
					// Message 10001 rebuilds the data completely. Message 10002 refreshes prices
					// and positions without rebuilding rows. Message 10003 recomputes the
					// account's positions first and then rebuilds. Message 10005 only rebuilds the
					// rows.
					case 10001:
						mData.InitData();
						mData.myReSetAdapterData();
						mAdapter.notifyDataSetChanged();
						break;
					case 10002:
						mData.updatePrice();
						mData.updatePositon();
						mAdapter.notifyDataSetChanged();
						break;
					case 10003:
						TraderApplication.getTrader().mTraderData.getAccount()
								.updatePositions();
						mData.updatePositon();
						mData.myReSetAdapterData();
						mAdapter.notifyDataSetChanged();
						break;
					case 10005:
						mData.myReSetAdapterData();
						mAdapter.notifyDataSetChanged();
						break;
					default:
						break;
					}
				} catch (Exception e) {
					Log.d("AccountStateFragment", "handleBaseMessage  ", e);
				}
			}
		};

		@Override
		public BaseMessageManager.MyMessagehandlerCallback getMyMessageHandlerCallBack() {
			return _handlerCallBack;
		}

		@Override
		public Integer[] getMyMessageWhats() {
			// These are the message codes the fragment subscribes to, and they must match the
			// cases handled in _handlerCallBack.
			return new Integer[] { 10002, 10003, 10001, 10005 };
		}

	}
}
