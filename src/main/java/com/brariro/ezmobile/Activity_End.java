/*
 * Shows how long a finished session lasted and its start and end clock times, taken from the
 * launching intent, then picks the next screen. If the intent carried a positive REPORT_NUM and an
 * AGENT_ID, the end button or back runs HappyCallTask, which queries a server chosen from the
 * session status for that agent. The task opens Activity_Report when the reply contains
 * UseHappyCall=1 and Activity_Connect otherwise; without those extras Activity_Connect opens at
 * once. The next screen starts with CLEAR_TOP and SINGLE_TOP, and this activity finishes.
 */
package com.brariro.ezmobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brariro.ezhelp.lib.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

public class Activity_End extends Activity 
{
	/**
	 * Millisecond epoch times from the START and END extras; 0 when an extra is missing.
	 */
	long startTime, endTime;
	String agentId;
	/**
	 * From REPORT_NUM; a positive value enables the server check and is passed on to
	 * Activity_Report.
	 */
	int reportNum;
	
	ProgressBar progressBar;
	
	void showTimes()
	{
        // Example: 3,725,000 ms gives seconds 3725 % 60 = 5, minutes 62 % 60 = 2 and hour 1, shown
        // as 1 hour, 2 minutes, 5 seconds; hours wrap at 24, zero hours or minutes are left out,
        // and seconds always appear, so 0 ms shows 0 seconds.
        long remoteTime = endTime-startTime;
        int seconds = (int)(remoteTime / 1000) % 60 ;
        int minutes = (int)((remoteTime / (1000*60)) % 60);
        int hour = (int)((remoteTime / (1000*60*60)) % 24);
        StringBuilder builder = new StringBuilder(64);
        if(hour > 0) {
        	builder.append(hour);
        	builder.append(getString(R.string.remote_end_hour));
        	builder.append(" ");
        }
        if(minutes > 0) {
        	builder.append(minutes);
        	builder.append(getString(R.string.remote_end_minute));
        	builder.append(" ");
        }
        builder.append(seconds);
        builder.append(getString(R.string.remote_end_second));
        
        TextView txt = findViewById(R.id.txt_remote_time);
        txt.setText(builder.toString());
        
        // start time
        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        txt = findViewById(R.id.txt_remote_start);
        txt.setText(fmt.format( new Date(startTime)));
        
        // end time
        txt = findViewById(R.id.txt_remote_end);
        txt.setText(fmt.format( new Date(endTime)));
        
        Button b = findViewById(R.id.btn_remote_end);
        b.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				// Same choice as onBackPressed, so both ways out lead to the same next screen.
				if(reportNum > 0 && agentId != null) {
					HappyCallTask task=new HappyCallTask();
					task.execute();
				} else {
					Intent intent = new Intent(Activity_End.this, Activity_Connect.class);
		        	// CLEAR_TOP with SINGLE_TOP reuses an existing Activity_Connect in the task
		        	// and drops the screens above it instead of stacking a new one.
		        	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
		        	startActivity(intent);
					
		        	finish();
				}
			}
        });
        
		progressBar = findViewById(R.id.net_progressbar);
		// Hidden until the task's onPreExecute shows it.
		progressBar.setVisibility(View.INVISIBLE);
	}
	
	@Override
	public void onBackPressed() 
	{
		if(reportNum > 0 && agentId != null) {
			HappyCallTask task=new HappyCallTask();
			task.execute();
		} else {
	    	Intent intent = new Intent(Activity_End.this, Activity_Connect.class);
	    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    	startActivity(intent);
	    	finish();
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 초대형(xlarge) 화면은 센서 방향, 그 외는 세로 고정
		int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK ;
		if (screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_SENSOR ) ;
		} else {
			setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ) ;
		}
		
		// 세션 설문 여부
		Intent intent = getIntent();
		// Defaults to 0, which sends the user straight to Activity_Connect.
		reportNum = intent.getIntExtra("REPORT_NUM", 0);
	
		// start time
		startTime = intent.getLongExtra("START", 0);
		// end time
		endTime = intent.getLongExtra("END", 0);
		
		// agent id
		agentId = intent.getStringExtra("AGENT_ID");
		
		setContentView(R.layout.activity_end);
		showTimes();
	}
	
	// Happy Call
	class HappyCallTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			progressBar.setVisibility(View.VISIBLE);
		}
	    
		@Override
	    protected Integer doInBackground(Void... params) {
	        //여기서 네트워크에 접속해서 상담원 정보를 가져온다.
	        return checkHappyCall(); //네트워크에서 가져온 데이터를 리턴한다.
	    }
	    
	    @Override
	    protected void onPostExecute(Integer result) {
	        //결과에 따라 다음 화면으로 이동한다.
	        openNextScreen(result);
	    }
	    
	    /**
	     * Returns 1 only for an HTTP 200 reply whose body contains the marker; another status or
	     * any exception yields 0, which leads to Activity_Connect.
	     */
	    protected Integer checkHappyCall(Void... params){
	        int happyCall=0;
	        try{
	            String happyUrl ="https://www.remote-kr.example/include/request_agentinfo.php?";
	            
	            // Region is the hundreds and thousands digits of status: 123456 / 100 = 1234, %
	            // 100 = 34, the first range; a negative status gives a negative region, which
	            // matches no range and keeps the URL set above.
	            int region = SessionManager.getInstance(Activity_End.this).status/100%100;
	            
	            if ( region >= 0 && region <= 59 ) { // 한국
	            	happyUrl = "https://www.remote-kr.example/include/request_agentinfo.php?";
	            }else if ( region >= 60 && region <= 79 ) { // 일본
	            	happyUrl = "https://www.remote-jp.example/include/request_agentinfo.php?";
	            } else if ( region >= 80 && region <= 99 ) { // 베트남
	            	happyUrl = "https://www.remote-vn.example/include/request_agentinfo.php?";
	            }
	            
	            // The agent id is URL-encoded and appended as the query string of a GET request.
	            String postdata = String.format("AgentID=%s", URLEncoder.encode(agentId, "UTF-8"));
	            
	            URL url = new URL(happyUrl+postdata);
	            HttpsURLConnection conn = (HttpsURLConnection)url.openConnection();
	            
	            conn.setRequestMethod("GET");
	            // Only the connect wait is limited here, to 30 seconds.
	            conn.setConnectTimeout(30000);
	            if( conn.getResponseCode() == HttpsURLConnection.HTTP_OK ) {
	                InputStream is = conn.getInputStream();
	                ByteArrayOutputStream baos = new ByteArrayOutputStream();
	                byte[] byteData = null;
	                int current = 0;
	                // Copies the body one byte at a time until the stream ends.
	                while((current = is.read()) != -1){
	                    baos.write(current);
	                }
	                is.close();
	                byteData = baos.toByteArray();
	                // The body is decoded as EUC-KR before the substring check.
	                String response = new String(byteData, "EUC-KR");
	                LogUtil.info("Activity_End", "HttpsGet :"+response);
	                
	                if(response.contains("UseHappyCall=1")) {
	                	happyCall = 1;
	                }
	            }
	            
	        }catch(Exception ex){
	            ex.printStackTrace();
	        }

	        return happyCall;
	    }

		void openNextScreen( Integer happyCall)
		{
			progressBar.setVisibility(View.INVISIBLE);
			
			Intent intent;
			// checkHappyCall never returns null, so unboxing is defined; 1 opens Activity_Report
			// with REPORT_NUM, and 0 opens Activity_Connect.
			if ( happyCall == 1 ) {
				intent = new Intent(Activity_End.this, Activity_Report.class);
				intent.putExtra("REPORT_NUM", reportNum);
			} else {
				intent = new Intent(Activity_End.this, Activity_Connect.class);
	        }
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
	        startActivity(intent);
	        finish();
		}
	}
}
