/*
 * Hosts a search form as the activity's single content fragment. The fragment fills three spinners
 * from a SearchData instance, for type, instrument and days, and on submit hands the three
 * selected positions to SearchData and then calls its doSubmit.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.zenviro.trader.R;
import com.zenviro.trader.data.SearchData;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.style.ViewHelper;
import com.zenviro.trader.widget.MySpinnerAdapter;

public class TabSearchActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Adds the fragment only on first creation; after recreation the fragment manager has
		// already restored it, so no second copy is stacked.
		if (getSupportFragmentManager().findFragmentById(android.R.id.content) == null) {
			WrokListSearchFragmet chartFragment = new WrokListSearchFragmet();
			getSupportFragmentManager().beginTransaction().add(android.R.id.content, chartFragment).commit();
		}
	}

	public static class WrokListSearchFragmet extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			View view = inflater.inflate(R.layout.fragment_search, container, false);
			MyTheme.setMainBg(view);
			// The activity and view are stored before Init, because SearchData and the spinner
			// adapters are built from the activity.
			this._activity = getActivity();
			this._view = view;
			Init(view);
			return view;
		}

		private Activity _activity;
		private View _view;
		private Spinner spinnerType;
		private Spinner spinnerInstrument;
		private Spinner spinnerDays;
		private SearchData mSearchData;

		private void Init(View view) {
			// Gives each of the three content rows the same bar background.
			int[] ids = { R.id.layout1, R.id.layout2, R.id.layout3 };
			for (int i = 0; i < ids.length; i++) {
				ViewHelper.setViewBgDrawable(view.findViewById(ids[i]), MyTheme.getContentBarDrawable());
			}

			mSearchData = new SearchData(_activity);

			Button btSubmit = (Button) view.findViewById(R.id.button_submit);
			ViewHelper.setViewBgDrawable(btSubmit, MyTheme.getHighLightBtnDrawable());

			btSubmit.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View vw) {
					onSubmit(vw);
				}
			});

			// Each spinner shows the matching SearchData text array, in the order type,
			// instrument, days; their selected positions are what onSubmit passes back.
			Spinner spinner = (Spinner) view.findViewById(R.id.spinner1);
			ArrayAdapter<String> adapter = MySpinnerAdapter.newInstance(_activity, R.layout.layout_myspinner, mSearchData.getTypeItemTextArray());
			adapter.setDropDownViewResource(R.layout.layout_spinner_item);
			spinner.setAdapter(adapter);
			spinnerType = spinner;

			spinner = (Spinner) view.findViewById(R.id.spinner2);
			adapter = MySpinnerAdapter.newInstance(_activity, R.layout.layout_myspinner, mSearchData.getInstrumentItemTextArray());
			adapter.setDropDownViewResource(R.layout.layout_spinner_item);
			spinner.setAdapter(adapter);
			spinnerInstrument = spinner;

			spinner = (Spinner) view.findViewById(R.id.spinner3);
			adapter = MySpinnerAdapter.newInstance(_activity, R.layout.layout_myspinner, mSearchData.getDaysItemTextArray());
			adapter.setDropDownViewResource(R.layout.layout_spinner_item);
			spinner.setAdapter(adapter);
			spinnerDays = spinner;
		}

		private void onSubmit(View vw) {
			// The positions go in the same type, instrument, days order used to fill the spinners,
			// and setSearch runs before doSubmit.
			mSearchData.setSearch(spinnerType.getSelectedItemPosition(), spinnerInstrument.getSelectedItemPosition(), spinnerDays.getSelectedItemPosition());
			mSearchData.doSubmit();
		}
	}

}
