/*
 * Takes a six-digit number from an on-screen keypad, sends it through SessionManager and reacts to
 * the codes the session posts back. onCreate builds the keypad, registers messageHandler as
 * session.mainHandler and then starts the session. The OK button sends the number with sendStatus
 * and shows a progress dialog that the handler dismisses when a result code arrives. Code 203
 * marks the screen as connecting and sends the user to the home screen, 205 clears that mark, and
 * the listed failure codes show an alert. The keypad is rebuilt on a configuration change with the
 * typed digits kept, and destroying the activity releases the session singleton.
 */
package com.brariro.ezmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

public class Activity_Connect extends Activity 
{
	SessionManager session = null; 
	EditText numberField;
	/**
	 * Shown while a request is pending; the handler nulls it after dismissing so a later code does
	 * not dismiss it again.
	 */
	ProgressDialog progressDialog;
	/**
	 * Carries the field's text across a layout reload; null on first creation, so the field starts
	 * empty.
	 */
	String savedNumber = null;
	/**
	 * Set by code 203 and cleared by 205; while true the OK button does nothing.
	 */
	boolean connecting = false;
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the shared session whenever this screen is destroyed, not only when the quit
		// dialog is confirmed.
		SessionManager.release();
	}
	
	@SuppressLint("DefaultLocale") @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// 초대형(xlarge) 화면은 센서 방향, 그 외는 세로 고정
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR ) ;
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) ;
		}

		setContentView(R.layout.activity_connect);
		
		setupKeypad();
		
		session = SessionManager.getInstance(this);
		// Registered before start(this), so anything the session posts from start onward can reach
		// this handler.
		session.mainHandler = messageHandler;
		session.start(this);
	}

	void setupKeypad()
	{
		numberField = findViewById(R.id.edit_connect);
		// A null key listener stops keyboard typing, so the text changes only through the pad
		// buttons and the restore above.
		numberField.setKeyListener(null);
		
		if ( savedNumber != null ) {
			numberField.setText(savedNumber);
		}
        	
        	// digit pad
        	int[] btnResIds = new int[] {
        		R.id.btn_num_0, R.id.btn_num_1, R.id.btn_num_2, R.id.btn_num_3, R.id.btn_num_4,
        		R.id.btn_num_5, R.id.btn_num_6, R.id.btn_num_7, R.id.btn_num_8, R.id.btn_num_9
        	};
        	
        	Button b = findViewById(R.id.btn_input_clear);
        	b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				numberField.setText("");
			}
        	});
        	
        	
        	// Each digit button's tag is its index as a string, so btn_num_7 at index 7 appends
        	// "7" through the shared listener.
        	for ( int i=0; i<btnResIds.length; i++ ) {
	            b = findViewById(btnResIds[i]);
	            b.setTag(Integer.toString(i));
	            b.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					String strChar = (String)v.getTag();
					String strText = numberField.getText().toString();
					// Caps the entry at six digits: "12345" plus a press of 6 gives "123456", and
					// any further press rewrites the same text.
					if ( strText.length() < 6 ) 
						numberField.setText(strText + strChar);
					else
						numberField.setText(strText);

				}});
        	}
        	
        	b = findViewById(R.id.btn_num_del);
        	b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String strText = numberField.getText().toString();
				int length = strText.length();
				// Removes the last digit; with one digit or none the field becomes empty.
				if ( length > 1 )
					strText = strText.substring(0, length-1);
				else
					strText = "";
				numberField.setText(strText);
			}
        	});
        	
        	b = findViewById(R.id.btn_num_ok);
        	b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Ignored after code 203 until code 205 clears the mark.
				if ( connecting ) return;
				String strText = numberField.getText().toString();
				// Only a full six-digit entry is sent. It travels as an int, and the line to the
				// counsellor side writes it with six digits again, so "012345" stays 012345.
				if ( strText != null && strText.length() >= 6 ) {
					// The field holds only pad digits, at most six, so the parsed value lies
					// between 0 and 999999.
					int pin = Integer.parseInt(strText);
					session.sendStatus(pin);
					
					// The handler dismisses this dialog on any of the failure codes, 203 or 205.
					progressDialog = ProgressDialog.show(Activity_Connect.this, "", getString(R.string.connect_request_progress), true);
				} else {
					// A shorter entry only shows an info alert, whose button just closes it.
					AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Connect.this);
					builder.setTitle(getString(R.string.dlg_title_info));
					builder.setMessage(getString(R.string.connect_edit_error));
					builder.setPositiveButton(getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.setCancelable(false);
					builder.show();
				}
			}
        	});
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) // 가로 or 세로 모드 전환시
	{
		super.onConfigurationChanged(newConfig);
		// The new layout replaces every view, so the old listeners are gone until setupKeypad
		// binds the new buttons.
		setContentView(R.layout.activity_connect);
		// numberField still refers to the old view here, so its text is read before setupKeypad
		// rebinds it. An empty field is kept empty.
		savedNumber = numberField.getText().toString();
		setupKeypad();
	}
	
	/**
	 * Codes 110 to 114, 201, 202 and 204 dismiss the progress dialog and show an error; 205 and
	 * 203 dismiss it and set connecting to false or true; 100 and any other code are ignored.
	 */
	Handler messageHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) 
        {
        	switch (msg.what) {
        	case 100:
        		break;
        	case 110:
        	case 111:
        	case 112:
        	case 113:
        	case 114:
        	case 201:
        	case 202:
        	case 204:
        		if ( progressDialog != null ) {
        			progressDialog.dismiss();
        			progressDialog = null;
        		}
        		showError(msg.what);
        		break;
        	case 205:
        		if ( progressDialog != null ) {
        			progressDialog.dismiss();
        			progressDialog = null;
        		}
        		connecting = false;
        		break;
        	case 203:
        		if ( progressDialog != null ) {
        			progressDialog.dismiss();
        			progressDialog = null;
        		}
        		// Stays true while the screen waits in the background, so OK is blocked until a
        		// 205 arrives.
        		connecting = true;
        		goToHome();
        		break;
        	}
        	return true;
        }
	});
	
	/**
	 * Picks the message for a failure code; 111 and 112 also swap in the license title, and a code
	 * outside the switch leaves a dialog with a title only.
	 */
	void showError(int err_code)
	{
		String msg = null;
		String title = getString(R.string.dlg_title_info);
		
		switch (err_code) {
		case 110:
			msg = getString(R.string.remote_error_addon);
			break;
		case 111:
			msg = getString(R.string.addon_license_agree_error);
			title = getString(R.string.addon_license_title);
			break;
		case 112:
			msg = getString(R.string.addon_license_check_error);
			title = getString(R.string.addon_license_title);
			break;
		case 113:
			msg = getString(R.string.addon_device_admin_error);
			break;
		case 114:
			msg = getString(R.string.addon_android_capture_error);
			break;
		case 201:
			msg = getString(R.string.remote_error_noagent);
			break;
		case 202:
			msg = getString(R.string.remote_error_connect);
			break;
		case 204:
			msg = getString(R.string.remote_error_disconnect);
			break;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		if ( msg != null ) {
			builder.setMessage(msg);
		}
		builder.setPositiveButton(getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back asks for confirmation; quit releases the session and finishes, and no leaves
		// everything as it was.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dlg_title_info));
		builder.setMessage(R.string.dlg_text_quit);
		builder.setPositiveButton(getString(R.string.dlg_btn_quit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				SessionManager.release();
			    finish();
			}
		});
		builder.setNegativeButton(getString(R.string.dlg_btn_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setCancelable(false);
		builder.show();
	}
	
	/**
	 * Empty override, so any returned result is ignored.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}
	
	void goToHome()
	{
		// Opens the launcher's home screen in a new task and leaves this activity alive behind it
		// rather than finishing it.
		Intent intent = new Intent(Intent.ACTION_MAIN);
	    intent.addCategory(Intent.CATEGORY_HOME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    startActivity(intent);	
	}
}
