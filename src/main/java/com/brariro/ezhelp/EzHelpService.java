/*
 * Connects the app's Messenger requests with the counsellor-side text line. IncomingHandler turns
 * each app request into a call on ezHelpLib.remote. onRemoteLine turns each received line into
 * either a reply to the registered client or an action on the overlay windows. The overlays exist
 * only from a 203 line until endSession or onDestroy, so the CHAT, MSG, SHOW, DRAW, COLOR, WIDTH
 * and CLEAR lines rely on a 203 having arrived first. onStartCommand stores the add-on name and
 * pinch flag that a later message 200 hands to connect.
 */
package com.brariro.ezhelp;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brariro.ezhelp.lib.EzHelpLib;
import com.brariro.ezhelp.lib.LogUtil;
import com.brariro.ezmobile.Activity_End;

/**
 * The session's background service. The app talks to it with Messenger messages (1 registers
 * replyTo, 2 unregisters it, 200 connects with the number in arg1, 210 tells in arg1 whether the
 * chat screen is shown, 211 sends CHAT_MSG); it answers with the counsellor side's status codes
 * and 212 for a counsellor's chat line. While a session runs it owns the overlay windows.
 */
public class EzHelpService extends Service {
	/**
	 * Created in onCreate and released in onDestroy; its remote field carries every line to and
	 * from the counsellor side.
	 */
	EzHelpLib ezHelpLib = null;
	/**
	 * Non-null exactly while a session runs: set by a 203 line, cleared by endSession and
	 * onDestroy, and endSession treats null as an already ended session.
	 */
	HelpWindowManager windowManager = null;
	/**
	 * The app's reply messenger; while it is null, sendToClient drops every reply.
	 */
	Messenger client = null;
	final Messenger messenger = new Messenger(new IncomingHandler());
	
	String addonName = null;
	int pinchSupport = 0;
	/**
	 * Set by message 210; while true, counsellor chat lines go only to the app and not into the
	 * overlay chat window.
	 */
	boolean chatShown = false;
	/**
	 * Toggled by menu action 2 and reset on every 203, so each new session starts unpaused.
	 */
	boolean paused = false;
	
	/**
	 * Taken when 203 arrives; together with agentId and reportNum it goes to the summary screen in
	 * endSession.
	 */
	long startTime;
	String agentId;
	int reportNum;
	
	// The floating menu's buttons: ACTION 2 toggles pause, ACTION 3 ends the session.
	BroadcastReceiver actionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int action = intent.getIntExtra("ACTION", 0);
			if(action == 2) {
				paused = !paused;
				// From unpaused, the first tap sends "PAUSE 1" and the second sends "PAUSE 0".
				ezHelpLib.remote.send("PAUSE " + (paused ? 1 : 0));
			} else if(action == 3) {
				// END is queued on the sender thread before endSession queues the close there, so
				// it is written before the socket closes.
				ezHelpLib.remote.send("END");
				endSession();
			}
		}
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		ezHelpLib = EzHelpLib.initialize(this);
		// Registered here and unregistered in onDestroy, so the menu buttons work for the whole
		// life of the service.
		registerReceiver(actionReceiver, new IntentFilter("ezhelp.service.action"));
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handed on with the number when the app asks to connect.
		addonName = intent.getStringExtra("ADDON_NAME");
		pinchSupport = intent.getIntExtra("PINCH_SUPPORT", 0);
		// The system does not recreate the service after killing it; the app has to start it
		// again.
		return START_NOT_STICKY;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Every bound client gets the same messenger, and all app messages reach IncomingHandler
		// on the thread that built the service.
		return messenger.getBinder();
	}
	
	@Override
	public void onDestroy() {
		unregisterReceiver(actionReceiver);
		// The line is closed before the windows go, so no later line can reach overlays that were
		// already removed.
		ezHelpLib.remote.disconnect();
		if(windowManager != null) {
			windowManager.removeWindows();
			windowManager = null;
		}
		EzHelpLib.release();
		super.onDestroy();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if(windowManager != null) windowManager.refreshScreenSize();
	}
	
	void sendToClient(int what, String chatMsg) {
		if(client == null) return;
		Message msg = Message.obtain(null, what);
		if(chatMsg != null) {
			Bundle data = new Bundle();
			data.putString("CHAT_MSG", chatMsg);
			msg.setData(data);
		}
		try {
			client.send(msg);
		} catch (RemoteException e) {
			// The app is gone; nothing more is sent to it.
			client = null;
		}
	}
	
	/**
	 * One line from the counsellor side, on the main thread (see EzHelpLibRemote).
	 */
	public void onRemoteLine(String line) {
		// For example, "203 agent7 42 1" gives words[0] "203", arg "agent7 42 1" and args
		// {"agent7","42","1"}; a line without a space gives arg "" and args {""}.
		String[] words = line.split(" ", 2);
		String arg = (words.length > 1) ? words[1] : "";
		String[] args = arg.split(" ");
		switch(words[0]) {
		case "100": case "110": case "111": case "112": case "113": case "114":
		case "201": case "202": case "204":
			// These codes reach the app as the same integer, with no data.
			sendToClient(Integer.parseInt(words[0]), null);
			break;
		case "203": // 203 <agentId> <reportNum> <clientOs>
			startTime = System.currentTimeMillis();
			agentId = args[0];
			reportNum = Integer.parseInt(args[1]);
			paused = false;
			// Each 203 builds a fresh set of overlays for the new session.
			windowManager = new HelpWindowManager(this);
			windowManager.setClientOs(Integer.parseInt(args[2]));
			sendToClient(203, null);
			break;
		case "CHAT":
			// The text always reaches the app as 212; the overlay chat window gets it only while
			// the chat screen is hidden.
			sendToClient(212, arg);
			if(!chatShown) windowManager.chatView.addRemoteMessage(arg);
			break;
		case "MSG":
			windowManager.messageView.showMessage(arg);
			break;
		case "SHOW":
			// Only the exact argument "1" shows the layer; any other argument hides it.
			windowManager.drawView.setShown(arg.equals("1"));
			break;
		case "DRAW": // DRAW <x> <y> <action>
			windowManager.drawView.handleAction(Integer.parseInt(args[0]), Integer.parseInt(args[1]), Integer.parseInt(args[2]));
			break;
		case "COLOR":
			windowManager.drawView.setLineColor(Integer.parseInt(arg));
			break;
		case "WIDTH":
			windowManager.drawView.setLineWidth(Integer.parseInt(arg));
			break;
		case "CLEAR":
			windowManager.drawView.clearCanvas();
			break;
		case "END":
			// An END from the counsellor side sends nothing back, unlike menu action 3.
			endSession();
			break;
		default:
			LogUtil.info("EzHelpService", "unknown line = " + line);
		}
	}
	
	/**
	 * Removes the overlays, shows the summary and tells the app (205).
	 */
	void endSession() {
		// A session that has already ended ends only once.
		if(windowManager == null) return;
		// Disconnecting first makes later lines from this socket get dropped in post, so nothing
		// touches the windows once they are removed.
		ezHelpLib.remote.disconnect();
		windowManager.removeWindows();
		windowManager = null;
		
		Intent intent = new Intent(this, Activity_End.class);
		// A Service context has no task of its own, so starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("START", startTime);
		intent.putExtra("END", System.currentTimeMillis());
		intent.putExtra("AGENT_ID", agentId);
		intent.putExtra("REPORT_NUM", reportNum);
		startActivity(intent);
		
		// The app hears 205 only after the summary screen has been started.
		sendToClient(205, null);
	}
	
	@SuppressLint("HandlerLeak")
	class IncomingHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
			case 1:
				// A later message 1 replaces the earlier client.
				client = msg.replyTo;
				break;
			case 2:
				client = null;
				break;
			case 200:
				// arg1 is the number; connect first closes any line that is still open.
				ezHelpLib.remote.connect(msg.arg1, addonName, pinchSupport);
				break;
			case 210:
				chatShown = (msg.arg1 == 1);
				break;
			case 211:
				ezHelpLib.remote.sendMessage(msg.getData().getString("CHAT_MSG"));
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}
}
