/*
 * Drives the consent, number-pad, survey and summary screens through Robolectric. Activity_Main
 * looks for an add-on package, so tests install add-ons through AppHost before building it. The
 * screens share state through the SessionManager singleton, such as the connected package and the
 * entered number held in status. tearDown releases that singleton, destroys any started service
 * and restores the default locale, so no test leaks into the next. Navigation is checked through
 * the next started activity and whether the screen is finishing, and dialogs through
 * ShadowAlertDialog.
 */
package com.brariro.ezmobile;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.webkit.JsResult;
import android.webkit.WebView;
import android.widget.TextView;

import com.brariro.ezhelp.AppHost;
import com.brariro.ezhelp.EzHelpService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest
{
    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<EzHelpService> service;
    /**
     * Saved so tests that change the default locale can be undone in tearDown.
     */
    final Locale locale = Locale.getDefault();

    @After
    public void tearDown()
    {
        SessionManager.release();
        if (service != null) service.destroy();
        Locale.setDefault(locale);
    }

    AlertDialog latestDialog()
    {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the resource id of the agree text's left drawable, which shows the checked or
     * unchecked state.
     */
    int checkImage(Activity_Main main)
    {
        TextView agreeText = main.findViewById(R.id.txt_agree_text2);
        return shadowOf(agreeText.getCompoundDrawables()[0]).getCreatedFromResId();
    }

    @Test
    public void consentEnablesNextAndSurvivesRotation()
    {
        // With the add-on present, no add-on dialog covers the consent screen.
        AppHost.installPackage("com.brariro.ezmobile.rollipop");
        ActivityController<Activity_Main> controller = Robolectric.buildActivity(Activity_Main.class).setup();
        Activity_Main main = controller.get();
        assertFalse(main.findViewById(R.id.btn_next).isEnabled());
        assertEquals(R.drawable.agree_chk, checkImage(main));

        main.findViewById(R.id.btn_agree).performClick();
        assertTrue(main.findViewById(R.id.btn_next).isEnabled());
        assertEquals(R.drawable.agree_chk_on, checkImage(main));

        // The controller still returning the same instance shows the activity handled the rotation
        // itself instead of being recreated, and the agreed state is kept.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        assertTrue(controller.get() == main);
        assertTrue(main.findViewById(R.id.btn_next).isEnabled());
        assertEquals(R.drawable.agree_chk_on, checkImage(main));

        main.findViewById(R.id.btn_next).performClick();
        // Next opens the number screen and closes the consent screen.
        assertEquals(Activity_Connect.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void backOnConsentAsksToQuit()
    {
        AppHost.installPackage("com.brariro.ezmobile.rollipop");
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();

        main.onBackPressed();
        assertEquals(app.getString(R.string.dlg_text_quit), shadowOf(latestDialog()).getMessage().toString());
        assertFalse(main.isFinishing());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The button's handling is posted, so the main looper must run before finishing can be
        // seen.
        shadowOf(getMainLooper()).idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void addonCheckLeadsToTheStoreUnlessInstalled()
    {
        // No add-on is installed, so the screen asks for one, and the positive button opens the
        // store page of the rollipop add-on.
        Activity_Main main = Robolectric.buildActivity(Activity_Main.class).setup().get();
        assertEquals(app.getString(R.string.main_need_addon), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.brariro.ezmobile.rollipop", store.getDataString());
        // Released so the second build starts with a new session.
        SessionManager.release();

        // Cleared so the null check sees only dialogs from the second build.
        ShadowAlertDialog.reset();
        AppHost.installPackage("com.brariro.ezmobile.rollipop");
        Robolectric.buildActivity(Activity_Main.class).setup();
        assertNull(latestDialog());
    }

    @Test
    public void manufacturerAddonComesFirstAndSupportsPinch()
    {
        ShadowBuild.setManufacturer("samsung");
        AppHost.installPackage("com.brariro.ezmobile.rollipop");
        AppHost.installPackage("com.brariro.ezmobile.samsung");
        Robolectric.buildActivity(Activity_Main.class).setup();

        SessionManager session = SessionManager.getInstance(app);
        // On a samsung device its own add-on is chosen over rollipop, and it turns pinch support
        // on.
        assertEquals("com.brariro.ezmobile.samsung", session.connectedPackage);
        assertEquals(1, session.pinchSupport);
        assertNull(latestDialog());
    }

    ActivityController<Activity_Connect> startConnect()
    {
        ActivityController<Activity_Connect> controller = Robolectric.buildActivity(Activity_Connect.class).create();
        // The service is made available after the activity is created and before it starts; the
        // controller is then driven up to visible.
        service = AppHost.serveStartedService();
        return controller.start().postCreate(null).resume().visible();
    }

    String typed(Activity_Connect connect, String keys)
    {
        for (char key : keys.toCharArray())
        {
            // '<' presses delete, 'C' presses clear, and digits press the button looked up by the
            // name "btn_num_<digit>"; an empty string only reads the field.
            int id = (key == '<') ? R.id.btn_num_del : (key == 'C') ? R.id.btn_input_clear
                    : app.getResources().getIdentifier("btn_num_" + key, "id", app.getPackageName());
            connect.findViewById(id).performClick();
        }
        return ((TextView) connect.findViewById(R.id.edit_connect)).getText().toString();
    }

    @Test
    public void numberPadTakesSixDigitsAndKeepsThemOnRotation()
    {
        ActivityController<Activity_Connect> controller = startConnect();
        Activity_Connect connect = controller.get();

        // The seventh digit is ignored, so at most six are kept.
        assertEquals("123456", typed(connect, "1234567"));
        assertEquals("1234", typed(connect, "<<"));
        assertEquals("", typed(connect, "C"));
        // Delete on an empty field leaves it empty.
        assertEquals("", typed(connect, "<"));

        assertEquals("98765", typed(connect, "98765"));
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(app.getResources().getConfiguration());
        assertEquals("98765", typed(connect, ""));
        // cleared before turning back, it stays empty
        assertEquals("", typed(connect, "C"));
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange(app.getResources().getConfiguration());
        assertEquals("", typed(connect, ""));

        connect.findViewById(R.id.btn_num_ok).performClick();
        // OK with an empty field shows the input error dialog.
        assertEquals(app.getString(R.string.connect_edit_error), shadowOf(latestDialog()).getMessage().toString());
    }

    @Test
    public void okBeforeTheServiceConnectsKeepsTheNumberAndSendsNothingYet()
    {
        // the screen has started, but the service has not connected yet
        ActivityController<Activity_Connect> controller = Robolectric.buildActivity(Activity_Connect.class).create();
        service = AppHost.serveStartedService();
        Activity_Connect connect = controller.start().postCreate(null).resume().get();
        // The screen is resumed but not visible, so no service messenger is set yet.
        assertNull(connect.session.serviceMessenger);

        typed(connect, "123456");
        connect.findViewById(R.id.btn_num_ok).performClick();
        // The number is still stored in the session's status.
        assertEquals(123456, connect.session.status);
    }

    @Test
    public void backOnNumberPadAsksToQuit()
    {
        Activity_Connect connect = startConnect().get();

        connect.onBackPressed();
        assertEquals(app.getString(R.string.dlg_text_quit), shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertFalse(connect.isFinishing());
    }

    /**
     * Sets the locale and the session number, opens the survey for report 42 and returns the URL
     * the WebView loaded.
     */
    String surveyUrl(int status, String language)
    {
        Locale.setDefault(new Locale(language));
        SessionManager.getInstance(app).status = status;
        Activity_Report report = Robolectric.buildActivity(Activity_Report.class,
                new Intent(app, Activity_Report.class).putExtra("REPORT_NUM", 42)).setup().get();
        return shadowOf(report.webView).getLastLoadedUrl();
    }

    @Test
    public void surveyLoadsTheRegionsPageInTheLanguage()
    {
        // The session number picks the region host (123456 kr, 106512 jp, 108512 vn), and langcd
        // follows the locale only when it matches the region; the last case shows Korean on the jp
        // host falling back to "en".
        assertEquals("https://kr.support-portal.example/report/popup_cs_m.html?ridx=42&langcd=kr", surveyUrl(123456, "ko"));
        assertEquals("https://jp.support-portal.example/report/popup_cs_m.html?ridx=42&langcd=jp", surveyUrl(106512, "ja"));
        assertEquals("https://vn.support-portal.example/report/popup_cs_m.html?ridx=42&langcd=vi", surveyUrl(108512, "vi"));
        assertEquals("https://jp.support-portal.example/report/popup_cs_m.html?ridx=42&langcd=en", surveyUrl(106512, "ko"));
    }

    @Test
    public void surveyPagesAndAlerts()
    {
        // Built without a REPORT_NUM extra, since only the page handling is checked.
        Activity_Report report = Robolectric.buildActivity(Activity_Report.class).setup().get();
        WebView webView = report.webView;

        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://kr.support-portal.example/report/next.html");
        // An ordinary page is loaded in the WebView itself, and the screen stays open.
        assertEquals("https://kr.support-portal.example/report/next.html", shadowOf(webView).getLastLoadedUrl());
        assertFalse(report.isFinishing());

        final boolean[] confirmed = new boolean[1];
        JsResult click = new JsResult(result -> confirmed[0] = result.getResult());
        // A "Click" alert is confirmed at once without a dialog.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Click", click);
        assertTrue(confirmed[0]);
        assertNull(latestDialog());

        confirmed[0] = false;
        JsResult thanks = new JsResult(result -> confirmed[0] = result.getResult());
        // Any other alert is shown as a dialog and confirmed only after its positive button is
        // pressed.
        shadowOf(webView).getWebChromeClient().onJsAlert(webView, "", "Thank you", thanks);
        assertFalse(confirmed[0]);
        assertEquals("Thank you", shadowOf(latestDialog()).getMessage().toString());
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        assertTrue(confirmed[0]);

        // The ok page ends the survey and returns to the number screen.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://kr.support-portal.example/report/ok.html");
        assertEquals(Activity_Connect.class.getName(), shadowOf(report).getNextStartedActivity().getComponent().getClassName());
        assertTrue(report.isFinishing());
    }

    @Test
    public void summaryShowsTheTimesAndReturnsToTheNumberScreen()
    {
        long start = 1_700_000_000_000L;
        // 3,725,000 ms is 1 h 2 min 5 s; the start and end times are shown as HH:mm:ss in the
        // default locale.
        Intent intent = new Intent(app, Activity_End.class).putExtra("START", start).putExtra("END", start + 3_725_000L);
        ActivityController<Activity_End> controller = Robolectric.buildActivity(Activity_End.class, intent).setup();
        Activity_End end = controller.get();

        SimpleDateFormat fmt = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        assertEquals("1 hr 2 min 5 sec", ((TextView) end.findViewById(R.id.txt_remote_time)).getText().toString());
        assertEquals(fmt.format(new Date(start)), ((TextView) end.findViewById(R.id.txt_remote_start)).getText().toString());
        assertEquals(fmt.format(new Date(start + 3_725_000L)), ((TextView) end.findViewById(R.id.txt_remote_end)).getText().toString());

        end.findViewById(R.id.btn_remote_end).performClick();
        assertEquals(Activity_Connect.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
        assertTrue(end.isFinishing());
    }

    @Test
    public void summaryLeavesOutZeroHoursAndMinutes()
    {
        // 59,000 ms leaves zero hours and minutes, which are left out of the duration; back also
        // returns to the number screen.
        Intent intent = new Intent(app, Activity_End.class).putExtra("START", 0L).putExtra("END", 59_000L);
        Activity_End end = Robolectric.buildActivity(Activity_End.class, intent).setup().get();

        assertEquals("59 sec", ((TextView) end.findViewById(R.id.txt_remote_time)).getText().toString());
        end.onBackPressed();
        assertEquals(Activity_Connect.class.getName(), shadowOf(end).getNextStartedActivity().getComponent().getClassName());
    }
}
