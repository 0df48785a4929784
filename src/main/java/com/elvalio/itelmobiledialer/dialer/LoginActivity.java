package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zoomtalk.marhaba_76804.R;

/**
 * Login screen. It saves the entered credentials, asks for registration by local broadcast, and
 * closes when the status update reports a successful registration.
 */
public class LoginActivity extends Activity {

	private EditText numberField, passwordField;
	private SharedPreferences prefs;
	private ProgressDialog progressDialog;
	private boolean alertShowing = false;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		prefs = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
		numberField = findViewById(R.id.numberfield);
		passwordField = findViewById(R.id.password_field);
		
		// This is registered here and unregistered in onDestroy, so status updates reach this
		// screen only while it exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(statusReceiver, new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
	}
	/**
	 * Only id 3 builds a dialog, the exit confirmation. Any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case 3:

			// Create confirmation dialog
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setIcon(R.drawable.icon);
			builder.setMessage(R.string.exit_confirmation);
			builder.setTitle(R.string.exit_title);
			builder.setPositiveButton(R.string.yes_button, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					exitApp();
				}
			});
			builder.setNegativeButton(R.string.no_button, null);
			dialog = builder.create();
			break;
		}

		return dialog;
	}
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
		super.onDestroy();
	}
	/**
	 * Back always opens the exit confirmation. Returning false leaves the key event unconsumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if( keyCode == KeyEvent.KEYCODE_BACK ) {
			showDialog( 3 );
		}
		return false;
	}
	
	public void onOk(View v) {
		String str_username = numberField.getText().toString();
		String str_password = passwordField.getText().toString();
		
		// Both fields are required. Blank input shows a toast and neither saves anything nor
		// starts registration.
		if(str_username.length()== 0 || str_password.length() == 0){
			Toast.makeText(this, R.string.blank_user_pass_alert, Toast.LENGTH_SHORT).show();
		}else{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			prefsEditor.putString("username", str_username);
			prefsEditor.putString("password", str_password);
			// The phone entry is written from the same number as the username.
			prefsEditor.putString("phone", str_username);
			prefsEditor.apply();
			startRegistration();
			progressDialog = new ProgressDialog(this);
			progressDialog.setCanceledOnTouchOutside(true);
			progressDialog.setMessage("Login in progress");
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}
	}
	private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				if (extras.containsKey("com.elvalio.itelmobiledialer.message.update_display_status")) {
					String update_reason = extras.getString("com.elvalio.itelmobiledialer.message.update_display_status");
					// The status text is compared with the localized registered and invalid_login
					// strings, ignoring case.
					if (update_reason.equalsIgnoreCase(getResources().getString(R.string.registered))) {
						progressDialog.dismiss();
						ITelMobileDialerGUI.firstLaunch = false;
						// On success the static flag and the stored first_launch entry are both
						// set to false before this screen closes.
						prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).apply();
						finish();
					}
					else if (update_reason.equalsIgnoreCase(getResources().getString(R.string.invalid_login)) && !alertShowing) {
						// While the alert is up, further invalid-login updates are ignored. OK
						// clears the flag.
						alertShowing = true;
						progressDialog.dismiss();

						new AlertDialog.Builder(LoginActivity.this)
								.setMessage("Invalid Login. Please try again.")
								.setCancelable(false)
								.setNeutralButton("OK",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										alertShowing = false;
									}
								})
								.show();

						// A failed login clears the stored credentials and sets first_launch back
						// to true.
						prefs.edit().putString("username", "").putString("password", "").apply();

						ITelMobileDialerGUI.firstLaunch = true;
						prefs.edit().putBoolean("first_launch", ITelMobileDialerGUI.firstLaunch).apply();
					}
				}
			}
		}
	};
	
	/*
	 * Function to start the registration
	 */
	private synchronized void startRegistration() {
		// Start registration
		Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
		// Only the presence of this key matters here; its value is empty.
		intent.putExtra("start_registration", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}
	/**
	 * The splash activity is told to exit before this activity finishes.
	 */
	private void exitApp() {		
		// Indicate "exit" to splash activity
		Intent exitIntent = new Intent("splash_intent").putExtra("exit", "");
		LocalBroadcastManager.getInstance(this).sendBroadcast(exitIntent);
		
		finish();
	}
}
