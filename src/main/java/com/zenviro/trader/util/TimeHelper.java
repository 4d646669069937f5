/*
 * Converts device time to server time by adding the customer setting's offset in milliseconds.
 * Dates are formatted and parsed with SimpleDateFormat under Locale.CHINA and the device's default
 * time zone. Day comparisons format both dates as zero-padded "yyyy-MM-dd" text, which sorts in
 * calendar order. getMilliSecondsOfDay finds a day's first or last millisecond by formatting down
 * to the day and parsing back, through getTimeString, getDate and getNowDate.
 */
package com.zenviro.trader.util;

import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.message.CustomerSetting;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeHelper {
	public static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";
	/**
	 * Gives 0 when no customer or setting is loaded, so server time then equals device time.
	 */
	private static long getServerTimeOffset(){
		long timeOfffset = 0;
		if (TraderApplication.getTrader().mTraderData.getCustomer() != null) {
			CustomerSetting customerSetting = TraderApplication.getTrader().mTraderData.getCustomer().getSetting();
			if (customerSetting != null) {
				timeOfffset = customerSetting.getTimeOffset();
			}
		}
		return timeOfffset;
	}
	
	
	/**
	 * 86,400,000 ms, which still fits the int arithmetic on the right.
	 */
	public static final long _milliseconds_day = 1000 * 60 * 60 * 24;

	public static Date getServerTimeInstance() {
		long localMili = new Date().getTime();
		long offsetMili = getServerTimeOffset();
		Date date = new Date(localMili + offsetMili);
		return date;
	}
	
	public static Date getLTimeInstance() {
		Date date = new Date();
		return date;
	}
	/**
	 * Unlike getServerTimeOffset, this reads getCustomer() without a null check, so a customer
	 * must be loaded; a null setting returns the date unchanged.
	 */
	public static Date setToSTime(Date date) {
		long localMili = date.getTime();

		CustomerSetting customerSetting = TraderApplication.getTrader().mTraderData.getCustomer().getSetting();
		if (customerSetting != null) {
			long offsetMili = customerSetting.getTimeOffset();
			date = new Date(localMili + offsetMili);
		}
		return date;
	}
	
	public static int compDateDay(Date date1, Date date2){
		// Stays -1, the same as "earlier", if formatting either date throws.
		int result = -1;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		
		try {
			String newDate1 = dateFormat.format(date1);
			String newDate2 = dateFormat.format(date2);
			result = newDate1.compareTo(newDate2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public static boolean compDateDayEqual(Date date1, Date date2){
		// Stays false if formatting either date throws.
		boolean isEqual = false;
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd",Locale.CHINA);
		
		try {
			String newDate1 = dateFormat.format(date1);
			String newDate2 = dateFormat.format(date2);
			isEqual = newDate1.equals(newDate2);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isEqual;
	}
	
	public static String getServerTimeNowString(String pattern) {

		return getTimeString(getServerTimeInstance(), pattern);
	}
	
	public static String getTimeString(Date date) {
		SimpleDateFormat formatter = new SimpleDateFormat(DATE_PATTERN, Locale.CHINA);
		return formatter.format(date);
	}
	public static String getTimeString(Date date, String pattern) {
		SimpleDateFormat formatter = new SimpleDateFormat(pattern, Locale.CHINA);
		return formatter.format(date);
	}
	
	
	public  static Date getDate(String pattern,String datetimeStr){
		Date _result=null;
		// Returns null when the text does not match the pattern.
		SimpleDateFormat  _formatter = new SimpleDateFormat( pattern, Locale.CHINA);
		try {
			_result = _formatter.parse(datetimeStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return _result;
	}
	
	
	/**
	 * Adds calendar days, so across a daylight-saving change the local clock time stays the same.
	 */
	public static Date getNowDate(Date oldDate,long dayOffSet)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(oldDate);
		// The day offset is narrowed to int before adding.
		calendar.add(Calendar.DAY_OF_MONTH, (int) dayOffSet);
		return calendar.getTime();
	}
	
	/*
	 * @parm dayTime
	 * @parm flag Start=0,End=1.
	 */
	public static long getMilliSecondsOfDay(final Date dayTime,final int flag){
		long _startMilliSeconds=dayTime.getTime();
				// Flag 0 gives local midnight, flag 1 the day's last millisecond, and any other
				// flag the date's own time.
				switch(flag)
				{
				case 0: 
					// Formatting then parsing drops the time of day, so 14:30:15.250 becomes
					// 00:00:00.000 of the same day.
					Date startDate =  getDate("yyyy-MM-dd", getTimeString(dayTime, "yyyy-MM-dd"));
                    _startMilliSeconds = startDate.getTime();
					break;
				case 1: 
					// Moves to the next calendar day, truncates to midnight, then subtracts 1 ms.
					Date endDate = getDate("yyyy-MM-dd", getTimeString(getNowDate(dayTime, 1L),"yyyy-MM-dd"));
                    _startMilliSeconds =  endDate.getTime()-1;  //one millisecond before the next day's start.
					break;	
					default:
					    _startMilliSeconds = dayTime.getTime();
					    break;
				}
		return _startMilliSeconds;
	}
}
