/*
 * Shows a short text banner that hides itself 5 seconds after the latest showMessage call. A new
 * message arriving while one is shown replaces the text and restarts the timer.
 */
package com.brariro.ezhelp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brariro.ezhelp.lib.EzHelpLib;
import com.brariro.ezmobile.R;

public class MessageView extends LinearLayout {
	Context context;
	HelpWindowManager manager;
	EzHelpLib ezHelpLib = null;
	
	boolean ready = false;
	View rootView = null;
	TextView messageText = null;
	
	Runnable hideTask = null;
	
	public MessageView(Context context, HelpWindowManager manager)
	{
		super(context);
		this.context = context;
		ezHelpLib = EzHelpLib.getInstance();
		this.manager = manager;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.ezhelpwindow_msgview, this);
		
		messageText = findViewById(R.id.toast_msg_text);
		messageText.setText("");
		setVisibility(View.GONE);
	}
	
	public void showMessage(String msg)
	{
		messageText.setText(msg);
		
		if(getVisibility() == View.VISIBLE){
			// Cancels the pending hide so the earlier timer cannot cut the new message short.
			removeCallbacks(hideTask);
		}else{
			setVisibility(View.VISIBLE);
		}
		hideTask = new Runnable() {
			@Override
			public void run() {
				setVisibility(View.GONE);
			}
		};
		// Posted on this view, so it runs on the UI thread after 5000 ms.
		postDelayed(hideTask, 5000);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
}
