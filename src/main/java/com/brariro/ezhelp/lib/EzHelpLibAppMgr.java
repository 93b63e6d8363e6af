package com.brariro.ezhelp.lib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.SystemClock;
import android.text.format.DateFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class EzHelpLibAppMgr
{
    // ============================================================
    // Members
    // ============================================================

    Context context;
    PackageManager packageManager;
    List<AppInfo> apps = new ArrayList<AppInfo>();

    int iconSize = 0;

    long minInstallDate = 0;

    Comparator<AppInfo> comparator = new Comparator<AppInfo>()
    {
        public int compareAppInfo(AppInfo a, AppInfo b)
        {
            int typeA = Character.getType(a.title.charAt(0));
            int typeB = Character.getType(b.title.charAt(0));
            if (typeA > typeB) return -1;
            else if (typeA == typeB) return a.title.compareTo(b.title);
            return 1;
        }

        @Override
        public int compare(AppInfo lhs, AppInfo rhs)
        {
            return compareAppInfo(lhs, rhs);
        }
    };

    // ============================================================
    // Constructors
    // ============================================================

    public EzHelpLibAppMgr(Context context)
    {
        this.context = context;

        this.packageManager = this.context.getPackageManager();

        ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            this.iconSize = (int) context.getResources().getDimension(android.R.dimen.app_icon_size);
        }
        else {
            this.iconSize = am.getLauncherLargeIconSize();
        }

        try {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy, HH:mm", Locale.getDefault());
            Date date = format.parse("01.01.2000, 00:00");
            this.minInstallDate = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    // ============================================================
    // Utils
    // ============================================================

    byte[] toBytes(String s, String charsetName)
    {
        byte[] bytes = null;
        try {
            bytes = s.getBytes(charsetName);
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return bytes;
    }

    // ============================================================
    // Predefined-Request Functions
    // ============================================================

    public int updateInstallAppList()
    {
        apps.clear();

        List<PackageInfo> packages = packageManager.getInstalledPackages(0);

        for (int i=0;i<packages.size();i++) {
            PackageInfo p = packages.get(i);
            if ((p.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
                AppInfo app = new AppInfo();
                app.title = p.applicationInfo.loadLabel(packageManager).toString();
                app.packageName = p.packageName;
                if(p.firstInstallTime <= minInstallDate) app.installDate = "--/--/--";
                else app.installDate = DateFormat.format("yyyy/MM/dd", new Date(p.firstInstallTime)).toString();
                app.versionName = p.versionName;
                app.versionCode = p.versionCode;
                app.sizeKb = (int)(new File(p.applicationInfo.sourceDir).length()/1024);
                apps.add(app);
            }
        }

        Collections.sort(apps, comparator);

        return apps.size();
    }

    public int updateRunningAppList()
    {
        apps.clear();

        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);

        int services_size = 0;
        if(services != null) services_size = services.size();

        for (int i=0;i<services_size;i++)
        {
            ActivityManager.RunningServiceInfo s = services.get(i);
            AppInfo app = new AppInfo();
            try
            {
                PackageInfo p = packageManager.getPackageInfo(s.service.getPackageName(), 0);
                app.title = p.applicationInfo.loadLabel(packageManager).toString();
                app.packageName = p.packageName;
                if(p.firstInstallTime <= minInstallDate) app.installDate = "--/--/--";
                else app.installDate = DateFormat.format("yyyy/MM/dd", new Date(p.firstInstallTime)).toString();
                app.versionName = p.versionName;
                app.versionCode = p.versionCode;
                app.sizeKb = (int)(new File(p.applicationInfo.sourceDir).length()/1024);
            }
            catch (PackageManager.NameNotFoundException e)
            {
                e.printStackTrace();
                continue;
            }
            app.pid = s.pid;
            Debug.MemoryInfo[] memoryInfos = manager.getProcessMemoryInfo(new int[]{app.pid});
            for(Debug.MemoryInfo memoryInfo : memoryInfos)
            {
                app.memSizeKb = memoryInfo.getTotalPss();
            }
            if(s.restarting == 0 && s.pid > 0)
            {
                long runTime = (SystemClock.elapsedRealtime() - s.activeSince) / 1000;
                app.runTime = String.format("%d:%2d:%2d",
                        runTime / 3600,
                        (runTime % 3600) / 60,
                        runTime % 60
                );
            }
            apps.add(app);
        }

        Collections.sort(apps, comparator);

        // Drop entries without a process
        for(int i=0; i<apps.size(); i++) {
            AppInfo app = apps.get(i);
            if(app.pid == 0) {
                apps.remove(i);
                i--;
            }
        }

        // Remove duplicates with the same title and pid
        for(int i=0; i<apps.size()-1; i++) {
            AppInfo app1 = apps.get(i);
            for(int j=i+1; j<apps.size(); j++) {
                AppInfo app2 = apps.get(j);
                if(app1.title.equals(app2.title) && app1.pid == app2.pid) {
                    apps.remove(app2);
                    j--;
                }
            }
        }
        return apps.size();
    }

    public byte[] getAppIcon(int i)
    {
        byte[] bytes = null;
        try {
            AppInfo app = apps.get(i);
            // Adaptive and vector icons are not bitmaps, so each icon is drawn into one.
            Drawable icon = packageManager.getApplicationIcon(app.packageName);
            Bitmap bm = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            icon.setBounds(0, 0, bm.getWidth(), bm.getHeight());
            icon.draw(new Canvas(bm));
            if(bm.getHeight() > this.iconSize)
                bm = Bitmap.createScaledBitmap(bm, this.iconSize, this.iconSize, true);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bm.compress(Bitmap.CompressFormat.JPEG, 70, bos);
            bytes = bos.toByteArray();
            return bytes;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            return null;
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
            return null;
        }
    }

    public byte[] getAppTitle(int i, String charset)
    {
        AppInfo app = apps.get(i);
        String result = app.title;
        if(result == null) result = " ";
        byte[] bytes = toBytes(result, charset);
        return bytes;
    }

    public byte[] getAppVersion(int i, String charset)
    {
        AppInfo app = apps.get(i);
        String result = app.versionName;
        if(result == null) result = " ";
        byte[] bytes = toBytes(result, charset);
        return bytes;
    }

    public byte[] getAppInstalledDate(int i, String charset)
    {
        AppInfo app = apps.get(i);
        String result = app.installDate;
        if(result == null) result = " ";
        byte[] bytes = toBytes(result, charset);
        return bytes;
    }

    public int getAppSize(int i)
    {
        AppInfo app = apps.get(i);
        return app.sizeKb;
    }

    public byte[] getAppRunTime(int i, String charset)
    {
        AppInfo app = apps.get(i);
        String result = app.runTime;
        if(result == null) result = " ";
        byte[] bytes = toBytes(result, charset);
        return bytes;
    }

    public int getAppPID(int i)
    {
        AppInfo app = apps.get(i);
        return app.pid;
    }

    public int getAppMemSize(int i)
    {
        AppInfo app = apps.get(i);
        return app.memSizeKb;
    }

    void runApp(String title)
    {
        for(AppInfo app : apps)
        {
            if(!app.title.equalsIgnoreCase(title)) continue;
            Intent i = packageManager.getLaunchIntentForPackage(app.packageName);
            if(i == null) break;
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
            LogUtil.info("EzHelpLibAppMgr", "runApp = " + title);
            break;
        }
    }

    void killApp(int pid)
    {
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        for(AppInfo app : apps)
        {
            if(app.pid != pid) continue;
            manager.killBackgroundProcesses(app.packageName);
            LogUtil.info("EzHelpLibAppMgr", "killApp = " + app.packageName);
            break;
        }
    }

    void unInstallApp(String title)
    {
        for(AppInfo app : apps)
        {
            if(!app.title.equalsIgnoreCase(title)) continue;
            Uri packageUri = Uri.parse("package:" + app.packageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
            uninstallIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(uninstallIntent);
            break;
        }
        LogUtil.info("EzHelpLibAppMgr", "unInstallApp = " + title);
    }

    // ============================================================
    // Native Interfaces
    // ============================================================


    native void Load();
    native void Free();

    // ============================================================
    // AppInfo
    // ============================================================

    class AppInfo
    {
        String title;
        String packageName;
        int    versionCode;
        String versionName;
        String installDate;
        String runTime;
        int    sizeKb;
        int    memSizeKb;
        int    pid;
    }
}
