/*
 * Shows task progress as a modal, non-cancelable, indeterminate progress dialog from a lazily
 * created shared instance; start opens it, and cancel, success or failed close it, with failed
 * also showing a long toast.
 */
package com.zenviro.trader.task;

import android.app.ProgressDialog;
import android.widget.Toast;

import com.zenviro.trader.widget.MyToast;

class DialogFeedback extends TaskFeedback {

	private static DialogFeedback _instance = null;
	private ProgressDialog _dialog = null;
	
	public static DialogFeedback getInstance() {
		if(_instance == null) {
			_instance = new DialogFeedback();
		}
		return _instance;
	}
	
	@Override
	public void cancel() {
		dismissDialogFeedback();
	}

  @Override
  public void failed(String prompt) {
		dismissDialogFeedback();
		Toast t = MyToast.makeTextWithIcon(_context, prompt, Toast.LENGTH_LONG);
		t.show();
  }

	@Override
	public void start(String prompt) {
		_dialog = ProgressDialog.show(_context, "" , prompt, true);
		_dialog.setCancelable(false);
	}
	
	@Override
  public void success(String prompt) {
		dismissDialogFeedback();
  }


	private void dismissDialogFeedback() {
		if(_dialog != null) {
			_dialog.dismiss();
			_dialog = null;
		}
		// Clearing the shared instance makes the next getInstance call build a fresh object for
		// the next task.
		if(_instance != null) {
			_instance = null;
		}
	}


}
