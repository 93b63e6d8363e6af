/*
 * Shows the session's chat messages in a list and sends typed text through the shared
 * SessionManager. onCreate registers messageHandler as session.uiHandler, and the session can then
 * post what=0 to redraw the list or what=1 to close the screen. The back button, the end button
 * and what=1 clear uiHandler before finishing, and onDestroy clears it only if it still points at
 * this screen's handler. The adapter wraps session.chatMessages itself, so rows follow that list
 * whenever notifyDataSetChanged runs. onPause and onResume send option 0 and 1 to the session.
 */
package com.brariro.ezmobile;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class Activity_Chat extends Activity {
	/**
	 * Shared singleton taken in onCreate; its uiHandler, chatMessages, sendChatMessage and
	 * sendOption tie this screen to the session.
	 */
	SessionManager session = null;
	ListView listView;
	ChatAdapter chatAdapter;
	EditText inputField;
	
	/**
	 * Only finishes; each caller clears session.uiHandler first so the session stops holding this
	 * screen's handler.
	 */
	void close()
	{
		finish();
	}
	
	@Override
	public void onBackPressed() 
	{
		session.uiHandler = null;
		close();
	}
	
	/**
	 * Built while the activity is constructed on the main thread, so messages run there and may
	 * touch the list view; any what other than 0 or 1 is consumed and ignored.
	 */
	Handler messageHandler = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			if ( msg.what == 0 ) {	// messages changed
				chatAdapter.notifyDataSetChanged();
			}
			else if (msg.what == 1) { // end
				session.uiHandler = null;
				close();
			}
			return true;
		}
	});
	
	@Override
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
		
		setContentView(R.layout.activity_chat);
		
		session = SessionManager.getInstance(this);
		// Messages posted to this handler run after onCreate returns on the same thread, so
		// chatAdapter is already set when the first what=0 arrives.
		session.uiHandler = messageHandler;
		
		// title text
		TextView txt = findViewById(R.id.chat_title_text);
		txt.setText(getString(R.string.chat_view_title));
		
		// The adapter keeps the session's list object rather than a copy, so entries the session
		// adds appear once notifyDataSetChanged is called.
		chatAdapter = new ChatAdapter(Activity_Chat.this, session.chatMessages);
		listView = findViewById(R.id.chat_listview);
		listView.setAdapter(chatAdapter);
	
		inputField = findViewById(R.id.chat_edit);
		inputField.requestFocus();
		
		Button btn = findViewById(R.id.chat_btn_end);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				session.uiHandler = null;
				close();
			}
		});

		btn = findViewById(R.id.chat_btn_send);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = inputField.getText().toString();
				// Only empty input is dropped; text of spaces alone is still sent.
				if ( text.length() <= 0 ) return;
				// Type 1 is the value getView draws on the right with its time, so the user's own
				// text shows on the right.
				session.sendChatMessage(1, text);
				inputField.setText("");
				// Redraws from chatMessages right away instead of waiting for a what=0 message
				// from the session.
				chatAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Also cleared when the system ends the screen without back or the end button.
		if (session.uiHandler == messageHandler) session.uiHandler = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Option 0 is sent whenever the screen leaves the foreground and option 1 when it returns,
		// so the two calls always alternate with the lifecycle.
		session.sendOption(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		session.sendOption(1);
	}
	
	/**
	 * Caches the five text views of one row so a recycled row skips findViewById after its first
	 * inflate.
	 */
	class ViewHolder
	{
		TextView centerText;
		TextView leftText;
		TextView leftTime;
		TextView rightText;
		TextView rightTime;
	}
	
	class ChatAdapter extends ArrayAdapter<SessionManager.ChatMessage>
	{
		Context context;
		ArrayList<SessionManager.ChatMessage> messages;
		
		public ChatAdapter(Context context, ArrayList<SessionManager.ChatMessage> messages) {
			super(context, R.layout.chat_listitem, messages);
			this.context = context;
			
			this.messages = messages;
		}
		
		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder;
			View row = convertView;
			// With an empty list the recycled view is handed back as it is, without binding.
			if ( messages.size() <= 0 ) return row;
			
			if ( row == null ) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Inflated without a parent view, which is what the InflateParams suppression
				// covers.
				row = inflater.inflate(R.layout.chat_listitem, null);
				holder = new ViewHolder();
				
				holder.centerText = row.findViewById(R.id.chat_help_listitem_text_center);
				holder.leftText = row.findViewById(R.id.chat_help_listitem_text_left);
				holder.leftTime = row.findViewById(R.id.chat_help_listitem_text_left_time);
				holder.rightText = row.findViewById(R.id.chat_help_listitem_text_right);
				holder.rightTime = row.findViewById(R.id.chat_help_listitem_text_right_time);
				
				// The holder rides on the row's tag so the else branch can fetch it when the list
				// view recycles the row.
				row.setTag(holder);
			} else {
				holder = (ViewHolder)row.getTag();
			}

			SessionManager.ChatMessage message = messages.get(position);
			// Type 0 shows centred text only, type 1 right text and time, type 2 left text and
			// time; each branch sets all five visibilities because a recycled row still carries
			// the last message's state, and INVISIBLE keeps the hidden views' space.
			switch ( message.type ) {
			case 0:
				holder.centerText.setText(message.text);
				holder.centerText.setVisibility(View.VISIBLE);
				
				holder.leftText.setVisibility(View.INVISIBLE);
				holder.leftTime.setVisibility(View.INVISIBLE);
				holder.rightText.setVisibility(View.INVISIBLE);
				holder.rightTime.setVisibility(View.INVISIBLE);
				break;
			case 1:
				holder.rightText.setText(message.text);
				holder.rightText.setVisibility(View.VISIBLE);
				holder.rightTime.setText(message.time);
				holder.rightTime.setVisibility(View.VISIBLE);
				
				holder.centerText.setVisibility(View.INVISIBLE);
				holder.leftText.setVisibility(View.INVISIBLE);
				holder.leftTime.setVisibility(View.INVISIBLE);
				break;
			case 2:
				// Only incoming text is trimmed; centred and own messages are shown as stored.
				holder.leftText.setText(message.text.trim());
				holder.leftText.setVisibility(View.VISIBLE);
				holder.leftTime.setText(message.time);
				holder.leftTime.setVisibility(View.VISIBLE);
				
				holder.centerText.setVisibility(View.INVISIBLE);
				holder.rightText.setVisibility(View.INVISIBLE);
				holder.rightTime.setVisibility(View.INVISIBLE);
				break;
			}
			
			return row;
		}
	}
}
