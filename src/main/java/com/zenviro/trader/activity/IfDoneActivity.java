/*
 * Hosts an if-done price screen. The activity only requests an untitled window and sets its
 * layout, while the nested IfDoneFragment builds the content. On creation the fragment keeps the
 * trader's current activity controller if it is a NewOrderController. In onCreateView it inflates
 * the screen, applies the main background, and gives the view, the trader's pending new order and
 * the host activity to an IfDoneHolder that wires the widgets.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.style.MyTheme;

import java.math.BigDecimal;

public class IfDoneActivity extends BaseFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_ifdone);
	}

	public static class IfDoneFragment extends Fragment {
		private Activity _Activity;
		private IfDoneHolder mHolder;
		private View _view;

		public NewOrderController externalCtrl = null;
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			Object oActCtl = TraderApplication.getTrader().getActCtl().getCObject();
			if (oActCtl instanceof NewOrderController) {
				// externalCtrl stays null when the current controller is of another type.
				externalCtrl = (NewOrderController)oActCtl;
			}
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
			_view = inflater.inflate(R.layout.fragment_ifdone, container, false);
			MyTheme.setMainBg(_view);
			_Activity = getActivity();			
			mHolder = new IfDoneHolder(_view, TraderApplication.getTrader().getTraderData().getNewOrder(), _Activity);
			mHolder.InitWidget(_view);
			return _view;
		}
		
		public class ButtonTag {
			public Button btn;
			public BigDecimal valueSet = null;
			int tag;
			final int srtId;
			
			public ButtonTag(int tg, int id) {
				tag = tg;
				srtId = id;
			}
		}
	}
}
