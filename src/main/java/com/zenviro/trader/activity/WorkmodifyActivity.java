/*
 * Lets the user modify an existing work for a physical instrument, either as a full-window
 * activity or as a dialog, and edit its instalment or advance-payment settings in a second dialog.
 * The activity and WorkmodifiyDialog both inflate the same layout and pass it, with the old work
 * read from the shared trader data, to WorkmodifyController, then call SetView.
 * WorkModifyPhyPaymentSetting checks whether the work's instalment info is an advance payment,
 * inflates the matching layout and creates one of two holders. Each holder keeps the down payment
 * in display units and recalculates market value, fee, discount, down-payment amount and remaining
 * amount through InstalmentInfo. Each holder then writes the results back into the work's
 * instalment info and refreshes its fields; the instalment holder also builds a payment schedule
 * and stores its totals in PhyInstalmentController.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.activity.WorkmodifyController.WorkModifiy;
import com.zenviro.trader.data.InstalmentCaculateResult;
import com.zenviro.trader.data.InstalmentCaculator;
import com.zenviro.trader.data.InstalmentDetail;
import com.zenviro.trader.data.InstalmentInfo;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.data.NumberInputData.OnBtnClickListener;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.Currency;
import com.zenviro.trader.message.InstalmentPolicyDetail;
import com.zenviro.trader.message.InstalmentSetting;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.TraderEnums.DownPaymentBasis;
import com.zenviro.trader.message.TraderEnums.InstalmentType;
import com.zenviro.trader.message.TraderEnums.PaymentMode;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.DecimalHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyButton;
import com.zenviro.trader.widget.MySpinner;
import com.zenviro.trader.widget.MySpinnerAdapter;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

/**
 * Full-window host for the modification screen; the view work is delegated to
 * WorkmodifyController, which is built in Init.
 */
public class WorkmodifyActivity extends BaseFragmentActivity {

	/**
	 * Created once in Init, after the layout exists, and kept for the life of the activity.
	 */
	private WorkmodifyController mController = null;
	private View _view;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The theme is applied before super.onCreate so that it is in place before the window and
		// the content view are created.
		TraderFunc.setThemes(this);
		super.onCreate(savedInstanceState);
		
		// Android requires window features to be requested before content is added, so this must
		// stay ahead of setContentView or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.layout_workmodifiy);
		
		// Init looks up views by id, so it can only run after setContentView has inflated the
		// layout.
		Init();
	}
	
	/**
	 * Themes the background bars, then hands the view and the work to be modified to a new
	 * controller.
	 */
	private void Init()
	{
		_view = findViewById(R.id.main);
		MyTheme.setMainBg(_view);
		
		// Every container id listed here gets the content-bar drawable applied by the loop below.
		int[] ids = new int[] { R.id.layout1 , R.id.layout2 , R.id.layout3 , R.id.layout_order_priceSet2,
								R.id.layout_order_priceSet3 ,R.id.layout_order_priceSet5,R.id.layout_order_priceSet6,R.id.layout3};
		
		for(int i=0;i<ids.length;i++)
		{
			ViewHelper.setViewBgDrawable(_view.findViewById(ids[i]), MyTheme.getContentBarDrawable());
		}
		
		// The work to modify is taken from the shared trader data rather than from the intent, so
		// it must be stored there before this screen starts.
		WorkModifiy work = TraderApplication.getTrader().mTraderData.getOldWork();
		
		mController = new WorkmodifyController(_view,this,work);
		
		// SetView fills the inflated layout from the work; it needs the controller's constructor
		// arguments to be set first.
		mController.SetView();
		
	}
	
	 /**
     * Shows the work modification screen as a dialog.
     */
    public static void showAsDialog(
            FragmentActivity fragActivity , DialogFragment prevDialog) {
    	// newInstance keeps prevDialog on the fragment so Init can pass it on to the controller.
    	WorkmodifiyDialog newFragment = WorkmodifiyDialog.newInstance(prevDialog);
        newFragment.show(fragActivity.getSupportFragmentManager(), "WorkmodifiyDialog");
    }
    
	/**
	 * Dialog form of the same screen, sharing its layout and controller; unlike the activity it
	 * also gives the controller itself and the previous dialog.
	 */
	public static class WorkmodifiyDialog extends BaseDialogFragment {
		private View _view;
		private WorkmodifyController mController = null;
		/**
		 * Host activity, read in onCreate and read again in onCreateView so Init has it when it
		 * runs.
		 */
		private Activity _Activity;
		public DialogFragment prevDialog;

        public static WorkmodifiyDialog newInstance(DialogFragment prevDialog) {

            WorkmodifiyDialog dialogFragment = new WorkmodifiyDialog();
            dialogFragment.prevDialog = prevDialog;
            return dialogFragment;
        }

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Stored here so the host activity is on hand in the fragment's later callbacks.
			_Activity = getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// attachToRoot is false because the dialog fragment attaches the returned view itself.
			_view = inflater.inflate(R.layout.layout_workmodifiy, container, false);
			_Activity = getActivity();
			// Init needs _view and _Activity, both of which are assigned just above.
			Init();
			return _view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Tapping outside cancels the dialog; the title bar is removed here because features
			// must be requested before the dialog's content view is set.
			final Dialog dialog = super.onCreateDialog(savedInstanceState);

			dialog.setCanceledOnTouchOutside(true);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		private void Init() {

			WorkModifiy work = TraderApplication.getTrader().mTraderData
					.getOldWork();
			// The host must be a FragmentActivity, otherwise this cast throws a
			// ClassCastException.
			mController = new WorkmodifyController(_view,
					(FragmentActivity) _Activity, work);

			mController.SetView();
            // These are set only after SetView returns, so SetView itself cannot see them; they
            // are only visible to controller code that runs after this point.
            mController.mDialog = this;
            mController.prevDialog = prevDialog;
		}
	}
	
	
	

    /**
     * Shows the physical payment settings of the modified work as a dialog.
     */
    public static void showWorkModifyPhyPaymentSettingDialog(FragmentActivity fragActivity , DialogFragment prevDialog, WorkModifiy mWorkModifiy) {
    	// The work is handed in directly here, not re-read from the trader data as in the modify
    	// screen.
    	WorkModifyPhyPaymentSetting newFragment = WorkModifyPhyPaymentSetting.newInstance(prevDialog,mWorkModifiy);
        newFragment.show(fragActivity.getSupportFragmentManager(), "WorkModifyPhyPaymentSettingDialog");
    }
    

	
	   /**
	    * Payment-settings dialog; in onCreateView it decides between the advance-payment layout
	    * and the instalment layout and builds one matching holder.
	    */
	   public static class WorkModifyPhyPaymentSetting extends BaseDialogFragment {

		    private View _view;
		    private Activity _Activity;
		    private DialogFragment prevDialog;
		   
		    
		    /**
		     * Set by newInstance; it must be non-null before onCreateView, which reads its
		     * instalment info straight away.
		     */
		    private WorkModifiy mWorkModifiy = null;
		    
		    private WorkModifyInstalmentHolder mWorkModifyInstalmentHolder;
		    private WorkModifyPrepayHolder mWorkModifyPrepayHolder;
			/**
			 * Decided in onCreateView; exactly one of the two holder fields above is created,
			 * namely the one matching this flag.
			 */
			private boolean isPrepay = true;

		    /**
		     * Creates a new instance of WorkModifyPhyPaymentSetting.
		     *
		     * @param workData the work data
		     * @return the new dialog fragment
		     */
		    public static WorkModifyPhyPaymentSetting newInstance(DialogFragment prevDialog,WorkModifiy workData) {

		        WorkModifyPhyPaymentSetting dialogFragment = new WorkModifyPhyPaymentSetting();
		        dialogFragment.mWorkModifiy = workData;
		        dialogFragment.prevDialog = prevDialog;
		        return dialogFragment;
		    }

		    @Override
		    public void onCreate(Bundle savedInstanceState) {
		        super.onCreate(savedInstanceState);
		        // The style must be set before the dialog is created, which is why it is done in
		        // onCreate.
		        setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Black);

		        _Activity = getActivity();
		    }

		    @Override
		    public void onResume() {
		       
		        super.onResume();
		    }
		    
		    @Override
		    public View onCreateView(LayoutInflater inflater, ViewGroup container,
		            Bundle savedInstanceState) {

		    	// A work with no instalment info is treated as an instalment, not a prepayment,
		    	// and gets the instalment layout.
		    	isPrepay =  (mWorkModifiy.getInstalmentInfo()!=null) && ( mWorkModifiy.getInstalmentInfo().isAdvancePayment());
		    	 if(isPrepay)
		    		{
		    			
		    			_view = inflater.inflate(R.layout.layout_order_preparepay,container, false);
		    			mWorkModifyPrepayHolder = new WorkModifyPrepayHolder(_view,mWorkModifiy,this);
		    		}else
		    		{
		    			_view = inflater.inflate(R.layout.layout_order_instalment, container,false);
		    			mWorkModifyInstalmentHolder = new WorkModifyInstalmentHolder(_view,mWorkModifiy,this);
		    			
		    		}
		        // Fills the fields before the view is returned, so the dialog opens showing values
		        // already calculated.
		        updateView();
		        
		        return _view;
		    }

		    @Override
		    public Dialog onCreateDialog(Bundle savedInstanceState) {
		        Dialog dialog = super.onCreateDialog(savedInstanceState);
		        // Same behaviour as the modify dialog: cancel on an outside tap and no title bar.
		        dialog.setCanceledOnTouchOutside(true);
		        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		        return dialog;
		    }
		   
		    /**
		     * Calls the holder that onCreateView created; the other holder is null, so isPrepay
		     * must not change between the two calls.
		     */
		    private void updateView()
		    {
		    	if(isPrepay)
		    	{
		    		mWorkModifyPrepayHolder.update();
		    	}else
		    	{
		    		mWorkModifyInstalmentHolder.update();
		    	   	}
		    	}
    }
	   
	   
	    
	    
	    
	 /**
	  * Binds the instalment layout to a work: it holds the down payment the user edits, reacts to
	  * the four spinners, and recalculates the schedule through PhyInstalmentController after each
	  * change.
	  */
	 public  static  class WorkModifyInstalmentHolder
	    {
	    	
	    	private EditText lotText;
			private EditText priceText;
			public View _view;
			private Instrument mInstrument;
			private Account mAccout;
			private InstalmentSetting mInstalmentSetting;
		
			private TextView text_downpaymentbase;	
			private Button  downPaymentButton;
			private MySpinner spinnerInstalmentTypes;
			private MySpinner spinnerInstalmentFrequences;
	    	private MySpinner spinnerPeriods;
	    	private MySpinner spinnerRecalucate;
			private EditText marketValueText;
			private EditText rateText;
			private EditText loanAmountText;
			private EditText paymentDiscountText;
			private View viewRecalucate,layoutRecalucate;
			private View paymentDiscountlayout;
			private TextView title;
			private Activity _activity;
		
			
			
			/**
			 * Down payment in display units at one decimal: a percentage for PercentageOfAmount,
			 * so a stored 0.25 is held as 25.0, otherwise an amount per lot. It stays zero when no
			 * policy detail is available.
			 */
			private BigDecimal mDownPayment= BigDecimal.ZERO;
			private InstalmentPolicyDetail mInstalmentPolicyDetail;
			private OnItemSelectedListener mSpinnerSelectedListener;
		
			/**
			 * Owns the spinner lists and selections as well as the computed schedule and its
			 * totals, which the Next button then shows.
			 */
			private PhyInstalmentController mPhyInstalmentController;
			 private BaseDialogFragment _dialogFragment;
		
			
			private WorkModifiy mWorkModifiy;
		 
		    public WorkModifyInstalmentHolder(View view,WorkModifiy newOrder,BaseDialogFragment dialogFragment) {
		    	_view = view;
		    	mWorkModifiy  = newOrder;
		    	_activity = dialogFragment.getActivity();
		    	_dialogFragment = dialogFragment;
		    	// initData must run first because InitView reads the policy detail and the
		    	// controller's lists when it sets up the label and the spinners.
		    	initData();
		        InitView(view);
		    }
		    
		    
		    private void initData()
		    {
		    	
		    	mAccout = TraderApplication.getTrader().getAccount();
		    	mInstrument = mWorkModifiy.getInstrument();
		    	// Instrument-level settings; only IsDownPayAsFirstPay is read from them, when the
		    	// periods are counted.
		    	mInstalmentSetting = mInstrument.getInstalmentSettings();
		    	
		    	// The controller is built on the same work, and its currently selected policy
		    	// detail seeds the down payment.
		    	mPhyInstalmentController = new PhyInstalmentController((FragmentActivity)_activity,mWorkModifiy);
		    	mInstalmentPolicyDetail =  mPhyInstalmentController.getInstalmentPayDetail();
		    	if(mInstalmentPolicyDetail!=null)
		    	{
		    		// Starts from the work's stored down payment and falls back to the policy
		    		// minimum when the policy reports the stored value as invalid; for example, an
		    		// amount basis value of 12.34 becomes 12.3 after the scaling below.
		    		mDownPayment = mWorkModifiy.getInstalmentInfo().getDownPayment();
		    		
		    		if(mInstalmentPolicyDetail.isInvalidDownPayment(mDownPayment))
		    			mDownPayment = mInstalmentPolicyDetail.get_MinDownPayment();
		    		
		    		// A percentage down payment is shown to the user multiplied by 100
		    		if(mInstalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
		    			mDownPayment = mDownPayment.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP);
		    		else
		    			mDownPayment = mDownPayment.setScale(1, RoundingMode.HALF_UP);
		    	}
		    	
		    }

			private void InitView(final View container) {
				
				title = (TextView) container.findViewById(R.id.text_title);
				// The back button only dismisses; anything earlier recalculations wrote into the
				// work's instalment info stays there.
				title.setText(R.string.Physical_Instalment);
				
				Button btnBack = (Button) container.findViewById(R.id.button_headback);
				btnBack.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			             onFinish();
					}
				});
				
						
				Button btnRight = (Button)container.findViewById(R.id.button_right);
				btnRight.setText(R.string.Next);
				btnRight.setVisibility(View.VISIBLE);
				btnRight.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {

						// Opens the schedule held by the controller, which reflects the most
						// recent successful recalculation.
						mPhyInstalmentController.showInstalmentDetails(false);
					}
				});
				lotText =(EditText) container.findViewById(R.id.edit1);
				priceText =(EditText) container.findViewById(R.id.edit2);

				text_downpaymentbase = (TextView)container.findViewById(R.id.text_downpaymentbase);
				
				// The suffix shows % or a per-lot label to match the down-payment basis; without a
				// policy detail it keeps the layout's text.
				if(mInstalmentPolicyDetail!=null)
				{
					if(mInstalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
					{
						text_downpaymentbase.setText("%");
						
					}else
					{
						text_downpaymentbase.setText(R.string.Physical_PerLot);
					}
					
				}
				downPaymentButton = (Button)container.findViewById(R.id.button_downppayment);
				downPaymentButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onDownpaymentClick(v);
					}
				});
				
				marketValueText =(EditText) container.findViewById(R.id.edit4);
				rateText =(EditText) container.findViewById(R.id.edit5);
				loanAmountText =(EditText) container.findViewById(R.id.edit6);
				paymentDiscountText =(EditText) container.findViewById(R.id.edit7);
				paymentDiscountlayout = container.findViewById(R.id.layout_PaymentDiscount);
				
				
				// A single listener serves all four spinners and tells them apart by view id;
				// every branch ends in a full recalculation.
				mSpinnerSelectedListener = new  OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view,  int position, long id) {
						
						int parentID = parent.getId();
						// The controller and the period list are touched only when the frequency
						// position actually changes, and the period adapter is rebuilt from
						// getPeriods so it lists the choices for the new frequency.
						if(parentID ==spinnerInstalmentFrequences.getId())
						{
							if(position !=mPhyInstalmentController.getInstalmentFrequenceSelected())
							{
								mPhyInstalmentController.setInstalmentFrequenceSelected(position);
								mPhyInstalmentController.onInstalmentFrequenceChanged();
								 ArrayAdapter<String> adapter2 = MySpinnerAdapter.newInstance(_activity,R.layout.layout_myspinner, mPhyInstalmentController.getPeriods());
						        adapter2.setDropDownViewResource(R.layout.layout_spinner_item);
						        spinnerPeriods.setAdapter(adapter2);
					    }
					      
							// When the controller's frequence equals 3 the recalculate-rate row
							// and its divider are hidden; any other value shows them.
							if( mPhyInstalmentController.getInstalmentFrequence()==3)
							{
								layoutRecalucate.setVisibility(View.GONE);
								viewRecalucate.setVisibility(View.GONE);
							}	else {
								layoutRecalucate.setVisibility(View.VISIBLE);
								viewRecalucate.setVisibility(View.VISIBLE);
							}
						
						}
						else if(parentID ==spinnerInstalmentTypes.getId())
						{
							mPhyInstalmentController.setInstalmentTypeSelected(position);
						}else if(parentID ==spinnerPeriods.getId())
						{
							// Choosing a period replaces the active policy detail, so the
							// down-payment range is re-read and converted into display units
							// before it is checked.
							mPhyInstalmentController.setInstalmentPayDetailSelected(position);
							mInstalmentPolicyDetail = mPhyInstalmentController.getInstalmentPayDetail();
							
							if(mInstalmentPolicyDetail!=null)
							{
								BigDecimal maxDownPayment;
								BigDecimal minDownPayment;
								if(mInstalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
								{
									maxDownPayment = mInstalmentPolicyDetail.get_MaxDownPayment().multiply(new BigDecimal(100));
									minDownPayment = mInstalmentPolicyDetail.get_MinDownPayment().multiply(new BigDecimal(100));
								}else
								{
									maxDownPayment = mInstalmentPolicyDetail.get_MaxDownPayment();
									minDownPayment = mInstalmentPolicyDetail.get_MinDownPayment();
								}
								
								// Reset the down payment to the minimum when it falls outside the new period's range
								if(mDownPayment.compareTo(maxDownPayment)>0||
										mDownPayment.compareTo(minDownPayment)<0)
								{
									
									// For example, with a percentage basis, a minimum of 0.1 and a
									// maximum of 0.5, the range is 10..50, so a held 60.0 is reset
									// to 10.0 and the button shows it.
									mDownPayment = minDownPayment.setScale(1,RoundingMode.HALF_UP);
									if(downPaymentButton!=null)
									downPaymentButton.setText(mDownPayment.toString());
								}
								
							}
							
						}else if(parentID ==spinnerRecalucate.getId())
						{
							// Only the selection is stored here; the recalculation at the end of
							// the listener uses it.
							mPhyInstalmentController.setRecalculateRateTypeSelected(position);
							
						}
						
						tryCaculateAndUpdateUI();
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						 // Shows a long toast when a spinner reports that nothing is selected.
						 Toast.makeText(_activity, "onNothingSelected", Toast.LENGTH_LONG).show();
					}
	
				};
				
				
				// Each spinner's adapter comes from a controller list, and the shared listener is
				// attached once the adapter is in place.
				spinnerInstalmentTypes =(MySpinner) container.findViewById(R.id.spinner1);
				 ArrayAdapter<String> adapter1 = MySpinnerAdapter.newInstance(_activity,R.layout.layout_myspinner, mPhyInstalmentController.getInstalmentTypes());
			     adapter1.setDropDownViewResource(R.layout.layout_spinner_item);
			     spinnerInstalmentTypes.setAdapter(adapter1);
			     spinnerInstalmentTypes.setOnItemSelectedListener(mSpinnerSelectedListener);
			     
		             		     
		    
		     spinnerPeriods =(MySpinner)container.findViewById(R.id.spinner2);
		     
		     ArrayAdapter<String> adapter2 = MySpinnerAdapter.newInstance(_activity,R.layout.layout_myspinner, mPhyInstalmentController.getPeriods());
		     adapter2.setDropDownViewResource(R.layout.layout_spinner_item);
		     spinnerPeriods.setAdapter(adapter2);
		     spinnerPeriods.setOnItemSelectedListener(mSpinnerSelectedListener);
		     
				// The recalculate row views have to be assigned before the frequency spinner gets
				// its listener, because that listener changes their visibility.
				viewRecalucate =container.findViewById(R.id.view_div3);
				layoutRecalucate =container.findViewById(R.id.layout3);
		     
		     
		     spinnerRecalucate = (MySpinner) container.findViewById(R.id.spinner3);
		     ArrayAdapter<String> adapter3 = MySpinnerAdapter.newInstance(_activity,R.layout.layout_myspinner, mPhyInstalmentController.getRecalucateTypes());
		        adapter3.setDropDownViewResource(R.layout.layout_spinner_item);
		        spinnerRecalucate.setAdapter(adapter3);
			    spinnerRecalucate.setOnItemSelectedListener(mSpinnerSelectedListener);

		      // Wired last, so the periods spinner and the recalculate row views it uses are
		      // already assigned when its listener is attached.
		      spinnerInstalmentFrequences =(MySpinner) container.findViewById(R.id.spinner_add1);
		     ArrayAdapter<String> adapter_add1 = MySpinnerAdapter.newInstance(_activity,R.layout.layout_myspinner, mPhyInstalmentController.getInstalmentFrequenceTypeStrings());
		     adapter_add1.setDropDownViewResource(R.layout.layout_spinner_item);
		        spinnerInstalmentFrequences.setAdapter(adapter_add1);
		        spinnerInstalmentFrequences.setOnItemSelectedListener(mSpinnerSelectedListener);
			
		        
		        Button submitBtn = (Button)container.findViewById(R.id.button_submit);
		        // The submit button is hidden; this dialog only edits the settings.
		        submitBtn.setVisibility(View.GONE);
		        
			}

			/**
			 * Opens the number picker bounded by the active policy's range in display units, in
			 * steps of 0.1 with one decimal, starting from the current value; it does nothing when
			 * there is no policy detail.
			 */
			private void onDownpaymentClick(View v) {
				
				if(mInstalmentPolicyDetail!=null)
				{
					BigDecimal step = new BigDecimal("0.1");
					BigDecimal defaultDownPayment = mDownPayment;
					BigDecimal MaxDownPayment;
					BigDecimal MinDownPayment;
					
					if(mInstalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
					{
						MaxDownPayment = mInstalmentPolicyDetail.get_MaxDownPayment().multiply(new BigDecimal(100));
						MinDownPayment = mInstalmentPolicyDetail.get_MinDownPayment().multiply(new BigDecimal(100));
						
					}else
					{
						MaxDownPayment = mInstalmentPolicyDetail.get_MaxDownPayment();
						MinDownPayment = mInstalmentPolicyDetail.get_MinDownPayment();
					}
					
		    		NumberInputData numberInputData =new NumberInputData();
		    		numberInputData.setTitle(R.string.place_pleaseInputDownpayment);
		    		ValueLimit valuelimit = new ValueLimit(defaultDownPayment, MaxDownPayment, MinDownPayment, step);
		    		valuelimit.setDecimalLen(1);
		    		numberInputData.setValueLimit(valuelimit);
		    		numberInputData.setClearEnable(false);
		    		numberInputData.setOnListener(new  OnBtnClickListener() {
						
						@Override
						public void onBtnOkClick(BigDecimal value)
						{
							// A null value from the picker leaves the down payment unchanged;
							// otherwise the new value is stored, shown on the button, and a
							// recalculation runs.
							if(value!=null)
							{
							    	 mDownPayment = value;
							    	 downPaymentButton.setText(value.toString());	    
									 update();
							}
						}
					});
		    		
					TraderApplication.getTrader().mTraderData.startNumberPicker(_activity,numberInputData);
				
				}
			}
			
			/**
			 * Public entry point used by the payment-settings dialog; it just recalculates.
			 */
			public void update()
			{
				tryCaculateAndUpdateUI();
			}
			
			/**
			 * Converts the down payment back to policy units, gets the amounts from
			 * InstalmentInfo, builds the schedule for the selected instalment type, stores the
			 * totals in the controller, writes the work's instalment info and refreshes every
			 * field.
			 */
			public void tryCaculateAndUpdateUI()
			{
				// The instalment info is updated only once the schedule is calculated. A failure is
				// logged and clears the stored schedule; nothing is rethrown to the spinner or picker
				// callbacks.
				try {
					InstalmentInfo instalmentInfo = mWorkModifiy.getInstalmentInfo();
					
					
					// The policy detail is re-read so that the period just selected is used; if it
					// is null, the dereference below throws and ends in the catch block.
					mInstalmentPolicyDetail =  mPhyInstalmentController.getInstalmentPayDetail();
					
					
					int currencyDecimals;
					
					// Multi-currency accounts format with the instrument's currency decimals;
					// other accounts use their own currency's decimals.
					if(mAccout.IsMultiCurrency)
						currencyDecimals = mInstrument.getCurrencyDecimal();
					else
						currencyDecimals = mAccout.getCurrency().Decimals;
					
					
					String marketPrice =mWorkModifiy.getLivePriceForPhysical();
					BigDecimal downpayment;
					
			 		// Turns display units back into policy units, for example 25.0 becomes 0.250;
			 		// dividing by 100 always gives an exact result, so divide without a scale
			 		// cannot throw here.
			 		if(mInstalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
			 			downpayment =mDownPayment.divide(new BigDecimal(100)).setScale(3,RoundingMode.HALF_UP);
			 		else
			 			downpayment = mDownPayment.setScale(1,RoundingMode.HALF_UP);
			 		
			 		// The array order, as read below, is market value, fee, payment discount and
			 		// down-payment amount, all computed from the old order's lot and the live
			 		// physical price.
			 		BigDecimal[] values = InstalmentInfo.caculate_MarketValue_Fee_Discount_PayAmount(mInstrument, mInstalmentPolicyDetail, downpayment,mWorkModifiy.getOldOrder().getLot(),mWorkModifiy.getLivePriceForPhysical());
				
					BigDecimal marketValue = values[0];
					BigDecimal fee = values[1];
					BigDecimal paymentDiscount = values[2];
					BigDecimal downPaymentAmount = values[3];
					// The loan is what remains after the down payment, for example 10000 minus
					// 2500 gives 7500.
					BigDecimal loanAmount = marketValue.subtract(downPaymentAmount);
					BigDecimal interestRate =mInstalmentPolicyDetail.get_InterestRate();
					// The flag is a constant true, so the schedule block below always runs.
					boolean isInstalmentPaymentMode = true;
					if(isInstalmentPaymentMode)
					{
						InstalmentCaculateResult instalmentCaculateResult = null;
						// The calculators are given a null currency; rounding is driven by
						// currencyDecimals instead.
						Currency currency = null;
						// When the down payment counts as the first payment, one period is dropped
						// from the schedule: 12 periods give 11 instalments, and 1 period gives 0.
						int periodExecptDownPay = mInstalmentPolicyDetail.get_Period()- (mInstalmentSetting.IsDownPayAsFirstPay?1:0);
						int frequence = mInstalmentPolicyDetail.get_Frequence();
						
						// With no periods left, an empty result with zero totals is used, so the
						// loop below sums nothing.
						if(periodExecptDownPay<=0)
						{
							instalmentCaculateResult = new InstalmentCaculateResult(BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,new ArrayList<InstalmentDetail>());
						}else if(mPhyInstalmentController.getInstalmentType()==InstalmentType.EqualInstalment)
						{
							// Both calculators get the same loan, frequence, period count, rate
							// and decimals; if the type is neither of these two, the result stays
							// null and the next line throws into the catch block.
							instalmentCaculateResult = InstalmentCaculator.CalculateEqualInstalment(currency,loanAmount, frequence, periodExecptDownPay,
									mInstalmentPolicyDetail.get_InterestRate(), currencyDecimals);
						}else if(mPhyInstalmentController.getInstalmentType()==InstalmentType.EqualPrincipal)
						{
							instalmentCaculateResult = InstalmentCaculator.CalculateEqualPrincipal(currency,loanAmount, frequence, periodExecptDownPay,
									mInstalmentPolicyDetail.get_InterestRate(), currencyDecimals);
						}
					
						ArrayList<InstalmentDetail> instalmentDetails = instalmentCaculateResult.get_InstalmentDetails();
						BigDecimal totalInstrest = BigDecimal.ZERO;
						 // Total interest is the sum of the interest in each instalment detail.
						 for(InstalmentDetail instalmentDetail:instalmentDetails)
						 {
						 	totalInstrest = totalInstrest.add(instalmentDetail.getInterest());
						 }
						mPhyInstalmentController.setInstalmentDetails(instalmentDetails);
						mPhyInstalmentController.setTotalPrincipal(loanAmount);
						mPhyInstalmentController.setTotalInstrest(totalInstrest);
						// The total amount is the principal plus the interest, for example 7500
						// plus 420 gives 7920.
						mPhyInstalmentController.setTotalAmount(loanAmount.add(totalInstrest));
								
					}
					
					// Writes the policy-unit down payment, the selected types, the fee and
					// Instalment mode into the work's own instalment info.
					instalmentInfo.update(mInstalmentPolicyDetail, downpayment,mPhyInstalmentController.getInstalmentType(),mPhyInstalmentController.getRecalculateRateType(),fee, PaymentMode.Instalment);
					instalmentInfo.setDownPaymentAmount(downPaymentAmount);
					instalmentInfo.setDownPaymentBasis(mInstalmentPolicyDetail._downPaymentBasis);
					lotText.setText(mWorkModifiy.getOldOrder().getLotString());
					priceText.setText(marketPrice);
					// Re-applies the controller's selections to the spinners; the frequency branch
					// of the listener reacts only to a changed position.
					spinnerInstalmentFrequences.setSelection(mPhyInstalmentController.getInstalmentFrequenceSelected());
					spinnerInstalmentTypes.setSelection(mPhyInstalmentController.getInstalmentTypeSelected());
					spinnerPeriods.setSelection(mPhyInstalmentController.getInstalmentPayDetailSelected());
					spinnerRecalucate.setSelection(mPhyInstalmentController.getRecalculateRateTypeSelected());
					downPaymentButton.setText(mDownPayment.toString());
					marketValueText.setText(DecimalHelper.format(marketValue,currencyDecimals));

					// The rate is shown as a percentage: for example, 0.05 multiplied by 100 gives
					// 5, which is scaled to currencyDecimals by trySetScale before % is appended.
					rateText.setText(DecimalHelper.trySetScale(interestRate.multiply( new BigDecimal(100)),currencyDecimals).toString()+"%");
					loanAmountText.setText(DecimalHelper.format(loanAmount,currencyDecimals));
					// The discount row is shown only when the discount is positive; zero or a
					// negative value hides it.
					if(paymentDiscount.compareTo(BigDecimal.ZERO)>0)
					{
						paymentDiscountlayout.setVisibility(View.VISIBLE);
						paymentDiscountText.setText(DecimalHelper.format(paymentDiscount,currencyDecimals));
					}else
					{
						paymentDiscountlayout.setVisibility(View.GONE);
					}
			       
					
				} catch (Exception e) {
					Log.e("PhyInstalmentHolder", "updateView()",e);
					// A failed calculation leaves the controller with no schedule rather than a
					// stale one.
					mPhyInstalmentController.clearInstalmentDetails();
				}
				
				 				
			}
			
			private void onFinish() {
				// Dismisses the dialog that owns this holder.
				_dialogFragment.dismiss();
			}
			
			public PhyInstalmentController getPhyInstalmentController() {
				return mPhyInstalmentController;
			}

			/**
			 * Replaces the controller used by later recalculations, spinner events and the Next
			 * button.
			 */
			public void setPhyInstalmentController(PhyInstalmentController phyInstalmentController) {
				this.mPhyInstalmentController = phyInstalmentController;
			}

   
	    }
	 
	 
	 /**
	  * Binds the advance-payment layout to a work: it holds the editable down payment and
	  * recalculates the advance, the remaining amount and the discount, with no schedule.
	  */
	 public  static  class WorkModifyPrepayHolder
	    {
	    	
	    	private EditText lotText;
			private EditText PriceText;
			public View _view;
			/**
			 * Policy detail from getInstalmentPolicyDetail(1, -1); it seeds the down payment, sets
			 * the label and bounds the picker, while updateView calculates with
			 * getAdvancePaymentDetail.
			 */
			private InstalmentPolicyDetail instalmentPolicyDetail;
			private Instrument mInstrument;
			private Account mAccout;
		
			private TextView text_downpaymentbase;	
			private MyButton  downPaymentButton;
			private EditText totalMarketValueText;
			private EditText advanceAmountText;
			private EditText RemainAmountText;
			private EditText paymentDiscountText;
			private View paymentDiscountlayout;
			private TextView title;
			private Activity _activity;
			
			
			/**
			 * Down payment in display units at one decimal, using the same convention as the
			 * instalment holder; it stays zero when there is no policy detail.
			 */
			private BigDecimal mDownPayment= BigDecimal.ZERO;
		    BaseDialogFragment _dialogFragment;
			private WorkModifiy mWorkModifiy;
		 
		    public WorkModifyPrepayHolder(View view,WorkModifiy newOrder,BaseDialogFragment dialogFragment) {
		    	
		    	_view = view;
		    	_activity = dialogFragment.getActivity();
		    	_dialogFragment = dialogFragment;
		    	mWorkModifiy = newOrder;
		      	// initData runs first because InitWidget reads the policy detail to set the
		      	// down-payment label.
		      	initData();
		        InitWidget(view);
		    }
		    
		    
	    
			
			public void InitWidget(final View container)
			{
				title = (TextView) container.findViewById(R.id.text_title);
				title.setText(R.string.Physical_AdvancePayment);
				Button btnBack = (Button) container.findViewById(R.id.button_headback);
		 		btnBack.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
			             onFinish();
					}
				});
				lotText =(EditText) container.findViewById(R.id.edit0);
				PriceText =(EditText) container.findViewById(R.id.edit1);

				text_downpaymentbase = (TextView)container.findViewById(R.id.text_downpaymentbase);
				
				if(instalmentPolicyDetail!=null)
				{
					if(instalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
					{
						text_downpaymentbase.setText("%");
						
					}else
					{
						text_downpaymentbase.setText(R.string.Physical_PerLot);
					}
					
				}
				downPaymentButton = (MyButton)container.findViewById(R.id.button_downppayment);
				downPaymentButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						onDownpaymentClick(v);
					}
				});
				
				totalMarketValueText =(EditText) container.findViewById(R.id.edit3);
				advanceAmountText =(EditText) container.findViewById(R.id.edit4);
				RemainAmountText =(EditText) container.findViewById(R.id.edit5);
				paymentDiscountlayout = container.findViewById(R.id.layout6);
				// The discount field is looked up inside its own row, which updateView shows or
				// hides as a whole.
				paymentDiscountText =(EditText) paymentDiscountlayout.findViewById(R.id.edit6);
		        
		        Button submitBtn = (Button)container.findViewById(R.id.button_submit);
		        submitBtn.setVisibility(View.GONE);
			
			}


			private void initData()
			{
				
				mAccout = TraderApplication.getTrader().getAccount();
				mInstrument = mWorkModifiy.getInstrument();
				instalmentPolicyDetail = mInstrument.getInstalmentSettings().getInstalmentPolicyDetail(1, -1);
				
				if(instalmentPolicyDetail!=null)
				{
					// Same seeding as the instalment holder: invalid stored values fall back to
					// the minimum, and percentage values are multiplied by 100.
					mDownPayment = mWorkModifiy.getInstalmentInfo().getDownPayment();
					
					if(instalmentPolicyDetail.isInvalidDownPayment(mDownPayment))
						mDownPayment = instalmentPolicyDetail.get_MinDownPayment();
					
					if(instalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
						mDownPayment = mDownPayment.multiply(new BigDecimal(100)).setScale(1, RoundingMode.HALF_UP);
					else
						mDownPayment = mDownPayment.setScale(1, RoundingMode.HALF_UP);
				}
				
			}
			
			/**
			 * Runs updateData, which is empty, and then updateView.
			 */
			public void update()
			{
				updateData();
				updateView();
			}
			public void updateData()
			{
				
			}
			
			public void updateView()
			{
				
				try {
					InstalmentInfo instalmentInfo = mWorkModifiy.getInstalmentInfo();
					// The calculation reads the advance-payment detail fresh from the instrument
					// settings on each update.
					InstalmentPolicyDetail instalmentPolicyDetail = mWorkModifiy.getInstrument().getInstalmentSettings().getAdvancePaymentDetail();
					
					
					int decimals;
					
					if(mAccout.IsMultiCurrency)
						decimals = mInstrument.getCurrencyDecimal();
					else
						decimals = mAccout.getCurrency().Decimals;
					
					
					String marketPrice =mWorkModifiy.getLivePriceForPhysical();
					BigDecimal downpayment;
					
			 		// Same conversion back to policy units as the instalment holder, for example
			 		// 30.0 becomes 0.300.
			 		if(instalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
			 			downpayment =mDownPayment.divide(new BigDecimal(100)).setScale(3,RoundingMode.HALF_UP);
			 		else
			 			downpayment = mDownPayment.setScale(1,RoundingMode.HALF_UP);
					
					BigDecimal[] values = InstalmentInfo.caculate_MarketValue_Fee_Discount_PayAmount(mInstrument, instalmentPolicyDetail, downpayment,mWorkModifiy.getOldOrder().getLot(),mWorkModifiy.getLivePriceForPhysical());
					BigDecimal marketValue = values[0];
					BigDecimal fee = values[1];
					BigDecimal paymentDiscount = values[2];
					BigDecimal downPaymentAmount = values[3];
					// The remaining amount shown is the market value minus the advance, for
					// example 10000 minus 3000 gives 7000.
					BigDecimal loanAmount = marketValue.subtract(downPaymentAmount);
					
					// No instalment type or recalculate type applies in AdvancePayment mode, so
					// null is passed for both and the interest rate is set separately.
					instalmentInfo.update(instalmentPolicyDetail, downpayment,null,null,fee, PaymentMode.AdvancePayment);
					instalmentInfo.setDownPaymentAmount(downPaymentAmount);
					instalmentInfo.setInterestRate(instalmentPolicyDetail.get_InterestRate());
			        lotText.setText(mWorkModifiy.getOldOrder().getLotString());
			        PriceText.setText(marketPrice); 
			        
			        downPaymentButton.setText(mDownPayment.toString());
			        totalMarketValueText.setText(DecimalHelper.format(marketValue,decimals));
			        advanceAmountText.setText(DecimalHelper.format(downPaymentAmount,decimals));
			        RemainAmountText.setText(DecimalHelper.format(loanAmount,decimals));		
				
			        if(paymentDiscount.compareTo(BigDecimal.ZERO)>0)
					{
			        	paymentDiscountlayout.setVisibility(View.VISIBLE);
			        	paymentDiscountText.setText(DecimalHelper.format(paymentDiscount,decimals));
					}else
					{
						paymentDiscountlayout.setVisibility(View.GONE);
					}
				} catch (Exception e) {
					// A failure here is only logged; there is no schedule to clear.
					Log.e("PhyPepayHolder", "updateView()",e);
				}
			}
			
			/**
			 * Picker bounds come from the policy detail chosen in initData, converted to display
			 * units; both branches start from the current down payment.
			 */
			private void onDownpaymentClick(View v) {
				
				if(instalmentPolicyDetail!=null)
				{
					BigDecimal step = new BigDecimal("0.1");
					BigDecimal defaultDownPayment ;
					BigDecimal MaxDownPayment ;
					BigDecimal MinDownPayment ;		
					if(instalmentPolicyDetail.get_DownPaymentBasis().equals(DownPaymentBasis.PercentageOfAmount))
					{
						
						defaultDownPayment = mDownPayment;
						MaxDownPayment = instalmentPolicyDetail.get_MaxDownPayment().multiply(new BigDecimal(100));
						MinDownPayment = instalmentPolicyDetail.get_MinDownPayment().multiply(new BigDecimal(100));
					}else
					{	
						defaultDownPayment = mDownPayment;
						MaxDownPayment = instalmentPolicyDetail.get_MaxDownPayment();
						MinDownPayment = instalmentPolicyDetail.get_MinDownPayment();
					}
		
					
		    		NumberInputData numberInputData =new NumberInputData();
		    		numberInputData.setTitle(R.string.place_pleaseInputDownpayment);
		    		ValueLimit valuelimit = new ValueLimit(defaultDownPayment, MaxDownPayment, MinDownPayment, step);
		    		valuelimit.setDecimalLen(1);
		    		numberInputData.setValueLimit(valuelimit);
		    		numberInputData.setClearEnable(false);
		    		numberInputData.setOnListener(new  OnBtnClickListener() {
						
						@Override
						public void onBtnOkClick(BigDecimal value)
						{
							if(value!=null)
							{
							    	 mDownPayment = value;
							    	 downPaymentButton.setText(value.toString());	    
									 // Calls updateView directly, which matches update because
									 // updateData does nothing.
									 updateView();
							}
						}
					});
		    		
					TraderApplication.getTrader().mTraderData.startNumberPicker(_activity,numberInputData);
				
				}
			}

			private void onFinish() {
				// Dismisses the dialog that owns this holder.
				_dialogFragment.dismiss();
			}
		 
	    }
}
