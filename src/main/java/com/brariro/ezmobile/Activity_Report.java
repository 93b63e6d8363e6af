/*
 * Shows a report page in a WebView whose address is built in onCreate from the REPORT_NUM intent
 * extra, two digits of the shared SessionManager status, and the device language. The user leaves
 * through Activity_Connect, either with the back key or when the page navigates to a URL
 * containing ok.html. Both paths clear the activities above it and finish this one. JavaScript
 * alerts go through JsAlertChromeClient, which shows them as native dialogs.
 */
package com.brariro.ezmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.util.Locale;

public class Activity_Report extends Activity
{
	@Override
	public void onBackPressed() 
	{
		// Reopens Activity_Connect rather than only finishing; CLEAR_TOP with SINGLE_TOP reuses an
		// existing instance below and removes the activities stacked above it.
		Intent intent = new Intent( Activity_Report.this, Activity_Connect.class );
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
	    super.onConfigurationChanged(newConfig);
	    
	    // Refits the WebView to its RelativeLayout parent after a configuration change; this
	    // relies on onCreate having already set webView.
	    webView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	/**
	 * Assigned in onCreate and read again by onConfigurationChanged.
	 */
	WebView webView;
	
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// Only extra-large screens follow the sensor orientation; all other sizes are locked to
		// portrait.
		if ( ( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ) == Configuration.SCREENLAYOUT_SIZE_XLARGE ) 
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
		} 
		else 
		{
		    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.activity_report);
		// A missing extra gives report index 0.
		int r_num = getIntent().getIntExtra("REPORT_NUM", 0 );
		String url = null;
		
		webView = findViewById( R.id.webView );
		webView.getSettings().setBuiltInZoomControls(false);
		webView.getSettings().setSupportZoom(false);
        webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setSupportMultipleWindows(false);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);	
		webView.getSettings().setLoadsImagesAutomatically(true);	
		webView.getSettings().setDomStorageEnabled(true);	
		webView.getSettings().setLoadWithOverviewMode(true);	
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebChromeClient(new JsAlertChromeClient());
		webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	// A URL containing ok.html ends the report the same way the back key does, and any
            	// other URL is loaded in this same WebView. Returning true in both cases means the
            	// WebView does not handle the navigation itself.
            	if( url.contains("ok.html") ) {
        			Intent intent = new Intent( Activity_Report.this, Activity_Connect.class );
        			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        			startActivity(intent);
        			finish();
        		} else {
        			view.loadUrl( url );
        		}
        		return true;
            }
		});
		
		// Takes the hundreds and thousands digits of status, so 12345 / 100 = 123 and 123 % 100 =
		// 23, which selects the first range.
		int compid = ( SessionManager.getInstance(this).status / 100 ) % 100;
		String lang_code = "en";

		// Each range has its own host and its own accepted languages, and en is kept for any other
		// language, so a Japanese device in the 80 to 99 range still gets en.
		if( compid >= 0 && compid <= 59 )
		{
			if( Locale.getDefault().getLanguage().equals(new Locale("ko").getLanguage()) )
				lang_code = "kr";
			else if( Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage()) )
				lang_code = "jp";
			
			url = "https://kr.support-portal.example/report/popup_cs_m.html?ridx=" + r_num + "&langcd=" + lang_code;
		} else if( compid >= 60 && compid <= 79 )
		{
			if( Locale.getDefault().getLanguage().equals(new Locale("ja").getLanguage()) )
				lang_code = "jp";
			
			url = "https://jp.support-portal.example/report/popup_cs_m.html?ridx=" + r_num + "&langcd=" + lang_code;
		} else if(compid >= 80 && compid <= 99)
		{
			if( Locale.getDefault().getLanguage().equals(new Locale("vi").getLanguage()) )
				lang_code = "vi";
			else if( Locale.getDefault().getLanguage().equals(new Locale("ko").getLanguage()) )
				lang_code = "kr";
			
			url = "https://vn.support-portal.example/report/popup_cs_m.html?ridx=" + r_num + "&langcd=" + lang_code;
		}
		
	    webView.loadUrl( url );
	}
	
	class JsAlertChromeClient extends WebChromeClient 
	{
		@Override
		public boolean onJsAlert( WebView view, String url, final String message, final JsResult result )
		{
			// An alert whose text is "click", in any case, is confirmed at once with no dialog.
			if (message.equalsIgnoreCase("click")) 
			{
			    result.confirm();
			}
			else
			{
				// Because the dialog cannot be cancelled, OK is the only way to close it, so
				// result.confirm always runs and the page's alert call returns.
				new AlertDialog.Builder( view.getContext() ).setMessage( message ).setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() 
				{
					@Override
					public void onClick(DialogInterface dialog, int which) 
					{
						result.confirm();
					}
				}).setCancelable( false ).create().show();
			}
			// Returning true tells the WebView the alert was handled here, so it shows no dialog
			// of its own.
			return true;
		}
	}
}
