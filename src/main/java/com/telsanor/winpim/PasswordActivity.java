/*
 * Lock screen that clears app.screenLocked and finishes once the user is verified. Unlock compares
 * the typed text with the decrypted "pwd2" value from the "winpim.net" preferences; on a mismatch
 * a background thread calls WinPimSync.authenticate with the stored name, and the result code is
 * posted to handler on the main thread. A code of 0 saves the typed password as the new "pwd2".
 * Fingerprint unlock goes through FingerprintHelper and starts by itself in onCreate when a name
 * is stored and both the "Lock" and "UseFinger" flags are on; they default to true when absent.
 */
package com.telsanor.winpim;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import unnamed.AppUtils;
import unnamed.AuthResult;
import unnamed.FingerprintHelper;
import unnamed.WinPimSync;

public class PasswordActivity extends Activity {
	
	public TextView infoLabel;
	public TextView forgotLabel;
	public TextView fingerLabel;
	public EditText passwordField;
	public AppUtils crypto = new AppUtils();
	public MyApplication app;

    public void Unlock(View v) {
		SharedPreferences sharedPreferences = getSharedPreferences("winpim.net", Context.MODE_PRIVATE);
        String password = sharedPreferences.getString("pwd2","");
        // With no stored password, unlocking fails at once and no network check is made.
        if(password.length()>0){
            password = crypto.decrypt(crypto.getKey(), password);
            if(passwordField.getText().toString().equals(password)){
                app.screenLocked = false;
                finish();
            }else{
                //网络验证
                final String typed = passwordField.getText().toString();
                // The network check runs off the UI thread; its outcome goes through handler
                // because finishing and toasts must happen on the main thread.
                new Thread(){
                    @Override
                    public void run() {
                        WinPimSync mySync = new WinPimSync(getApplicationContext());
                        int resultNo = mySync.authenticate(sharedPreferences.getString("name", ""), typed);
                        Message msg = Message.obtain();
                        // what carries the result code from authenticate and obj carries the typed
                        // text, which the handler saves when the code is 0.
                        msg.what = resultNo;
                        msg.obj = typed;
                        handler.sendMessage(msg);
                    }
                }.start();
            }
        }else{
            showToast(getString(R.string.unlockfail));
        }
    }

    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg){
            switch (msg.what){
                // Code 0 means the account accepted the typed password (msg.obj). It is stored as
                // the new "pwd2" so the next unlock matches locally.
                case 0:{
                    //已经验证，保存新密码
                    SharedPreferences sharedPreferences = getSharedPreferences("winpim.net", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("pwd2",crypto.encrypt(crypto.getKey(),(String) msg.obj));
                    editor.apply();
                    app.screenLocked = false;
                    finish();
                    break;
                }
                // Any code other than 0 shows the failure toast and leaves the screen locked.
                default:{
                    showToast(getString(R.string.unlockfail));
                    super.handleMessage(msg);
                }
            }
        }
    };

    public final void authenticateFingerprint(){

        // Only onSucceeded unlocks; failure, error, help and missing-hardware or no-enrolment
        // callbacks show a toast, and onStarted and onRetry do nothing.
        FingerprintHelper.Callback listener = new FingerprintHelper.Callback() {
            @Override
            public void onSucceeded(AuthResult.AuthResultDetail detail) {
                app.screenLocked = false;
                finish();
            }

            @Override
            public void onStarted() {
            }

            @Override
            public void onHardwareUnavailable() {
                showToast(getString(R.string.notsupportfinger));
            }

            @Override
            public void onFailed() {
                showToast(getString(R.string.unlockfail));
            }

            @Override
            public void onNoneEnrolled() {
                showToast(getString(R.string.setupfinger));
            }

            @Override
            public void onRetry() {
            }

            @Override
            public void onError(int errorCode, CharSequence errString) {
                showToast(errString.toString() + "\n" + getString(R.string.fingersecurity));
            }

            @Override
            public void onHelp(int helpCode, CharSequence helpString) {
                showToast(helpString.toString());
            }
        };

        FingerprintHelper.authenticate(listener);

    }

    public void showToast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        // Portrait is forced only when the device reports no hardware keyboard.
        if(getResources().getConfiguration().keyboard == Configuration.KEYBOARD_NOKEYS) {
            // 自动切为纵向
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
		
		app = (MyApplication) getApplication();
        infoLabel = findViewById(R.id.lblInfo);
        forgotLabel = findViewById(R.id.lblForgotPWD);
        fingerLabel = findViewById(R.id.lblFinger);
        passwordField = findViewById(R.id.txtPWD);
        forgotLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Errors such as no app being able to open the link are caught and printed instead
                // of ending the activity.
                try{
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("http://www.organizer.example"));
                    startActivity(intent);
				} catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        SharedPreferences sharedPreferences = getSharedPreferences("winpim.net", Context.MODE_PRIVATE);
        // The fingerprint label stays visible only when both "Lock" and "UseFinger" are true.
        if(!(sharedPreferences.getBoolean("Lock",true)&&sharedPreferences.getBoolean("UseFinger",true))){
            fingerLabel.setVisibility(View.INVISIBLE);
        }
        fingerLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    authenticateFingerprint();
				} catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The soft keyboard is requested after about one second, on the UI thread.
        passwordField.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputManager = (InputMethodManager)
                        passwordField.getContext()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.showSoftInput(passwordField, 0);
            }
        },998);
        String strName = sharedPreferences.getString("name","");
        if(strName.length()>0){
            // "|1" in the label's text is replaced by the stored account name.
            infoLabel.setText(infoLabel.getText().toString().replace("|1",strName));
            // Fingerprint unlock starts on its own only when an account name is stored and both
            // flags are on.
            if(sharedPreferences.getBoolean("Lock",true)&&sharedPreferences.getBoolean("UseFinger",true)){
                authenticateFingerprint();
            }
        }
    }
}
