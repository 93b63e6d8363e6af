/*
 * Consent screen: the button to Activity_Connect is enabled only while the agree toggle is on.
 * Each onResume asks the session for companion packages. If candidatePackages is empty, an alert
 * releases the session and closes the app; if candidates exist but connectedPackage is null, the
 * alert opens the store page for defaultPackage. activeDialog stops a resume from stacking a
 * second alert while one is showing. A configuration change reloads the layout and rebuilds its
 * views from the agreed flag.
 */
package com.brariro.ezmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.brariro.ezhelp.lib.LogUtil;

public class Activity_Main extends Activity
{
	/**
	 * Kept across layout reloads, so setupViews restores the button state and the check icon from
	 * it.
	 */
	boolean agreed = false;
	SessionManager session = null;
	
	// for activity status
	String statusText = null;
	/**
	 * Non-null while an alert from onResume is showing; each alert's button clears it so the next
	 * resume checks again.
	 */
	AlertDialog activeDialog = null;
	
	void setupViews()
	{
		final Button nextButton = findViewById(R.id.btn_next);
		// The next button starts disabled until agreed is true.
		nextButton.setEnabled(agreed);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Activity_Main.this, Activity_Connect.class);
				// Reuses an existing Activity_Connect and removes screens above it; this screen
				// then finishes.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
			}
		});
		
		final TextView agreeText = findViewById(R.id.txt_agree_text2);
		agreeText.setCompoundDrawablesWithIntrinsicBounds(agreed ? R.drawable.agree_chk_on : R.drawable.agree_chk, 0, 0, 0);
		
		Button agreeButton = findViewById(R.id.btn_agree);
		agreeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// One press flips consent, and the button and the icon are updated together so
				// they stay in step.
				agreed = !agreed;
				nextButton.setEnabled(agreed);
				agreeText.setCompoundDrawablesWithIntrinsicBounds(agreed ? R.drawable.agree_chk_on : R.drawable.agree_chk, 0, 0, 0);
			}
		});
		
		// 타이틀 뷰의 태그를 로그로 남긴다
		View titleView = findViewById(R.id.txt_title);
		final Object tag = titleView.getTag();
		LogUtil.info("Activity_Main", tag.toString());
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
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
		
		setContentView(R.layout.activity_main);
		setupViews();
		
		// Fetched after setupViews, which does not use the session; onResume needs it.
		session = SessionManager.getInstance(this);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) { // 가로 or 세로 모드 전환시
		super.onConfigurationChanged(newConfig);
		// The new layout drops the old views and listeners; setupViews rebinds them and keeps the
		// current agreed value.
		setContentView(R.layout.activity_main);
		setupViews();
	}
	
	@Override
	public void onBackPressed() 
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.dlg_title_info));
		builder.setMessage(R.string.dlg_text_quit);
		builder.setPositiveButton(getString(R.string.dlg_btn_quit), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Quitting releases the shared session before finishing.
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
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		// Skips the checks while an alert is still up.
		if ( activeDialog != null ) return;
		
		// The checks below read candidatePackages and connectedPackage right after this call.
		session.findCompanionPackage();
		// With no candidate package the only way out is to close the app.
		if ( session.candidatePackages.size() <= 0 ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Main.this);
			builder.setTitle(getString(R.string.dlg_title_info));
			builder.setMessage(R.string.main_unsupport_device);
			builder.setPositiveButton(getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					activeDialog = null;
				
					// finish
					SessionManager.release();
					finish();
				}
			});
			builder.setCancelable(false);
			activeDialog = builder.show();
			
		} else if ( session.connectedPackage == null ) {
			AlertDialog.Builder builder = new AlertDialog.Builder(Activity_Main.this);
			builder.setTitle(getString(R.string.dlg_title_info));
			builder.setMessage(R.string.main_need_addon);
			builder.setPositiveButton(getString(R.string.dlg_btn_yes), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// Cleared before leaving for the store, so returning to this screen runs the
					// checks again.
					activeDialog = null;
					
					// go to market
					try {
						// Tries the store app's market scheme first; if no app handles it, the
						// ActivityNotFoundException falls back to the web store page.
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+session.defaultPackage)));
					} catch (ActivityNotFoundException e) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+session.defaultPackage)));
					}
				}
			});
			builder.setCancelable(false);
			activeDialog = builder.show();
		}

		LogUtil.info("Activity_Main", "onResume");
	}
}
