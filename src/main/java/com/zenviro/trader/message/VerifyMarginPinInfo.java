/*
 * Carries the server's margin-PIN verification result and shows a dialog that asks the user for
 * the PIN. showVerifyMarginPin clears the stored password, inflates the input layout, and keeps
 * the OK button disabled until at least two characters are typed. Pressing OK stores the text,
 * closes the dialog, then calls the registered listener's onConfirm, which can read the PIN back
 * through getPassword. setValue reads only content_result into Verified.
 */
package com.zenviro.trader.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zenviro.trader.R;

import org.w3c.dom.Node;

public class VerifyMarginPinInfo extends BMessage {
	/**
	 * Defaults to true, so a reply without content_result counts as verified.
	 */
	public boolean Verified = true;
	private OnListener Listener;
	private String password = "";

	@Override
	public boolean setValue(Node item) {
		boolean ret = true;
		String nodeName = item.getNodeName();
		if (nodeName.equalsIgnoreCase("content_result")) {
			this.Verified = MyDom.parseBool(item);
		}
		// Returns true for every node name, including the ones it ignores.
		return ret;
	}

	public VerifyMarginPinInfo.OnListener getListener() {
		return Listener;
	}

	public void setListener(final VerifyMarginPinInfo.OnListener listener) {
		Listener = listener;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public boolean isVerified() {
		return Verified;
	}

	public void setVerified(boolean verified) {
		this.Verified = verified;
	}
	 
    public static interface OnListener{
    	void onConfirm();
    }
    
	public void onVerifyMarginPin(Activity mActivity){
		VerifyMarginPinInfo.showVerifyMarginPin(mActivity, this);
	}
    
	public static void showVerifyMarginPin(Activity mActivity ,final VerifyMarginPinInfo mVerifyMarginPinInfo) {
		 // Cleared first, so a dialog closed without confirming leaves "" rather than an earlier
		 // PIN.
		 mVerifyMarginPinInfo.setPassword("");
		 final LayoutInflater inflater = mActivity.getLayoutInflater();
		 final LinearLayout dialogView = (LinearLayout)inflater.inflate(R.layout.layout_verifymarginpin, null);
		 final EditText pwEdit = (EditText)dialogView.findViewById(R.id.password_edit);
		 final Button okButton = (Button)dialogView.findViewById(R.id.button1);
		 
		 final AlertDialog verifyMarginPinDialog = new AlertDialog.Builder(mActivity)
						.setTitle(R.string.PlsInputMarginPIN)
						.setView(dialogView)
						.create();
		 final View.OnClickListener dialogListener = new View.OnClickListener(){		 
			@Override
			public void onClick(View v){
				String text = pwEdit.getText().toString();
				// Repeats the length rule at click time: a one-character entry such as "7" returns
				// without closing the dialog.
				if(text == null || text.length() < 2){		
					return;
				}
				
				// Stored before dismiss and before onConfirm, so the listener reads the new PIN.
				mVerifyMarginPinInfo.setPassword(text);
				verifyMarginPinDialog.dismiss();
				
				// With no listener set, the PIN is only stored.
				if(mVerifyMarginPinInfo.Listener != null){
					mVerifyMarginPinInfo.Listener.onConfirm();
				}
			}
		};
		final TextWatcher dialogWatcher = new TextWatcher(){
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// the confirm button is only enabled once the input is long enough
				okButton.setEnabled(s != null && s.length() >= 2);
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
			
		};

		okButton.setOnClickListener(dialogListener);
		// Starts disabled because the field is empty and the watcher fires only on changes.
		okButton.setEnabled(false);
		pwEdit.addTextChangedListener(dialogWatcher);
		verifyMarginPinDialog.show();
	}

}
