/*
 * Builds the left sliding-menu entries from a static table, filters them against the current
 * account's settings, shows them in an expandable list, and swaps the main content fragment when
 * an entry is picked. The constructor fills mTabs, and MenuTabInfoAdapter reads that same list
 * object. Group and child clicks in ExpandableMenuListFragment go through onFragmentChange to
 * setCurrentFragment and switchContent. switchContent replaces R.id.content_frame and records any
 * new fragment that implements one of the listener interfaces. setActivity must be called before
 * any switch, setSlidingMenu before a menu click, and setMenu before options-menu updates can take
 * effect.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.OrganizationInformation;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.DrawableHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MenuTraderController {

	/**
	 * Holds the most recently instantiated content fragment that implements
	 * ICounterPartyChangeListener. switchContent overwrites it, and a fragment that does not
	 * implement the interface leaves the earlier value in place.
	 */
	private ICounterPartyChangeListener mCounterPartyChangeListener;

	public ICounterPartyChangeListener getCounterPartyChangeListener() {
		return mCounterPartyChangeListener;
	}

	public void setCounterPartyChangeListener(ICounterPartyChangeListener mCounterPartyChangeListener) {
		this.mCounterPartyChangeListener = mCounterPartyChangeListener;
	}

	/**
	 * Same rule as the counter-party listener. Both switchContent and MenuPagerAdapter.getItem
	 * assign it, and the accessors lock on the controller.
	 */
	private IMultipleCloseListener mMCCloseListener;

	public IMultipleCloseListener getMCCloseListener() {
		synchronized (this) {
			return mMCCloseListener;
		}
	}

	public void setMCCloseListener(IMultipleCloseListener mmcListener) {
		synchronized (this) {
			this.mMCCloseListener = mmcListener;
		}
	}

	/**
	 * Set by switchContent and MenuPagerAdapter.getItem to the last created fragment implementing
	 * IWorkClear. It is read and written under the controller's lock.
	 */
	private IWorkClear mWorkClearListener;

	public IWorkClear getWorkClearListener() {

		synchronized (this) {
			return mWorkClearListener;
		}

	}

	public void setWorkClearListener(IWorkClear listener) {
		synchronized (this) {
			mWorkClearListener = listener;
		}
	}

	/**
	 * Only switchContent assigns this, for fragments implementing IPhysicalDeliveryListener.
	 */
	private IPhysicalDeliveryListener mPhyInvetoryListener;

	public IPhysicalDeliveryListener getPhysicalDeliveryListener() {
		return mPhyInvetoryListener;
	}

	public void setPhysicalDeliveryListener(IPhysicalDeliveryListener mPhyInvetoryListener) {
		this.mPhyInvetoryListener = mPhyInvetoryListener;
	}

	/**
	 * Supplies the fragment manager, the context for instantiating fragments, the language check
	 * and the options-menu refresh. It must be set before setCurrentFragment or new
	 * MenuPagerAdapter, because both dereference it.
	 */
	private MenuTraderActivity mActivity;

	public void setActivity(MenuTraderActivity activity) {
		mActivity = activity;
	}

	/**
	 * onFragmentChange calls showContent on this 50 ms after a selection, so it must be set before
	 * any menu entry is clicked.
	 */
	private SlidingMenu mSlidingMenu;

	public SlidingMenu getSlidingMenu() {
		return mSlidingMenu;
	}

	public void setSlidingMenu(SlidingMenu mSlidingMenu) {
		this.mSlidingMenu = mSlidingMenu;
	}

	/**
	 * Passed to the activity's onPrepareOptionsMenu after each content switch and scanned by
	 * hideOverFlow. Until it is set it is null.
	 */
	private Menu mMenu;

	public Menu getMenu() {
		return mMenu;
	}

	public void setMenu(Menu mMenu) {
		this.mMenu = mMenu;
	}

	/**
	 * The tab list is built right away, so TraderApplication must already hold a trader with an
	 * account when the controller is created.
	 */
	public MenuTraderController() {
		initMenuTabs();
	}

	/**
	 * These values are stored in MenuTabInfo.ID and compared by isMenuTabVisible and initMenuTabs.
	 * They are not menu positions: LogWindowTitle is 0x0E yet comes between the message and query
	 * entries in MenuTabInfo_Items.
	 */
	public final static class MenuItemID {
		public static final int _instrumentDiv__titleText = 0x00000001;// 显示行情列表;
		public static final int PhysicalWindowTitle = 0x00000002;// 显示实物信息;
		public static final int OpenListWindowTitle = 0x00000003;// 显示持仓;
		public static final int WorkingListWindowTitle = 0x00000004;// 显示挂单;
		public static final int BOOrderListWindowTitle = 0x00000005;// 显示二元订单;
		public static final int AccountWindowTitle = 0x00000006;// 显示账户信息;
		public static final int Chart = 0x00000007;// 显示图表;
		public static final int MessageWindowTitile = 0x00000008;// 显示消息;
		public static final int LogWindowTitle = 0x0000000E;// 显示操作日志;
		public static final int Query = 0x00000009;// 显示查询;
		public static final int Report = 0x0000000A;// 显示报表;
		public static final int PaymentInstructionPrompt = 0x0000000B;// 汇款指示
		public static final int Report_PhysicalDelivery = 0x0000000C;// 实物交收对账单;
		public static final int Setup = 0x0000000D;// 显示设置;
	}

	// ==================================================================================================
	public static final class MenuTabInfo {
		/**
		 * ID is the MenuItemID value used for visibility rules. The getters below resolve class,
		 * bundle and tag either from the tab itself or from its selected child.
		 */
		public final int ID;
		private int resId;
		private int drawabeId;
		public final String tag;
		public final Class<?> clss;
		private Bundle args;
		/**
		 * Index into mChilds of the selected child. It starts at 0 and is set by the child-click
		 * handler before the content switches.
		 */
		private int mChildPos;

		/**
		 * initMenuTabs fills this, and only for the physical tab. A non-empty list makes
		 * getClassName, getBundle and getTag answer for the child at mChildPos.
		 */
		private final ArrayList<MenuChildInfo> mChilds = new ArrayList<MenuChildInfo>();

		MenuTabInfo(int _id, int _resId, int _drawabeId, String _tag, Class<?> _class) {
			ID = _id;
			resId = _resId;
			drawabeId = _drawabeId;
			tag = _tag;
			clss = _class;
		}

		/**
		 * Copies only the five constructor values, so the copy gets null args, child position 0
		 * and its own empty child list. initMenuTabs can then change resId and children without
		 * touching the shared static table.
		 */
		public MenuTabInfo clone() {
			return new MenuTabInfo(ID, resId, drawabeId, tag, clss);
		}

		public void setArgs(Bundle bundle) {
			args = bundle;
		}

		public MenuChildInfo getChild(int index) {
			return mChilds.get(index);
		}

		/**
		 * Linear, case-insensitive search by tag. It returns the first match, or null when nothing
		 * matches or the list is empty.
		 */
		public MenuChildInfo getChild(String tag) {
			MenuChildInfo info = null;
			for (Iterator<MenuChildInfo> ite = mChilds.iterator(); ite.hasNext();) {
				info = ite.next();
				if (info.tag.equalsIgnoreCase(tag)) {
					return info;
				}
			}
			return null;
		}

		public int getChildCount() {
			return mChilds.size();
		}

		public int getChildPos() {
			return mChildPos;
		}

		public void setChildPos(int mChildPos) {
			this.mChildPos = mChildPos;
		}

		/**
		 * Example: the physical tab has three children. With mChildPos 1 this returns the class
		 * name of ListPhyPendingActivity.GroupPendingFragment, not the tab's own clss.
		 */
		public String getClassName() {
			if (getChildCount() == 0)
				return clss.getName();
			else {
				return getChild(mChildPos).clss.getName();
			}
		}

		/**
		 * With no children it returns the args set through setArgs. With children it returns the
		 * selected child's args, which initMenuTabs always sets to null.
		 */
		public Bundle getBundle() {
			if (getChildCount() == 0)
				return args;
			else {
				return getChild(mChildPos).args;
			}

		}

		/**
		 * Used as the fragment tag in switchContent. For the physical tab with mChildPos 2 this
		 * gives "tag_physical,3", so each child's fragment is tagged differently.
		 */
		public String getTag() {
			if (getChildCount() == 0)
				return tag;
			else {
				return getChild(mChildPos).tag;
			}
		}

		public int getResId() {
			return resId;
		}

		public void setResId(int resId) {
			this.resId = resId;
		}

		public int getDrawabeId() {
			return drawabeId;
		}

		public void setDrawabeId(int drawabeId) {
			this.drawabeId = drawabeId;
		}
	}

	/**
	 * Immutable description of one sub-entry: its title resource, tag, fragment class and
	 * arguments.
	 */
	public static final class MenuChildInfo {
		public final int resId;
		public final String tag;
		public final Class<?> clss;
		public final Bundle args;

		MenuChildInfo(int _resId, String _tag, Class<?> _class, Bundle _args) {
			resId = _resId;
			tag = _tag;
			clss = _class;
			args = _args;
		}
	}

	/**
	 * Array order is menu order. initMenuTabs clones the entries for each controller, while
	 * MenuContentFragment reads them unmodified.
	 */
	static final MenuTabInfo[] MenuTabInfo_Items = {
			new MenuTabInfo(MenuItemID._instrumentDiv__titleText, R.string._instrumentDiv__titleText,
					R.drawable.icon_1_c, "tag_quote", ListQuotesActivity.QuotesFragment.class),
			new MenuTabInfo(MenuItemID.PhysicalWindowTitle, R.string.PhysicalWindowTitle, R.drawable.icon_physical_c,
					"tag_physical", TabPhysicalActivity.PhysicalFragmet.class),
			new MenuTabInfo(MenuItemID.OpenListWindowTitle, R.string.OpenListWindowTitle, R.drawable.icon_2_c,
					"tag_open", ListOpenActivity.ListOpenFragment.class),
			new MenuTabInfo(MenuItemID.WorkingListWindowTitle, R.string.WorkingListWindowTitle, R.drawable.icon_3_c,
					"tag_work", ListWorkActivity.ListWorkFragment.class),
			new MenuTabInfo(MenuItemID.BOOrderListWindowTitle, R.string.BOOrderListWindowTitle,
					R.drawable.icon_10_boorder_c, "tag_boorder", ListBOOrderActivity.ListBOOrderFragment.class),
			new MenuTabInfo(MenuItemID.AccountWindowTitle, R.string.AccountWindowTitle, R.drawable.icon_4_c,
					"tag_account", ListAccountActivity.AccountStateFragment.class),
			new MenuTabInfo(MenuItemID.Chart, R.string.Chart, R.drawable.icon_5_c, "tag_chart",
					TabChartActivity.ChartFragment.class),
			new MenuTabInfo(MenuItemID.MessageWindowTitile, R.string.MessageWindowTitile, R.drawable.icon_6_c,
					"tag_msg", ListMessageActivity.ListMessageFragment.class),
			new MenuTabInfo(MenuItemID.LogWindowTitle, R.string.LogWindowTitle, R.drawable.icon_14_tradelog_c,
					"tag_tradelog", ListLogShow.LogShowFragment.class),
			new MenuTabInfo(MenuItemID.Query, R.string.Query, R.drawable.icon_7_c, "tag_search",
					TabSearchActivity.WrokListSearchFragmet.class),
			new MenuTabInfo(MenuItemID.Report, R.string.Report, R.drawable.icon_8_c, "tag_report",
					TabReport.ReportFragment.class),
			new MenuTabInfo(MenuItemID.PaymentInstructionPrompt, R.string.PaymentInstructionPrompt,
					R.drawable.icon_depositing_c, "tag_depositing", DepositFragment.class),
			new MenuTabInfo(MenuItemID.Report_PhysicalDelivery, R.string.Report_PhysicalDelivery,
					R.drawable.icon_11_delivery_c, "tag_delivery", TabPhysicalActivity.DeliveryReport.class),
			new MenuTabInfo(MenuItemID.Setup, R.string.Setup, R.drawable.icon_9_c, "tag_setting",
					TabSettingActivity.SettingFragment.class) };

	/************** Menu Tab **************/

	private Fragment mMenuListFragment = null;

	/**
	 * Creates a new list fragment on every call. The fragment finds this controller through its
	 * hosting MenuTraderActivity.
	 */
	public Fragment createMenuListFragment() {
		mMenuListFragment = new ExpandableMenuListFragment();
		return mMenuListFragment;
	}

	private MenuTabInfoAdapter mMenuListAdapter = null;

	public MenuTabInfoAdapter getMenuListAdapter() {
		return mMenuListAdapter;
	}

	public void setMenuListAdapter(MenuTabInfoAdapter adapter) {
		this.mMenuListAdapter = adapter;
	}

	/**
	 * MenuTabInfoAdapter holds this same list object. Rebuilding it with initMenuTabs clears and
	 * refills it in place, so the adapter reads the new contents without being handed a new list.
	 */
	public final ArrayList<MenuTabInfo> mTabs = new ArrayList<MenuTabInfo>();
	/**
	 * Opened lazily in switchContent and reset to null after commit, because a committed
	 * transaction cannot be reused.
	 */
	private FragmentTransaction mCurTransaction = null;
	/**
	 * -1 means nothing is selected, so the first valid setCurrentFragment always switches.
	 */
	private int mCurrentPosition = -1;
	/**
	 * Looked up by a tab's base tag in switchContent before a new fragment is instantiated.
	 */
	private Map<String, Fragment> mFragments = new HashMap<String, Fragment>();

	public int getCurrentPosition() {
		return this.mCurrentPosition;
	}

	/**
	 * Checks run in order. isNoShowAccountStatus is tested first, and only when it is false is
	 * isHideNoneBOMenu tested. Either flag can hide a set of IDs outright. The per-item rules
	 * below then apply. Example: with neither flag set, the open-positions entry shows only if the
	 * account has Forex instruments. IDs with no rule, such as Setup, stay visible.
	 */
	public static boolean isMenuTabVisible(MenuTabInfo mti) {
		boolean isVisible = true;

		int itemId = mti.ID;
		// The trader and its account are dereferenced without a null check, so both must exist
		// whenever visibility is evaluated.
		Account account = TraderApplication.getTrader().getAccount();

		// 选项不显示(持仓单,挂单,查询,实物,二元订单)
		if (account.getSettings().isNoShowAccountStatus()) {
			if (itemId == MenuItemID.OpenListWindowTitle || itemId == MenuItemID.WorkingListWindowTitle
					|| itemId == MenuItemID.OpenListWindowTitle || itemId == MenuItemID.Query
					|| itemId == MenuItemID.PhysicalWindowTitle
					|| itemId == MenuItemID.BOOrderListWindowTitle) {
				isVisible = false;
			}
		}
		// 选项不显示(持仓单,挂单,实物,图表)
		else if (account.getSettings().isHideNoneBOMenu()) {
			if (itemId == MenuItemID.OpenListWindowTitle || itemId == MenuItemID.WorkingListWindowTitle
					|| itemId == MenuItemID.OpenListWindowTitle || itemId == MenuItemID.PhysicalWindowTitle
					|| itemId == MenuItemID.Chart) {
				isVisible = false;
			}
		}
		if (!isVisible) {
			return false;
		}
		// Both physical entries need physical trading to be allowed and at least one physical
		// instrument. Failing either hides them.
		if (itemId == MenuItemID.PhysicalWindowTitle || itemId == MenuItemID.Report_PhysicalDelivery) {
			if (!(account.getSettings().isAllowPhysicalTrade() && account
					.hasInstruemnt(TraderEnums.InstrumentCategory.Physical))) {
				isVisible = false;
			}
		} else if (itemId == MenuItemID.OpenListWindowTitle) {
			// Assigned directly, so this result replaces the default true instead of only being
			// able to hide.
			isVisible = account.hasInstruemnt(TraderEnums.InstrumentCategory.Forex);
		} else if (itemId == MenuItemID.BOOrderListWindowTitle) {
			isVisible = account.isBinaryOptionExist();
		} else if (itemId == MenuItemID.PaymentInstructionPrompt) {
			// Hidden only when deposits and transfers are both off and, in addition, depositing is
			// disabled app-wide or PI is not enabled. Example: deposit off, transfer off, PI on,
			// depositing not disabled gives visible.
			boolean bDeposit = account.getSettings().isEnableAccountDeposit();
			boolean bTransfer = account.isEnableAccountTransfer();
			// 汇款指示(出入金):没有入金/出金,且禁用汇款或未启用汇款指示时不显示;
			if (!bDeposit && !bTransfer
					&& (TraderSetting.getInstance().getAppSetting().isDisableDepositing() || !account.isEnablePI())) {
				isVisible = false;
			}
		} else if (itemId == MenuItemID.LogWindowTitle) {
			isVisible = account.getSettings().showLog();
		}

		return isVisible;
	}

	/**
	 * Rebuilds mTabs from scratch, keeping table order and dropping entries that isMenuTabVisible
	 * rejects.
	 */
	private void initMenuTabs() {
		this.mTabs.clear();
		MenuTabInfo mti;
		for (int i = 0; i < MenuTabInfo_Items.length; i++) {
			mti = MenuTabInfo_Items[i].clone();
			mti.mChilds.clear();

			if (isMenuTabVisible(mti)) {
				this.mTabs.add(mti);
				// The payment entry's title depends on the deposit setting: enabled gives
				// DepositWithdrawals, otherwise PaymentInstruction.
				if (mti.ID == MenuItemID.PaymentInstructionPrompt) {
					boolean bDeposit = TraderApplication.getTrader().getAccount().getSettings().isEnableAccountDeposit();
					mti.resId = (bDeposit ? R.string.DepositWithdrawals : R.string.PaymentInstruction);
				}

				// The physical tab gets three children tagged "tag_physical,1" to ",3". Because of
				// these children, the group expands in the list and getClassName resolves to the
				// selected child's fragment.
				if (mti.ID == MenuItemID.PhysicalWindowTitle) {
					// 实物/实物库存/实物待收/实物缺收;
					mti.mChilds.add(new MenuChildInfo(R.string.Physical_Inventory, mti.tag + ",1",
							ListPhyInvetoryActivity.GroupInvetoryFragment.class, null));
					mti.mChilds.add(new MenuChildInfo(R.string.Physical_InventoryInProcess, mti.tag + ",2",
							ListPhyPendingActivity.GroupPendingFragment.class, null));
					mti.mChilds.add(new MenuChildInfo(R.string.Physical_InventoryDeficit, mti.tag + ",3",
							ListPhyDeficitActivity.GroupDeficitFragment.class, null));

					TraderLog.d("initMenuTabs()", mti.tag + " info.mChilds.size = " + mti.mChilds.size());

				}
				Log.d("MY_TEST", mti.tag + " is visible");
			} else {
				Log.d("MY_TEST", mti.tag + " is gone");
			}
		}
	}

	/**
	 * Re-applies the visibility rules. mCurrentPosition is not reset, so afterwards it indexes
	 * into the rebuilt list.
	 */
	public void updataSlimMenuTabs() {
		initMenuTabs();

	}

	/**
	 * Out-of-range positions are ignored. Reselecting the current group does nothing unless it has
	 * children, so choosing another physical child still switches. Example: current 2, click 2 on
	 * a childless tab, no change.
	 */
	public void setCurrentFragment(int position) {
		if (position >= 0 && position < mTabs.size()) {
			if (mCurrentPosition != position || mTabs.get(position).getChildCount() > 0) {
				// The language check runs before the new content is built, so the new fragment is
				// created after any language reset.
				TraderFunc.checkAndResetLanguageIfNeed(mActivity);
				mCurrentPosition = position;
				this.switchContent(position);
			}
		}
	}

	/**
	 * Resolves the fragment through getClassName and getBundle, so a grouped tab yields its
	 * selected child's fragment. It places the fragment in R.id.content_frame under getTag, then
	 * asks the activity to prepare the options menu for the new content.
	 */
	private void switchContent(int index) {
		MenuTabInfo tabinfo = mTabs.get(index);
		if (mCurTransaction == null) {
			mCurTransaction = mActivity.getSupportFragmentManager().beginTransaction();
		}

		// The lookup uses the base tag, not the child-specific tag that getTag returns.
		Fragment mcurrentFragment = mFragments.get(tabinfo.tag);

		if (mcurrentFragment == null) {
			mcurrentFragment = Fragment.instantiate(mActivity, tabinfo.getClassName(), tabinfo.getBundle());

			// A fragment can implement several of these interfaces. Each matching listener field
			// is overwritten independently.
			if (mcurrentFragment instanceof ICounterPartyChangeListener) {
				this.setCounterPartyChangeListener((ICounterPartyChangeListener) mcurrentFragment);
			}
			if (mcurrentFragment instanceof IMultipleCloseListener) {
				this.setMCCloseListener((IMultipleCloseListener) mcurrentFragment);
			}
			if (mcurrentFragment instanceof IWorkClear) {
				this.setWorkClearListener((IWorkClear) mcurrentFragment);
			}
			if (mcurrentFragment instanceof IPhysicalDeliveryListener) {
				this.setPhysicalDeliveryListener((IPhysicalDeliveryListener) mcurrentFragment);
			}
		}
		// commit() schedules the replace asynchronously. Clearing the field afterward makes the
		// next switch begin a fresh transaction.
		mCurTransaction.replace(R.id.content_frame, mcurrentFragment, tabinfo.getTag()).commit();

		mCurTransaction = null;
		// mMenu may still be null if the options menu has not been created yet.
		mActivity.onPrepareOptionsMenu(mMenu);
	}

	public void hideOverFlow() {
		Menu menu = this.getMenu();
		// The null check in the loop condition makes this a no-op before setMenu has been called.
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem menuitem = menu.getItem(i);
			if (menuitem.getItemId() == R.id.menu_exit) {
				menuitem.setVisible(false);
			}
		}
	}

	/**
	 * 左菜单界面PagerAdapter
	 */

	// Need a variable to keep a FragmentManager
	public class MenuPagerAdapter extends FragmentPagerAdapter {
		private final Context mContext;
		/**
		 * This list is the one passed to the constructor, not the controller's mTabs. getItem and
		 * instantiateItem use it.
		 */
		private final ArrayList<MenuTabInfo> mTabs;

		public Fragment mcurrentFragment;
		public FragmentManager mFragmentManager;
		public FragmentTransaction mCurTransaction;

		public MenuPagerAdapter(Context context, FragmentManager fm, ArrayList<MenuTabInfo> tabs) {
			super(fm);
			mContext = context;
			mTabs = tabs;
			// Uses the outer controller's activity manager instead of the fm argument, so
			// setActivity must come first. A transaction is opened here and reopened in
			// instantiateItem after finishUpdate clears it.
			mFragmentManager = mActivity.getSupportFragmentManager();
			mCurTransaction = mFragmentManager.beginTransaction();
		}

		@Override
		public int getCount() {
			return mTabs.size();
		}

		@Override
		public Fragment getItem(int position) {
			MenuTabInfo tabinfo = mTabs.get(position);
			// Uses the tab's own clss and args and ignores any selected child.
			mcurrentFragment = Fragment.instantiate(mContext, tabinfo.clss.getName(), tabinfo.args);
			if (mcurrentFragment instanceof IMultipleCloseListener) {
				setMCCloseListener((IMultipleCloseListener) mcurrentFragment);
			}

			if (mcurrentFragment instanceof IWorkClear) {
				setWorkClearListener((IWorkClear) mcurrentFragment);
			}
			return mcurrentFragment;
		}

		/**
		 * 左菜单PagerAdapter 初始化instantiateItem
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			if (mCurTransaction == null) {
				mCurTransaction = mFragmentManager.beginTransaction();
			}

			MenuTabInfo tabinfo = mTabs.get(position);
			String name = tabinfo.tag;
			// Reuses a fragment already registered under the tab tag by attaching it. Otherwise it
			// adds a new one into the pager container under that tag, so the next lookup finds it.
			Fragment mcurrentFragment = mFragmentManager.findFragmentByTag(name);
			if (mcurrentFragment != null) {
				mCurTransaction.attach(mcurrentFragment);
			} else {
				mcurrentFragment = getItem(position);
				mCurTransaction.add(container.getId(), mcurrentFragment, tabinfo.tag);
			}
			return mcurrentFragment;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			// Commits the batched attach and add operations, allowing state loss. It then runs
			// them at once, so the fragments exist before the base class finishes the update.
			if (mCurTransaction != null) {
				mCurTransaction.commitAllowingStateLoss();
				mCurTransaction = null;
				mFragmentManager.executePendingTransactions();
			}
			super.finishUpdate(container);
		}
	}

	// ==================================================================================================
	public static class ExpandableMenuListFragment extends Fragment {

		/**
		 * Left menu fragment: an expandable list of the controller's tabs plus a bottom panel with
		 * the logout action and organization details.
		 */
		private final String TAG = "ExpandableMenuListFragment";

		private View mView;
		private ExpandableListView mExpandableList;
		private MenuTabInfoAdapter mAdapter;
		private MenuTraderController mMenuController;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			Log.d(TAG, "onCreate");
			super.onCreate(savedInstanceState);
			// The hosting activity must be a MenuTraderActivity. The controller is taken from it
			// here, before onCreateView uses it.
			mMenuController = ((MenuTraderActivity) getActivity()).getController();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			Log.d(TAG, "onCreateView");
			mView = inflater.inflate(R.layout.layout_menutype_expandablelistmenu, null);
			initView(mView);
			return mView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			Log.d(TAG, "onActivityCreated");
			super.onActivityCreated(savedInstanceState);
		}

		private void initView(View view) {
			ViewHelper.setViewBgDrawable(view, MyTheme.getGrayBgDrawable());
			mExpandableList = (ExpandableListView) view.findViewById(R.id.expandableListView1);

			mExpandableList.setDivider(MyTheme.getListDivDrawble());
			mExpandableList.setDividerHeight(2);

			LayoutInflater inflater = getActivity().getLayoutInflater();

			// The bottom panel holds the logout button (layout3), the logo (row_icon) and the
			// label block (layout1).
			View layout_menutype_bottom = view.findViewById(R.id.layout_menutype_bottom);
			View layout3 = layout_menutype_bottom.findViewById(R.id.layout3);
			// Logout is delegated to the activity through the controller's mActivity.
			layout3.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((MenuTraderActivity) mMenuController.mActivity).onLoginoutClick();
				}

			});

			// setting organization info.
			OrganizationInformation oinfo = TraderApplication.getTrader().getAccount().getOrganizationInfo();
			// In non-default style the logo is always hidden and the label block appears only when
			// the organization has a label. In default style a label shows the block and hides the
			// logo; otherwise the themed logo is shown.
			if (!TraderSetting.IsDefaultStyle()) {

				ImageView logoView = (ImageView) layout_menutype_bottom.findViewById(R.id.row_icon);
				logoView.setVisibility(View.GONE);

				if (oinfo != null && !MyStringHelper.isNullOrEmpty(oinfo.Label)) {
					View layout1 = layout_menutype_bottom.findViewById(R.id.layout1);
					layout1.setVisibility(View.VISIBLE);

					TextView text1 = (TextView) layout1.findViewById(R.id.text1);
					TextView row_text1 = (TextView) layout1.findViewById(R.id.row_text1);
					TextView text2 = (TextView) layout1.findViewById(R.id.text2);
					TextView row_text2 = (TextView) layout1.findViewById(R.id.row_text2);

					text1.setText(oinfo.Label);
					row_text1.setText(oinfo.LabelContent);
					row_text1.setTextColor(MyTheme.getTelephonePhoneTextColor());

					// The second line is filled only when Label2 is non-empty. Otherwise text2 and
					// row_text2 keep what the layout gives them.
					if (!MyStringHelper.isNullOrEmpty(oinfo.Label2)) {
						text2.setText(oinfo.Label2);
						row_text2.setText(oinfo.Label2Content);
						row_text2.setTextColor(MyTheme.getTelephonePhoneTextColor());
					}

				} else {
					layout_menutype_bottom.findViewById(R.id.layout1).setVisibility(View.GONE);
				}
			} else {

				if (oinfo != null && !MyStringHelper.isNullOrEmpty(oinfo.Label)) {
					ImageView logoView = (ImageView) layout_menutype_bottom.findViewById(R.id.row_icon);
					logoView.setVisibility(View.GONE);

					View layout1 = layout_menutype_bottom.findViewById(R.id.layout1);
					layout1.setVisibility(View.VISIBLE);

					TextView text1 = (TextView) layout1.findViewById(R.id.text1);
					TextView row_text1 = (TextView) layout1.findViewById(R.id.row_text1);
					TextView text2 = (TextView) layout1.findViewById(R.id.text2);
					TextView row_text2 = (TextView) layout1.findViewById(R.id.row_text2);

					text1.setText(oinfo.Label);
					row_text1.setText(oinfo.LabelContent);
					row_text1.setTextColor(MyTheme.getTelephonePhoneTextColor());

					if (!MyStringHelper.isNullOrEmpty(oinfo.Label2)) {
						text2.setText(oinfo.Label2);
						row_text2.setText(oinfo.Label2Content);
						row_text2.setTextColor(MyTheme.getTelephonePhoneTextColor());
					}
				} else {
					ImageView logoView = (ImageView) layout_menutype_bottom.findViewById(R.id.row_icon);
					logoView.setImageDrawable(MyTheme.getIconLogo());
					logoView.setVisibility(View.VISIBLE);

					layout_menutype_bottom.findViewById(R.id.layout1).setVisibility(View.GONE);
				}
			}

			// An invisible copy of the bottom layout is added as a footer. INVISIBLE views keep
			// their size, so the list ends with a blank area as tall as that panel.
			View footerView = inflater.inflate(R.layout.layout_menutype_bottom, null, false);
			footerView.setVisibility(View.INVISIBLE);
			mExpandableList.addFooterView(footerView);

			// Exceptions thrown while switching are logged instead of propagating out of the
			// click.
			mExpandableList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
					try {
						mMenuController.onFragmentChange(position);
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}
				}
			});

			mAdapter = new MenuTabInfoAdapter(getActivity(), mMenuController);

			// Registering the adapter makes it reachable through getMenuListAdapter.
			mMenuController.setMenuListAdapter(mAdapter);

			mExpandableList.setAdapter(mAdapter);

			mExpandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

					// Returning false for groups with children lets the list expand or collapse
					// them. Leaf groups switch content and consume the click.
					MenuTabInfo mti = mMenuController.mTabs.get(groupPosition);
					if (mti.getChildCount() > 0) {
						return false;
					}

					try {
						mMenuController.onFragmentChange(groupPosition);
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}

					return true;
				}
			});

			mExpandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
				@Override
				public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition,
						long id) {

					MenuTabInfo mti = mMenuController.mTabs.get(groupPosition);
					// The child index is stored before switching, so getClassName, getBundle and
					// getTag resolve that child. setCurrentFragment proceeds even when the group
					// is already current, because the group has children.
					mti.setChildPos(childPosition);

					try {
						mMenuController.onFragmentChange(groupPosition);
					} catch (Exception e) {
						Log.e(TAG, "", e);
					}

					return true;
				}
			});
		}

	}

	// End ExpandableMenuListFragment;
	// ==================================================================================================

	private void onFragmentChange(int position) {
		// Switches content first, then closes the sliding menu 50 ms later. new Handler() binds to
		// the calling thread's looper, which here is the UI thread of the click handlers.
		setCurrentFragment(position);

		// 延迟关闭左边菜单
		Handler h = new Handler();
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				getSlidingMenu().showContent();
			}
		}, 50);
	}

	// ==================================================================================================
	public static class MenuContentFragment extends Fragment {

		/**
		 * Tab-host view of the menu, built straight from MenuTabInfo_Items. It uses the unmodified
		 * table entries, so it gets no child entries and no changed payment title.
		 */
		private View _view;
		private Activity _activity;

		private FragmentTabHost mTabHost;
		private TabWidget mTabWidget;

		private String TAG = "MenuContentFragment";

		public static Fragment newInstance() {
			MenuContentFragment f = new MenuContentFragment();
			return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			Log.i(TAG, "Fragment-->onCreateView");
			_view = inflater.inflate(R.layout.fragment_menutrader_content, container, false);
			_activity = getActivity();

			mTabWidget = (TabWidget) _view.findViewById(android.R.id.tabs);
			mTabHost = (FragmentTabHost) _view.findViewById(android.R.id.tabhost);
			// setup must run before any addTab call. Tab fragments go into R.id.realtabcontent.
			mTabHost.setup(getActivity(), getActivity().getSupportFragmentManager(), R.id.realtabcontent);

			MenuTabInfo mti;
			for (int i = 0; i < MenuTabInfo_Items.length; i++) {
				mti = MenuTabInfo_Items[i];

				if (isMenuTabVisible(mti)) {
					// Visibility is filtered with the same rules as the sliding menu, but each tab
					// uses its table class and null arguments.
					mTabHost.addTab(getTabSpec(mti.resId, mti.drawabeId, mti.tag), mti.clss, null);
				}
			}

			return _view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			Log.i(TAG, "Fragment-->onActivityCreated");
		}

		@Override
		public void onDestroyView() {
			Log.i(TAG, "Fragment-->onDestroyView");
			super.onDestroyView();
			// Dropping the reference keeps the destroyed view hierarchy from being held by the
			// fragment.
			mTabHost = null;
		}

		/**
		 * Inflates a custom indicator with the tab's title and icon. tag identifies the tab within
		 * the host.
		 */
		private TabHost.TabSpec getTabSpec(final int titleResId, int icon, final String tag) {
			TabHost.TabSpec spec = mTabHost.newTabSpec(tag);

			View tab_indicator = LayoutInflater.from(_activity).inflate(R.layout.layout_tab_indicator_pad, mTabWidget,
					false);
			TextView title_indicator = (TextView) tab_indicator.findViewById(R.id.title_indicator);
			title_indicator.setText(titleResId);
			ImageView img_indicator = (ImageView) tab_indicator.findViewById(R.id.img_indicator);
			img_indicator.setImageResource(icon);

			spec.setIndicator(tab_indicator);

			return spec;
		}

	}

	// ==================================================================================================

	public static class MenuTabInfoAdapter extends BaseExpandableListAdapter {

		private final Context mContext;
		/**
		 * This is the controller's mTabs object itself, so group counts and contents follow every
		 * initMenuTabs rebuild.
		 */
		private ArrayList<MenuTabInfo> mMenuTabInfos;
		private MenuTraderController mController;

		public MenuTabInfoAdapter(Context context, MenuTraderController controller) {
			mContext = context;
			mController = controller;
			mMenuTabInfos = controller.mTabs;
		}

		@Override
		public int getGroupCount() {
			return this.mMenuTabInfos.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return getGroup(groupPosition).getChildCount();
		}

		@Override
		public MenuTabInfo getGroup(int groupPosition) {
			return (MenuTabInfo) this.mMenuTabInfos.get(groupPosition);
		}

		@Override
		public MenuChildInfo getChild(int groupPosition, int childPosition) {
			return this.getGroup(groupPosition).getChild(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			// Group ids are the position shifted left 16 bits, and child ids add the child index.
			// Example: group 2, child 1 gives 131073. Ids stay distinct while a group has fewer
			// than 65536 children.
			return ((long) groupPosition << 16);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return ((long) groupPosition << 16) + childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Reuses convertView through its holder. The icon is a theme drawable keyed by the tab's
		 * base tag when one exists, else drawabeId. In non-default style the chart entry shows
		 * analyzeChart instead.
		 */
		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

			final MenuTabInfo menuTabInfo = getGroup(groupPosition);
			GroupHolder groupHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_menutype_row, null);
				groupHolder = this.new GroupHolder((ImageView) convertView.findViewById(R.id.row_icon),
						(TextView) convertView.findViewById(R.id.row_title));

				ViewHelper.setViewTextColor(groupHolder.title, MyTheme.getMenuListTextColor());

				convertView.setTag(groupHolder);
			} else {
				groupHolder = (GroupHolder) convertView.getTag();
			}

			if (MyTheme.mDrawables.isExist(menuTabInfo.tag)) {
				groupHolder.icon.setImageDrawable(MyTheme.getDrawable(menuTabInfo.tag));
			} else {
				groupHolder.icon.setImageResource(menuTabInfo.drawabeId);
			}

			groupHolder.title.setText(menuTabInfo.resId);
			if (!TraderSetting.IsDefaultStyle() && menuTabInfo.resId == R.string.Chart) {
				groupHolder.title.setText(R.string.analyzeChart);
			}

			return convertView;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
				ViewGroup parent) {

			final MenuChildInfo menuChildInfo = getChild(groupPosition, childPosition);
			ChildHolder groupHolder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.layout_menutype_row_child, null);
				groupHolder = this.new ChildHolder((ImageView) convertView.findViewById(R.id.row_icon),
						(TextView) convertView.findViewById(R.id.row_title), convertView.findViewById(R.id.row_div));

				ViewHelper.setViewTextColor(groupHolder.title, MyTheme.getMenuListTextColor());
				// The arrow is tinted once, when the row is inflated. Recycled rows keep it.
				Drawable d = DrawableHelper.getFilterDrawable(mContext, R.drawable.rarrow,
						MyTheme.getNormalTextColor());
				groupHolder.icon.setImageDrawable(d);
				ViewHelper.setViewBgDrawable(groupHolder.divView, MyTheme.getListLikeDivBg());
				convertView.setTag(groupHolder);
			} else {
				groupHolder = (ChildHolder) convertView.getTag();
			}
			// The divider shows only under a group's last child. Example: 3 children and
			// childPosition 2 gives 3 == 3, so it is visible.
			groupHolder.divView.setVisibility((getChildrenCount(groupPosition) == (childPosition + 1)) ? View.VISIBLE
					: View.GONE);
			groupHolder.title.setText(menuChildInfo.resId);

			return convertView;
		}

		@Override
		public boolean isChildSelectable(int arg0, int arg1) {
			// Every child is selectable, so the child-click listener fires for each sub-entry.
			return true;
		}

		private class GroupHolder {
			ImageView icon;
			TextView title;

			GroupHolder(ImageView icon, TextView title) {
				this.icon = icon;
				this.title = title;
			}
		}

		private class ChildHolder {
			ImageView icon;
			TextView title;
			View divView;

			ChildHolder(ImageView icon, TextView title, View div) {
				this.icon = icon;
				this.title = title;
				this.divView = div;
			}
		}

	}

	// End MenuTabInfoAdapter;
	// ==================================================================================================

	public interface ICounterPartyChangeListener {
		/**
		 * switchContent stores the latest content fragment implementing this, and it is reachable
		 * through getCounterPartyChangeListener.
		 */
		void onCounterPartyChangeClick();
	}

	public interface IMultipleCloseListener {
		/**
		 * The latest implementer is kept by both switchContent and MenuPagerAdapter.getItem.
		 */
		void onMultipleCloseOrderClick();
	}

	public interface IWorkClear {
		/**
		 * Reachable through getWorkClearListener after a fragment implementing it has been
		 * created.
		 */
		void doClear();
	}

	public interface IPhysicalDeliveryListener {
		/**
		 * Only switchContent records implementers of this interface.
		 */
		void onMultipleDeliveryClick();
	}

}
