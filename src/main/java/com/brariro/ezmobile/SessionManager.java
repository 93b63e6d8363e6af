/*
 * Keeps the app side of the session in one instance for the whole process. start hands the service
 * the chosen add-on and pinch flag and binds 100 ms later. onServiceConnected then registers
 * replyMessenger, and the send methods post numbered messages to the service. Replies reach
 * IncomingHandler, which forwards status codes to mainHandler, adds incoming chat to chatMessages
 * and signals uiHandler. start reads what findCompanionPackage fills in, so without that call it
 * passes a null add-on and pinch 0. Messages sent before the service connects are dropped, though
 * status and the chat history still update.
 */
package com.brariro.ezmobile;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brariro.ezhelp.EzHelpService;
import com.brariro.ezhelp.lib.LogUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * This single shared instance starts EzHelpService, binds to it and exchanges Messenger messages
 * with it. It also keeps the last status code and the chat history.
 */
public class SessionManager {
    /**
     * Created by the first getInstance and cleared by release.
     */
    static SessionManager instance;
    Context context;
    /**
     * Receives every status code from the service as the message's what, with no arguments.
     */
    Handler mainHandler = null;
    /**
     * Holds the last value given to sendStatus, which EzHelpService uses as the number to connect
     * with; replies from the service never change it.
     */
    int status = 0;

    /**
     * Candidate add-on names in order of preference, filled by findCompanionPackage.
     */
    ArrayList<String> candidatePackages = new ArrayList<>();
    /**
     * The first candidate found installed, or null when none is installed.
     */
    String connectedPackage = null;
    String defaultPackage = null;
    /**
     * 1 only for the listed manufacturers; it goes to the service as PINCH_SUPPORT and from there
     * into the PIN line.
     */
    int pinchSupport = 0;
    /**
     * Chat screen handler: what 0 refreshes the list, what 1 finishes the screen.
     */
    Handler uiHandler = null;
    /**
     * Shared history: sendChatMessage adds the app's own lines with the type it is given, 212 adds
     * the counsellor's lines as type 2, and 205 clears it.
     */
    ArrayList<ChatMessage> chatMessages = new ArrayList<>();

    /**
     * Non-null from onServiceConnected until onServiceDisconnected; every send method returns
     * early while it is null.
     */
    Messenger serviceMessenger = null;
    boolean bound = false;
    /**
     * IncomingHandler is built with the looper of the thread that first calls getInstance, so
     * replies are handled on that thread.
     */
    final Messenger replyMessenger = new Messenger(new IncomingHandler());

    ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            serviceMessenger = new Messenger(service);
            try {
                // Message 1 registers replyMessenger with the service, so the service can send its
                // messages back to IncomingHandler.
                Message msg = Message.obtain(null, 1);
                msg.replyTo = replyMessenger;
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // In this case the service has crashed before we could even do anything with it
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            serviceMessenger = null;
        }
    };

    /**
     * Only the first caller's context is stored here; start() later replaces it with the
     * activity's context.
     */
    public static SessionManager getInstance(Context context){
        if(instance == null) instance = new SessionManager(context);
        return instance;
    }

    /**
     * Stops the service and drops the instance, so the next getInstance builds a fresh one with
     * empty state.
     */
    public static void release(){
        if(instance != null) {
            // stop runs before the instance is dropped, so the binding and the service end with
            // it.
            instance.stop();
            instance = null;
        }
    }

    private SessionManager(Context context){
        this.context = context;
    }

    void sendStatus( int code )
    {
        // The code is stored before sending, so status reflects it even if the send fails or the
        // service has not connected yet. It travels as arg1 of message 200.
        status = code;
        if ( serviceMessenger == null ) return;
        try {
            // arg1 carries the value; sendStatus(123456) sends 200 with arg1 123456.
            Message msg = Message.obtain( null, 200, status, 0 );
            msg.replyTo = replyMessenger;
            serviceMessenger.send( msg );
        } catch (RemoteException e) {
            // In this case the service has crashed before we could even do anything with it
            e.printStackTrace();
        }
    }

    void sendChatMessage( int type, String text )
    {
        // The message is added to the local history before it is sent. Its time uses "a hh:mm", a
        // 12-hour clock with the locale's AM/PM marker.
        ChatMessage msg = new ChatMessage();
        msg.type = type;
        msg.text = text;
        msg.time = new SimpleDateFormat( "a hh:mm", Locale.getDefault() ).format( new Date() );
        chatMessages.add(msg);
        if ( serviceMessenger == null ) return;
        try
        {
            // The text travels under CHAT_MSG, and the service passes it on as the line "CHAT
            // <text>".
            Message serviceMsg = Message.obtain( null, 211 );
            Bundle data = new Bundle();
            data.putString( "CHAT_MSG", text );
            serviceMsg.setData(data);
            serviceMsg.replyTo = replyMessenger;
            serviceMessenger.send( serviceMsg );
        }
        catch ( RemoteException e )
        {
            e.printStackTrace();
        }
    }

    /**
     * The manufacturer-specific add-on is listed first and the generic one for API 21 and above
     * second. The first candidate becomes the default, and pinchSupport is 1 only for the listed
     * manufacturers.
     */
    void findCompanionPackage()
    {
        String manufacturer = Build.MANUFACTURER;

        // Case is ignored, so a manufacturer string in capitals matches as well.
        if( manufacturer.equalsIgnoreCase("lge") )
        {
            candidatePackages.add(context.getPackageName()+".lge");
            pinchSupport = 1;
        }
        else if( manufacturer.equalsIgnoreCase("samsung"))
        {
            candidatePackages.add(context.getPackageName()+".samsung");
            pinchSupport = 1;
        }
        else if( manufacturer.equalsIgnoreCase("sony") )
        {
            candidatePackages.add(context.getPackageName()+".sony");
            pinchSupport = 1;
        }

        // The generic candidate is always appended after any manufacturer one: a listed
        // manufacturer on API 21+ gets two entries, and an unlisted one below API 21 gets none,
        // which leaves defaultPackage null.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            candidatePackages.add(context.getPackageName()+".rollipop");
            if(candidatePackages.size() == 0) pinchSupport = 0;
        }

        if( candidatePackages.size() > 0 ) defaultPackage = candidatePackages.get( 0 );
        // The installed list is fetched once and compared with each candidate, ignoring case.
        List<PackageInfo> pkgInfos = context.getPackageManager().getInstalledPackages( 0 );
        for( String pkg : candidatePackages )
        {
            for( PackageInfo info : pkgInfos )
            {
                if( info.packageName.equalsIgnoreCase( pkg ) )
                {
                    connectedPackage = pkg;
                    // This leaves only the inner loop; the check below then stops the outer one.
                    break;
                }
            }
            // The search stops at the first installed candidate, so a manufacturer add-on wins
            // over the generic one.
            if( null != connectedPackage ) break;
        }
    }

    void sendOption(int opt){
        if ( serviceMessenger == null ) return;
        try {
            // arg1 carries opt; the service counts 1 as the chat screen shown and any other value
            // as hidden.
            Message msg = Message.obtain( null, 210, opt, 0 );
            msg.replyTo = replyMessenger;
            serviceMessenger.send( msg );
        } catch (RemoteException e) {
            // In this case the service has crashed before we could even do anything with it
            e.printStackTrace();
        }
    }

    void start( Context activityContext ){
        // Replacing the context makes the later bind, unbind and stop use the activity's context.
        context = activityContext;
        Intent serviceIntent = new Intent(context, EzHelpService.class);
        // An installed add-on is preferred over the default. The default is null when no candidate
        // was listed.
        serviceIntent.putExtra( "ADDON_NAME", null==connectedPackage?defaultPackage:connectedPackage );
        serviceIntent.putExtra( "PINCH_SUPPORT", pinchSupport );
        // The service is started before it is bound, so it has read ADDON_NAME and PINCH_SUPPORT
        // before message 200 can arrive.
        context.startService( serviceIntent );

        // Binding waits 100 ms after startService. Handler() uses the calling thread's looper, so
        // start must run on a thread that has one.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                bind();
            }
        }, 100L);
    }

    void stop(){
        // Unbinding first sends message 2 while the service is still running.
        unbind();
        if(context != null) {
            // A null context means nothing was ever started here, so there is nothing to stop.
            context.stopService( new Intent(context, EzHelpService.class) );
            if(uiHandler!= null){
                LogUtil.info("EzHelpServiceMgr", "Activity_Chat.FINISH_ACTIVITY");
                // Message 1 to uiHandler asks the chat screen to finish.
                uiHandler.sendEmptyMessage(1);
            }
        }
    }

    void bind()
    {
        // The bound flag is set when binding is requested, not on connection, so repeated calls
        // never bind twice.
        if ( ! bound ) {
            // Bind to EzHelpService.
            context.bindService( new Intent(context, EzHelpService.class), serviceConnection, Context.BIND_AUTO_CREATE);
            bound = true;
        }
    }

    void unbind()
    {
        if ( bound ) {
            if ( serviceMessenger != null ) {
                try {
                    // Message 2 unregisters the reply messenger before unbinding; it is skipped if
                    // the service never connected.
                    Message msg = Message.obtain( null, 2 );
                    msg.replyTo = replyMessenger;
                    serviceMessenger.send( msg );
                }
                catch ( RemoteException e ) {
                    // There is nothing to do if server has crashed
                }
            }
            context.unbindService( serviceConnection );
            bound = false;
        }
    }

    @SuppressLint("HandlerLeak")
    class IncomingHandler extends Handler
    {
        @Override
        public void handleMessage( Message msg )
        {
            switch ( msg.what )
            {
                case 201:
                case 202:
                case 203:
                case 204:
                case 100:
                case 110:
                case 111:
                case 112:
                case 113:
                case 114:
                case 205:
                    // All these codes are forwarded to mainHandler unchanged. Code 205 also clears
                    // the chat history and closes the chat screen.
                    if(msg.what == 205){
                        // 205 is forwarded before the history is cleared and the chat screen asked
                        // to finish.
                        mainHandler.sendMessage( mainHandler.obtainMessage( msg.what ));
                        chatMessages.clear();
                        if(uiHandler!= null) uiHandler.sendEmptyMessage(1);
                        LogUtil.info("EzHelpServiceMgr", "MSG_REMOTE_END");
                    } else {
                        mainHandler.sendMessage( mainHandler.obtainMessage(msg.what));
                        LogUtil.info("EzHelpServiceMgr", "Main Handler msg = "+msg.what);
                    }
                    break;

                // Code 212 carries incoming chat text under "CHAT_MSG". It is stored with type 2,
                // and uiHandler gets 0 to refresh the view.
                case 212:
                    Bundle data = msg.getData();
                    String chatMsg = data.getString( "CHAT_MSG" );
                    ChatMessage msgObj = new ChatMessage();
                    msgObj.type = 2;
                    msgObj.text = chatMsg;
                    // Same "a hh:mm" stamp as sendChatMessage, taken when the message is received.
                    msgObj.time = new SimpleDateFormat("a hh:mm", Locale.getDefault()).format(new Date());
                    chatMessages.add(msgObj);
                    if(uiHandler != null) uiHandler.sendEmptyMessage( 0 );
                    LogUtil.info( "EzHelpServiceMgr", "recv chat msg = " + chatMsg.trim() );
                    break;
                default:
                    // Codes not listed above go to the base Handler.
                    super.handleMessage( msg );
            }
        }
    }

    /**
     * Type is 0 by default; messages received from the service use 2.
     */
    class ChatMessage {
        /**
         * 0 unless set; sendChatMessage copies its type argument, received lines get 2.
         */
        int type = 0;
        String text = "";
        String time = "";
    }
}
