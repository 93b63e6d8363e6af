/*
 * Checks the file, app, system-info and HTTP helpers reached through the EzHelpLib singleton. The
 * instance is fetched only after EzHelpService has been created in setUp. Each test sets platform
 * state through Robolectric shadows, a real temporary directory or a loopback HTTP server, then
 * compares the exact strings, codes and bytes the helpers return. The index getters in the file
 * and app managers read the list that the last count or update call built, so that call must
 * always come first. tearDown destroys the service so the next test builds a fresh one.
 */
package com.brariro.ezhelp.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import com.brariro.ezhelp.EzHelpService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;

/**
 * EzHelpLib's parts as EzHelpLib.initialize builds them from the running EzHelpService, with the
 * native stand-in under them; the calls are those that the native engine makes for the counsellor.
 */
@RunWith(RobolectricTestRunner.class)
public class EzHelpLibTest
{
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can destroy the service that setUp created.
     */
    ServiceController<EzHelpService> service;
    EzHelpLib lib;
    File dir;

    @Before
    public void setUp() throws Exception
    {
        // Both the primary external storage and the volume holding the app's external cache dir
        // are marked mounted before the service is created, so anything that reads storage state
        // during creation sees them as available.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageState(app.getExternalCacheDir(), Environment.MEDIA_MOUNTED);
        service = Robolectric.buildService(EzHelpService.class).create();
        lib = EzHelpLib.getInstance();
        // A fresh temporary directory for each test; the app-manager tests also put their fake APK
        // files here.
        dir = Files.createTempDirectory("filemgr").toFile();
    }

    @After
    public void tearDown()
    {
        service.destroy();
    }

    /**
     * Fills the file with size zero bytes, creating or truncating it, and returns it so callers
     * can chain getPath; only the resulting length matters to the assertions.
     */
    static File write(File file, int size) throws Exception
    {
        try (OutputStream out = new FileOutputStream(file))
        {
            out.write(new byte[size]);
        }
        return file;
    }

    // ---- file manager ----

    @Test
    public void fileManagerListsStoragesAndAFolder() throws Exception
    {
        EzHelpLibFileMgr files = lib.fileMgr;
        // Cuts the path at "/Android/data/" to get the root of the volume holding the app's files,
        // which the file manager reports as its second storage.
        String filesRoot = app.getExternalFilesDir("external").getPath().replaceAll("/Android/data/.*", "");
        // The fixed "/storage/sdcard0" path comes first, then the app's volume root.
        assertEquals(2, files.GetStorageCount());
        assertEquals("/storage/sdcard0", files.GetStoragePath(0));
        assertEquals(filesRoot, files.GetStoragePath(1));
        // the host has no internal storage to name
        assertEquals("none|none", files.GetDefaultDirectoryList());

        write(new File(dir, "b.txt"), 300);
        write(new File(dir, "a.txt"), 100);
        // A dot file, expected to be left out of the listing, so the count below is 3 and not 4.
        write(new File(dir, ".hidden"), 5);
        new File(dir, "0folder").mkdir();

        // Files come before directories, and files are ordered by name, so "a.txt" is listed
        // before "b.txt" even though it was written second, and "0folder" comes last.
        assertEquals(3, files.GetCurrentDirectoryListCount(dir.getPath()));
        assertEquals("a.txt", files.GetCurrentDirectoryListFileName(0));
        assertEquals(100, files.GetCurrentDirectoryListFileSize(0));
        assertEquals("b.txt", files.GetCurrentDirectoryListFileName(1));
        assertEquals(files.flagNone, files.GetCurrentDirectoryListFileFlags(1));
        assertEquals("0folder", files.GetCurrentDirectoryListFileName(2));
        // Directories carry flagDirectory and report size 0; plain files carry flagNone.
        assertEquals(files.flagDirectory, files.GetCurrentDirectoryListFileFlags(2));
        assertEquals(0, files.GetCurrentDirectoryListFileSize(2));
        assertEquals(new File(dir, "b.txt").lastModified(), files.GetCurrentDirectoryListFileLastModified(1));

        // A missing folder yields an empty listing rather than an error.
        assertEquals(0, files.GetCurrentDirectoryListCount(dir.getPath() + "/missing"));
    }

    @Test
    public void fileManagerMakesRenamesRemovesAndMeasures() throws Exception
    {
        EzHelpLibFileMgr files = lib.fileMgr;
        // Built with a backslash, yet the folder appears as dir/made, so backslashes are taken as
        // path separators.
        String folder = dir.getPath() + "\\made";

        // Return codes: 0 created, 1 already exists, 2 parent missing.
        assertEquals(0, files.MakeDirectoryRequest(folder));
        assertTrue(new File(dir, "made").isDirectory());
        assertEquals(1, files.MakeDirectoryRequest(folder));
        assertEquals(2, files.MakeDirectoryRequest(dir.getPath() + "/no/such/parent"));

        File inner = new File(dir, "made/inner");
        inner.mkdir();
        write(new File(dir, "made/one"), 1000);
        write(new File(inner, "two"), 234);
        // The size walks into subfolders, adding 1000 + 234 bytes of files plus the length the
        // file system reports for the inner directory entry itself.
        assertEquals(1234 + inner.length(), files.DirectorySizeRequest(folder));
        // A plain file path gives that file's own length, and a missing path gives -1.
        assertEquals(1000, files.DirectorySizeRequest(dir.getPath() + "/made/one"));
        assertEquals(-1, files.DirectorySizeRequest(dir.getPath() + "/none"));

        File one = new File(dir, "made/one");
        // Format is "exists|size|lastModified|" with a trailing bar; a missing file gives all
        // zeros.
        assertEquals("1|1000|" + one.lastModified() + "|", files.FileExistCheckRequest(one.getPath()));
        assertEquals("0|0|0|", files.FileExistCheckRequest(dir.getPath() + "/none"));

        // Codes: 0 moved (contents included), 1 source missing, 2 target already exists.
        assertEquals(0, files.RenameFileRequest(folder, dir.getPath() + "/renamed"));
        assertTrue(new File(dir, "renamed/inner/two").exists());
        assertEquals(1, files.RenameFileRequest(folder, dir.getPath() + "/other"));
        new File(dir, "taken").mkdir();
        assertEquals(2, files.RenameFileRequest(dir.getPath() + "/renamed", dir.getPath() + "/taken"));

        // Removal takes the folder with its contents; removing it again returns 1.
        assertEquals(0, files.RemoveFileRequest(dir.getPath() + "/renamed"));
        assertFalse(new File(dir, "renamed").exists());
        assertEquals(1, files.RemoveFileRequest(dir.getPath() + "/renamed"));
    }

    // ---- app manager ----

    PackageInfo install(String packageName, String title, String version, int year, int sizeBytes) throws Exception
    {
        // Registers a package with the shadow package manager: the title comes from
        // nonLocalizedLabel, the install date is March 4 of the given year, and sourceDir points
        // to a real zero-filled file of sizeBytes so the app size can be read from it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionName = version;
        Calendar date = Calendar.getInstance();
        date.set(year, Calendar.MARCH, 4);
        // Keeps the current time of day; only the date part is asserted.
        info.firstInstallTime = date.getTimeInMillis();
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = title;
        info.applicationInfo.sourceDir = write(new File(dir, packageName + ".apk"), sizeBytes).getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        return info;
    }

    static ActivityManager.RunningServiceInfo running(String packageName, int pid)
    {
        // Builds a running-service record for the package; the component class name only needs to
        // be non-null.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(packageName, packageName + ".Worker");
        info.pid = pid;
        // active for the last 1 h 2 min 3 s
        info.activeSince = SystemClock.elapsedRealtime() - 3_723_000L;
        return info;
    }

    @Test
    public void appManagerListsInstalledAppsWithTheirDetails() throws Exception
    {
        install("com.example.maps", "Maps", "2.1", 2021, 20 * 1024);
        install("com.example.old", "old tool", null, 1999, 3 * 1024);
        EzHelpLibAppMgr apps = lib.appMgr;

        // The two packages installed here plus one the package manager already held.
        assertEquals(3, apps.updateInstallAppList());
        // lower case before upper case, then by title
        assertEquals("old tool", new String(apps.getAppTitle(0, "UTF-8"), "UTF-8"));
        // A null versionName is shown as a single space, and a 1999 install time as "--/--/--"
        // rather than a date.
        assertEquals(" ", new String(apps.getAppVersion(0, "UTF-8"), "UTF-8"));
        assertEquals("--/--/--", new String(apps.getAppInstalledDate(0, "UTF-8"), "UTF-8"));
        assertEquals("Maps", new String(apps.getAppTitle(1, "UTF-8"), "UTF-8"));
        assertEquals("2.1", new String(apps.getAppVersion(1, "UTF-8"), "UTF-8"));
        // Dates use a year/month/day layout with slashes.
        assertEquals("2021/03/04", new String(apps.getAppInstalledDate(1, "UTF-8"), "UTF-8"));
        // 20 * 1024 bytes of APK read back as 20, so the size is reported in KiB.
        assertEquals(20, apps.getAppSize(1));

        // a drawn icon, as adaptive and vector icons are, not a bitmap
        GradientDrawable icon = new GradientDrawable();
        icon.setSize(96, 96);
        shadowOf(app.getPackageManager()).setApplicationIcon("com.example.maps", icon);
        // The drawable is turned into JPEG bytes; 0xFF 0xD8 is the JPEG start-of-image marker.
        byte[] jpeg = apps.getAppIcon(1);
        assertArrayEquals(new byte[] {(byte) 0xFF, (byte) 0xD8}, Arrays.copyOf(jpeg, 2));
    }

    @Test
    public void appManagerRunsAndUninstallsByTitle() throws Exception
    {
        install("com.example.maps", "Maps", "2.1", 2021, 1024);
        // Without this launcher resolution the package would have no main activity for runApp to
        // start.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.maps");
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("com.example.maps", "com.example.maps.Main"));
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(launch, resolve);
        EzHelpLibAppMgr apps = lib.appMgr;
        apps.updateInstallAppList();

        // The title is given in lower case and still matches "Maps", so the lookup ignores case.
        apps.runApp("maps");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.maps.Main", started.getComponent().getClassName());
        // NEW_TASK is required when an activity is started from a context that is not an Activity.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        apps.unInstallApp("Maps");
        Intent delete = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, delete.getAction());
        // Uninstall goes through ACTION_DELETE with a "package:" URI, leaving the confirmation to
        // the system.
        assertEquals("package:com.example.maps", delete.getDataString());
    }

    @Test
    public void appManagerListsRunningAppsWithAProcessOnce() throws Exception
    {
        install("com.example.alpha", "alpha", "1", 2021, 1024);
        install("com.example.maps", "Maps", "2.1", 2021, 1024);
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Of these four, pid 0 (alpha) is dropped, the duplicate maps entry collapses to one, and
        // the package that is not installed is dropped, which leaves 1.
        shadowOf(activityManager).setServices(Arrays.asList(
                running("com.example.alpha", 0), running("com.example.maps", 321),
                running("com.example.maps", 321), running("com.example.gone", 9)));
        EzHelpLibAppMgr apps = lib.appMgr;

        assertEquals(1, apps.updateRunningAppList());
        assertEquals("Maps", new String(apps.getAppTitle(0, "UTF-8"), "UTF-8"));
        assertEquals(321, apps.getAppPID(0));
        // 3,723,000 ms split into hours, minutes and seconds, joined with colon and space, without
        // zero padding.
        assertEquals("1: 2: 3", new String(apps.getAppRunTime(0, "UTF-8"), "UTF-8"));
    }

    // ---- system info ----

    String deviceInfo() throws Exception
    {
        return new String(lib.sysInfo.getMobileDeviceInfo("UTF-8"), "UTF-8");
    }

    /**
     * Replaces the active network with a connected one of the given type and subtype.
     */
    void setNetwork(int type, int subtype)
    {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, subtype, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void sysInfoDescribesTheDeviceOnWifi() throws Exception
    {
        String root = lib.sysInfo.cacheDirPaths.get(0);
        // The first cache path gets 256,000 blocks, 76,800 of them free; the assertions show every
        // 256 blocks read as one unit, so total is 1000 and used is 1000 - 300 = 700.
        ShadowStatFs.registerStats(root, 256 * 1000, 256 * 300, 256 * 300);
        setNetwork(ConnectivityManager.TYPE_WIFI, 0);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = new DhcpInfo();
        // The IP assertion below shows this int is read lowest byte first.
        dhcp.ipAddress = 0x0F02000A;
        shadowOf(wifi).setDhcpInfo(dhcp);
        shadowOf(wifi.getConnectionInfo()).setSSID("office");

        // Fields are joined by the two characters backslash and n, not by a newline, and are
        // checked by position.
        String[] info = deviceInfo().split("\\\\n");
        assertEquals(17, info.length);
        assertTrue(info[0].matches("CPU=\\d+"));
        assertTrue(info[2].matches("MEMORY=[1-9]\\d*"));
        assertEquals("BASIC_STORAGE=1000", info[4]);
        assertEquals("USED_BASIC_STORAGE=700", info[5]);
        assertEquals("ADDITION_STORAGE=0", info[6]);
        assertEquals("COMPANY=robolectric", info[8]);
        assertEquals("RESOLUTION=320x470", info[10]);
        assertEquals("OS=Android VANILLA_ICE_CREAM 15", info[12]);
        assertEquals("IP=10.0.2.15", info[13]);
        assertTrue(info[14].matches("MAC=[0-9a-f:-]+"));
        assertEquals("NETWORK_TYPE=wifi", info[15]);
        // The SSID keeps the quotes the Wi-Fi info returns.
        assertEquals("WIFI_NAME=\"office\"", info[16]);

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        // With Bluetooth unsupported, no user name is returned.
        assertNull(lib.sysInfo.getDevieUserName("UTF-8"));
    }

    @Test
    public void sysInfoTellsTheMobileNetworkType() throws Exception
    {
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        // The mobile subtype is mapped to a generation label; LTE gives "LTE", UMTS gives "3G" and
        // an unknown subtype gives an empty string.
        assertEquals("LTE", new String(lib.sysInfo.getNetworkType("UTF-8"), "UTF-8"));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UMTS);
        assertEquals("3G", new String(lib.sysInfo.getNetworkType("UTF-8"), "UTF-8"));
        assertFalse(new String(lib.sysInfo.getLocalIP("UTF-8"), "UTF-8").startsWith("127."));
        setNetwork(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN);
        assertEquals("", new String(lib.sysInfo.getNetworkType("UTF-8"), "UTF-8"));
        // With an unknown mobile subtype the local IP falls back to 0.0.0.0.
        assertEquals("0.0.0.0", new String(lib.sysInfo.getLocalIP("UTF-8"), "UTF-8"));
    }

    // ---- http ----

    @Test
    public void httpGetsAndPostsInTheGivenCharset() throws Exception
    {
        // Port 0 lets the system pick a free port. The handler decodes the body as EUC-KR and
        // replies in EUC-KR, so a single round trip checks the charset in both directions.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/agent", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            byte[] reply = ("상담원 " + exchange.getRequestMethod() + " " + new String(body, "EUC-KR")).getBytes("EUC-KR");
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        try
        {
            String url = "http://localhost:" + server.getAddress().getPort();
            assertEquals("상담원 GET ", lib.http.HttpGet(url + "/agent", "EUC-KR", 5));
            assertEquals("상담원 POST id=7&name=홍길동", lib.http.HttpPost(url + "/agent", "id=7&name=홍길동", "EUC-KR", 5));
            // The JDK server answers unmapped paths with 404, which the helper turns into an empty
            // string.
            assertEquals("", lib.http.HttpGet(url + "/missing", "EUC-KR", 5));
        }
        finally
        {
            server.stop(0);
        }

        // The surrounding spaces are trimmed and the text is re-encoded from UTF-8 to EUC-KR; an
        // unknown charset gives null.
        byte[] encoded = lib.http.EncodeString(" 안녕 ".getBytes("UTF-8"), "UTF-8", "EUC-KR");
        assertArrayEquals("안녕".getBytes("EUC-KR"), encoded);
        assertEquals(null, lib.http.EncodeString(new byte[] {1}, "UTF-8", "no-such-charset"));
    }
}
