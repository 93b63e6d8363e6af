/*
 * Collects device facts on Android (screen, network, CPU, memory, storage and identity). Most
 * results come back as strings encoded to bytes in a charset the caller chooses, and sizes come
 * back as whole megabytes. The constructor stores the Context and at once scans the external cache
 * directories, keeping their mount roots in cacheDirPaths for later storage figures. Each getter
 * queries the system afresh through system services, Build fields, /proc and /sys files or a child
 * process, and passes its string through encode. getMobileDeviceInfo calls most of the other
 * getters and joins them into one key=value report, while getNetworkState decides the network
 * type, the IP lookup path and part of that report.
 */
package com.brariro.ezhelp.lib;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.ContextCompat;
import android.support.v4.os.EnvironmentCompat;
import android.telephony.TelephonyManager;
import android.text.format.Formatter;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EzHelpLibSysInfo {
    /**
     * Codes returned by getNetworkState. These are mutable statics, and getNetworkState never
     * returns NETWORK_OTHER.
     */
    public static int NETWORK_NONE = -1;
    public static int NETWORK_WIFI = 0;
    public static int NETWORK_3G = 1;
    public static int NETWORK_LTE = 2;
    public static int NETWORK_OTHER = 3;
    /**
     * Set once by the constructor and used for every system-service lookup, so it must be non-null
     * before loadStorageDirs runs.
     */
    Context context;

    /**
     * Declared native with no Java body; no method of this class calls Load or Free.
     */
    native void Load();

    native void Free();

    public EzHelpLibSysInfo(Context ctx) {
        context = ctx;
        // Runs inside the constructor, so cacheDirPaths is already filled when getMobileDeviceInfo
        // reads it.
        loadStorageDirs();
    }

    /**
     * get the memory size of input path with MB unit
     *
     * @param path the path of Volume ID
     */
    @SuppressLint("NewApi")
    int getTotalSpaceOfPath(String path) {

        // StatFs reports on the filesystem that holds path, not on the size of the directory
        // itself.
        StatFs stat = new StatFs(path);
        int total;

      	
        // Check android deivce's verison
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Bytes are block size times block count, divided by 1048576 (2^20) to get MB. For
            // example, 4096-byte blocks times 7864320 blocks gives 32212254720 bytes, or 30720 MB.
            total = (int)(stat.getBlockSizeLong() * stat.getBlockCountLong() / 1048576);
        } else {
            // The older getters return int, so each value is widened to long before multiplying to
            // keep large volumes from overflowing the product.
            total = (int)((long)stat.getBlockSize() * (long)stat.getBlockCount() / 1048576);
        }

        LogUtil.info("EzHelpLibSysInfo","total sdcard = " + total);

        return total;
    }

    /**
     * get the free size of input path
     *
     * @param path the path of Volume ID
     */
    @SuppressLint("NewApi")
    int getFreeSpaceOfPath(String path) {

        StatFs stat = new StatFs(path);
        int freeSize;

      	
        // Check android deivce's verison
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Counts available blocks, meaning only the space usable by apps, so the figure can be
            // below the raw free space; the MB conversion matches getTotalSpaceOfPath.
            freeSize = (int)(stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1048576);
        } else {
            freeSize = (int)((long)stat.getBlockSize() * (long)stat.getAvailableBlocks() / 1048576);
        }

        LogUtil.info("EzHelpLibSysInfo","free sdcard = " + freeSize);

        return freeSize;
    }

    /**
     * Climbs from f toward the root while each parent reports the same total space as f, treating
     * an equal total as the same volume, and returns the highest such directory. If a cache dir's
     * ancestors up to a mount point all report 64 GB and the next parent reports another size, the
     * mount point is returned. Null input returns null.
     */
    String getMountRoot(File f) {
        if(f == null)
            return null;

        long rootSize = f.getTotalSpace();

        // Stops at the top of the tree or at the first parent whose total size differs.
        for(; ;) {
            File parent = f.getParentFile();

            if(parent == null)
                break;

            if(parent.getTotalSpace()!=rootSize) {
                break;
            }

            f = parent;
        }

        return f.getAbsolutePath();
    }

    /**
     * Absolute path of primary external storage, or null when it was not mounted when
     * loadStorageDirs ran.
     */
    String externalStoragePath = null;
    /**
     * Mount roots of the mounted external cache directories, in the order getExternalCacheDirs
     * gives them. Indexes 0 and 1 feed the basic and additional storage figures, and each call to
     * loadStorageDirs appends without clearing.
     */
    ArrayList<String> cacheDirPaths = new ArrayList<String>();
    public void loadStorageDirs() {
        // If primary storage is unmounted, externalStoragePath stays null and the method returns
        // before scanning, leaving cacheDirPaths empty.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        }

        if(externalStoragePath == null)
            return;

        @SuppressLint("NewApi")
        File[] externalCacheDirs = ContextCompat.getExternalCacheDirs(context);
        if (externalCacheDirs == null || externalCacheDirs.length == 0) {
            return;
        }

        for (int a = 0; a < externalCacheDirs.length; a++) {
            File file = externalCacheDirs[a];
            // Skips null or unmounted entries, so list positions need not match array positions.
            if (file == null || !Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(file))) {
                continue;
            }

            String path = getMountRoot(externalCacheDirs[a]);
            cacheDirPaths.add(path);
        }
    }

    /**
     * encode a input string to a byte array with [encoding]
     *
     * @param srcStr the string to encode
     * @param encoding the code name that is text encoding
     * @return encoded byte array
     */
    byte[] encode(String srcStr, String encoding) {
        try {
            // Returns null when the charset name is unsupported, after printing the stack trace;
            // callers pass that null on unchanged.
            return srcStr.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    //get the screen resolution of device
    @SuppressLint("DefaultLocale")
    public byte[] getResolution(String encoding) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        // getRealSize gives the full display size in pixels, including areas taken by system bars.
        display.getRealSize(size);
        // Width comes first, then height, as in 1080x1920.
        String resolution = String.format("%dx%d", size.x, size.y);

        LogUtil.info("EzHelpLibSysInfo","Resolution = " + resolution);

        return encode(resolution, encoding);
    }

    //get the kind of network that is connected to device
    public byte[] getNetworkType(String encoding) {
        // NETWORK_NONE matches no branch below, so with no connection this encodes an empty
        // string.
        String networkType = "";
        int networkState = getNetworkState();

        if (networkState == NETWORK_WIFI) {
            networkType = "wifi";
        } else if (networkState == NETWORK_3G) {
            networkType = "3G";
        } else if (networkState == NETWORK_LTE) {
            networkType = "LTE";
        }

        return encode(networkType, encoding);
    }

    //get Cpu loaded in present
    public int getCpuLoadPercent() {
        RandomAccessFile reader;
        int percent = 0;
        try {
            // The first line of /proc/stat holds cumulative time counters summed over all CPUs.
            reader = new RandomAccessFile("/proc/stat", "r");
            String load = reader.readLine();

            // Splitting the aggregate "cpu" line on runs of spaces puts the idle count at index 4;
            // the busy sum uses indices 1 to 3 and 5 to 8.
            String[] toks = load.split(" +");

            long idle1 = Long.parseLong(toks[4]);
            long cpu1 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);
            try {
                // Takes a second sample after 360 ms, so each call blocks the calling thread that
                // long; an interrupt only ends the wait early.
                Thread.sleep(360);
            } catch (Exception e) {
            }

            // Rewinds and reads the line again so the second sample shows the counters as they are
            // now.
            reader.seek(0);
            load = reader.readLine();
            reader.close();

            toks = load.split(" +");

            long idle2 = Long.parseLong(toks[4]);
            long cpu2 = Long.parseLong(toks[1]) + Long.parseLong(toks[2]) + Long.parseLong(toks[3]) + Long.parseLong(toks[5])
                    + Long.parseLong(toks[6]) + Long.parseLong(toks[7]) + Long.parseLong(toks[8]);

            // Load is the busy delta divided by the busy-plus-idle delta. For example, busy
            // 1000→1090 and idle 4000→4270 gives 90 / 360 = 25%.
            percent = (int)((float)(cpu2 - cpu1) / ((cpu2 + idle2) - (cpu1 + idle1)) * 100);

        } catch (IOException ex) {
            // If reading fails, percent stays 0.
            ex.printStackTrace();
        }

        LogUtil.info("EzHelpLibSysInfo","cpu load = " + percent);

        return percent;
    }

    //get the CPU Clocks
    public int getCpuMaxClock() {
        int clock = 0;
        Process process = null;
        try {
            // Reads the maximum frequency of cpu0 only, through a child process running cat.
            process = Runtime.getRuntime().exec("cat /sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq");

            BufferedReader ir = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String readLine = ir.readLine();
            if (readLine != null) {
                // Only the first line is read; it holds a single integer.
                clock = Integer.parseInt(readLine);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Destroying the child in finally releases it whether or not the read succeeded.
            if (process != null) process.destroy();
        }

        // The sysfs value is in kHz; 1800000 divided by 1000 gives 1800. A missing line returns 0.
        return clock / 1000;
    }

    //get the CPU type of device
    public byte[] getDeviceCpuModel(String encoding) {
        // Kept when no Hardware line is found or the read fails.
        String cpuModel = "Android";
        Process process = null;
        BufferedReader br = null;
        try {
            process = Runtime.getRuntime().exec("cat /proc/cpuinfo");

            br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while (true) {
                line = br.readLine();
                if (line == null)
                    break;

                // Matches the tab-separated Hardware field of /proc/cpuinfo; the first such line
                // wins.
                if (line.contains("Hardware\t: ")) {
                    cpuModel = line.replace("Hardware\t: ", "");
                    // Collapses double spaces in one pass, so four spaces become two.
                    cpuModel = cpuModel.replace("  ", " ");
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (process != null) process.destroy();
        }
        // Appends the number of processors available to the VM; for example, Hardware\t: ABC  X1
        // on eight cores gives ABC X1(8core).
        cpuModel += "(" + Runtime.getRuntime().availableProcessors() + "core)";

        LogUtil.info("EzHelpLibSysInfo","cpu model = " + cpuModel);

        return encode(cpuModel, encoding);
    }

    //get the model of device
    public byte[] getDeviceModel(String encoding)         {
        // Manufacturer and model joined by one space.
        String model = Build.MANUFACTURER + " " + Build.MODEL;

        LogUtil.info("EzHelpLibSysInfo","device model = " + model);

        return encode(model, encoding);
    }

    //get the os of device
    public byte[] getDeviceOS(String encoding)     {
        String codeName = "";
        // Each public constant of VERSION_CODES names an API level, and the loop looks for the
        // ones equal to the running level.
        Field[] fields = Build.VERSION_CODES.class.getFields();
        
        for (Field field : fields) {
            String fieldName = field.getName();

            int fieldValue = -1;

            try {
                // The fields are static, so the Object argument is ignored. A field that cannot be
                // read keeps -1 and so never matches.
                fieldValue = field.getInt(new Object());
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }

            // There is no break, so when several names share the running level the last one in
            // field order wins; with no match the name stays empty.
            if (fieldValue == Build.VERSION.SDK_INT) {
                codeName = fieldName;
            }
        }

        // Joins Android, the code name and the release string with spaces, which leaves a double
        // space when no name matched.
        String os = "Android " + codeName + " " + Build.VERSION.RELEASE;

        LogUtil.info("EzHelpLibSysInfo","os = " + os);

        return encode(os, encoding);
    }

    //returns the name of device defined by user
    public byte[] getDevieUserName(String encoding) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware there is no adapter, and so no name.
        String deviceName = adapter == null ? null : adapter.getName();

        LogUtil.info("EzHelpLibSysInfo","device name = " + deviceName);

        // Returns null instead of encoding, so callers must handle a missing name.
        if(deviceName == null) {
            return null;
        }

        return encode(deviceName, encoding);
    }

    //returns the size(in megabyte) of free external storage of device
    @SuppressLint("NewApi")
    public int getFreeExternalStorage() {

        int size = 0;

        // Yields 0 when primary storage is unmounted.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(file.getPath());

            // Check android deivce's verison
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Available blocks times block size, converted to MB by dividing by 1048576.
                size = (int)(stat.getBlockSizeLong() * stat.getAvailableBlocksLong() / 1048576);
            } else {
                size = (int)((long)stat.getBlockSize() * (long)stat.getAvailableBlocks() / 1048576);
            }

            LogUtil.info("EzHelpLibSysInfo","free sdcard = " + size);
        }

        return size;
    }

    //returns the size(in megabyte) of free memory of device
    public int getFreeMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Fills mi in place with the system's current memory figures.
        am.getMemoryInfo(mi);

        // availMem is in bytes, so 3221225472 bytes gives 3072 MB.
        int memorySize = (int)(mi.availMem / 1048576);
        LogUtil.info("EzHelpLibSysInfo","free memory = " + memorySize);

        return memorySize;
    }

    //get the local IP of device
    public byte[] getLocalIP(String encoding) {
        String ipAddress = "0.0.0.0";
        // The connection kind picks the lookup: Wi-Fi asks the Wi-Fi service, mobile scans the
        // interfaces, and anything else keeps 0.0.0.0.
        int networkState = getNetworkState();

        if (networkState == NETWORK_WIFI) {
            WifiManager wim =(WifiManager)context.getSystemService(Context.WIFI_SERVICE);

            @SuppressWarnings("deprecation")
            int rawIp = wim.getDhcpInfo().ipAddress;

            // The DHCP address is an int with the first octet in its low byte, and formatIpAddress
            // turns it into dotted form.
            ipAddress = Formatter.formatIpAddress(rawIp);

        } else if (networkState == NETWORK_3G || networkState == NETWORK_LTE) {
            try {
                Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
                // Scans every interface and keeps the last non-loopback IPv4 address it finds, so
                // with several candidates the enumeration order decides.
                while (en.hasMoreElements()) {
                    NetworkInterface intf = en.nextElement();
                    for (Enumeration<InetAddress> enumIpAddr = intf
                            .getInetAddresses(); enumIpAddr.hasMoreElements();) {
                        InetAddress inetAddress = enumIpAddr.nextElement();
                        if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
                            ipAddress = inetAddress.getHostAddress();
                        }
                    }
                }
            } catch (SocketException ex) {
                // A socket error leaves the default address in place.
                LogUtil.info("getLocalIpAddress:", ex.toString());
            }
        }

        LogUtil.info("EzHelpLibSysInfo","local ip = " + ipAddress);

        // Replaces a null host address so encode always receives a string.
        if (ipAddress == null) {
            ipAddress = "0.0.0.0";
        }

        return encode(ipAddress, encoding);
    }

    //get the MAC address of device
    public byte[] getMacAddress(String encoding) {

        // Returned when no address is found. It uses hyphens, while a built address uses colons.
        String macAddress = "00-00-00-00-00-00";

        //new interface to get wifi address on android 6.0+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Any exception during the interface scan is swallowed, and the default address is
            // returned.
            try {
                List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface nif : all) {
                    // Only the interface named wlan0 is considered, compared without regard to
                    // case.
                    if (!nif.getName().equalsIgnoreCase("wlan0"))
                        continue;

                    byte[] macBytes = nif.getHardwareAddress();
                    if (macBytes == null) {
                        // A wlan0 without a hardware address ends the search, leaving the default
                        // in place.
                        break;
                    }

                    StringBuilder mac = new StringBuilder();
                    for (byte b : macBytes) {
                        // Bytes become two lowercase hex digits, so 0x0A becomes "0a".
                        mac.append(String.format("%02x", b & 0xFF) + ":");
                    }

                    if (mac.length() > 0) {
                        // Drops the trailing colon, giving the aa:bb:cc:dd:ee:ff form.
                        mac.deleteCharAt(mac.length() - 1);
                    }
                    macAddress = mac.toString();

                }
            } catch (Exception ex) {
            }
        } else {          
            //Information of wifi network
            WifiManager mgr = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);

            if (mgr != null) {
                // Before Android 6.0 the address comes from the current connection info, used only
                // when both the service and the info exist.
                WifiInfo wifiInfo = mgr.getConnectionInfo();
                if (wifiInfo != null) {
                    String wifiMac = wifiInfo.getMacAddress();
                    if (wifiMac != null)
                        macAddress = wifiMac;
                }
            }
        }

        LogUtil.info("EzHelpLibSysInfo","MAC address = " + macAddress);

        return encode(macAddress, encoding);
    }

    //returns the information of mobile device
    @SuppressLint("DefaultLocale")
    public byte[] getMobileDeviceInfo(String encoding) {

        ArrayList<String> deviceInfo = new ArrayList<String>();

        // Each entry is KEY=value, with sizes in MB and the clock in MHz. Because of
        // getCpuLoadPercent, this call takes at least 360 ms.
        deviceInfo.add(String.format("CPU=%d", getCpuMaxClock()));
        deviceInfo.add(String.format("USED_CPU=%d", getCpuLoadPercent()));

        deviceInfo.add(String.format("MEMORY=%d", getTotalMemory()));
        // Used memory is total minus available, which reads /proc/meminfo a second time.
        deviceInfo.add(String.format("USED_MEMORY=%d", getTotalMemory() - getFreeMemory()));

        //only the first 2 storage devices are handled
        if(cacheDirPaths.size() > 0 && cacheDirPaths.get(0) != null) {
            // Storage figures come from the mount root at index 0; used is total minus available,
            // both in MB.
            deviceInfo.add(String.format("BASIC_STORAGE=%d", getTotalSpaceOfPath(cacheDirPaths.get(0))));
            deviceInfo.add(String.format("USED_BASIC_STORAGE=%d", getTotalSpaceOfPath(cacheDirPaths.get(0)) - getFreeSpaceOfPath(cacheDirPaths.get(0))));
        } else {
            // Without a first cache volume, both basic figures are reported as 0.
            deviceInfo.add(String.format("BASIC_STORAGE=%d", 0));
            deviceInfo.add(String.format("USED_BASIC_STORAGE=%d", 0));
        }

        if(cacheDirPaths.size() > 1 && cacheDirPaths.get(1) != null) {
            // A second cache volume, when present, becomes the additional storage.
            deviceInfo.add(String.format("ADDITION_STORAGE=%d", getTotalSpaceOfPath(cacheDirPaths.get(1))));
            deviceInfo.add(String.format("USED_ADDITION_STORAGE=%d", getTotalSpaceOfPath(cacheDirPaths.get(1)) - getFreeSpaceOfPath(cacheDirPaths.get(1))));
        } else {
            deviceInfo.add(String.format("ADDITION_STORAGE=%d", 0));
            deviceInfo.add(String.format("USED_ADDITION_STORAGE=%d", 0));
        }

        deviceInfo.add(String.format("COMPANY=%s", Build.MANUFACTURER));
        deviceInfo.add(String.format("MODEL=%s", Build.MODEL));

        // The nested getters are asked for UTF-8, and their bytes are decoded with the platform
        // default charset.
        deviceInfo.add(String.format("RESOLUTION=%s", new String(getResolution("UTF-8"))));

        // Gives the default locale's language, named in that same locale.
        deviceInfo.add(String.format("LANG=%s", Locale.getDefault().getDisplayLanguage()));
        deviceInfo.add(String.format("OS=%s", new String(getDeviceOS("UTF-8"))));
        deviceInfo.add(String.format("IP=%s", new String(getLocalIP("UTF-8"))));
        deviceInfo.add(String.format("MAC=%s", new String(getMacAddress("UTF-8"))));
        deviceInfo.add(String.format("NETWORK_TYPE=%s", new String(getNetworkType("UTF-8"))));

        // With no SSID, the value is mobile network.
        deviceInfo.add(String.format("WIFI_NAME=%s", new String(getWifiName("UTF-8"))));

        String infoString = "";

        // Entries are joined with the two characters backslash and n, not a newline character. The
        // loop stops one short so the last entry has no trailing separator.
        for (int index = 0; index < deviceInfo.size() - 1; index++) {
            infoString += deviceInfo.get(index) + "\\n";
        }

        // deviceInfo always holds the fixed entries added above, so the last index is valid.
        infoString += deviceInfo.get(deviceInfo.size() - 1);

        LogUtil.info("EzHelpLibSysInfo","Mobile Device Info = " + infoString);

        return encode(infoString, encoding);
    }


    //get the state of connected networ
    public int getNetworkState() {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();

        // A connection still being set up counts as connected.
        boolean isNetworkable = (activeNetInfo != null && activeNetInfo.isConnectedOrConnecting());

        if (isNetworkable) {
            // Wi-Fi is checked before mobile, and any other transport, such as Ethernet, returns
            // NETWORK_NONE.
            if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                return NETWORK_WIFI;
            } else {
                if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                    // The mobile subtype picks the generation: both older groups map to
                    // NETWORK_3G, LTE and IWLAN map to NETWORK_LTE, and unknown subtypes map to
                    // NETWORK_NONE.
                    switch (activeNetInfo.getSubtype()) {
                        case TelephonyManager.NETWORK_TYPE_1xRTT:
                        case TelephonyManager.NETWORK_TYPE_CDMA:
                        case TelephonyManager.NETWORK_TYPE_EDGE:
                        case TelephonyManager.NETWORK_TYPE_GPRS:
                        case TelephonyManager.NETWORK_TYPE_IDEN:
                            return NETWORK_3G;
                        case TelephonyManager.NETWORK_TYPE_EVDO_0:
                        case TelephonyManager.NETWORK_TYPE_EVDO_A:
                        case TelephonyManager.NETWORK_TYPE_HSPA:
                        case TelephonyManager.NETWORK_TYPE_UMTS:
                        case TelephonyManager.NETWORK_TYPE_EHRPD:
                        case TelephonyManager.NETWORK_TYPE_EVDO_B:
                        case TelephonyManager.NETWORK_TYPE_HSDPA:
                        case TelephonyManager.NETWORK_TYPE_HSPAP:
                        case TelephonyManager.NETWORK_TYPE_HSUPA:
                        case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                            return NETWORK_3G;
                        case TelephonyManager.NETWORK_TYPE_LTE:
                        case TelephonyManager.NETWORK_TYPE_IWLAN:
                        case 19: // LTE carrier aggregation
                            return NETWORK_LTE;
                        default:
                            return NETWORK_NONE;
                    }
                } else {
                    return NETWORK_NONE;
                }
            }
        } else {
            return NETWORK_NONE;
        }
    }

    //returns the size(in megabyte) of external storage of device
    @SuppressLint("NewApi")
    public int getTotalExternalStorage() {
        int size = 0;

        // Same steps as getFreeExternalStorage but with total blocks; returns 0 when unmounted.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File file = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(file.getPath());

            // Check android deivce's verison
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                size = (int)(stat.getBlockSizeLong() * stat.getBlockCountLong() / 1048576);
            } else {
                // Deprecated in API 18
                size = (int)((long)stat.getBlockSize() * (long)stat.getBlockCount() / 1048576);
            }

            LogUtil.info("EzHelpLibSysInfo","total sdcard = " + size);
        }
        return size;
    }

    //returns the size(in megabyte) of total memory of device
    public int getTotalMemory() {
        double memSize = 0;

        try {
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            // Only the first line of /proc/meminfo is read, and the last run of digits in it is
            // taken as the value in kB.
            String line = reader.readLine();
            String res = "";

            Matcher m = Pattern.compile("(\\d+)").matcher(line);
            while (m.find()) {
                res = m.group(1);
            }
            reader.close();

            // Converts kB to MB, so 2048000 kB / 1024 gives 2000; the double is truncated to int
            // below.
            memSize = Double.parseDouble(res) / 1024;

        } catch (IOException e) {
            // If reading fails, the result stays 0.
            e.printStackTrace();
        }

        int memorySize = (int)memSize;
        LogUtil.info("EzHelpLibSysInfo","total memory = " + memorySize);
        return memorySize;
    }

    //get the SSID of WIFI connected
    public byte[] getWifiName(String encoding) {
        String ssidName = "mobile network";
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        // The SSID is passed through as returned, including any quotes the platform adds; only a
        // null SSID becomes mobile network.
        String ssid = wifiInfo.getSSID();

        if (ssid != null) {
            ssidName = ssid;
        }

        LogUtil.info("EzHelpLibSysInfo","wifi name = " + ssidName);

        return encode(ssidName, encoding);
    }
}
