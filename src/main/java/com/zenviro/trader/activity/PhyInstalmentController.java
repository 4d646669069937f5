/*
 * Holds the choices for a physical instalment order and the schedule computed from them, and shows
 * that schedule in a dialog. A constructor takes the instrument's instalment settings and builds
 * the allowed frequencies, periods, instalment types and rate recalculation types. If instalment
 * info already exists, it preselects the matching entries. The UI reads the label arrays and
 * writes back selected indexes, and it must call onInstalmentFrequenceChanged after changing the
 * frequency so the periods follow. A calculated schedule and its totals are stored through the
 * setters. showInstalmentDetails then opens InstalmentDetailFragment, which turns them into list
 * rows plus a summary row through InstalmentDetailAdapter; submitting goes through the new order's
 * controller.
 */
package com.zenviro.trader.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.InstalmentDetail;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.MakeOrder;
import com.zenviro.trader.data.SpinerDataItem;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TraderFunc;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhyInstalmentController {
    /**
     * Activity used for string resources, the layout inflater and the support fragment manager
     * that shows the dialog.
     */
    private FragmentActivity mContext;
    private View mView;
    /**
     * Set only by the order constructor; the work-modify constructor leaves it null.
     */
    private MakeOrder mNewOrder;
    private WorkmodifyController.WorkModifiy mWorkModifiy;//only used when work modified
    /**
     * Existing choices read by initData to preselect the option indexes; may be null, in which
     * case every index stays 0.
     */
    private InstalmentInfo mInstalmentInfo;
    /**
     * Source of every allowed option; when null, initData builds no option lists at all.
     */
    private InstalmentSetting mInstalmentSetting;
    private Instrument mInstrument;
    /**
     * Each item's bind object is the Integer frequency code that getActiveInstalmentDetails takes
     * and getInstalmentFrequence returns.
     */
    List<SpinerDataItem> mFrequenceTypes;
    /**
     * Index into mFrequenceTypes, matching the position in getInstalmentFrequenceTypeStrings.
     */
    int mFrequenceTypeSelected = 0;
    /**
     * Periods for the current frequency; onInstalmentFrequenceChanged refills this same list
     * object instead of replacing it.
     */
    List<InstalmentPolicyDetail> mInstalmentPayDetails;
    List<TraderEnums.InstalmentType> mAllowedInstalmentTypes;
    int mInstalmentTypeSelected = 0;
    /**
     * Index into mInstalmentPayDetails and into the getPeriods array; reset to 0 whenever the
     * frequency changes.
     */
    int mInstalmentPayDetailSelected = 0;
    List<TraderEnums.RecalculateRateType> mRecalculateRateTypes;
    int mRecalculateRateTypeSelected = 0;
    /**
     * The three totals stay null until set, or until clearInstalmentDetails sets them to zero;
     * they fill the summary row.
     */
    private BigDecimal mTotalPrincipal;
    private BigDecimal mTotalInstrest;
    private BigDecimal mTotalAmount;
    /**
     * Schedule rows shown by the dialog; updateInstalmentDetaildata iterates it, so it must be set
     * before showInstalmentDetails.
     */
    private ArrayList<InstalmentDetail> mInstalmentDetails;
    /**
     * One list object shared with the adapter as its data; it is refilled on every adapter
     * creation and always ends with the summary row.
     */
    final List<Map<String, String>> mInstalmentDetaildata = new ArrayList<Map<String, String>>();
    InstalmentDetailAdapter mInstalmentDetailAdapter;

    /**
     * Work-modify path: the instrument and existing instalment info both come from the modified
     * work, so initData preselects from them.
     */
    public PhyInstalmentController(FragmentActivity context, WorkmodifyController.WorkModifiy workModifiy) {
        this.mContext = context;
        this.mWorkModifiy = workModifiy;
        this.mInstalmentInfo = workModifiy.getInstalmentInfo();
        this.mInstrument = workModifiy.getInstrument();
        mInstalmentSetting = workModifiy.getInstrument().getInstalmentSettings();
        initData(this.mInstalmentInfo);
    }

    /**
     * New-order path: the order supplies the instrument and any instalment info already chosen on
     * it.
     */
    public PhyInstalmentController(FragmentActivity context, MakeOrder order) {
        this.mContext = context;
        this.mNewOrder = order;
        this.mInstrument = order.getInstrument();
        this.mInstalmentInfo = order.getInstalmentInfo();
        mInstalmentSetting = order.getInstrument().getInstalmentSettings();
        initData();
    }

    private void initData() {
        //InstalmentFrequence: 0 is month, 3 is year
        if (mInstalmentSetting != null) {
            // Starts at the first allowed frequency, which is the one whose periods are loaded
            // below.
            mFrequenceTypeSelected = 0;
            mFrequenceTypes = new ArrayList<SpinerDataItem>();
            if (mInstalmentSetting.isFrequenceTypeAllowed(0)) {
                SpinerDataItem dataItem = new SpinerDataItem(TraderFunc.getResString(R.string.Month), Integer.valueOf(0));
                mFrequenceTypes.add(dataItem);
            }
            if (mInstalmentSetting.isFrequenceTypeAllowed(3)) {
                SpinerDataItem dataItem = new SpinerDataItem(TraderFunc.getResString(R.string.Year), Integer.valueOf(3));
                mFrequenceTypes.add(dataItem);
            }
            if (mFrequenceTypes.size() > 0) {
                // Periods are loaded for the first allowed frequency, which matches the default
                // index 0. When the frequency selection changes, or an existing instalment info
                // preselects another, onInstalmentFrequenceChanged reloads them.
                mInstalmentPayDetails = mInstalmentSetting.getActiveInstalmentDetails((Integer) mFrequenceTypes.get(0).getBindObject());
            } else {
                // A mutable empty list, so later clear and add calls in
                // onInstalmentFrequenceChanged still work on it.
                mInstalmentPayDetails = new ArrayList<InstalmentPolicyDetail>();
            }

            // The list order (EqualPrincipal before EqualInstalment) defines the indexes used by
            // getInstalmentTypes and mInstalmentTypeSelected.
            mAllowedInstalmentTypes = new ArrayList<TraderEnums.InstalmentType>();

            if (mInstalmentSetting.isInstalmentTypeAllowed(TraderEnums.InstalmentType.EqualPrincipal)) {
                mAllowedInstalmentTypes.add(TraderEnums.InstalmentType.EqualPrincipal);
            }

            if (mInstalmentSetting.isInstalmentTypeAllowed(TraderEnums.InstalmentType.EqualInstalment)) {
                mAllowedInstalmentTypes.add(TraderEnums.InstalmentType.EqualInstalment);
            }

            // The same index contract holds here: NextMonth comes before NextYear when both are
            // allowed.
            mRecalculateRateTypes = new ArrayList<TraderEnums.RecalculateRateType>();
            if (mInstalmentSetting.isRecalculateRateTypeAllowed(TraderEnums.RecalculateRateType.NextMonth)) {
                mRecalculateRateTypes.add(TraderEnums.RecalculateRateType.NextMonth);
            }
            if (mInstalmentSetting.isRecalculateRateTypeAllowed(TraderEnums.RecalculateRateType.NextYear)) {
                mRecalculateRateTypes.add(TraderEnums.RecalculateRateType.NextYear);
            }

            // Preselect the entries matching the existing instalment info
            if (mInstalmentInfo != null) {
                // If no allowed frequency matches the stored one, the index stays 0 and the first
                // frequency's periods remain loaded.
                for (int i = 0; i < mFrequenceTypes.size(); i++) {
                    int bindobj = (Integer) mFrequenceTypes.get(i).getBindObject();
                    if (bindobj == mInstalmentInfo.getFrequence()) {
                        mFrequenceTypeSelected = i;
                        // The periods are those of the preselected frequency.
                        onInstalmentFrequenceChanged();
                        break;
                    }
                }

                // An instalment type that is not allowed leaves the selection at the first allowed
                // type.
                for (int i = 0; i < mAllowedInstalmentTypes.size(); i++)
                    if (mAllowedInstalmentTypes.get(i) == mInstalmentInfo.getInstalmentType()) {
                        mInstalmentTypeSelected = i;
                        break;
                    }

                // This must run after the frequency loop, because onInstalmentFrequenceChanged
                // replaces the periods and resets this index to 0. For example, stored period 12
                // with frequency 0 matches the detail whose hash key equals GetKey(12, 0).
                for (int i = 0; i < mInstalmentPayDetails.size(); i++)
                    if (mInstalmentPayDetails.get(i).getHashKey().equals(InstalmentPolicyDetail.GetKey(mInstalmentInfo.getPeriod(), mInstalmentInfo.getFrequence()))) {
                        mInstalmentPayDetailSelected = i;
                        break;
                    }

                // Compared by identity, which works for enum constants; an unmatched type keeps
                // index 0.
                for (int i = 0; i < mRecalculateRateTypes.size(); i++)
                    if (mRecalculateRateTypes.get(i) == mInstalmentInfo.get_RecalculateRateType()) {
                        mRecalculateRateTypeSelected = i;
                        break;
                    }

            }
        }
    }

    /**
     * Delegates to initData(), whose preselection already reads mInstalmentInfo; the constructor
     * set that field to this same object.
     */
    private void initData(InstalmentInfo instalmentInfo) {
        initData();
        if (instalmentInfo != null && instalmentInfo.isInstalment()) {

        }

    }

    /**
     * Labels come in mAllowedInstalmentTypes order, so a chosen position can be passed straight to
     * setInstalmentTypeSelected; any type other than EqualPrincipal gets the equal-instalment
     * label.
     */
    public String[] getInstalmentTypes() {
        ArrayList<String> mlist = new ArrayList<String>();
        for (TraderEnums.InstalmentType instalmentType : mAllowedInstalmentTypes) {
            mlist.add(instalmentType == TraderEnums.InstalmentType.EqualPrincipal ?
                    mContext.getResources().getString(R.string.Physical_EqualPrincipal) :
                    mContext.getResources().getString(R.string.Physical_EqualInstalment));
        }
        return mlist.toArray(new String[mlist.size()]);
    }

    /**
     * One label per loaded period, in list order; for example, a detail with period 12 yields
     * "12".
     */
    public String[] getPeriods() {
        String[] strs = new String[mInstalmentPayDetails.size()];
        for (int i = 0; i < mInstalmentPayDetails.size(); i++) {
            strs[i] = "" + mInstalmentPayDetails.get(i).get_Period();
        }
        return strs;
    }

    public MakeOrder getNewOrder() {
        return mNewOrder;
    }

    public Instrument getInstrument() {
        return mInstrument;
    }

    /**
     * Labels follow mRecalculateRateTypes order; any type other than NextMonth gets the next-year
     * label.
     */
    public String[] getRecalucateTypes() {
        ArrayList<String> mlist = new ArrayList<String>();
        for (TraderEnums.RecalculateRateType type : mRecalculateRateTypes) {
            mlist.add(type == TraderEnums.RecalculateRateType.NextMonth ?
                    mContext.getResources().getString(R.string.Physical_RecalucateNextMonth) :
                    mContext.getResources().getString(R.string.Physical_RecalucateNextYear));
        }
        return mlist.toArray(new String[mlist.size()]);
    }

    /**
     * Spinner texts in mFrequenceTypes order, so a position maps directly to
     * setInstalmentFrequenceSelected.
     */
    public String[] getInstalmentFrequenceTypeStrings() {
        ArrayList<String> _list = new ArrayList<String>();
        for (SpinerDataItem item : mFrequenceTypes) {
            _list.add(item.getText());
        }
        return _list.toArray(new String[_list.size()]);
    }

    public int getInstalmentTypeSelected() {
        return mInstalmentTypeSelected;
    }

    /**
     * Needs at least one allowed type and an index within range, otherwise the list lookup throws.
     */
    public TraderEnums.InstalmentType getInstalmentType() {
        return mAllowedInstalmentTypes.get(mInstalmentTypeSelected);
    }

    /**
     * Returns the frequency code, not the index; for example, with only year allowed, index 0
     * returns 3.
     */
    public int getInstalmentFrequence() {
        return (Integer) mFrequenceTypes.get(mFrequenceTypeSelected).getBindObject();
    }

    public int getInstalmentFrequenceSelected() {
        return mFrequenceTypeSelected;
    }

    /**
     * Only stores the index; the periods are not reloaded until onInstalmentFrequenceChanged is
     * called.
     */
    public void setInstalmentFrequenceSelected(int instaFreq) {
        mFrequenceTypeSelected = instaFreq;
    }

    /**
     * Reloads the active details for the current frequency code into the existing list and returns
     * the period selection to the first entry. Switching from month to year therefore loses any
     * chosen month period.
     */
    public void onInstalmentFrequenceChanged() {
        List<InstalmentPolicyDetail> details = mInstalmentSetting.getActiveInstalmentDetails(getInstalmentFrequence());
        mInstalmentPayDetails.clear();
        for (int i = 0; i < details.size(); i++) {
            mInstalmentPayDetails.add(details.get(i));
        }
        mInstalmentPayDetailSelected = 0;
    }

    public void setInstalmentTypeSelected(int allowedInstalmentTypeSelected) {
        mInstalmentTypeSelected = allowedInstalmentTypeSelected;
    }

    public int getInstalmentPayDetailSelected() {
        return mInstalmentPayDetailSelected;
    }

    /**
     * Reads from the current period list, so it reflects the most recent frequency reload.
     */
    public InstalmentPolicyDetail getInstalmentPayDetail() {
        return mInstalmentPayDetails.get(mInstalmentPayDetailSelected);
    }

    public void setInstalmentPayDetailSelected(final int instalmentPayDetailSelected) {
        mInstalmentPayDetailSelected = instalmentPayDetailSelected;
    }

    public int getRecalculateRateTypeSelected() {
        return mRecalculateRateTypeSelected;
    }

    public void setRecalculateRateTypeSelected(final int recalculateRateTypeSelected) {
        mRecalculateRateTypeSelected = recalculateRateTypeSelected;
    }

    /**
     * Unlike getInstalmentType, this returns null instead of throwing when no types were built or
     * the index is past the end.
     */
    public TraderEnums.RecalculateRateType getRecalculateRateType() {
        if (mRecalculateRateTypes == null || mRecalculateRateTypeSelected >= mRecalculateRateTypes.size()) {
            return null;
        }
        return mRecalculateRateTypes.get(mRecalculateRateTypeSelected);
    }


    public BigDecimal getTotalPrincipal() {
        return mTotalPrincipal;
    }

    public void setTotalPrincipal(final BigDecimal totalPrincipal) {
        mTotalPrincipal = totalPrincipal;
    }

    public BigDecimal getTotalInstrest() {
        return mTotalInstrest;
    }

    public void setTotalInstrest(final BigDecimal totalInstrest) {
        mTotalInstrest = totalInstrest;
    }

    public BigDecimal getTotalAmount() {
        return mTotalAmount;
    }

    public void setTotalAmount(final BigDecimal totalAmount) {
        mTotalAmount = totalAmount;
    }

    public ArrayList<InstalmentDetail> getInstalmentDetails() {
        return mInstalmentDetails;
    }

    public void setInstalmentDetails(final ArrayList<InstalmentDetail> instalmentDetails) {
        mInstalmentDetails = instalmentDetails;
    }

    /**
     * Empties the schedule and its totals, so a failed calculation leaves no stale schedule.
     */
    public void clearInstalmentDetails() {
        setInstalmentDetails(new ArrayList<InstalmentDetail>());
        setTotalPrincipal(BigDecimal.ZERO);
        setTotalInstrest(BigDecimal.ZERO);
        setTotalAmount(BigDecimal.ZERO);
    }

    /**
     * Builds a new fragment on each call, bound to this controller and tagged
     * "InstalmentDetailFragment".
     */
    public void showInstalmentDetails(boolean isSubmitButtonShow) {
        InstalmentDetailFragment dialogFragment = newInstalmentDetailFragmentInstance(this, isSubmitButtonShow);
        dialogFragment.show(mContext.getSupportFragmentManager(), "InstalmentDetailFragment");
    }

    /**
     * Converts the schedule into SimpleAdapter maps keyed by InstalmentDetailAdapter.FROM. It adds
     * one map per detail and then one summary map, so three instalments give four rows. Amounts
     * are formatted for the account and instrument.
     */
    private void updateInstalmentDetaildata() {

        // Construct the data source
        final Account account = TraderApplication.getTrader().getAccount();

        Currency currency;
        // A multi-currency account shows the currency matching the instrument's currency id;
        // otherwise the account's single currency is used.
        if (account.IsMultiCurrency) {
            currency = account.getCurrency(mInstrument.getCurrencyId());
        } else {
            currency = account.getCurrency();
        }

        // Cleared first so that opening the dialog again does not append a second copy of the
        // rows.
        mInstalmentDetaildata.clear();
        for (int index = 0; index < mInstalmentDetails.size(); index++) {
            Map<String, String> map = new HashMap<String, String>();
            InstalmentDetail instalmentDetail = mInstalmentDetails.get(index);
            // i++ walks FROM in order, so the puts must follow the order code, currency,
            // principal, interest, amount. In a schedule row the last column holds the debit
            // interest.
            int i = 0;
            map.put(InstalmentDetailAdapter.FROM[i++], "" + instalmentDetail.getSequence());
            map.put(InstalmentDetailAdapter.FROM[i++], currency.Name);

            map.put(InstalmentDetailAdapter.FROM[i++],
                    DecimalHelper.getAccountCurrencyValueShow(instalmentDetail.getPrincipal(),
                            account,
                            mInstrument));

            map.put(InstalmentDetailAdapter.FROM[i++],
                    DecimalHelper.getAccountCurrencyValueShow(instalmentDetail.getInterest(),
                            account,
                            mInstrument));

            map.put(InstalmentDetailAdapter.FROM[i++],
                    DecimalHelper.getAccountCurrencyValueShow(instalmentDetail.getDebitInterest(),
                            account,
                            mInstrument));

            mInstalmentDetaildata.add(map);
        }

        // Summary row
        Map<String, String> map = new HashMap<String, String>();
        // In the summary row, the code column holds the collect label and the last column holds
        // the total amount instead of a debit interest.
        int i = 0;
        map.put(InstalmentDetailAdapter.FROM[i++], mContext.getString(R.string.Physical_Collect));
        map.put(InstalmentDetailAdapter.FROM[i++], currency.Name);

        map.put(InstalmentDetailAdapter.FROM[i++],
                DecimalHelper.getAccountCurrencyValueShow(mTotalPrincipal,
                        account,
                        mInstrument));

        map.put(InstalmentDetailAdapter.FROM[i++],
                DecimalHelper.getAccountCurrencyValueShow(mTotalInstrest,
                        account,
                        mInstrument));

        map.put(InstalmentDetailAdapter.FROM[i++],
                DecimalHelper.getAccountCurrencyValueShow(mTotalAmount,
                        account,
                        mInstrument));
        mInstalmentDetaildata.add(map);
    }

    /**
     * Refreshes the shared row data before wrapping it, so the adapter always reflects the current
     * schedule and totals.
     */
    private InstalmentDetailAdapter newInstalmentDetailAdapterInstance() {
        updateInstalmentDetaildata();
        mInstalmentDetailAdapter = new InstalmentDetailAdapter(mContext,
                mInstalmentDetaildata,
                R.layout.item_list_phy_instalmentdetail);
        return mInstalmentDetailAdapter;
    }

    /**
     * The controller is attached by reference through a setter; it is not stored in the fragment's
     * arguments.
     */
    public static InstalmentDetailFragment newInstalmentDetailFragmentInstance(PhyInstalmentController controller, boolean
            isSubmitBtnShow) {
        InstalmentDetailFragment instance;
        instance = new InstalmentDetailFragment();
        instance.set_controller(controller);
        instance.setSubmitBtnShow(isSubmitBtnShow);
        return instance;
    }

    /**
     * Binds each row map to the item layout and styles the last row as the summary.
     */
    public static class InstalmentDetailAdapter extends SimpleAdapter {
        /**
         * FROM and TO are parallel arrays: the value under FROM[k] is shown in the view with id
         * TO[k].
         */
        static final String[] FROM = {"code", "currency", "principal", "interest", "amount"};
        static final int[] TO = {
                R.id.text_item_code, R.id.text_item_currency,
                R.id.text_item_principal, R.id.text_item_interest, R.id.text_item_workorder_amount
        };

        /**
         * Same list that was passed to SimpleAdapter, kept so getItem can return the typed map.
         */
        private List<Map<String, Object>> mData;
        private PhyInstalmentController mController;

        @SuppressWarnings("unchecked")
        InstalmentDetailAdapter(Context context, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
            mData = (List<Map<String, Object>>) data;
        }

        public InstalmentDetailAdapter(Context context, List<? extends Map<String, ?>> data, int
                resource) {
            this(context, data, resource, FROM, TO);
        }

        /**
         * Returns null for positions past the data instead of throwing.
         */
        @Override
        public Map<String, Object> getItem(final int position) {
            return position < mData.size() ? mData.get(position) : null;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

            // The superclass inflates or reuses the row view and binds the texts; only styling is
            // applied below.
            View rv = super.getView(position, convertView, parent);

            View[] view_list;
            // On a fresh inflation, the TO views are looked up once and cached as the row's tag;
            // recycled rows read that cache.
            if (convertView == null) {
                view_list = new View[TO.length];
                for (int i = 0; i < view_list.length; i++) {
                    view_list[i] = rv.findViewById(TO[i]);
                }
                rv.setTag(view_list);
            } else {
                view_list = (View[]) rv.getTag();
            }

            // The last row is the summary row
            int fontStyle = Typeface.NORMAL;
            int textColor = MyTheme.getNormalTextColor();
            // getCount counts only the data list, because the footer belongs to the ListView. The
            // last data position is therefore the summary row: with four items, position 3 is
            // drawn bold on the group bar.
            if ((position + 1) == getCount()) {
                fontStyle = Typeface.BOLD;
                textColor = MyTheme.getDarkTextColor();
                ViewHelper.setViewBgDrawable(rv, MyTheme.getGroupBarDrawable());
            } else {
                // A recycled view may previously have held the summary row, so the background is
                // reset for normal rows.
                rv.setBackgroundResource(R.drawable.transparent);
            }

            // The styling is reapplied on every call for the same reason, so a reused summary view
            // loses its bold dark text.
            for (View view : view_list) {
                if (view instanceof TextView) {
                    TextView textView = (TextView) view;
                    textView.setTextColor(textColor);
                    // Passing the current typeface keeps its family and changes only the style.
                    textView.setTypeface(textView.getTypeface(), fontStyle);
                }
            }
            return rv;
        }
    }

    /**
     * Full-screen dialog that lists the controller's schedule and can submit the new order.
     */
    public static class InstalmentDetailFragment
            extends BaseDialogFragment {

        private PhyInstalmentController _controller;
        private FragmentActivity mActivity;
        View _view;
        ListView _listView;
        private boolean isSubmitBtnShow;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // No title bar, with a full-screen black theme.
            setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black);

            mActivity = getActivity();
            // The controller is not saved with the fragment: recreated by the system, the
            // fragment has nothing to show and closes.
            if (_controller == null)
                dismiss();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // Matches the dismiss in onCreate: with no controller there is nothing to inflate.
            if (_controller == null)
                return null;
            _view = inflater.inflate(R.layout.layout_order_instalmentdetail,
                    container, false);
            initView();
            return _view;
        }


        @Override
        public void onStart() {
            super.onStart();

        }

        /**
         * Builds the header, back button and footer, then attaches the adapter.
         */
        private void initView() {
            MyTheme.setMainBg(_view);


            TextView title = (TextView) _view.findViewById(R.id.text_title);
            // The title reads as the instrument description followed by the instalment label in
            // parentheses.
            title.setText(_controller.getInstrument().Description + "(" + _controller.mContext.getString(R.string
                    .Physical_Instalment) + ")");

            Button btnBack = (Button) _view.findViewById(R.id.button_headback);
            btnBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            View list_normal_bar = _view.findViewById(R.id.list_normal_bar);
            ViewHelper.setViewBgDrawable(list_normal_bar, MyTheme.getItemTileDrawable());

            _listView = (ListView) _view.findViewById(R.id.listView1);


            View footerView = mActivity.getLayoutInflater().inflate(R.layout
                    .layout_order_instalmentdetail_footview, null);

            Button btnSubmit = (Button) footerView.findViewById(R.id.button_submit);

            // INVISIBLE rather than GONE keeps the footer's height when submitting is not offered.
            if (!isSubmitBtnShow) {
                btnSubmit.setVisibility(View.INVISIBLE);
            }

            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onSubmit();
                }
            });
            // The footer is added before setAdapter, which older ListView versions require.
            _listView.addFooterView(footerView);
            _listView.setAdapter(_controller.newInstalmentDetailAdapterInstance());
        }

        public void set_controller(PhyInstalmentController _controller) {
            this._controller = _controller;
        }

        /**
         * Closes the dialog first, then submits through the order's controller; this requires the
         * controller built from a MakeOrder, because getNewOrder is otherwise null.
         */
        public void onSubmit() {
            dismiss();
            _controller.getNewOrder().getContraller().submitOrder();
        }

        public void setSubmitBtnShow(final boolean submitBtnShow) {
            isSubmitBtnShow = submitBtnShow;
        }
    }
}
