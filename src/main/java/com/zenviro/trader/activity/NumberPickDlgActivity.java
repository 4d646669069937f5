/*
 * Shows a dialog of digit wheels for entering a decimal number, set up from the NumberInputData
 * held in the shared trader data. onCreate picks one of two paths. If that data is missing or
 * already used, a fixed six-wheel layout returns nothing. Otherwise the data is marked used and
 * integer and decimal wheels are built to match its ValueLimit. Each wheel change rebuilds the
 * value and recolours the range notice, while confirm checks the range, snaps to the step and
 * passes the result to the data's listener before finishing; onDestroy ends the picker flow in the
 * shared data.
 */
package com.zenviro.trader.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.NumberInputData;
import com.zenviro.trader.third.simonvt.NumberPicker;
import com.zenviro.trader.widget.ValueLimit;

import java.math.BigDecimal;

@SuppressLint("NewApi")
public class NumberPickDlgActivity extends Activity {
	public final static int REQUEST_CODE = 0x0101;
	/**
	 * Set only on the configured path of onCreate; the clear, confirm, validation and notice code
	 * all read it.
	 */
	private NumberInputData mNumData = null;
	private NumberPicker[] mIntNps = null;
	private NumberPicker[] mDecNps = null;
	private TextView mTextView;
	/**
	 * Set by the clear button and reset by any wheel change; while true, confirm reports null
	 * instead of the wheel value.
	 */
	private boolean mIsCleared = false;
	/**
	 * Set when confirm rejects a value and starts the blink animation; reset on the next
	 * out-of-range wheel change.
	 */
	private boolean mIsTextAlpha = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		NumberInputData nData = TraderApplication.getTrader().mTraderData.getNumberInputData();
		// Marking the data used means a later instance that finds the same data falls back to the
		// fixed layout instead of reusing it.
		if (nData == null || nData.isUsed()) {
			setContentView(R.layout.activity_dialog_numberpicker);
			InitWidget();
		} else {
			// Must be assigned before InitWidget runs, because that method reads mNumData directly
			// for the clear button and the range notice, not only its parameter.
			this.mNumData = nData;
			nData.setUsed(true);
			setContentView(
					TraderSetting.IsDefaultStyle() ? R.layout.activity_dialog_numberpicker : R.layout.activity_dialog_numberpicker_style1);
			InitWidget(this.mNumData);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// 结束Number Picker 的流程。 (释放缓存数据)
		TraderApplication.getTrader().mTraderData.finishNumberPicker();
	}
	
	@SuppressWarnings("deprecation")
	private void InitWidget(final NumberInputData nData) {
		Object title = nData.getTitle();
		if (title != null) {
			if (title instanceof Integer) {
				setTitle((Integer) title);
			} else {
				setTitle((String) title);
			}
		} else {
			setTitle(R.string.PendingItem_Quantity);
		}
		int ids[] = {
				R.id.numberPicker0, R.id.numberPicker1
				, R.id.numberPicker2, R.id.numberPicker3
				,R.id.numberPicker4, R.id.numberPicker5};
		int idsDec[] = {
				R.id.numberPicker10, R.id.numberPicker11
				, R.id.numberPicker12, R.id.numberPicker13
				,R.id.numberPicker14, R.id.numberPicker15};
		
		// 正式的Number Picker 的控件
		// 设置数值变化的监听
		NumberPicker.OnValueChangeListener onValueChangedListener = new NumberPicker.OnValueChangeListener() {
			public void onValueChange(NumberPicker picker, int oldVal,
					int newVal) {
				onNumberChangeListener();
			}
		};
		
		// 设置整数位数
		mIntNps = new NumberPicker[nData.getValueLimit().getShowInterLen()];
		// Only the first getShowInterLen() ids are used, so that length must not exceed six; index
		// 0 is the most significant digit and each wheel holds one digit from 0 to 9.
		for (int i = 0; i < mIntNps.length; ++i) {
			mIntNps[i] = (NumberPicker) findViewById(ids[i]);
			mIntNps[i].setMaxValue(9);
			mIntNps[i].setMinValue(0);
			mIntNps[i].setFocusable(true);
			mIntNps[i].setFocusableInTouchMode(true);
			mIntNps[i].setVisibility(View.VISIBLE);
			mIntNps[i].setOnValueChangedListener(onValueChangedListener);
		}
		
		// 设置小数位数
		if (nData.getValueLimit().getShowDecimalLen() > 0) {
			findViewById(R.id.numberpicker_point).setVisibility(View.VISIBLE);
			mDecNps = new NumberPicker[nData.getValueLimit().getShowDecimalLen()];
			for (int i = 0; i < mDecNps.length; ++i) {
				mDecNps[i] = (NumberPicker) findViewById(idsDec[i]);
				mDecNps[i].setMaxValue(9);
				mDecNps[i].setMinValue(0);
				mDecNps[i].setFocusable(true);
				mDecNps[i].setFocusableInTouchMode(true);
				mDecNps[i].setVisibility(View.VISIBLE);
				mDecNps[i].setOnValueChangedListener(onValueChangedListener);
			}
		}
		
		// 是否需要对精度做判断处理
		if (nData.getValueLimit().getastNumeralStep() != 1) {
			NumberPicker picker = null;
			if (nData.getValueLimit().getShowDecimalLen() > 0) {
				picker = mDecNps[nData.getValueLimit().getShowDecimalLen() - 1];
			} else if (nData.getValueLimit().getShowInterLen() > 0){
				picker = mIntNps[nData.getValueLimit().getShowInterLen() - 1];
			}
			// 如果真的需要对精度进行判断。
			if (picker != null) {
				if (nData.getValueLimit().getastNumeralStep() % 10 == 0) {
					picker.setMaxValue(0);
				} else if (nData.getValueLimit().getastNumeralStep() % 5 == 0) {
					picker.setMaxValue(5);
					picker.setStepValue(5);
				} else if (nData.getValueLimit().getastNumeralStep() % 2 == 0) {
					picker.setMaxValue(8);
					picker.setStepValue(2);
				}
			}
		}
		
		// 设置初始值
		setNumberValue(nData.getValueLimit().setValue);
		
		final Button btnClear = (Button) findViewById(R.id.button_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBtnClearClick();
			}
		});
		
		// The clear button exists in the layout but is hidden when clearing is not allowed for
		// this input.
		if (!mNumData.isClearEnable()) {
			btnClear.setVisibility(View.GONE);
		}
		
		Button btnConfirm = (Button) findViewById(R.id.button_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// 确认的时候，判断数值是否符合要求
				onBtnConfirmClick();
			}
		});
		
		Button btnCancel = (Button) findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NumberPickDlgActivity.this.finish();
			}
		});
		

		// 设置最大的显示范围
		TextView tv = (TextView) findViewById(R.id.text_label);
		// The minimum is included in the notice only when it is above zero; otherwise only the
		// maximum is shown.
		if (mNumData.getValueLimit().minDecimalValue.compareTo(BigDecimal.ZERO) > 0) {
			tv.setText(String.format(getString(R.string.numberEditor_Notice), mNumData.getValueLimit().maxDecimalValue.toString(), mNumData.getValueLimit().minDecimalValue.toString()));
		} else {
			tv.setText(String.format(getString(R.string.numberEditor_MaxNotice), mNumData.getValueLimit().maxDecimalValue.toString()));
		}
		tv.setVisibility(View.VISIBLE);
		mTextView = tv;
	}
	
	@SuppressWarnings("deprecation")
	@Deprecated
	private void InitWidget() {
		setTitle(R.string.PendingItem_Quantity);
		
		// 正式的Number Picker 的控件
		int ids[] = {
				R.id.numberPicker0, R.id.numberPicker1
				, R.id.numberPicker2, R.id.numberPicker3, R.id.numberPicker4, R.id.numberPicker5};
		for (int i = 0; i < ids.length; ++i) {
			NumberPicker np = (NumberPicker) findViewById(ids[i]);
			np.setMaxValue(9); // max value 9
			np.setMinValue(0); // min value 0
			np.setFocusable(true);
			np.setFocusableInTouchMode(true);
		}
		
		final Button btnClear = (Button) findViewById(R.id.button_clear);
		btnClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				int ids[] = {
						R.id.numberPicker0, R.id.numberPicker1
						, R.id.numberPicker2, R.id.numberPicker3, R.id.numberPicker4, R.id.numberPicker5};
				for (int i = 0; i < ids.length; ++i) {
					NumberPicker np = (NumberPicker) findViewById(ids[i]);
					np.setValue(0);
				}
			}
		});
		Button btnConfirm = (Button) findViewById(R.id.button_confirm);
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NumberPickDlgActivity.this.finish();
			}
		});
		Button btnCancel = (Button) findViewById(R.id.button_cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				NumberPickDlgActivity.this.finish();
				TraderApplication.getTrader().mTraderData.finishNumberPicker();
			}
		});
	}
	
	/**
	 * Appends each digit after a leading "0" so the string parses even with no integer wheels. For
	 * example, wheels 0,1,2 and decimals 5,0 give "0012.50", which becomes 12.50 with a scale
	 * equal to the decimal wheel count.
	 */
	private BigDecimal getNumberValue() {
		// 整数部分的值   
		String value = "0";
		for (int i = 0; i < mIntNps.length; ++i) {
			value += mIntNps[i].getValue();
		}
		// 小数部分的值
		if (mDecNps != null && mDecNps.length > 0 ) {
			value += ".";
			for (int i = 0; i < mDecNps.length; ++i) {
				value += mDecNps[i].getValue();
			}
		}
		
		BigDecimal ret = new BigDecimal(value);
		return ret;
	}

	/**
	 * Fills the integer wheels from right to left using the truncated integer part, and drops
	 * digits beyond the wheel count, so 1234 on three wheels shows 234. Decimal digits are read
	 * left to right from the text after the point. Reading stops at the first non-digit character
	 * or when the wheels run out, and a scale of 0 leaves the decimal wheels unchanged.
	 */
	private void setNumberValue(BigDecimal value) {
		// 设置整数部分的值
		int intValue = value.intValue();
		for (int i = mIntNps.length - 1; i >= 0; --i) {
			int temp = intValue % 10;
			intValue = intValue / 10;
			mIntNps[i].setValue(temp);
		}
		if (value.scale() > 0) {
			String strValue = value.toString();
			int start = strValue.indexOf(".");
			String subString = strValue.substring(start + 1);
			for(int i = 0; mDecNps != null && i < mDecNps.length && i < subString.length(); ++i) {
				int temp = subString.charAt(i) - '0';
				if (temp > 9 || temp < 0) {
					break;
				}
				mDecNps[i].setValue(temp);
			}
		}
	}
	
	/**
	 * Both bounds are inclusive, so a value equal to the minimum or the maximum is accepted.
	 */
	private boolean isValueEffective(BigDecimal value) {
		// 检测最大最小值
		return value.compareTo(mNumData.getValueLimit().maxDecimalValue) <= 0 && value.compareTo(mNumData.getValueLimit().minDecimalValue) >= 0;

	}
	
	/**
	 * A null value or limit passes the value through unchanged; otherwise the ValueLimit does the
	 * snapping to its step.
	 */
	private BigDecimal getEffectiveStepValue(BigDecimal value, ValueLimit setting) {
		return (value == null) || (setting == null) ? value : setting.getEffectiveStepValue(value);
	}
	
	private void onNumberChangeListener() {
		// 恢复清除状态
		if (mIsCleared) {
			mIsCleared = false;
		}
		BigDecimal value = getNumberValue();
			// 是否有效值
		if (!isValueEffective(value)) {
			// 错误的值
			if (mIsTextAlpha) {
				mIsTextAlpha = false;
			}
			// Red marks an out-of-range value while the user scrolls, and white marks a valid one;
			// the notice is shown again in both cases because clearing may have hidden it.
			mTextView.setTextColor(Color.RED);
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setTextColor(Color.WHITE);
			mTextView.setVisibility(View.VISIBLE);
		}
	}
	
	private void onBtnClearClick() {
		for (int i = 0; mIntNps != null && i < mIntNps.length; ++i) {
			mIntNps[i].setValue(0);
		}
		for (int i = 0; mDecNps != null && i < mDecNps.length; ++i) {
			mDecNps[i].setValue(0);
		}
		// The notice stays hidden until the next wheel change makes onNumberChangeListener show it
		// again.
		mTextView.setVisibility(View.INVISIBLE);
		mIsCleared = true;
	}
	
	private void onBtnConfirmClick() {
		// After a clear, the listener gets null, meaning no value, even though the wheels read
		// zero.
		if (mIsCleared) {
			if (mNumData.getOnListener() != null) {
				mNumData.getOnListener().onBtnOkClick(null);
			}
			finish();
		} else {
			BigDecimal value = getNumberValue();
			// 是否有效值
			if (isValueEffective(value)) {
				// 有效值，判断有效的Step值，如果设置了的话。
				try {
					// If snapping throws, the error is printed and the value already checked
					// against the range is returned without snapping.
					value = getEffectiveStepValue(value, mNumData.getValueLimit());
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				if (mNumData.getOnListener() != null) {
					// 只需要通过监听器进行返回。
					mNumData.getOnListener().onBtnOkClick(value);
				}
				finish();
			} else {
				// Hiding the notice and then showing it again with the alpha animation makes it
				// blink in red, and the dialog stays open so the user can correct the value.
				mTextView.setVisibility(View.INVISIBLE);
				Animation alpha = AnimationUtils.loadAnimation(this, R.anim.alpha);
				mTextView.setTextColor(Color.rgb(0xff, 0x00, 0x00));
				mTextView.setAnimation(alpha);
				mIsTextAlpha = true;
				mTextView.setVisibility(View.VISIBLE);
			}
		}
	}
	
}
