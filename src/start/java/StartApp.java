/*
 * Starts the activity that the manifest marks as launcher, under Robolectric, the way a launcher
 * would. It then prints every shown, non-empty TextView in that activity's window and in the
 * latest dialog, depth first. The launcher class comes from the package manager's launch intent.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the app as a launcher does, under Robolectric: resolves the launcher activity from the
 * manifest, starts it and prints the texts of the screen that shows. Run with mvn -q -Pstart test.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup runs the activity through create, start, resume and visible, so the first screen
        // is fully laid out before it is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("Started " + launch.getComponent().flattenToShortString());
        print(activity.getWindow().getDecorView());
        // A dialog opened during startup has a window of its own, separate from the activity's
        // decor view.
        if (ShadowDialog.getLatestDialog() != null)
            print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    static void print(View view)
    {
        // Only views that are shown and hold text are printed; ViewGroups are walked in child
        // order.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            System.out.println("  " + ((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}
