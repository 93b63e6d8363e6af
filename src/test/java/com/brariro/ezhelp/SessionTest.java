/*
 * Drives whole sessions through the real activities, SessionManager and EzHelpService. A
 * ServerSocket on the port of remote_server_address takes the counsellor's part: it reads the
 * phone's lines and writes lines back. Lines arrive on the app's reader thread and are applied on
 * the main thread, so the tests pump the main looper through waitFor until the expected effect
 * shows. Most tests build on sendNumber and startSession, and tearDown closes the sockets before
 * destroying the activity and the service.
 */
package com.brariro.ezhelp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.brariro.ezmobile.Activity_Chat;
import com.brariro.ezmobile.Activity_Connect;
import com.brariro.ezmobile.Activity_End;
import com.brariro.ezmobile.Activity_Main;
import com.brariro.ezmobile.R;
import com.brariro.stubs.ShadowDeviceSurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The session through the app's own classes: the test plays the host (creating and binding the
 * service) and the counsellor side (a socket on the port of remote_server_address).
 */
@RunWith(RobolectricTestRunner.class)
public class SessionTest
{
    final Application app = RuntimeEnvironment.getApplication();
    ServerSocket counsellor;
    /**
     * The accepted connection from the phone; fromPhone and toPhone are its two directions.
     */
    Socket line;
    BufferedReader fromPhone;
    PrintWriter toPhone;
    ActivityController<Activity_Connect> connect;
    ServiceController<EzHelpService> service;

    @Before
    public void setUp() throws Exception
    {
        counsellor = new ServerSocket();
        // Lets each test bind the same port again while sockets from earlier tests are still
        // closing.
        counsellor.setReuseAddress(true);
        String port = app.getString(R.string.remote_server_address).split(":")[1];
        // Only the resource's port is used; the listener binds on localhost.
        counsellor.bind(new InetSocketAddress("localhost", Integer.parseInt(port)));
        // accept waits at most 10 s for the phone to dial.
        counsellor.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws Exception
    {
        if (line != null) line.close();
        if (counsellor != null) counsellor.close();
        if (connect != null) connect.pause().stop().destroy();
        if (service != null) service.destroy();
    }

    void waitFor(BooleanSupplier condition) throws InterruptedException
    {
        // Up to 1000 rounds of idling plus 10 ms sleep, about 10 s, before the test fails.
        for (int i = 0; i < 1000; i++)
        {
            // Idling runs the runnables the reader thread posted, which is where received lines
            // take effect.
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    String readFromPhone() throws Exception
    {
        // readLine returns null once the phone has closed its side.
        line.setSoTimeout(10000);
        return fromPhone.readLine();
    }

    /** Goes through the consent screen to Activity_Connect, plays the host's part for the service, sends the number. */
    void sendNumber(String number) throws Exception
    {
        // Installing the generic add-on makes it the connectedPackage, which the PIN lines below
        // expect together with pinch 0.
        AppHost.installPackage("com.brariro.ezmobile.rollipop");
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        main.findViewById(R.id.btn_agree).performClick();
        main.findViewById(R.id.btn_next).performClick();
        // The service must be served after create and before the rest of the lifecycle, since
        // serveStartedService takes the next started service intent.
        connect = Robolectric.buildActivity(Activity_Connect.class, shadowOf(app).getNextStartedActivity()).create();
        service = AppHost.serveStartedService();
        connect.start().postCreate(null).resume().visible();
        // Idling for 100 ms runs the delayed bind from SessionManager.start, which reaches the
        // service AppHost registered.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        for (char digit : number.toCharArray())
            connect.get().findViewById(getId("btn_num_" + digit)).performClick();
        connect.get().findViewById(R.id.btn_num_ok).performClick();
        shadowOf(getMainLooper()).idle();
    }

    static int getId(String name)
    {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "com.brariro.ezmobile");
    }

    void acceptPhone() throws Exception
    {
        line = counsellor.accept();
        fromPhone = new BufferedReader(new InputStreamReader(line.getInputStream(), StandardCharsets.UTF_8));
        // Autoflush makes every println reach the phone at once.
        toPhone = new PrintWriter(line.getOutputStream(), true);
    }

    /** A session up to 203: the counsellor side has read the number. */
    HelpWindowManager startSession(String clientOs) throws Exception
    {
        sendNumber("123456");
        acceptPhone();
        assertEquals("PIN 123456 com.brariro.ezmobile.rollipop 0", readFromPhone());
        // Agent "agent7", report number 42 and the given client OS value, as endSession later
        // passes on.
        toPhone.println("203 agent7 42 " + clientOs);
        waitFor(() -> service.get().windowManager != null);
        // After the windows exist, 100 ms more lets delayed overlay work run.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return service.get().windowManager;
    }

    String latestDialogMessage()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void connectWithTheRightNumberShowsTheOverlaysAndGoesHome() throws Exception
    {
        HelpWindowManager windows = startSession("1");

        Intent home = shadowOf(app).getNextStartedActivity();
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(windows.menuView.isAttachedToWindow());
        assertTrue(windows.chatView.isAttachedToWindow());
        assertEquals(View.VISIBLE, windows.menuView.findViewById(R.id.btn_menu_chat).getVisibility());
        // A dialog is expected to exist from earlier in the flow, but it is no longer showing.
        assertTrue(!ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void clientOs3HidesTheChatButton() throws Exception
    {
        HelpWindowManager windows = startSession("3");

        // With client OS 3 the menu's chat button is gone.
        assertEquals(View.GONE, windows.menuView.findViewById(R.id.btn_menu_chat).getVisibility());
    }

    @Test
    public void aWrongNumberShowsTheNoAgentDialog() throws Exception
    {
        // a leading zero goes out as typed
        sendNumber("054321");
        acceptPhone();
        assertEquals("PIN 054321 com.brariro.ezmobile.rollipop 0", readFromPhone());
        // 201 followed by a close never sets connected, so no 204 or END follows and no overlays
        // are created.
        toPhone.println("201");
        line.close();

        waitFor(() -> app.getString(R.string.remote_error_noagent).equals(latestDialogMessage()));
        assertNull(service.get().windowManager);
    }

    @Test
    public void nothingListeningShowsTheConnectDialog() throws Exception
    {
        // With nothing listening the dial fails, which gives 202 and the connect dialog.
        counsellor.close();
        counsellor = null;
        sendNumber("123456");

        waitFor(() -> app.getString(R.string.remote_error_connect).equals(latestDialogMessage()));
    }

    @Test
    public void chatGoesBothWaysBetweenTheChatScreenAndTheCounsellor() throws Exception
    {
        startSession("1");
        ActivityController<Activity_Chat> chat = Robolectric.buildActivity(Activity_Chat.class).setup();
        shadowOf(getMainLooper()).idle();
        // Opening the chat screen sent 210 with 1.
        assertTrue(service.get().chatShown);

        ((EditText) chat.get().findViewById(R.id.chat_edit)).setText("hello there");
        chat.get().findViewById(R.id.chat_btn_send).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("CHAT hello there", readFromPhone());

        toPhone.println("CHAT how can I help?");
        ListView list = chat.get().findViewById(R.id.chat_listview);
        // Two entries: the app's own line and the counsellor's reply.
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("how can I help?", textOf(list, 1, R.id.chat_help_listitem_text_left));
        // the chat window stays closed while the chat screen shows
        assertEquals(View.GONE, service.get().windowManager.chatView.getVisibility());

        chat.get().findViewById(R.id.chat_btn_end).performClick();
        assertTrue(chat.get().isFinishing());
        chat.pause();
        shadowOf(getMainLooper()).idle();
        // Pausing the chat screen sent 210 with a value other than 1.
        assertTrue(!service.get().chatShown);
    }

    static String textOf(ListView list, int position, int id)
    {
        // A null convertView makes the adapter build a fresh row for the position.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void chatWindowShowsTheCounsellorsLineAndSendsOwn() throws Exception
    {
        HelpWindowManager windows = startSession("1");

        toPhone.println("CHAT are you there?");
        waitFor(() -> windows.chatView.getVisibility() == View.VISIBLE);
        ListView list = windows.chatView.findViewById(R.id.chat_listview);
        assertEquals("are you there?", textOf(list, 0, R.id.chat_help_listitem_text_left));

        ((EditText) windows.chatView.findViewById(R.id.chat_edit)).setText(" yes ");
        windows.chatView.findViewById(R.id.chat_btn_send).performClick();
        // The chat window sends " yes " as "yes", with the spaces trimmed.
        assertEquals("CHAT yes", readFromPhone());
        assertEquals(2, list.getAdapter().getCount());

        // the menu's chat button closes and opens the window
        windows.menuView.findViewById(R.id.btn_menu_chat).performClick();
        assertEquals(View.GONE, windows.chatView.getVisibility());
    }

    @Test
    public void drawingLayerFollowsTheCounsellor() throws Exception
    {
        HelpWindowManager windows = startSession("1");
        DrawView draw = windows.drawView;
        ShadowDeviceSurfaceView surface = Shadow.extract(draw.surfaceView);

        toPhone.println("SHOW 1");
        toPhone.println("COLOR 1");
        toPhone.println("WIDTH 5");
        toPhone.println("DRAW 20 40 2");
        toPhone.println("DRAW 120 40 1");
        toPhone.println("DRAW 120 40 4");
        // The DRAW lines give a horizontal stroke from x 20 to x 120 at y 40, so (70, 40) lies on
        // it; COLOR 1 paints red.
        waitFor(() -> surface.bitmap != null && surface.bitmap.getPixel(70, 40) != 0);
        assertEquals(View.VISIBLE, draw.getVisibility());
        assertEquals(Color.RED, surface.bitmap.getPixel(70, 40));
        // width 5 gives 10 + 2 * 5 = 20 pixels: 9 pixels off the line is still painted, 12 is not
        assertEquals(Color.RED, surface.bitmap.getPixel(70, 49));
        assertEquals(0, surface.bitmap.getPixel(70, 52));

        toPhone.println("CLEAR");
        waitFor(() -> surface.bitmap.getPixel(70, 40) == 0);

        // showing again resets the pen to black and 10 pixels
        toPhone.println("SHOW 0");
        toPhone.println("SHOW 1");
        waitFor(() -> draw.getVisibility() == View.VISIBLE);
        // Lets delayed work after SHOW 1 run before the next strokes arrive.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        toPhone.println("DRAW 20 80 2");
        toPhone.println("DRAW 120 80 1");
        toPhone.println("DRAW 120 80 4");
        waitFor(() -> surface.bitmap.getPixel(70, 80) != 0);
        assertEquals(Color.BLACK, surface.bitmap.getPixel(70, 80));
        // With the 10-pixel pen, 7 pixels off the line is past the 5 on either side.
        assertEquals(0, surface.bitmap.getPixel(70, 87));
    }

    @Test
    public void noticeShowsTheCounsellorsMessage() throws Exception
    {
        HelpWindowManager windows = startSession("1");

        toPhone.println("MSG Please open the settings");
        waitFor(() -> windows.messageView.getVisibility() == View.VISIBLE);
        assertEquals("Please open the settings", windows.messageView.messageText.getText().toString());
        // After 5 s the notice hides again by itself.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.GONE, windows.messageView.getVisibility());
    }

    @Test
    public void menuPausesAndEndsTheSession() throws Exception
    {
        HelpWindowManager windows = startSession("1");

        windows.menuView.findViewById(R.id.btn_menu_pause).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("PAUSE 1", readFromPhone());
        windows.menuView.findViewById(R.id.btn_menu_pause).performClick();
        shadowOf(getMainLooper()).idle();
        // Each tap flips the pause state, so the second tap sends PAUSE 0.
        assertEquals("PAUSE 0", readFromPhone());

        // a second tap before the first is handled ends nothing more
        windows.menuView.findViewById(R.id.btn_menu_end).performClick();
        windows.menuView.findViewById(R.id.btn_menu_end).performClick();
        shadowOf(getMainLooper()).idle();
        assertEquals("END", readFromPhone());
        assertNull(service.get().windowManager);
        assertNotNull(nextStarted(Activity_End.class));
        // Only one summary screen was started.
        assertNull(nextStarted(Activity_End.class));
    }

    static void touch(View view, int action, int x, int y)
    {
        // Down time and event time 0, meta state 0; only the action and the position matter.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void menuTitleTapOpensTheBodyAndDragMovesTheWindow() throws Exception
    {
        MenuView menu = startSession("1").menuView;
        View title = menu.findViewById(R.id.remote_menu_title);

        touch(title, MotionEvent.ACTION_DOWN, 5, 5);
        touch(title, MotionEvent.ACTION_MOVE, 12, 12);
        // A 7-pixel move counts as a tap and opens the body.
        touch(title, MotionEvent.ACTION_UP, 12, 12);
        assertEquals(View.VISIBLE, menu.bodyView.getVisibility());
        assertEquals(R.drawable.view_menuicon2, shadowOf(menu.bodyView.getBackground()).getCreatedFromResId());

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) menu.getLayoutParams();
        touch(title, MotionEvent.ACTION_DOWN, 100, 100);
        touch(title, MotionEvent.ACTION_MOVE, 100, 150);
        touch(title, MotionEvent.ACTION_UP, 100, 150);
        // A 50-pixel downward drag moves the window to y 50 and leaves the body open.
        assertEquals(50, params.y);
        assertEquals(View.VISIBLE, menu.bodyView.getVisibility());

        touch(title, MotionEvent.ACTION_DOWN, 5, 5);
        touch(title, MotionEvent.ACTION_UP, 5, 5);
        assertEquals(View.GONE, menu.bodyView.getVisibility());
        // A plain tap closes the body and brings the first icon back.
        assertEquals(R.drawable.view_menuicon1, shadowOf(menu.bodyView.getBackground()).getCreatedFromResId());
    }

    Intent nextStarted(Class<?> activity)
    {
        Intent intent;
        // Started intents are consumed as they are scanned, so a second call finds only activities
        // started after the match.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null)
            if (activity.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName()))
                return intent;
        return null;
    }

    @Test
    public void endFromTheCounsellorShowsTheSummaryAndFreesTheNumberScreen() throws Exception
    {
        MenuView menu = startSession("1").menuView;
        long before = System.currentTimeMillis();

        toPhone.println("END");
        waitFor(() -> service.get().windowManager == null);
        assertTrue(!menu.isAttachedToWindow());
        Intent end = nextStarted(Activity_End.class);
        assertEquals("agent7", end.getStringExtra("AGENT_ID"));
        assertEquals(42, end.getIntExtra("REPORT_NUM", 0));
        // before was taken after the session started, so START lies at or before it and END at or
        // after it.
        assertTrue(end.getLongExtra("START", 0) <= before);
        assertTrue(end.getLongExtra("END", 0) >= before);
        assertTrue((end.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // null means the phone closed its line after END.
        assertNull(readFromPhone());

        // 205 makes the number screen usable again: OK sends the number anew
        connect.get().findViewById(R.id.btn_num_ok).performClick();
        shadowOf(getMainLooper()).idle();
        acceptPhone();
        assertEquals("PIN 123456 com.brariro.ezmobile.rollipop 0", readFromPhone());
    }

    void dropTheLine(boolean reset) throws Exception
    {
        startSession("1");

        // Linger 0 makes close reset the connection instead of closing it normally, so the phone's
        // read fails instead of ending.
        if (reset) line.setSoLinger(true, 0);
        line.close();
        waitFor(() -> service.get().windowManager == null);
        // Both ways end with 204 and then END, which gives the disconnect dialog and the summary.
        assertEquals(app.getString(R.string.remote_error_disconnect), latestDialogMessage());
        assertNotNull(nextStarted(Activity_End.class));
    }

    @Test
    public void aClosedLineShowsTheDisconnectDialogAndEnds() throws Exception
    {
        dropTheLine(false);
    }

    @Test
    public void aResetLineShowsTheDisconnectDialogAndEnds() throws Exception
    {
        dropTheLine(true);
    }

    @Test
    public void rotationReReadsTheScreenSize() throws Exception
    {
        HelpWindowManager windows = startSession("1");
        int width = windows.screenWidth;

        // Switches the qualifiers to landscape; the test then calls onConfigurationChanged itself.
        RuntimeEnvironment.setQualifiers("+land");
        service.get().onConfigurationChanged(app.getResources().getConfiguration());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, app.getResources().getConfiguration().orientation);
        // The screen width is read again and is wider in landscape.
        assertTrue(windows.screenWidth > width);
    }
}
