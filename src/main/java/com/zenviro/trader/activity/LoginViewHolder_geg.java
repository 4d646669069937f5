/*
 * Builds and runs one variant of the login screen for LoginActivity, from widgets in the
 * activity's main view. InitWidget forces the Simplified Chinese language setting, then styles the
 * title, the sign-in button and a two-button real/demo bar. It wires sign-in, forgot-password and
 * register to activity callbacks. The bar maps to the selected server index, and _isRealAccount
 * holds that choice for the register link. Remember-password state is kept in the activity's
 * SharedPreferences under bRemberPSW, strUserName and strPassword. The fields are filled at start
 * and written back in onLoginSuccess while the box is checked.
 */
package com.zenviro.trader.activity;

import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.TraderPreferences;
import com.zenviro.trader.TraderSetting;
import com.zenviro.trader.data.TraderSystemSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.DrawableHelper;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyButtonBar;
import com.zenviro.trader.widget.MyHeadTitle;

public class LoginViewHolder_geg extends LoginActivity.ViewHolder{
	public static final String login_center = "login_center_geg";
	
	public LoginActivity _acitivty;
	
	public EditText mUsernameEdit;
	public EditText mPasswordEdit;
	public Button mSigninButton;
	TextView mAdvancedOptionText;
	private TextView mForgetpasswordText;
	public View _mainView;
	private TextView mRegisterAccountText;
	public TextView mTitleText;
	private MyButtonBar mServerButtonBar;
	private CheckBox mRemPassBox;
	
	/**
	 * True when the real tab, index 0, is selected. It is set from the stored server index and
	 * updated by each bar click.
	 */
	private boolean _isRealAccount = true;
	
	private View.OnClickListener mForgetpasswordClickListenr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onForgetpasswordClick(v);
		}
	};
	
	private View.OnClickListener mRegisterClickListenr = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onRegisterClick(v);
		}
	};
	

	public LoginViewHolder_geg(LoginActivity activity) {
		super(activity);
		_acitivty = activity;
		// Widgets are looked up under this view, so it must be fixed before InitWidget runs.
		_mainView= _acitivty.findViewById(R.id.main);
	}

	@Override
	public void InitWidget() {
		TraderSystemSetting settings = TraderSetting.getTraderSystemSetting();
		// The language type is forced, applied to the activity's resources and saved before any
		// text is set, so every string loads in that language.
		settings.setLanguageType(TraderEnums.LanguageType.CHS);
		settings.changeLanguage(settings.getLanguage(), _acitivty, _acitivty.getResources().getDisplayMetrics());
		settings.putSaveSetting();
		
		MyHeadTitle headtitle = (MyHeadTitle)_mainView.findViewById(R.id.title_normaltab);
		headtitle.setBackgroundColor(0xFF312F40);
		mTitleText = (TextView) _mainView.findViewById(R.id.text_title);
		mTitleText.setTextColor(0xFFDBBC84);
		mTitleText.setText(TraderApplication.getTrader().getMobileApi().getAppName(_acitivty));				
		mTitleText.setVisibility(View.VISIBLE);
		_mainView.findViewById(R.id.button_headback).setVisibility(View.INVISIBLE);
		
		
		mServerButtonBar = (MyButtonBar) _mainView.findViewById(R.id.buttonBar1);
		mServerButtonBar.setBackgroundResource(R.drawable.transparent);
		int index = _acitivty.getPathSetting().getSelectedServerIndex();
		// The real/demo tab follows the parity of the stored server index; for example index 3
		// gives 1, the demo tab, and index 0 gives the real tab.
		int realDemoIndex = index % 2;
		_isRealAccount = realDemoIndex == 0;
		mServerButtonBar.setMyButtonBar(realDemoIndex);
		ViewHelper.setViewBgDrawable(mServerButtonBar.getButtons()[0], getButtonDrawable(0));
		ViewHelper.setViewBgDrawable(mServerButtonBar.getButtons()[1], getButtonDrawable(1));
		mServerButtonBar.getButtons()[0].setTextColor(getButtonColor());
		mServerButtonBar.getButtons()[1].setTextColor(getButtonColor());
		mServerButtonBar.setOnChildButtonClickListener(new MyButtonBar.OnChildButtonClickListener() {
			@Override
			public void onClick(int position) {
				onRealDemoButtonClick(position);
			}
		});

		mUsernameEdit = (EditText) _mainView.findViewById(R.id.username_edit);
		mPasswordEdit = (EditText) _mainView.findViewById(R.id.password_edit);
		mSigninButton = (Button) _mainView.findViewById(R.id.signin_button);
		Drawable colors = DrawableHelper.newColorListDrawable(Color.parseColor("#F18F18"));
		ViewHelper.setViewBgDrawable(mSigninButton, colors);
		mSigninButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				_acitivty.doLogin();
			}
		});
		
		int MSG_CLEAR_INPUT = 101;
		// Message 101 is queued on the activity's handler to arrive 100 ms later, after this setup
		// has run; the activity's handler decides what it does.
		_acitivty.mHandle.sendMessageDelayed(_acitivty.mHandle.obtainMessage(MSG_CLEAR_INPUT), 100);

		mForgetpasswordText = (TextView) _mainView.findViewById(R.id.forgetpassword_text);
		mForgetpasswordText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mForgetpasswordText.setOnClickListener(mForgetpasswordClickListenr);
		
		mRegisterAccountText = (TextView) _mainView.findViewById(R.id.text_registerAccount);
		mRegisterAccountText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
		mRegisterAccountText.setOnClickListener(mRegisterClickListenr);
		
		mRemPassBox = (CheckBox) _mainView.findViewById(R.id.remember_pass_checkbox);
		mRemPassBox.setButtonDrawable(R.drawable.btn_circle);
		mRemPassBox.setTextColor(getTextColor());
		// While the flag is set, the saved name and password are copied into the fields. Each
		// stored string defaults to empty if absent.
		boolean boolRem =  _acitivty.getSharedPreferences().getBoolean("bRemberPSW", false);
		
		if(boolRem)
		{
		
			mRemPassBox.setChecked(true);
			
			mUsernameEdit.setText(_acitivty.getSharedPreferences().getString("strUserName", ""));
			mPasswordEdit.setText(_acitivty.getSharedPreferences().getString("strPassword", ""));
		}
		
		
		mRemPassBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				SharedPreferences.Editor e = _acitivty.getSharedPreferences().edit(); 
				// Checking the box only sets the flag, since credentials are written later by
				// onLoginSuccess. Unchecking removes the stored name and password along with the
				// flag.
				if(isChecked)
				{
					e.putBoolean("bRemberPSW", true);
				}
				else
				{
					e.remove("strUserName");
					e.remove("strPassword");
					e.putBoolean("bRemberPSW", false);
				}
				e.commit();

			}
		});
	}

	public void UpdateWidgetText() {
		mAdvancedOptionText.setText(R.string.AdvancedOption);
		mSigninButton.setText(R.string.login_label_signin);
		mRegisterAccountText.setText(R.string.RegisterAccount);
		if (MyTheme.isUseOldHeadTitleStyle() || MyTheme.getDrawable("bg_title2") == null) {
			if (_acitivty.getPathSetting().getUrl().getTitleNames() != null) {
				mTitleText.setText(_acitivty.getPathSetting().getUrl().getTitleNames().getValue(TraderFunc.getLanguageType(_acitivty)));
			}
			else {
				mTitleText.setText(TraderApplication.getTrader().getMobileApi().getAppName(_acitivty));
			}
		}
	}

	@Override
	public boolean enable() {
		return true;
	}

	@Override
	public void setLoginEnable(boolean enable) {
		this.mUsernameEdit.setEnabled(enable);
		this.mPasswordEdit.setEnabled(enable);
	}
	
	public void doClear() {
		mUsernameEdit.setText(null);
		mPasswordEdit.setText(null);
	}

	@Override
	public String getLoginName() {
		return mUsernameEdit.getText().toString();
	}

	@Override
	public String getPW() {
		return mPasswordEdit.getText().toString();
	}

	@Override
	public void updateLanguage() {
	}

	@Override
	public void onLoginSuccess() {
		// The activity's getUsername and getPassword supply the values, not the text fields, and
		// nothing is written while the box is unchecked.
		if(mRemPassBox.isChecked())
		{
			SharedPreferences.Editor editor = _acitivty.getSharedPreferences().edit(); 
			editor.putString("strUserName", _acitivty.getUsername());
			editor.putString("strPassword", _acitivty.getPassword());
			editor.commit();
		}
	}

	@Override
	public void updateResetPasswordView() {
		
	}

	@Override
	public void updateServerSetingViews() {
		
	}

	
	//----------------------------private method---------------------------------------

    /*
     * button style 
     */
    private Drawable getButtonDrawable(int posType){
    	// posType indexes buttonRadiis, so only 0 and 1 are valid; both rows give all four corners
    	// the same 25 dp radius, converted to raw pixels.
    	StateListDrawable ret = new StateListDrawable();
    	float X_radius = TraderFunc.getRawSizeOfDIP(_acitivty, 25.0F);
		float Y_radius = TraderFunc.getRawSizeOfDIP(_acitivty, 25.0F);
		float[][] buttonRadiis = {{X_radius, Y_radius, X_radius, Y_radius, X_radius, Y_radius, X_radius, Y_radius}, 
								{X_radius, Y_radius, X_radius, Y_radius, X_radius, Y_radius, X_radius, Y_radius}};
		
		int selectColor = 0xFFDABB84;
		int unselectColor = 0;
		Drawable pressed = DrawableHelper.newGradientDrawable(DrawableHelper.getMyColor(selectColor, (float)0.9), false, true);
		((GradientDrawable)pressed).setCornerRadii(buttonRadiis[posType]);
		
		Drawable normal = DrawableHelper.newGradientDrawable(unselectColor, false, false);
		((GradientDrawable)normal).setCornerRadii(buttonRadiis[posType]);
		
		Drawable selected = DrawableHelper.newGradientDrawable(selectColor, false, false);
		((GradientDrawable)selected).setCornerRadii(buttonRadiis[posType]);

    	// The order of addState matters because the first matching state set wins.
    	// Pressed-but-unselected comes first, then selected, and the empty set last, since it
    	// matches any state.
    	if(pressed != null){
			ret.addState(new int[]{-android.R.attr.state_selected, 
					   android.R.attr.state_pressed}, pressed);
    	}
    	if (selected != null) {
			ret.addState(new int[]{android.R.attr.state_selected}, selected);
		}
    	if (normal != null) {
			ret.addState(new int[]{}, normal);
		}
    	return ret;
    }
    /*
     * button color
     */
    private ColorStateList getButtonColor(){
    	// Rows pair with colors by index. Selected and enabled takes the select color, enabled but
    	// unselected takes the unselect color, and any disabled state takes the disabled color.
    	int[][] sta = {
    			{	android.R.attr.state_selected,  android.R.attr.state_enabled},
    			{	-android.R.attr.state_selected,  android.R.attr.state_enabled}, 
    			{   -android.R.attr.state_enabled,}, 
    			};
    	int unselectColor = 0xFFDBBC84;
		int selectColor = 0xFFFFFFFF;
    	int[] colors = new int[]{
    			DrawableHelper.getMyColor(selectColor, (float)1.0, 0xFF),
    			DrawableHelper.getMyColor(unselectColor, (float)1.0, 0xFF),
    			DrawableHelper.getMyColor(TraderPreferences.COLOR_DISABLE, (float)0.8, 0x10)
    			};
    	ColorStateList colorStateList = new ColorStateList(sta, colors);
    	return  colorStateList;
    }
    
    private ColorStateList getTextColor(){
    	int selectColor = 0xFFC09B38;
    	int unselectColor = 0xFFB49034;
    	// The first matching row wins, so a checked box gets the same color as a selected one, and
    	// any other enabled state gets the unselect color.
    	int[][] sta = new int[][]{  
                new int[]{android.R.attr.state_selected},
                new int[]{android.R.attr.state_checked},
                new int[]{android.R.attr.state_enabled}, 
        };  
        int[] colors = new int[]{  
        		DrawableHelper.getMyColor(selectColor, (float)1.0, 0xFF),  
        		DrawableHelper.getMyColor(selectColor, (float)1.0, 0xFF),  
        		DrawableHelper.getMyColor(unselectColor, (float)1.0, 0xFF),
                };  
        ColorStateList colorStateList = new ColorStateList(sta, colors); 
        return colorStateList;
    }
    
    private void onForgetpasswordClick(View v){
    	_acitivty.onResetPasswordClick();
    }
    
    private void onRegisterClick(View v){
    	// Passes true when the demo tab is active, the negation of _isRealAccount.
    	_acitivty.onApproveAccountTextClick(!_isRealAccount);
    }
    
    private void onRealDemoButtonClick(int postion){
    	// A click always writes index 0 or 1, so a stored index of 3 becomes 1 when demo is
    	// chosen.
    	if (postion == 0){
    		_isRealAccount = true;
    		_acitivty.getPathSetting().setSelectedServerIndex(0);
    	}
    	else {
    		_isRealAccount = false;
    		_acitivty.getPathSetting().setSelectedServerIndex(1);
    	}
    }
    

    
}
