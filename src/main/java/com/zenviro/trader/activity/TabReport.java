/*
 * Builds the report-request form, either as a dialog or as an embedded fragment, where the user
 * picks a report type, a day, week or month period and a From/To date range, then opens the report
 * page. Both fragment classes inflate a layout and hand it to a ReportController, which wires the
 * button bars and date buttons and keeps two calendars seeded from server time. Every date change
 * runs through updateWidget, which reshapes the To date to fit the period type, keeps it from
 * passing the current server day and refreshes the button labels. Submitting builds a report URL
 * with query parameters, opens it through TabReportShowActivity, saves a log entry and closes the
 * dialog when there is one.
 */
package com.zenviro.trader.activity;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderLog;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.Account;
import com.zenviro.trader.message.LogInfo;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TimeHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyButtonBar;
import com.zenviro.trader.widget.MyDialogHelper;

import java.util.Calendar;

public class TabReport {
	
	static final String REPORT_URL = "%1$sReport/ReportViewer.aspx";
	static final String DATE_PATTERN = "yyyy-MM-dd";
	
	/**
	 * Shows the dialog form of the screen under the fragment tag "ReportFragment".
	 */
	public static void showDialog(FragmentActivity fragActivity, Object data) {
		ReportDialogFragment newFragment = ReportDialogFragment.newInstance();
		newFragment.show(fragActivity.getSupportFragmentManager(), "ReportFragment");
	}
	
	/**
	 * Dialog host for the form; it passes itself to the controller so that a successful submit
	 * dismisses it.
	 */
	public static class ReportDialogFragment extends BaseDialogFragment {

		public static ReportDialogFragment newInstance() {
			ReportDialogFragment f = new ReportDialogFragment();
	        return f;
	    }
		
		public ReportController mController;
		public FragmentActivity _activity;
		public View _view;
		
	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Keeps the host activity for the controller, which uses it for string lookups, the
	        // date picker and showing the report dialog.
	        _activity = getActivity();
	    }


	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	    	_view = inflater.inflate(R.layout.fragment_report, container, false);
	    	// The controller is built before InitWidet, since InitWidet looks up buttons through
	    	// the view given to the constructor.
	    	mController = new ReportController(_activity, _view, this);
	    	mController.InitWidet(_view);
	        return _view;
	    }
	    
	    @Override
	    public void onActivityCreated(Bundle savedInstanceState) {
	        super.onActivityCreated(savedInstanceState);
	    }
	    
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	        Dialog dialog = super.onCreateDialog(savedInstanceState);
	        // Tapping outside the dialog cancels it without requesting a report.
	        dialog.setCanceledOnTouchOutside(true);
	        dialog.setTitle(R.string.Report_Statement);
	        return dialog;
	    }
	}

    
    /**
     * Embedded form of the screen: same controller, but with no dialog fragment, so submitting
     * leaves this form on screen.
     */
    public static class ReportFragment extends Fragment {

        public static ReportFragment newInstance() {
            ReportFragment f = new ReportFragment();
            return f;
        }
        
        public ReportController mController;
		public FragmentActivity _activity;
		public View _view;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			_activity = getActivity();
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// Picks the layout by style; for the non-default style InitWidet also gives
			// layout_tabcontent a tab background.
			_view = inflater.inflate(TraderSetting.IsDefaultStyle() ? R.layout.fragment_report : R.layout.fragment_report_style1, container, false);
			mController = new ReportController(_activity, _view, null);
			mController.InitWidet(_view);
			return _view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
		}
    }	
    
	/**
	 * Holds the form state: report type position, period type, the From/To calendars and which
	 * date button was pressed last.
	 */
	static class ReportController {

		FragmentActivity _activity;
		View _view;
		DialogFragment _dialgFragment;
		Account _account;

		ReportController(FragmentActivity fragActivity, View view, DialogFragment dialgFragment) {
			_activity = fragActivity;
			_view = view;
			_dialgFragment = dialgFragment;
			// The account is read once here; showReport locks on this same object while it reads
			// the account settings.
			_account = TraderApplication.getTrader().mTraderData.getAccount();
		}

		/**
		 * Applies theme backgrounds, wires both button bars, the date buttons and submit, then
		 * seeds both calendars with server time and refreshes the labels. Runs once after the
		 * constructor, before any click handler can fire.
		 */
		void InitWidet(View container) {
			ViewHelper.setViewBgDrawable(container, MyTheme.getLightBgDrawable());
			ViewHelper.setViewBgDrawable(container.findViewById(R.id.layout1), MyTheme.getContentBarDrawable());
			ViewHelper.setViewBgDrawable(container.findViewById(R.id.layout2), MyTheme.getContentBarDrawable());
			if (!TraderSetting.IsDefaultStyle()) {
				ViewHelper.setViewBgDrawable(container.findViewById(R.id.layout_tabcontent),
						MyTheme.getTabContentBGDrawable());
			}

			mBtnForm = (Button) _view.findViewById(R.id.btn_set1);
			mBtnForm.setOnClickListener(mTimeSetClickListener);
			mBtnTo = (Button) _view.findViewById(R.id.btn_set2);
			mBtnTo.setOnClickListener(mTimeSetClickListener);

			MyButtonBar buttonBarReportType = (MyButtonBar) _view.findViewById(R.id.MyButtonBar_bar1);
			// The delivery choice is shown only for accounts that hold physical instruments.
			if (_account.hasInstruemnt(TraderEnums.InstrumentCategory.Physical))
				buttonBarReportType.findViewById(R.id.button_delivery).setVisibility(View.VISIBLE);
			else
				buttonBarReportType.findViewById(R.id.button_delivery).setVisibility(View.GONE);
			buttonBarReportType.setMyButtonBar(0); // 默认选中
			buttonBarReportType.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {

				@Override
				public void onClick(int position) {
					// The position is used directly as the index into Report_Type and
					// Report_TypeNameId.
					mReportType = position;
				}
			});
			MyButtonBar buttonBarTimeType = (MyButtonBar) _view.findViewById(R.id.MyButtonBar_bar2);
			buttonBarTimeType.setMyButtonBar(0); // 默认选中
			buttonBarTimeType.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {

				@Override
				public void onClick(int position) {
					mTimeType = position;
					// Changing period type first recomputes To from From, then updateWidget
					// applies the clamps and writes the labels.
					resetToCalendar();
					updateWidget();
				}
			});

			Button btSubmit = (Button) _view.findViewById(R.id.button_submit);
			ViewHelper.setViewBgDrawable(btSubmit, MyTheme.getHighLightBtnDrawable());
			btSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showReport();
				}
			});

			// Both calendars start on the same server-time instant; Monday as first day makes
			// WEEK_OF_YEAR in updateWidget count Monday-to-Sunday weeks.
			java.util.Date dateInstance = TimeHelper.getServerTimeInstance();
			mFromCalendar.setTime(dateInstance);
			mFromCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			mToCalendar.setTime(dateInstance);
			mToCalendar.setFirstDayOfWeek(Calendar.MONDAY);
			updateWidget();
		}

		/**
		 * Period type from the second button bar; the three constants below match its positions 0,
		 * 1 and 2.
		 */
		int mTimeType = 0;
		final int TYPE_DAY = 0;
		final int TYPE_WEEK = 1;
		final int TYPE_MONTH = 2;

		int mReportType = 0;
		/**
		 * Parallel arrays indexed by mReportType: the reportType query value and the title string
		 * for the same choice.
		 */
		final String[] Report_Type = { "Statement", "Ledger", "PhysicalLedger" };
		final int[] Report_TypeNameId = { R.string.Statement, R.string.Report_Ledger, R.string.Report_PhysicalLedger };

		final Calendar mFromCalendar = Calendar.getInstance();
		final Calendar mToCalendar = Calendar.getInstance();

		// 按时间类型把结束日期设为当天、周末或月末
		void resetToCalendar() {
			// Each branch first copies From into To, so To keeps From's time of day and only the
			// day moves.
			if (mTimeType == TYPE_DAY) {
				mToCalendar.setTimeInMillis(mFromCalendar.getTimeInMillis());
			} else if (mTimeType == TYPE_WEEK) {
				mToCalendar.setTimeInMillis(mFromCalendar.getTimeInMillis());
				// DAY_OF_WEEK runs Sunday 1 to Saturday 7, so Wednesday (4) gives 4, Monday (2)
				// gives 6 and Sunday (1) gives 0; To lands on the Sunday that ends the
				// Monday-first week.
				int addValue = (8 - mToCalendar.get(Calendar.DAY_OF_WEEK)) % 7;
				mToCalendar.add(Calendar.DATE, addValue);
			} else {
				mToCalendar.setTimeInMillis(mFromCalendar.getTimeInMillis());
				// From on the 10th of a 30-day month gives 30 - 10 = 20, so To becomes the 30th.
				int addValue = mToCalendar.getActualMaximum(Calendar.DATE) - mToCalendar.get(Calendar.DATE);
				mToCalendar.add(Calendar.DATE, addValue);
			}
		}
		Button mBtnForm;
		Button mBtnTo;

		/**
		 * Called after every change to period type or dates; it may move To but never moves From.
		 */
		void updateWidget() {
			// In day mode To always mirrors From, so its button is disabled.
			mBtnTo.setEnabled(mTimeType != TYPE_DAY);
			if (mTimeType == TYPE_DAY || mFromCalendar.after(mToCalendar)) {
				resetToCalendar();
			} else// 按周或按月
			{
				if (mTimeType == TYPE_WEEK) {
					// In week mode To is kept only if it has From's week number and is less than
					// seven days later; otherwise it snaps to that week's Sunday.
					if (mFromCalendar.get(Calendar.WEEK_OF_YEAR) != mToCalendar.get(Calendar.WEEK_OF_YEAR)
							|| mToCalendar.getTimeInMillis() - mFromCalendar.getTimeInMillis() >= 7L * 24 * 60 * 60 * 1000)
						resetToCalendar();
				} else {
					// Month mode keeps To only if it shares From's month and year; otherwise it
					// snaps to that month's last day.
					if (mFromCalendar.get(Calendar.MONTH) != mToCalendar.get(Calendar.MONTH)
							|| mFromCalendar.get(Calendar.YEAR) != mToCalendar.get(Calendar.YEAR)) {
						resetToCalendar();
					}
				}
			}

			java.util.Date dateSet = new java.util.Date();
			dateSet.setTime(mToCalendar.getTimeInMillis());
			java.util.Date dateNow = TimeHelper.getServerTimeInstance();
			// A To on a later day than the server's current day is pulled back to now; a later
			// time on the same day is kept.
			if (!TimeHelper.compDateDayEqual(dateSet,dateNow))//是否是同一天
			{
				if (dateSet.after(dateNow)) {
					dateSet = dateNow;
					mToCalendar.setTime(dateNow);
				}
			}
			
			// mIsFrom starts true, so this lower bound on To applies only once the To button was
			// the last one pressed.
			if (!mIsFrom) {
				java.util.Date dateFrom = new java.util.Date();
				dateFrom.setTime(mFromCalendar.getTimeInMillis());
				if (dateSet.before(dateFrom)) {
					dateSet = dateFrom;
					mToCalendar.setTime(dateFrom);
				}
			}

			// The labels are written last, from the calendars after every adjustment above.
			dateSet.setTime(mFromCalendar.getTimeInMillis());
			mBtnForm.setText(TraderFunc.getTime(dateSet, DATE_PATTERN));
			dateSet.setTime(mToCalendar.getTimeInMillis());
			mBtnTo.setText(TraderFunc.getTime(dateSet, DATE_PATTERN));
		}

		/**
		 * Builds and opens the report URL for the current form state; any exception is logged with
		 * whatever URL was built so far, and the dialog then stays open.
		 */
		private void showReport() {
			String report_url = null;
			try {
				synchronized (_account) {
					// An empty account URL, or one still holding a "{0}" placeholder, falls back
					// to the path setting's formatted URL, unless that setting's URL is also
					// empty, in which case the account value is used as it is.
					if (MyStringHelper.isNullOrEmpty(_account.Settings.getReportUrl()) 
							|| _account.Settings.getReportUrl().contains("{0}")) {
						if (!TraderFunc.StringIsNullOrEmpty(TraderSetting.getPathSetting().getReportUrl())) {
							report_url = TraderSetting.getPathSetting().getFormatReportUrl();
						} else {
							report_url = _account.Settings.getReportUrl();
						}
					} else {
						report_url = _account.Settings.getReportUrl();
					}

					// Appends the query: both dates as yyyy-MM-dd, the language string and the
					// Report_Type name for the selected position, for example "Statement" for
					// position 0, plus account, user and company path.
					report_url += String.format("?accountId=%1$s&tradeDayBegin=%2$s&tradeDayEnd=%3$s&language=%4$s&reportType=%5$s&userId=%6$s&companyPath=%7$s",
									_account.Id,
									getDateSetString(true),
									getDateSetString(false),
									TraderApplication.getTrader().getLanguageString(),
									Report_Type[mReportType],
									_account.UserId,
									_account.getSettings().getCompanyPath());
					
				}
				String title = _activity.getString(Report_TypeNameId[mReportType]); 

				Log.d("report_url", report_url);
				// The report viewer opens before logging, so a logging failure cannot stop the
				// report from showing.
				TabReportShowActivity.showDialog(_activity, title, report_url);

				// Log-saving errors are caught here so that the form dialog is still dismissed
				// after the report opens.
				try {
					// Positions 0 and 1 map to Statement and Ledger; any other position maps to
					// PhysicalLedger.
					LogInfo.LogCode code = (mReportType == 0 ? LogInfo.LogCode.Statement : (mReportType == 1 ? LogInfo.LogCode.Ledger
							: LogInfo.LogCode.PhysicalLedger));
					String dateFrom = getDateSetString(true);
					String dateTO = getDateSetString(false);
					String description = code.toString()
							+ String.format(": %1$s=%2$s, %3$s=%4$s ",
									_activity.getString(R.string.Account), TraderApplication.getTrader().mTraderData
											.getAccount().Name, _activity.getString(R.string.Date), dateFrom);

					// The description ends with the To string and the end date only for a range of
					// several days; for a single day only the start date is written.
					if (!dateFrom.equals(dateTO)) {
						description += _activity.getString(R.string.To) + dateTO;
					}
					LogInfo loginfo = new LogInfo(code, description);
					TraderApplication.getTrader().SaveLog(loginfo);
				} catch (Exception e) {
					Log.e("TabReport", report_url, e);
				}
				if (_dialgFragment != null) {
					_dialgFragment.dismiss();
				}
			} catch (Exception e) {
				TraderLog.e("TabReport", report_url,e);
			}
		}

		/**
		 * Formats either calendar with DATE_PATTERN; true selects From.
		 */
		private String getDateSetString(boolean isForm) {
			java.util.Date dateSet = new java.util.Date();
			dateSet.setTime(isForm ? mFromCalendar.getTimeInMillis() : mToCalendar.getTimeInMillis());
			return TraderFunc.getTime(dateSet, DATE_PATTERN);
		}

		/**
		 * Records which date button opened the picker; updateWidget and the date listener both
		 * read it.
		 */
		boolean mIsFrom = true;
		private View.OnClickListener mTimeSetClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Compares view ids to tell the From button from the To button, since both share
				// this listener.
				mIsFrom = (v.getId() == mBtnForm.getId());
				Calendar calendar = (mIsFrom ? mFromCalendar : mToCalendar);
				MyDialogHelper.showDatePickerDialog(_activity, mDateSetListener, calendar, null);
			}
		};
		private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				java.util.Date dateSet = new java.util.Date();
				Calendar calendar;
				if (mIsFrom)
					calendar = mFromCalendar;
				else
					calendar = mToCalendar;

				// Only year, month and day change; the calendar keeps its existing time of day.
				calendar.set(year, monthOfYear, dayOfMonth);
				dateSet.setTime(calendar.getTimeInMillis());

				java.util.Date dateNow = TimeHelper.getServerTimeInstance();
				// Same clamps as updateWidget: a later day than server now becomes now, and a To
				// before From becomes From.
				if (!TimeHelper.compDateDayEqual(dateSet, dateNow))//是否是同一天
				{
					if (dateSet.after(dateNow)) {
						dateSet = dateNow;
					}
				}

				if (!mIsFrom) {
					java.util.Date dateFrom = new java.util.Date();
					dateFrom.setTime(mFromCalendar.getTimeInMillis());
					if (dateSet.before(dateFrom)) {
						dateSet = dateFrom;
					}
				}
				calendar.setTime(dateSet);
				// updateWidget then fits To to the period type; in week mode, picking a Thursday
				// as From moves To to that week's Sunday, or to now if that Sunday is still ahead.
				updateWidget();
			}
		};
	}


}
