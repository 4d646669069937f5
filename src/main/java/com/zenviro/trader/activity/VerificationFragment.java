/*
 * Shows a dialog where the user types a verification code, checks it against the account's shared
 * VerificationInfo, and reports the outcome through IOnFinishCallBack. While the dialog is resumed
 * and TCP is connected, a daemon Timer ticks once a second. Each tick posts to mHandler, which
 * refreshes the "try again" button label with the remaining countdown, and every twentieth tick
 * runs a heartbeat on its own thread. The try-again button runs a SampleTask that requests a new
 * code and moves VerificationInfo through its states. onStop cancels the timer and clears queued
 * messages, and dismiss also clears them.
 */
package com.zenviro.trader.activity;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenviro.trader.R;
import com.zenviro.trader.TraderApplication;
import com.zenviro.trader.com.request.SampleRequest;
import com.zenviro.trader.com.util.MyStringHelper;
import com.zenviro.trader.message.VerificationInfo;
import com.zenviro.trader.style.MyTheme;
import com.zenviro.trader.task.SampleTask;
import com.zenviro.trader.task.TaskParams;
import com.zenviro.trader.task.TaskResult;
import com.zenviro.trader.widget.MyDialogHelper;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Holds the static entry point, the dialog fragment and the callback interface used to report the
 * result.
 */
public class VerificationFragment {

    /**
     * Shows a new dialog under TAG through the activity's support fragment manager and returns it,
     * so the caller can keep it or dismiss it.
     */
    public static VerificationDialogFragment ShowVerificationDialog(
            FragmentActivity fragActivity,IOnFinishCallBack callBack) {
        // Create and show the dialog.
        VerificationDialogFragment verDialog = VerificationDialogFragment.newInstance(callBack);
        verDialog.show(fragActivity.getSupportFragmentManager(), TAG);
        return verDialog;
    }

    public static final String TAG = "VerificationFragment";


    public static class VerificationDialogFragment extends BaseDialogFragment {

        /**
         * The callback is stored directly on the instance, and it is the only way a result leaves
         * the dialog.
         */
        public static VerificationDialogFragment newInstance(IOnFinishCallBack callBack) {
            VerificationDialogFragment f = new VerificationDialogFragment();
            f._callBack=callBack;
            return f;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The style is set in onCreate, before the dialog is built, so the no-title theme
            // applies. _srcInfo is the account's own verification object, which onCountDown also
            // locks.
            setStyle(DialogFragment.STYLE_NO_TITLE, R.style.AppTheme_Black);
            _Activity = getActivity();
            _srcInfo=TraderApplication.getTrader().getAccount().getVerificationCode();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            _view = inflater.inflate(R.layout.fragment_verification, container, false);
            _Activity = getActivity();

            Init();
            return _view;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Dialog dialog = super.onCreateDialog(savedInstanceState);
            // Touching outside cancels the dialog without calling _callBack. Only the back button
            // reports onFinish(false).
            dialog.setCanceledOnTouchOutside(true);
            // Tell the system to not show the title
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            return dialog;

        }

        @Override
        public void onResume() {
            super.onResume();
            // Without a TCP connection the dialog closes at once and no timer is started.
            if(TraderApplication.getTrader().isTcpConnected()==false)
            {
                Log.e(TAG,"!isTcpConnected() dismiss()");
                this.dismiss();
            }
            else {
                startCountDown();
            }
        }

        @Override
        public void onStop() {
            super.onStop();
            // Stopping the timer and removing queued MSG_Timer messages keeps onCountDown from
            // touching the views after stop. The next onResume starts a fresh timer.
            if(_timeCountDownTimer != null) {
                _timeCountDownTimer.cancel();
                _timeCountDownTimer.purge();
            }
            if(mHandler!=null)
                mHandler.removeCallbacksAndMessages(null);
            Log.d(TAG,"onStop()");
        }
        @Override
        public void dismiss(){
            super.dismiss();
            if(mHandler!=null)
                mHandler.removeCallbacksAndMessages(null);
            Log.d(TAG,"dismiss()");
        }

        private void Init() {

            MyTheme.setMainBg(_view);

            TextView textView = (TextView) _view.findViewById(R.id.text_title);
            textView.setText(R.string.Verification_viewTitle);
            textView.setVisibility(View.VISIBLE);
            Button btnBack = (Button) _view.findViewById(R.id.button_headback);
            btnBack.setVisibility(View.VISIBLE);
            btnBack.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Dismisses first and then reports failure. A null callback is skipped.
                    dismiss();
                    if (_callBack != null)
                        _callBack.onFinish(false);
                }
            });

            TextView _textview1 = (TextView) _view.findViewById(R.id.textview1);
            _textview1.setText(getString(
                    R.string.Verification_title));

            _editText = (EditText) _view.findViewById(R.id.edit1);

            _tryAgainButton = (Button) _view.findViewById(R.id.button1);
            _tryAgainButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    getVrfCodeAgain();
                }
            });
            _okButton = (Button) _view.findViewById(R.id.button2);
            _okButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onCheckCode();
                }
            });

        }

        /**
         * Expiry is checked before the code itself, so an expired code clears the input and shows
         * the expired message even if it matches. A wrong code clears the input and shows the
         * invalid message. Only a valid, unexpired code calls onFinish(true), and the dialog stays
         * open. Any exception is only logged.
         */
        private void onCheckCode() {
            try {
                if (_srcInfo.getValidTimeNow() <= 0) {
                    _editText.setText("");
                    MyDialogHelper.showDialog(
                            _Activity,
                            _Activity.getString(R.string.Verification_expired));
                }else
                {
                    if(!_srcInfo.isValidCode(_editText.getText().toString()))
                    {
                        _editText.setText("");
                        MyDialogHelper.showDialog(
                                _Activity,
                                _Activity.getString(R.string.Verification_invalidate));
                    }else {
                        _callBack.onFinish(true);
                    }
                }
            } catch (Exception ex) {
                Log.e(TAG, "onCheckCode()", ex);
            }
        }

        /**
         * Number of one-second ticks between heartbeats, so a heartbeat runs about every 20
         * seconds.
         */
        private static final int HEARTBEAT = 20;

        private final int MSG_Timer = 100;
        private final int MSG_Result = 101;
        /**
         * Bound to the looper of the thread that constructs the fragment, so ticks sent from the
         * timer thread run onCountDown on that thread.
         */
        private final Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                try {
                    if (msg.what == MSG_Timer) {
                        onCountDown();
                    } else if (msg.what == MSG_Result) {

                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            }
        };


        /**
         * Each call starts a new thread for onHeartbeat, which keeps that work off both the timer
         * thread and the UI thread. Errors are only printed.
         */
        private void runHeartbeat() {
            Runnable r = new Runnable() {

                @Override
                public void run() {
                    try {
                        TraderApplication.getTrader().onHeartbeat();
                        Log.d(TAG, "onHeartbeat()");
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };

            Thread th = new Thread(r);
            th.start();
        }

        private Timer _timeCountDownTimer = null;
        private SampleTask _sampleTask = null;
        private void startCountDown() {
            synchronized (this) {
                // Cancelling any earlier timer keeps a single tick source when onResume runs
                // again. _CountDownIndex is not reset, so counting carries on from where it
                // stopped.
                if (_timeCountDownTimer != null) {      // don't init time more
                    // than one
                    _timeCountDownTimer.cancel();
                    _timeCountDownTimer.purge();
                }

                // This is a daemon timer. Its first tick comes after 1000 ms and then one every
                // 1000 ms, all on the timer's own thread.
                _timeCountDownTimer = new Timer(true);
                _timeCountDownTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Example: ticks 20, 40 and 60 run a heartbeat. On reaching 32767 the
                        // index wraps to 0 and that tick skips the heartbeat check, but every tick
                        // still posts MSG_Timer.
                        _CountDownIndex++;
                        if (_CountDownIndex >= 32767)
                            _CountDownIndex = 0;
                        else {
                            if (_CountDownIndex % HEARTBEAT == 0)// heart beat
                            {
                                runHeartbeat();
                                Log.d(TAG, " postDelayed  Heartbeat()");
                            }
                        }

                        mHandler.sendMessage(mHandler
                                .obtainMessage(MSG_Timer));
                    }

                }, 1000, 1000);
            }
        }

        private int _CountDownIndex = 0;
        /**
         * Runs once per tick and again right after a new code arrives. Locking _srcInfo keeps its
         * state and code consistent while they are read. While a request is in progress, or once
         * countDownTime reaches 0, the button shows the plain retry label; otherwise the label is
         * formatted with the remaining time. An empty Code leaves the label unchanged.
         */
        private void onCountDown() {
            synchronized (_srcInfo) {

                if (_srcInfo.isProcessing()) {
                    _tryAgainButton.setText(getString(R.string.Verification_codeBtn));//再来一次
                    return;
                }
                if (!MyStringHelper.isNullOrEmpty(_srcInfo.Code)) {
                    long time = _srcInfo.countDownTime();
                    if (time > 0)
                        _tryAgainButton.setText(getString(
                                        R.string.Verification_codeBtn1, time));
                    else
                        _tryAgainButton.setText(getString(R.string.Verification_codeBtn));
                } else {
                    Log.d(TAG, "onCountDown()this._srcInfo.Code is Empty");
                }
            }
        }


        /**
         * Any running request task is cancelled first. A new code is requested only when the
         * current code's valid time is used up; otherwise the click does nothing more. Setting
         * GetProcessing before the task starts makes onCountDown show the plain label while
         * waiting.
         */
        private void getVrfCodeAgain() {
            if (this._sampleTask != null)
                this._sampleTask.cancel(true);
            if (this._srcInfo.getValidTimeNow() <= 0)// if Valid is  up ,  reget new code.
            {
                this._srcInfo.setState(VerificationInfo.VerificationState.GetProcessing);

                this._sampleTask = new SampleTask(_Activity) {
                    @Override
                    public void onPostExecuteResult(TaskResult result) {
                        // On OK a toast shows and the label is refreshed at once instead of on the
                        // next tick. On failure the state moves to GotFailed only if it is still
                        // GetProcessing, so a state set meanwhile is kept.
                        _tryAgainButton.setEnabled(true);
                        if (result == TaskResult.OK) {
                            Toast.makeText(_Activity,
                                    _Activity.getString(R.string.Verification_title),
                                    Toast.LENGTH_LONG).show();

                            onCountDown();
                        } else {
                            Toast.makeText(_Activity,
                                    R.string.communicationError, Toast.LENGTH_LONG)
                                    .show();
                            if (_srcInfo.getState() == VerificationInfo.VerificationState.GetProcessing)
                                _srcInfo.setState(VerificationInfo.VerificationState.GotFailed);
                        }
                    }

                    @Override
                    public void onTaskCancelled() {
                    }

                    @Override
                    protected TaskResult _doInBackground(TaskParams... params) {
                        TaskResult ret = TaskResult.FAILED;
                        try {
                            // The request is built from _srcInfo and run synchronously on the
                            // task's background thread. Success needs both a non-empty code and
                            // the Received state afterwards; anything else, or any exception,
                            // yields FAILED.
                            SampleRequest sq = SampleRequest.GetSendSMSVerificationRequest(_srcInfo);
                            sq.onRequest();//call command

                            if (!MyStringHelper.isNullOrEmpty(_srcInfo.getCode()) && (_srcInfo.getState() == VerificationInfo.VerificationState.Received)) {
                                ret = TaskResult.OK;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return ret;
                    }
                };
                this._sampleTask.executeTask();
            }
        }


        /**
         * These views are set in onCreateView and Init and then read by both the click handlers
         * and the timer-driven label updates.
         */
        private View _view;
        private Activity _Activity;

        private EditText _editText;
        private Button _tryAgainButton;
        private Button _okButton;
        private IOnFinishCallBack _callBack;
        private VerificationInfo _srcInfo;

    }

    public interface IOnFinishCallBack {
        void onFinish(boolean isPassed);
    }
}
