/*
 * Builds the chat panel of the help overlay: a title, a scrolling list of timestamped messages,
 * and a text box with send and end buttons. Text typed here is stored as a right-side message and
 * is also passed, trimmed, to the shared EzHelpLib remote. Text arriving through addRemoteMessage
 * is stored as a left-side message and reopens the panel if it was hidden. Both paths append to
 * the one messages list that ChatAdapter reads, so the list redraws after notifyDataSetChanged.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brariro.ezhelp.lib.EzHelpLib;
import com.brariro.ezmobile.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class ChatView extends RelativeLayout {
	Context context;
	HelpWindowManager manager;
	EzHelpLib ezHelpLib = null;
	
	boolean opened = false;
	
	/**
	 * Inflating with this view as the root returns the root itself, so this field refers to the
	 * ChatView and hiding it hides the whole panel.
	 */
	View chatContainer = null;
	ListView listView;
	/**
	 * ChatAdapter holds this same list object, so a message appears as a row once it is added here
	 * and the adapter is notified.
	 */
	ArrayList<ChatMessage> messages;
	ChatAdapter adapter;
	EditText inputEdit;
	Handler handler = null;
	
	class ChatMessage {
		int type = 0; //0 - center, 1 - right, 2 - left
		String text = "";
		/**
		 * Formatted once when the message is created, not each time the row is shown.
		 */
		String time = "";
	}
	
	public ChatView(Context context, HelpWindowManager manager)
	{
		super(context);
		this.context = context;
		ezHelpLib = EzHelpLib.getInstance();
		this.manager = manager;
		
		messages = new ArrayList<ChatMessage>();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		chatContainer = inflater.inflate(R.layout.ezhelpwindow_chatview, this);
	
		TextView tv = findViewById(R.id.chat_title_text);
		tv.setText(context.getString(R.string.chat_view_title));
		
		this.adapter = new ChatAdapter(context, messages);
		listView = findViewById(R.id.chat_listview);
		listView.setAdapter(adapter);
		
		inputEdit = findViewById(R.id.chat_edit);
		inputEdit.requestFocus();
		
		Button btn = findViewById(R.id.chat_btn_end);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only hides the panel; the message history is kept, so reopening it from the menu
				// shows the earlier conversation.
				chatContainer.setVisibility(View.GONE);
				
			}
		});
		
		btn = findViewById(R.id.chat_btn_send);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String msg = inputEdit.getText().toString();
				// An empty box sends nothing, but whitespace-only text still passes this check.
				if(msg.length() <= 0)
					return;
				
				addMessage(1, msg);
				inputEdit.setText("");				
				// addMessage does not refresh the list itself, so this call is what shows the new
				// row.
				adapter.notifyDataSetChanged();
			}
		});
	}
	
	void addMessage(int type, String text){
		ChatMessage message = new ChatMessage();
		message.type = type;
		message.text = text;
		Date time = new Date();
		// The pattern puts the AM/PM marker before a 12-hour clock, so 15:07 becomes, for example,
		// PM 03:07 in an English locale.
		SimpleDateFormat dateFormat = new SimpleDateFormat("a hh:mm", Locale.getDefault());
		message.time = dateFormat.format(time);
		
		messages.add(message);
		
		// The local copy keeps the text as typed; only the copy handed to the remote is trimmed.
		ezHelpLib.remote.sendMessage(text.trim());
	}
	
	void addRemoteMessage(String message)
	{
		ChatMessage msg = new ChatMessage();
		msg.type = 2;
		msg.text = message;
		Date time = new Date();
		SimpleDateFormat dateFormat = new SimpleDateFormat("a hh:mm", Locale.getDefault());
		msg.time = dateFormat.format(time);
		messages.add(msg);
		
		adapter.notifyDataSetChanged();		
		// An incoming message reopens a hidden panel so the user sees it.
		if(getVisibility() == View.GONE)
			setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}
	
	class ChatAdapter extends ArrayAdapter<ChatMessage> {

		Context context;
		ArrayList<ChatMessage> messages;
		
		public ChatAdapter(Context context, ArrayList<ChatMessage> messages) {
			super(context, R.layout.chat_listitem, messages);
			this.context = context;
			this.messages = messages;
			
		}
		
		@SuppressLint("InflateParams") @Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(messages.size() <= 0)
				return convertView;
			
			ViewHolder holder;
			if(convertView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.chat_listitem, null);
				holder = new ViewHolder();
				holder.centerText = convertView.findViewById(R.id.chat_help_listitem_text_center);
				holder.leftText = convertView.findViewById(R.id.chat_help_listitem_text_left);
				holder.leftTimeText = convertView.findViewById(R.id.chat_help_listitem_text_left_time);
				holder.rightText = convertView.findViewById(R.id.chat_help_listitem_text_right);
				holder.rightTimeText = convertView.findViewById(R.id.chat_help_listitem_text_right_time);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			ChatMessage msg = messages.get(position);
			// Every branch sets all five text views because rows are recycled. INVISIBLE rather
			// than GONE keeps the space of the hidden views, so each row keeps the same layout
			// whichever side the text is on.
			switch(msg.type){
			case 0:
				holder.centerText.setText(msg.text);
				holder.centerText.setVisibility(View.VISIBLE);
				holder.leftText.setVisibility(View.INVISIBLE);
				holder.leftTimeText.setVisibility(View.INVISIBLE);
				holder.rightText.setVisibility(View.INVISIBLE);
				holder.rightTimeText.setVisibility(View.INVISIBLE);
				break;
			case 1:
				holder.rightText.setText(msg.text);
				holder.rightText.setVisibility(View.VISIBLE);
				holder.rightTimeText.setText(msg.time);
				holder.rightTimeText.setVisibility(View.VISIBLE);
				holder.centerText.setVisibility(View.INVISIBLE);
				holder.leftText.setVisibility(View.INVISIBLE);
				holder.leftTimeText.setVisibility(View.INVISIBLE);
				break;
			case 2:
				// Remote text is trimmed only for display; the stored message keeps it as
				// received.
				holder.leftText.setText(msg.text.trim());
				holder.leftText.setVisibility(View.VISIBLE);
				holder.leftTimeText.setText(msg.time);
				holder.leftTimeText.setVisibility(View.VISIBLE);
				holder.centerText.setVisibility(View.INVISIBLE);
				holder.rightText.setVisibility(View.INVISIBLE);
				holder.rightTimeText.setVisibility(View.INVISIBLE);
				break;
			
			}
			return convertView;
		}
		
		/**
		 * Caches a row's child views in the row's tag, so recycled rows skip the findViewById
		 * lookups.
		 */
		class ViewHolder{
			TextView centerText;
			TextView leftText;
			TextView leftTimeText;
			TextView rightText;
			TextView rightTimeText;
		}
		
	}
}
