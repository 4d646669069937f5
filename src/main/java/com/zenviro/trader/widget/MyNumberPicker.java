/*
 * Builds a quantity picker from three NumberPickers for tens, units and decimals, and wraps it in
 * an AlertDialog. getViewInstance sizes and hides the pickers from a ValueLimit. getValue combines
 * their digits into a BigDecimal, and setValue splits a BigDecimal back across them. Pass the same
 * ValueLimit to getViewInstance and getValue, so the decimal places match.
 */
package com.zenviro.trader.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.third.simonvt.NumberPicker;

import java.math.BigDecimal;

public class MyNumberPicker extends LinearLayout {
	private MyNumberPickListener mListener = null;

	public interface MyNumberPickListener {
		void onOkClick(BigDecimal value);
		void onCancelClick();
	}

	public MyNumberPicker(Context context) {
		super(context);
	}

	public MyNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static View getViewInstance(Context context, ValueLimit setting) {
		LayoutInflater factory = LayoutInflater.from(context);
		View npContainer = factory.inflate(R.layout.mynumberpicker, null);
		// 1.获取NumberPicker
		NumberPicker[] nPks = { (NumberPicker) npContainer.findViewById(R.id.numberpicker_number1),
								(NumberPicker) npContainer.findViewById(R.id.numberpicker_number2),
								(NumberPicker) npContainer.findViewById(R.id.numberpicker_number3) };
		TextView tvs = (TextView) npContainer.findViewById(R.id.numberpicker_point); //小数点显示标志
		// With two or more integer digits, the tens picker's max is the limit divided by 10: a
		// limit of 25 gives 0-2 on tens and 0-9 on units. Otherwise tens is hidden and units runs
		// up to the whole limit.
		if(2 <= setting.getShowInterLen()) {
			nPks[0].setVisibility(View.VISIBLE);
			nPks[0].setMaxValue(setting.maxDecimalValue.intValue()/10);
			nPks[1].setVisibility(View.VISIBLE);
			nPks[1].setMaxValue(9);
		} else {
			nPks[0].setVisibility(View.GONE);
			nPks[1].setVisibility(View.VISIBLE);
			nPks[1].setMaxValue(setting.maxDecimalValue.intValue());
		}
		// d decimal places allow 0 to 10^d - 1 on the decimal picker, so d = 2 gives 0-99. With no
		// decimal places the point label is hidden.
		if(0 < setting.getShowDecimalLen()) {
			tvs.setVisibility(View.VISIBLE);
			nPks[2].setVisibility(View.VISIBLE);
			nPks[2].setMaxValue((int)Math.pow(10, setting.getShowDecimalLen())-1);
		} else {
			tvs.setVisibility(View.GONE);
		}
		
		// 2.绑定控件
		TextView tv = (TextView) npContainer.findViewById(R.id.numberpicker_textView1);
		// The label reads the quantity string, then ":0-" and the limit.
		tv.setText(context.getText(R.string.PendingItem_Quantity)+":0-" + setting.maxDecimalValue.toString());
		Button btn = (Button) npContainer.findViewById(R.id.numberpicker_button1);
		btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
		});

		return npContainer;
	}
	
	//计算本次设定的值：一位数和两位数的数字+小数位
	public static BigDecimal getValue(View myNumber, ValueLimit setting) {
		BigDecimal value;
		if(null != myNumber) {
			NumberPicker[] nPks = {(NumberPicker) myNumber.findViewById(R.id.numberpicker_number1), 
								   (NumberPicker) myNumber.findViewById(R.id.numberpicker_number2),
									(NumberPicker) myNumber.findViewById(R.id.numberpicker_number3)};
			int intPart = nPks[0].getValue() * 10 + nPks[1].getValue();
			// Tens 1, units 2 and decimal 5 with two places give 12 + 0.05. setScale then rounds
			// the double's binary error back to 12.05.
			double decimalPart = nPks[2].getValue()/ Math.pow(10, setting.getShowDecimalLen());
			value = new BigDecimal(intPart+decimalPart).setScale(setting.getShowDecimalLen(), BigDecimal.ROUND_HALF_UP);
		} else {
			// A null view yields 0.
			value = new BigDecimal(0);
		}
		return value;
	}
	
	//把值拆分显示到各个NumberPicker：十位、个位、小数位
	public static void setValue(View myNumber, BigDecimal value) {
		if(null != myNumber) {
			NumberPicker[] nPks = {(NumberPicker) myNumber.findViewById(R.id.numberpicker_number1), 
									   (NumberPicker) myNumber.findViewById(R.id.numberpicker_number2),
										(NumberPicker) myNumber.findViewById(R.id.numberpicker_number3)};
			// intValue truncates. The text after the point is scaled to the decimal picker's digits, so 12.05 sets
			// tens 1, units 2 and decimal 5 when the decimal picker holds two digits.
			int intPart = value.intValue();
			int maxDecimal = nPks[2].getMaxValue();
			// The digit count is the length of the decimal picker's max, so max 99 gives 2 and max
			// 0 gives 0.
			int decimalDigits = maxDecimal > 0 ? String.valueOf(maxDecimal).length() : 0;
			String text = value.toString();
			int decimalValue = 0;
			int pointIndex = text.indexOf('.');
			if(- 1 < pointIndex) {
				decimalValue = new BigDecimal("0" + text.substring(pointIndex)).movePointRight(decimalDigits).intValue();
			}
			nPks[0].setValue(intPart/10);
			nPks[1].setValue(intPart%10);
			nPks[2].setValue(decimalValue);
		}
	}
	
	//外壳
	public static AlertDialog getDialogInstance(Context context, final ValueLimit setting, final MyNumberPickListener listener){
		// OK reads the pickers through getValue with the same setting. With a null listener,
		// neither button calls back.
		final View npContainer = getViewInstance(context, setting);
		return new AlertDialog.Builder(context).setTitle(R.string.Instruction_Lot)
				.setView(npContainer)
				.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						if (listener != null) {
							BigDecimal Value = getValue(npContainer, setting);
							listener.onOkClick(Value);
						}
					}
				})
				.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog,int whichButton) {
						if (listener != null) {
							listener.onCancelClick();
						}
					}
				}).create();
	}
}
