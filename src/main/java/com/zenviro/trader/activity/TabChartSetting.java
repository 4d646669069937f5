/*
 * Shows a full-screen dialog fragment where the user picks the main-chart and other-chart
 * indicators and edits their parameters and colours. showDialog creates
 * ChartSettingDialogFragment, which inflates the layout and hands it to a Controller. The
 * Controller reads the ChartSetting from the application's ChartDataManager, rebuilds a row list
 * for each chosen indicator, and writes every edit straight into the Parameter and ColorStyle
 * objects it got from that setting. When the fragment is destroyed it calls onIndicatorChanged on
 * the same ChartDataManager so the charts can pick up the changes.
 */
package com.zenviro.trader.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.data.ChartDataManager;
import com.zenviro.trader.message.ChartSetting;
import com.zenviro.trader.message.TraderEnums;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.third.ambilwarna.AmbilWarnaDialog;
import com.zenviro.trader.util.TraderFunc;
import com.zenviro.trader.widget.MyNumInputTextWatcher;

public class TabChartSetting {
	
	
	/**
	 * The fragment gets an empty argument bundle and is shown under a fixed tag through the
	 * activity's support fragment manager.
	 */
	public static void  showDialog( FragmentActivity fragActivity ){
		
		Bundle args = new Bundle();
		ChartSettingDialogFragment newFragment = ChartSettingDialogFragment.newInstance( args);
		newFragment.show(fragActivity.getSupportFragmentManager(), "ChartSettingDialogFragment");
		
	}
	
	public static class ChartSettingDialogFragment extends BaseDialogFragment{

		
		
		/**
		 * Set in onCreate and passed to the Controller, which uses it for inflaters, dialogs and
		 * string lookup.
		 */
		public FragmentActivity _activity;	
		public View _view;
		
		public Controller mController;
		
		
		public static ChartSettingDialogFragment newInstance( Bundle args) {
			ChartSettingDialogFragment f = new ChartSettingDialogFragment();
			f.setArguments(args);
			return f;
		}
		

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			 _activity = getActivity();
			 // No title bar; the layout supplies its own header with a title and a back button.
			 setStyle(STYLE_NO_TITLE, android.R.style.Theme_Black_NoTitleBar);
		}


		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			_view = inflater.inflate(R.layout.layout_chart_set, container, false);
			MyTheme.setMainBg(_view);
			// InitData must run before InitWidet, because InitWidet reads the indicator positions
			// from the ChartSetting that InitData loads.
			mController = new Controller(_activity,_view ,  this);
			mController.InitData();
			mController.InitWidet( _view );
			return _view;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			
			super.onActivityCreated(savedInstanceState);
			
		}

		@Override
		public void onStart() {
			super.onStart();
			
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog  dialog = super.onCreateDialog(savedInstanceState);
			// Unlike the payoff dialogs, a touch outside this one closes it.
			dialog.setCanceledOnTouchOutside(true);
		    return dialog;
		}
		
		@Override
		public void onDestroy() {
			super.onDestroy();
			// Fires once the dialog is gone, so every edit made while it was open is reported in
			// one notification.
			mController.mChartData.onIndicatorChanged();
		}
		
	}
	

	/**
	 * Holds the view references and the chart setting for one open dialog, and builds the editable
	 * rows for the two indicators.
	 */
	public static class Controller {
		
		/**
		 * Starts from a lookup with no context and is replaced in the constructor by one that uses
		 * the activity.
		 */
		private TraderEnums.LanguageType languageType = TraderFunc.getLanguageType(null);
		
		BaseDialogFragment _dialgFragment;
		FragmentActivity _activity;
		View _view;
		
		private ChartDataManager mChartData;
		
		private ChartSetting mChartSetting;
		
		
		Controller( FragmentActivity fragActivity , View view ,
					BaseDialogFragment dialgFragment ) {

			_activity = fragActivity;
			_view = view;
			_dialgFragment = dialgFragment;

			languageType = TraderFunc.getLanguageType(_activity);
			
		}
		

		void InitData() {

			mChartData = TraderApplication.getTrader().getTraderData().getChartDataManager();
			mChartSetting = mChartData.getChartSetting();
			
		}
		
		
		void InitWidet(View container) {

			// The header title is shown as the indicator parameter title, and the back button only
			// dismisses the fragment.
			final TextView tv = (TextView) _view.findViewById(R.id.text_title);
			tv.setText(R.string.chart_indicatorParamTitle);

			Button btnBack = (Button) _view .findViewById(R.id.button_headback);
			btnBack.setVisibility(View.VISIBLE);
			btnBack.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_dialgFragment.dismiss();
				}
			});
			
			
			// Tapping a row opens the indicator chooser; true selects the main-chart list and
			// false the other-chart list.
			RelativeLayout layout_item_mainchart =
					(RelativeLayout) _view.findViewById(R.id.layout_item_mainchart );
			layout_item_mainchart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OnIndicatChange( true );
				}
			});
			
			RelativeLayout layout_item_otherchart =
					(RelativeLayout) _view.findViewById(R.id.layout_item_otherchart );
			layout_item_otherchart.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					OnIndicatChange( false );
				}
			});
			
			
			text_mainchart = (TextView) _view.findViewById(R.id.text_mainchart );
			layout_mainsetting = (LinearLayout) _view.findViewById(R.id.layout_mainsetting );
			
			text_otherchart = (TextView) _view.findViewById(R.id.text_otherchart );
			layout_otherSetting = (LinearLayout) _view.findViewById(R.id.layout_otherSetting );
			
			
			
			// The four row containers above must be found before these calls, because
			// setMainIndicat and setOtherIndicat fill them.
			setMainIndicat(mChartSetting.getMainIndicatorPos() );
			setOtherIndicat(mChartSetting.getOtherIndicatorPos() );
			
			
			
		}
		

		
		
		TextView text_mainchart;
		LinearLayout layout_mainsetting;
		
		TextView text_otherchart;
		LinearLayout layout_otherSetting;
		
		/**
		 * Lists the indicator full names for the chosen chart in the current language; the tapped
		 * index goes to setMainIndicat or setOtherIndicat as a position in that list.
		 */
		private void OnIndicatChange( final boolean  isMain){
			
			String[] final_items = mChartData.getChartSetting().getIndicatorsFullName(isMain, languageType);
			
			AlertDialog dialog = new AlertDialog.Builder(_activity)
			   .setTitle(R.string.ColumnChooser)
			   .setItems( final_items
					, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if( isMain ){
									setMainIndicat(which);
								}else{
									setOtherIndicat(which);
								}
								   
						   }})
			   .create();
			
			dialog.setCanceledOnTouchOutside(true); 
			dialog.show();
		}
		
		/**
		 * Stores the chosen position, shows the indicator's name, and replaces the settings rows
		 * with one row per parameter followed by a colour row when the indicator has a Style.
		 */
		private void setMainIndicat( int which ){
			
			mChartSetting.setMainIndicator( which );
			
			ChartSetting.Indicator mainIndicator = mChartSetting.getMainIndicator();
			
			text_mainchart.setText( mainIndicator.getName(languageType) );
			
			// Old rows are cleared first so rows from the previous indicator never stay next to
			// the new ones.
			layout_mainsetting.removeAllViews();
			

			
			LayoutInflater inflater = _activity.getLayoutInflater();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				
			int i;
			for( i = 0; i < mainIndicator.Parameters.size(); ++ i){
				View child = getChildView(inflater, mainIndicator.Parameters.get(i) , layout_mainsetting );
				layout_mainsetting.addView(child, i, layoutParams);
			}
			
			if( mainIndicator.Style != null ){
				View child = getChildView(inflater, mainIndicator.Style , layout_mainsetting );
				// The colour row always goes last, at the index just after the parameters; with
				// three parameters they fill slots 0 to 2 and the colour row takes slot 3.
				layout_mainsetting.addView(child, mainIndicator.Parameters.size(), layoutParams);
			}
				
		}
		
		/**
		 * Same steps as setMainIndicat, applied to the other-chart indicator and its container.
		 */
		private void setOtherIndicat( int which ){
			
			mChartSetting.setOtherIndicator( which );
			
			ChartSetting.Indicator otherIndicator = mChartSetting.getOtherIndicator();
			
			text_otherchart.setText(otherIndicator.getName(languageType));
			
			layout_otherSetting.removeAllViews();
			

			
			LayoutInflater inflater = _activity.getLayoutInflater();
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
				
			int i;
			for( i = 0; i < otherIndicator.Parameters.size(); ++ i){
				View child = getChildView(inflater, otherIndicator.Parameters.get(i) , layout_otherSetting );
				layout_otherSetting.addView(child, i, layoutParams);
			}
			
			if( otherIndicator.Style != null ){
				View child = getChildView(inflater, otherIndicator.Style , layout_otherSetting );
				layout_otherSetting.addView(child, otherIndicator.Parameters.size(), layoutParams);
			}
			
			
		}
		
		
		
		/**
		 * Builds one row for a parameter; only the Number and EnumType types inflate a layout, and
		 * both layouts share the text1 label that receives the parameter name.
		 */
		private View getChildView(  LayoutInflater inflater , 
				final ChartSetting.Parameter parameter ,
				ViewGroup root ){
		
			
			View child = null;
			
	
			if( parameter.Type == TraderEnums.ChartSettingType.Number ){
				
				child = inflater.inflate(R.layout.item_chart_set_number ,root, false);
				
				EditText edit = (EditText) child.findViewById( R.id.edit_number);
				
				// The field is set up before the stored value goes in, and the watcher is attached
				// last, so loading the starting text does not write back into the parameter.
				ViewHelper.setEditText(edit, 0);
				
				edit.setText(parameter.getInputValue());
				
				edit.addTextChangedListener(new MyNumInputTextWatcher(edit) {
					@Override
					public void afterTextChanged(Editable s) {
						super.afterTextChanged(s);
						// Every change is written back at once as the watcher's parsed value, so
						// the parameter always matches what the field shows.
						parameter.setInputValue(getValue().toString());
						
					}
				});
			}else if(parameter.Type == TraderEnums.ChartSettingType.EnumType ){
				
				
				child = inflater.inflate(R.layout.item_chart_set_enum, root, false);
				Spinner spinnerEnum = (Spinner) child.findViewById(R.id.spinner1);
				ArrayAdapter<String> adapterIns = new ArrayAdapter<String>(
						_activity, 
						R.layout.layout_spinner_item_chart_setting, 
						parameter.getEnumTypes(languageType) );  
				adapterIns.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

				spinnerEnum.setAdapter(adapterIns);
				// The spinner opens on the stored location, and any selection stores the chosen
				// position as the new input value.
				spinnerEnum.setSelection(parameter.getLocation());
				spinnerEnum.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					
					@Override
					public void onItemSelected(AdapterView<?> parent, View view,
							int position, long id) {
						parameter.setInputValue(position);
						
					}
					
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						
					}
				});
				
			}
			
			TextView text1 = (TextView) child.findViewById( R.id.text1);
			text1.setText( parameter.Name.getValue(languageType) );
			return child;
		}
		
		
		/**
		 * Builds the colour row with up to four swatch buttons, one for each entry of
		 * style.ColorSets.
		 */
		private View getChildView(  LayoutInflater inflater , final 
				ChartSetting.ColorStyle style ,
				ViewGroup root ){
		
			View child;
			
			child = inflater.inflate(R.layout.item_chart_set_color ,root, false);
			
			final ImageButton buttons[]  = new ImageButton[] {
				(ImageButton) child.findViewById( R.id.button1)
				, (ImageButton) child.findViewById( R.id.button2)
				,(ImageButton) child.findViewById( R.id.button3)
				,(ImageButton) child.findViewById( R.id.button4)
			};
			
			View.OnClickListener listenner = new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// The tag set in the loop below is the button's slot, so this one shared
					// listener knows which colour entry and which button to update.
					final Integer count = (Integer)v.getTag();
					
					AmbilWarnaDialog.OnAmbilWarnaListener listener = 
							new AmbilWarnaDialog.OnAmbilWarnaListener() {
						
						@Override
						public void onOk(AmbilWarnaDialog dialog, int color) {
							
							
							// Only OK writes the colour; cancel leaves both the style and the
							// swatch as they were.
							style.ColorSets[count] = color;
							
							buttons[count].setBackgroundColor(color);
							
						}
						
						@Override
						public void onCancel(AmbilWarnaDialog dialog) {
						}
					};
					
					// The picker opens on the slot's current colour.
					int srcColor = 	style.ColorSets[count];
					
					AmbilWarnaDialog dialog = new AmbilWarnaDialog( _activity, srcColor, listener);
					dialog.show();
					
					
					
				}
			};

			int i;			
			
			// Shows at most four swatches: with Count 2 only buttons 0 and 1 get a colour, a tag
			// and a listener, while buttons 2 and 3 keep their layout settings.
			for( i = 0; i < style.Count && i < buttons.length  ; ++ i){
				
				buttons[i].setBackgroundColor(style.ColorSets[i]);
				buttons[i].setTag( i );
				buttons[i].setVisibility( View.VISIBLE);
				buttons[i].setOnClickListener(listenner );
			}
	
			return child;
		}
		
	}
	
	
	
}
