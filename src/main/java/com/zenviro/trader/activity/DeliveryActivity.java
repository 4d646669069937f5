/*
 * Runs a physical-delivery dialog for one instrument. In it the user picks lots, a delivery
 * specification, a delivery date, an optional charge and an address, then submits the delivery on
 * a background task. showDialog marks the chosen inventory order as checked, wraps the instrument
 * in a MakeDelivery and shows the fragment. Every widget reads from and writes to that one
 * MakeDelivery, and updateView copies its values back into the widgets after each edit. Loading
 * addresses and submitting both use the single mTask field, whose task_type selects both the
 * server call made and how the shared listener handles the result.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.data.MakeDelivery;
import com.zenviro.trader.data.MakeDelivery.MakeDeliveryAdapter;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.data.NumberInputData.OnBtnClickListener;
import com.zenviro.trader.data.PhysicalOrderGroup;
import com.zenviro.trader.data.PhysicalOrderManager;
import com.zenviro.trader.message.Instrument;
import com.zenviro.trader.message.PhysicalOrder;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.task.GenericTask;
import com.zenviro.trader.task.TaskAdapter;
import com.zenviro.trader.task.TaskFeedback;
import com.zenviro.trader.task.TaskListener;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.tcp.ConnectionException;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.util.UUIDHelper;
import com.zenviro.trader.widget.MyDialogHelper;
import com.zenviro.trader.widget.MySpinner;
import com.zenviro.trader.widget.MySpinnerAdapter;
import com.zenviro.trader.widget.MyToast;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Host activity: it only contains the fragment, and the work happens in DeliveryDialogFragment or
 * through the static showDialog.
 */
public class DeliveryActivity extends BaseFragmentActivity {
	private static String TAG = "MakeDelivery";
	public static final boolean showDeliverySpecAsDialog = !false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.fragment_contain);

		MakeDelivery makeDelivery = null;

		// makeDelivery is null here, so the fragment's onCreate dismisses it at once and its
		// onCreateView returns no view.
		DeliveryDialogFragment NewOrderFragment = DeliveryDialogFragment.newInstance(makeDelivery);

		getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, NewOrderFragment)
		        .addToBackStack("DeliveryFragment").commit();

	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	/**
	 * When an order is given, each inventory order of the instrument gets its checked flag set,
	 * true only for the order whose Id equals the given one. Precondition: the inventory map must
	 * hold a group for instrument.Id in that case, or the loop dereferences null. The MakeDelivery
	 * is then built from the instrument and shown as a dialog.
	 */
	public static void showDialog(FragmentActivity fragActivity, Instrument instrument,
	        PhysicalOrder deliveryPhysicalOrder) {
		if (deliveryPhysicalOrder != null) {
			PhysicalOrderManager physicalOrderManager = TraderApplication.getTrader().getTraderData()
			        .getPhysicalOrderManager();
			PhysicalOrderGroup physicalOrderGroup = physicalOrderManager.getInventoryOrderGroups().get(instrument.Id);
			for (PhysicalOrder physicalOrder : physicalOrderGroup.getPhysicalOrders()) {
				// Every order's flag is assigned, not just the match, so orders checked by an
				// earlier call become unchecked.
				physicalOrder.setIsChecked(physicalOrder.Id.equals(deliveryPhysicalOrder.Id));
			}
		}
		MakeDelivery makeDelivery = new MakeDelivery(instrument);
		DeliveryDialogFragment newFragment = DeliveryDialogFragment.newInstance(makeDelivery);
		newFragment.show(fragActivity.getSupportFragmentManager(), "DeliveryDialogFragment");
	}

	/**
	 * Mirrors one MakeDelivery in its widgets; the view fields are set in initView, so updateView
	 * and the listeners depend on onCreateView having run.
	 */
	public static class DeliveryDialogFragment extends BaseDialogFragment {
		private MakeDelivery _makeDelivery;
		private MakeDelivery.MakeDeliveryAdapter _adapter;
		private MakeDelivery.MakeDeliveryAdapter _adapter1;
		private MakeDelivery.MakeDeliveryAdapter _adapter2;
		private ExpandableListView _expandableListView;
		private ExpandableListView _expandableListView2;
		private View _view;
		private Button _requireLotBtn;
		private TextView _deliverySpecText;
		private ImageView _settingImgbtn;
		private EditText _requireQuantityEdit;
		/**
		 * Guarded by mDeliverySpecDialogLock; true while the specification dialog is open, so a
		 * second tap does not open another.
		 */
		private Boolean isDeliverySpecDialogShowing = false;
		private final Object mDeliverySpecDialogLock = new Object();
		private Button _deliveryDateBtn;
		private EditText _chargeEdit;
		private Activity _activity;
		private Button _submitButton;
		private MySpinner _addressSpinner;
		private View view_div0;
		private View view_div1;
		private View view_div2;
		private View view_div3;
		private View layout_address;

		/**
		 * The delivery is kept in a field of the instance, which a recreated instance lacks.
		 */
		public static DeliveryDialogFragment newInstance(MakeDelivery object) {
			DeliveryDialogFragment instance = new DeliveryDialogFragment();
			instance._makeDelivery = object;
			return instance;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// Kept for listeners and task callbacks that run later and need a Context for strings,
			// toasts and dialogs.
			_activity = getActivity();

			// The delivery is not saved with the fragment: recreated by the system, or given none,
			// the fragment has nothing to show and closes.
			if (_makeDelivery == null) {
				dismiss();
				return;
			}
			initData();
			setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Black);
		}

		@Override
		public void onResume() {
			super.onResume();
			// Same guard as in onCreateView: a fragment with no delivery has already been
			// dismissed and has no views to touch.
			if (_makeDelivery == null)
				return;
			// The address row appears only when the instrument has a delivery point group id, and
			// only then are addresses fetched; the fetch is skipped once addresses are loaded.
			if (UUIDHelper.isNullOrEmpty(_makeDelivery.getInstrument().getDeliveryPointGroupId())) {
				layout_address.setVisibility(View.GONE);
				view_div3.setVisibility(View.GONE);
			} else {
				layout_address.setVisibility(View.VISIBLE);
				getDeliveryAddressGroup();
			}

		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			if (_makeDelivery == null)
				return null;
			// Inflated only when a delivery exists; returning null above leaves the dismissed
			// fragment without content.
			_view = inflater.inflate(R.layout.fragment_delivery, container, false);

			initView(_view);
			// Must follow initView, which assigns the widget fields that updateView writes into.
			updateView();

			return _view;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Dialog dialog = super.onCreateDialog(savedInstanceState);
			// Taps outside the dialog do not close it, so an unfinished entry is not lost by
			// accident.
			dialog.setCanceledOnTouchOutside(false);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			return dialog;
		}

		@Override
		public void onStop() {
			super.onStop();
			// Hides the wait indicator when the fragment stops; the running task itself is not
			// cancelled here, and its onPostExecute cancels the indicator again.
			TaskFeedback.getInstance(1, _activity).cancel();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
		}

		private void initData() {
			// Builds the adapters inside MakeDelivery; it runs in onCreate, before initView reads
			// getMakeDeliveryLotAdapter.
			_makeDelivery.createMakeDeliveryAdapterInsatance(_activity, this);
		}

		private void initView(View container) {
			// 设置背景
			MyTheme.setMainBg(container);
			// 设置Title

			String titleString = getString(R.string.Physical_Delivery) + "(" + _makeDelivery.getInstrument().Description
			        + ")";
			TextView title = (TextView) container.findViewById(R.id.text_title);
			title.setText(titleString);

			Button btnBack = (Button) container.findViewById(R.id.button_headback);
			btnBack.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onBack();
				}
			});

			OnGroupClickListener onGroupClickListener = new OnGroupClickListener() {
				@Override
				public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
					// 始终保持分组Expand
					return true;
				}
			};

			_expandableListView = (ExpandableListView) container.findViewById(R.id.expandableListView1);
			// Only _adapter1 is assigned among the adapter fields, and it is the lot list that
			// updateListView refreshes after a lot change.
			_adapter1 = _makeDelivery.getMakeDeliveryLotAdapter();
			_expandableListView.setAdapter(_adapter1);
			_expandableListView.expandGroup(0); // 展开组
			_expandableListView.setOnGroupClickListener(onGroupClickListener);

			View settingSpecLayout = container.findViewById(R.id.setting_item_about);
			_deliverySpecText = (TextView) settingSpecLayout.findViewById(R.id.text2);
			_settingImgbtn = (ImageView) settingSpecLayout.findViewById(R.id.setting_imgbtn);

			settingSpecLayout.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onDeliverySpecSetting();
				}
			});

			// INVISIBLE rather than GONE, so the row keeps its space when the instrument has no
			// delivery specifications.
			if (_makeDelivery.getInstrument().getDeliverySpecifications() == null) {
				settingSpecLayout.setVisibility(View.INVISIBLE);
			}

			view_div0 = container.findViewById(R.id.view_div0);
			view_div1 = container.findViewById(R.id.view_div1);
			view_div2 = container.findViewById(R.id.view_div2);
			view_div3 = container.findViewById(R.id.view_div3);

			// 设置lot请求数量
			_requireLotBtn = (Button) container.findViewById(R.id.button_lotset);
			_requireLotBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					onRequireLotSeting(v);
				}
			});

			_requireQuantityEdit = ((EditText) container.findViewById(R.id.edit2));

			_deliveryDateBtn = (Button) container.findViewById(R.id.button_date);

			_deliveryDateBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						onDeliveryDateSet((Button) v);
					} catch (Throwable e) {
						TraderLog.e("DeliveryActivity", "onDeliveryDateSet", e);
					}
				}
			});

			// days[0] is the first delivery day and days[1] the last, which may be null when there
			// is no end day.
			Date[] days = _makeDelivery.getInstrument().getDeliveryDay();
			// The date can be changed when there is no end day or when compDateDay(begin, end) is
			// negative; otherwise the button is disabled and the default date stays.
			_deliveryDateBtn.setEnabled(days[1] == null
			        || TimeHelper.compDateDay(days[0], days[1]) < 0);

			View layout_charge = container.findViewById(R.id.layout_charge);
			// Without a charge, _chargeEdit stays null and the row and its divider are hidden;
			// updateView checks for that null.
			if (_makeDelivery.hasDeliveryCharge()) {
				_chargeEdit = (EditText) container.findViewById(R.id.edit_charge);
				_chargeEdit.setText(_makeDelivery.getChargeString());
			} else {
				layout_charge.setVisibility(View.GONE);
				view_div2.setVisibility(View.GONE);
			}

			layout_address = container.findViewById(R.id.layout_address);
			_addressSpinner = (MySpinner) container.findViewById(R.id.spinner1);

			_submitButton = (Button) container.findViewById(R.id.button_submit);
			_submitButton.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					submit();
				}
			});

		}

		public void updateView() {
			// Pulls every value back from MakeDelivery, so after a change to lots, date or
			// specification the caller only needs this one call to refresh the widgets.
			_requireLotBtn.setText(_makeDelivery.getRequireLot().toString());
			_requireQuantityEdit.setText(_makeDelivery.getSumDeliveryWeight().toString());
			_deliveryDateBtn.setText(_makeDelivery.getDeliveryDateString());
			_addressSpinner.setSelection(_makeDelivery.getDeliveryAddressPosition());
			if (_chargeEdit != null) {
				_chargeEdit.setText(_makeDelivery.getChargeString());
			}
			updateDeliverySpec();
		}

		/**
		 * Shows the specification summary, with the icon_right icon when isDeliverySpecificationOk
		 * and the list indicator otherwise.
		 */
		private void updateDeliverySpec() {
			if (_deliverySpecText != null) {
				_deliverySpecText.setText(_makeDelivery.getDeliverySpecDescription());

				Drawable left = TraderFunc.getResDrawable(_activity,
				        _makeDelivery.isDeliverySpecificationOk() ? R.drawable.icon_right
				                : R.drawable.list_indecator_button);
				if (_settingImgbtn != null) {
					_settingImgbtn.setImageDrawable(left);
				}
			}

		}

		private void resetAddressSpinner() {
			// An empty address list gives only an error toast and leaves the spinner without an
			// adapter.
			if (_makeDelivery.getDeliveryAddressStrings().length <= 0) {
				Toast.makeText(_activity, "getDeliveryAddressStrings Error", Toast.LENGTH_LONG).show();
			} else {
				// Spinner加载适配器；
				ArrayAdapter<String> adapter = MySpinnerAdapter.newInstance(_activity, R.layout.layout_myspinner,
				        _makeDelivery.getDeliveryAddressStrings());
				adapter.setDropDownViewResource(R.layout.layout_spinner_item);

				// The selection listener writes each chosen position into MakeDelivery, which is
				// where updateView and the submit read it from.
				_addressSpinner.setAdapter(adapter);
				_addressSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						_makeDelivery.setDeliveryAddressPosition(position);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
				// Starts on the first address; the listener copies that position into the model
				// when the spinner reports the selection.
				_addressSpinner.setSelection(0);
			}
		}

		@SuppressLint("InflateParams")
		private void onDeliverySpecSetting() {
			// The lock and flag make repeated taps open at most one specification dialog; the
			// dismiss listener clears the flag, whichever button closed the dialog.
			synchronized (mDeliverySpecDialogLock) {
				if (!isDeliverySpecDialogShowing) {
					View container = _activity.getLayoutInflater().inflate(R.layout.list_deliveryspec, null);
					container.setBackgroundColor(MyTheme.getBGDeliverySpecColor());

					AlertDialog.Builder builder = new AlertDialog.Builder(_activity).setView(container);
					builder.setTitle(R.string.Physical_DeliverySpecification);
					final AlertDialog deliverySpecSettingDialog = builder.create();
					deliverySpecSettingDialog.setCanceledOnTouchOutside(false);

					ExpandableListView expandableListView2 = (ExpandableListView) container
					        .findViewById(R.id.expandableListView2);
					// The dialog's list edits the delivery through the adapter that MakeDelivery
					// supplies, so choices are stored in the model as they are made.
					MakeDeliveryAdapter adapter2 = _makeDelivery.getMakeDeliverySpecAdapter();
					expandableListView2.setAdapter(adapter2);
					expandableListView2.expandGroup(0); // 展开组
					expandableListView2.setOnGroupClickListener(new OnGroupClickListener() {
						@Override
						public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
							// 始终保持分组Expand
							return true;
						}
					});

					Button btnOK = (Button) container.findViewById(R.id.button_ok);
					btnOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// OK closes the dialog only when the specification is valid; otherwise
							// it stays open and shows a toast.
							if (_makeDelivery.isDeliverySpecificationOk()) {
								deliverySpecSettingDialog.dismiss();
								updateView();
							} else {
								MyToast.makeTextWithIcon(_activity, R.string.Physical_SpecificationIsIncorrect,
								        Toast.LENGTH_SHORT).show();
							}
						}
					});

					Button btnCancel = (Button) container.findViewById(R.id.button_cancel);
					// Cancel closes without validating; like OK it refreshes the main view, so the
					// summary shows whatever state the model holds.
					btnCancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							deliverySpecSettingDialog.dismiss();
							updateView();
						}
					});

					deliverySpecSettingDialog.setOnDismissListener(new OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
							synchronized (mDeliverySpecDialogLock) {
								isDeliverySpecDialogShowing = false;
							}
						}
					});
					deliverySpecSettingDialog.show();
					// Set after show; onDismiss resets it under the same lock.
					isDeliverySpecDialogShowing = true;
				}
			}
		}

		/**
		 * Refreshes each adapter that has been assigned, for use after the model has changed the
		 * rows behind them.
		 */
		public void updateListView() {
			if (_adapter != null) {
				_adapter.notifyDataSetChanged();
			}

			if (_adapter1 != null) {
				_adapter1.notifyDataSetChanged();
			}

			if (_adapter2 != null) {
				_adapter2.notifyDataSetChanged();
			}
		}

		private void onBack() {
			this.dismiss();
		}

		private void onRequireLotSeting(View v) {
			NumberInputData numberInputData = new NumberInputData();
			numberInputData.setTitle(R.string.place_pleaseInputLot);

			// The picker is bounded by the limit from MakeDelivery, and clearing is disabled so a
			// value must be entered.
			ValueLimit valuelimit = _makeDelivery.getDeliveryLotValueLimit();
			numberInputData.setValueLimit(valuelimit);
			numberInputData.setClearEnable(false);

			numberInputData.setOnListener(new OnBtnClickListener() {
				@Override
				public void onBtnOkClick(BigDecimal value) {

					if (value != null) {
						// A null value changes nothing; otherwise the lot is spread over the
						// related orders, and then both the order list and the totals are
						// refreshed.
						_makeDelivery.resetRelationOrderLot(value);

						updateListView();
						updateView();
					}
				}
			});
			// The number picker is opened through the application's trader data, which calls back
			// onBtnOkClick.
			TraderApplication.getTrader().mTraderData.startNumberPicker(_activity, numberInputData);
		}

		// 获取交收地址
		private void getDeliveryAddressGroup() {
			// Runs only while no addresses are loaded, so each resume does not refetch. mTask is
			// shared with submit: a call while an address fetch is running cancels it and starts
			// nothing, and a running submit is left to finish.
			if (_makeDelivery.getDeliveryAddressStrings().length <= 0) {
				if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
					if (mTask.task_type == MakeDeliveryTask.task_getAddress) {
						mTask.cancel(true);
						mTask = null;
					}
				} else {
					// task_type is set before execute because _doInBackground and onPostExecute
					// both branch on it.
					mTask = new MakeDeliveryTask();
					mTask.task_type = MakeDeliveryTask.task_getAddress;
					mTask.setListener(mTaskListener);
					TaskParams params = new TaskParams();
					mTask.execute(params);
				}
			}
		}

		@SuppressLint("NewApi")
		private void onDeliveryDateSet(final Button btn) {
			// 显示年月日
			final Calendar calendar = Calendar.getInstance();
			final Date[] delivery_day = _makeDelivery.getInstrument().getDeliveryDay();// 交收日期
			final Date deliveryBeginDay = delivery_day[0]; // 交收开始日期
			final Date deliveryEndDay = delivery_day[1]; // 交收结束日期

			// The picker starts on the current delivery date; its time of day stays in the
			// calendar because onDateSet sets only year, month and day.
			calendar.setTime(_makeDelivery.getDeliveryDate());

			OnDateSetListener mDateSetListener = new OnDateSetListener() {

				@Override
				public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					try {

						calendar.set(year, monthOfYear, dayOfMonth);
						// dateSet keeps the time of day of the old delivery date, since only the
						// date fields of calendar were replaced.
						Date dateSet = new Date();
						dateSet.setTime(calendar.getTimeInMillis());
						String oldDateSetString = TimeHelper.getTimeString(dateSet, "yyyy-MM-dd");

						// The date is clamped to the delivery window, with the same-day test first
						// so a date on the first or last day is not moved for its time of day. For
						// example, a pick two days before the first day becomes the first day.
						if (!TimeHelper.compDateDayEqual(dateSet, deliveryBeginDay)) {
							if (dateSet.before(deliveryBeginDay)) {
								dateSet.setTime(deliveryBeginDay.getTime());
							}
						}
						if (deliveryEndDay != null) {
							if (!TimeHelper.compDateDayEqual(dateSet, deliveryEndDay)) {
								if (dateSet.after(deliveryEndDay)) {
									dateSet.setTime(deliveryEndDay.getTime());
								}
							}
						}

						// It then steps forward by getNowDate(dateSet, 1) until the instrument
						// accepts the day; with an end day, it also stops once the end day is
						// reached.
						while (!_makeDelivery.getInstrument().isDeliveryDay(dateSet)) {
							dateSet.setTime(TimeHelper.getNowDate(dateSet, 1).getTime());
							if (deliveryEndDay != null) {
								if (TimeHelper.compDateDay(dateSet, deliveryEndDay) >= 0) {
									break;
								}
							}
						}
						String newDateSetString = TimeHelper.getTimeString(dateSet, "yyyy-MM-dd");
						// Dates are compared as yyyy-MM-dd strings, so the toast shows only when
						// the chosen day itself was changed, naming the old and the new day.
						if (!oldDateSetString.equals(newDateSetString)) {
							String text = String.format(_activity.getString(R.string.deliveryTimeInvalidAdjustTo),
							        oldDateSetString, newDateSetString);
							Toast.makeText(_activity, text, Toast.LENGTH_SHORT).show();
						}

						_makeDelivery.setDeliveryDate(dateSet);
						_deliveryDateBtn.setText(_makeDelivery.getDeliveryDateString());
						updateView();
					} catch (Throwable e) {
						TraderLog.e("DeliveryActivity", "onDeliveryDateSet.DatePickerDialog.OnDateSetListener", e);
					}
				}
			};

			// The bounds are widened to include the current date: min of current and first day,
			// max of current and last day. Either bound stays 0 when that delivery day is null.
			long minDate = 0;
			if (deliveryBeginDay != null) {
				minDate = Math.min(calendar.getTimeInMillis(), deliveryBeginDay.getTime());

			}
			long l = 0;
			if (deliveryEndDay != null) {
				l = Math.max(calendar.getTimeInMillis(), deliveryEndDay.getTime());
			}
			// The maximum l is passed before minDate.
			MyDialogHelper.showDatePickerDialog(_activity, mDateSetListener, calendar, null, false, l, minDate);
		}

		// 提交交收
		private void submit() {
			// Checks run in order: lots first, then specification, each with its own message; only
			// then does a task start.
			if (!_makeDelivery.isDeliveryLotOk()) {
				String msg = _makeDelivery.getLotIsValidString();
				MyDialogHelper.showDialog(_activity, msg);
			} else if (!_makeDelivery.isDeliverySpecificationOk()) {
				MyDialogHelper.showDialog(_activity, getString(R.string.Physical_SpecificationIsIncorrect));
			} else {

				// A tap while any task is running, even an address fetch, cancels it and submits
				// nothing; a later tap then starts the submission.
				if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
					mTask.cancel(true);
					mTask = null;
				} else {
					mTask = new MakeDeliveryTask();
					mTask.task_type = MakeDeliveryTask.task_submitDelivery;
					mTask.setListener(mTaskListener);
					TaskParams params = new TaskParams();
					mTask.execute(params);
				}

			}

		}

		/**
		 * Shared by the address fetch and the submit, so at most one of them is tracked at a time.
		 */
		private MakeDeliveryTask mTask;

		private TaskListener mTaskListener = new TaskAdapter() {

			@Override
			public String getName() {
				return "MakeDelivery";
			}

			@Override
			public void onPreExecute(GenericTask task) {
				// The wait indicator runs from onPreExecute until onPostExecute or onStop cancels
				// it.
				TaskFeedback.getInstance(1, _activity).start(getString(R.string.str_please_wait));
			}

			@Override
			public void onProgressUpdate(GenericTask task, Object param) {
			}

			@Override
			public void onPostExecute(GenericTask task, TaskResult result) {
				TaskFeedback.getInstance(1, _activity).cancel();
				// Submit results and address results are told apart by the task's task_type.
				if (((MakeDeliveryTask) task).task_type == MakeDeliveryTask.task_submitDelivery) {

					if (result == TaskResult.OK) {
						// The message is filled with instrument description, total delivery weight
						// and required lots, in that order.
						String msg = String.format(_activity.getString(R.string.RunLog_DeliverySuccess),
						        _makeDelivery.getInstrument().Description, _makeDelivery.getSumDeliveryWeight(),
						        _makeDelivery.getRequireLot());

						AlertDialog.Builder builder = new AlertDialog.Builder(_activity);
						builder.setMessage(msg);
						builder.setNegativeButton(R.string.PlacingConfrimation_Confirm,
						        new DialogInterface.OnClickListener() {
							        @Override
							        public void onClick(DialogInterface dialog, int whichButton) {
								        // Confirming or cancelling the success dialog closes the
								        // fragment; if the host is not a MenuTraderActivity, the
								        // host activity is finished as well.
								        if (_activity instanceof MenuTraderActivity) {
									        dismiss();
								        } else {
									        dismiss();
									        _activity.finish();
								        }
							        }
						        });

						AlertDialog dialog = builder.create();
						dialog.setOnCancelListener(new OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								if (_activity instanceof MenuTraderActivity) {
									dismiss();
								} else {
									dismiss();
									_activity.finish();
								}

							}
						});
						dialog.show();
					} else {
						String msg = String.format(_activity.getString(R.string.RunLog_DeliveryFailed),
						        _makeDelivery.getInstrument().Description, _makeDelivery.getSumDeliveryWeight(),
						        _makeDelivery.getRequireLot());
						// getErrorCode is used as a string resource id and its text is appended in
						// brackets.
						if (_makeDelivery.getErrorCode() != null) {
							msg = msg + " (" + _activity.getString(_makeDelivery.getErrorCode()) + ")";
						}
						Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();

					}
				} else {
					if (result == TaskResult.OK) {
						// Addresses were stored in MakeDelivery by the task, so the spinner is
						// rebuilt from there.
						resetAddressSpinner();
					} else {
						Toast.makeText(_activity, R.string.Physical_FailedToGetDeliveryAddress, Toast.LENGTH_LONG)
						        .show();
					}
				}

			}
		};

		/**
		 * Runs the server call for either type on a background thread and reports OK or FAILED to
		 * mTaskListener.
		 */
		private class MakeDeliveryTask extends GenericTask {
			public static final int task_getAddress = 0;
			public static final int task_submitDelivery = 1;
			/**
			 * Defaults to task_submitDelivery, so a task whose type is never set submits.
			 */
			public int task_type = 1;

			@Override
			protected void onCancelled() {
				super.onCancelled();
			}

			@Override
			protected TaskResult _doInBackground(TaskParams... params) {
				try {
					// A submit counts as OK only when MakeDelivery reports the apply succeeded; an
					// address fetch is OK whenever no exception is thrown, and an empty result is
					// then handled in resetAddressSpinner.
					if (task_type == task_submitDelivery) {
						TraderApplication.getTrader().ApplyDelivery(_makeDelivery);

						return _makeDelivery.isApplySuccess() ? TaskResult.OK : TaskResult.FAILED;
					} else {
						TraderApplication.getTrader().GetDeliveryAddress(_makeDelivery);
					}
				} catch (ConnectionException e) {
					// A connection failure is logged at debug level, other exceptions at error
					// level; both end as FAILED.
					Log.d(TAG, e.getMessage(), e);
					return TaskResult.FAILED;
				} catch (Exception e) {
					Log.e(TAG, e.getMessage(), e);
					return TaskResult.FAILED;
				}
				return TaskResult.OK;
			}
		}

	}

}
