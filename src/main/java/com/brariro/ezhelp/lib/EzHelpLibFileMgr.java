package com.brariro.ezhelp.lib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class EzHelpLibFileMgr
{
    // ============================================================
    // Constants
    // ============================================================

    final int flagNone = 0;
    final int flagDirectory = 1;
    final int flagReadOnly = 1<<1;
    final int flagHidden = 1<<2;
    final int flagSystem = 1<<3;

    // ============================================================
    // Definitions
    // ============================================================

    static final Pattern slashPattern = Pattern.compile("/");

    // ============================================================
    // Members
    // ============================================================

    Context context;

    LinkedHashMap<String, String> storageMap = new LinkedHashMap<String, String>();
    LinkedHashMap<String, String> defaultDirs = new LinkedHashMap<String, String>();

    ArrayList<FileEntry> entries = new ArrayList<FileEntry>();

    // ============================================================
    // Constructors
    // ============================================================

    public EzHelpLibFileMgr(Context context)
    {
        this.context = context;

        refreshStorages(context);
    }

    // ============================================================
    // Utils
    // ============================================================

    Comparator<FileEntry> entryComparator = new Comparator<FileEntry>()
    {
        public int compareEntries(FileEntry a, FileEntry b)
        {
            if(a.flags > b.flags) return 1;
            if(a.flags < b.flags) return -1;
            return (a.name.compareTo(b.name));
        }

        @Override
        public int compare(FileEntry lhs, FileEntry rhs)
        {
            return compareEntries(lhs, rhs);
        }
    };

    File toFile(String path)
    {
        File f = null;
        try
        {
            f = new File(path);
        }
        catch (Exception ex)
        {
            LogUtil.info("EzHelpLibFileMgr", ex.toString());
        }
        return f;
    }

    void refreshStorages(Context context)
    {
        storageMap.clear();

        ArrayList<String> storageList = listStorageRoots(context);
        for (String path : storageList)
        {
            File f = new File(path);
            String name = null;
            if ("/storage/emulated/legacy".equals(path) || "/storage/emulated/0".equals(path))
                name = "내장메모리";
            else if ("/storage/sdcard1".equals(path))
                name = "SD 카드";
            else
                name = f.getName();

            if (f.isDirectory())
            {
                if (f.canExecute())
                    storageMap.put(name, path);
            }
            else
            {
                storageMap.put(name, path);
            }
        }

        defaultDirs.clear();
        String photo = storageMap.get("내장메모리") + "/" + Environment.DIRECTORY_DCIM;
        if(storageMap.get("내장메모리") == null || toFile(photo) == null) defaultDirs.put("사진", "none"); else defaultDirs.put("사진", photo);
        String download = storageMap.get("내장메모리") + "/" + Environment.DIRECTORY_DOWNLOADS;
        if(storageMap.get("내장메모리") == null || toFile(download) == null) defaultDirs.put("다운로드", "none"); else defaultDirs.put("다운로드", download);
    }

    boolean isReadableDirectory(File path)
    {
        return path.canRead() && path.isDirectory();
    }

    ArrayList<String> listStorageRoots(Context context)
    {
        ArrayList<String> result = new ArrayList<String>();
        final String externalStorage = System.getenv("EXTERNAL_STORAGE");
        final String secondaryStorage = System.getenv("SECONDARY_STORAGE");
        final String emulatedStorageTarget = System.getenv("EMULATED_STORAGE_TARGET");
        if (TextUtils.isEmpty(emulatedStorageTarget))
        {
            result.add(TextUtils.isEmpty(externalStorage) ? "/storage/sdcard0" : externalStorage);
        }
        else
        {
            // Device has emulated storage; a numeric last folder of the
            // external storage path is appended to the emulated target.
            String rawUserId = "";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                final String path = Environment.getExternalStorageDirectory().getAbsolutePath();
                final String[] folders = slashPattern.split(path);
                final String lastFolder = folders[folders.length - 1];
                boolean isDigit = false;
                try
                {
                    Integer.valueOf(lastFolder);
                    isDigit = true;
                }
                catch (NumberFormatException ignored)
                {
                }
                rawUserId = isDigit ? lastFolder : "";
            }
            if (TextUtils.isEmpty(rawUserId)) result.add(emulatedStorageTarget);
            else result.add(emulatedStorageTarget + File.separator + rawUserId);
        }
        // Add all secondary storages
        if (!TextUtils.isEmpty(secondaryStorage))
            Collections.addAll(result, secondaryStorage.split(File.pathSeparator));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (hasStoragePermission(this.context))
            {
                result.clear();
            }
        }

        // Add all storage dirs return by `Context.getExternalFilesDirs(String)`
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            String[] storagePaths = listExternalDirs(context);
            for (String path : storagePaths)
            {
                File filePath = new File(path);
                if (!result.contains(path) && isReadableDirectory(filePath))
                {
                    result.add(path);
                }
            }
        }

        return result;
    }

    boolean deleteRecursive(File path)
    {
        if (path.isDirectory())
        {
            String[] children = path.list();
            // A folder that can't be listed is left to delete() to refuse if it isn't empty.
            if (children != null) for (int i = 0; i < children.length; i++)
            {
                boolean success = deleteRecursive(new File(path, children[i]));
                if (!success) return false;
            }
        }

        return path.delete();
    }

    boolean hasStoragePermission(Context context)
    {
        return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    String[] listExternalDirs(Context context)
    {
        List<String> dirs = new ArrayList<String>();
        File[] fileDirs = context.getExternalFilesDirs("external");
        for (File fileDir : fileDirs)
        {
            if (fileDir != null)
            {
                int index = fileDir.getAbsolutePath().lastIndexOf("/Android/data");
                if (index < 0)
                {
                    LogUtil.info("EzHelpLibFileMgr", "Unexpected external file dir: " + fileDir.getAbsolutePath());
                }
                else
                {
                    String path = fileDir.getAbsolutePath().substring(0, index);
                    try
                    {
                        path = new File(path).getCanonicalPath();
                    }
                    catch (IOException e)
                    {
                        //ignore
                    }
                    dirs.add(path);
                }
            }
        }

        if(dirs.isEmpty()) dirs.add("/storage/sdcard1");

        return dirs.toArray(new String[0]);
    }

    // ============================================================
    // Request Functions
    // ============================================================

    public int MakeDirectoryRequest(String path)
    {
        File target = toFile(path.replace("\\","/"));
        if (target == null) return -1;
        if (target.exists()) return 1;
        boolean success = target.mkdir();
        if(!success) return 2;
        return 0;
    }

    public int RemoveFileRequest(String path)
    {
        File target = toFile(path.replace("\\","/"));
        if (target == null) return -1;
        if (!target.exists()) return 1;
        boolean success = deleteRecursive(target);
        if(!success) return 2;
        return 0;
    }

    public int RenameFileRequest(String path1, String path2)
    {
        path1 = path1.replace("\\","/");
        path2 = path2.replace("\\","/");
        File target1 = toFile(path1);
        File target2 = toFile(path2);
        if (target1 == null || target2 == null) return -1;
        if (!target1.exists()) return 1;
        if (target2.exists()) return 2;
        boolean success = target1.renameTo(target2);
        if(!success) return 3;
        return 0;
    }

    public long DirectorySizeRequest(String path)
    {
        path = path.replace("\\","/");
        File target = toFile(path);
        if (target == null || !target.exists()) return -1;

        if (!target.isDirectory()) return target.length();

        long totalSize = 0;

        List<File> fileList = new LinkedList<File>();
        fileList.add(target);

        while(!fileList.isEmpty())
        {
            File file = fileList.remove(0);
            if(!file.exists()) continue;
            File childFiles[] = file.listFiles();
            if(null == childFiles || childFiles.length == 0) continue;
            for (File child : childFiles)
            {
                totalSize += child.length();
                if (child.isDirectory())
                    fileList.add(child);
            }
        }

        return totalSize;
    }

    public String FileExistCheckRequest(String path)
    {
        String result = "0|0|0|";
        path = path.replace("\\","/");
        File target = toFile(path);
        if (target == null || !target.exists())
            return result;

        long lastModified = target.lastModified();
        result = "1|" + Long.toString(target.length()) + "|" + Long.toString(lastModified) + "|";

        try {
            result = new String(result.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        return result;
    }

    // ============================================================
    // Predefined-Request Functions
    // ============================================================

    public int GetStorageCount()
    {
        return storageMap.size();
    }

    public String GetStoragePath(int index)
    {
        String path = (String)storageMap.values().toArray()[index];
        try {
            path = new String(path.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return path;
    }

    public String GetDefaultDirectoryList()
    {
        String result = "";
        Iterator<Map.Entry<String, String>> itr = this.defaultDirs.entrySet().iterator();
        while(itr.hasNext())
        {
            Map.Entry<String, String> entry = itr.next();
            result += entry.getValue();
            result += "|";
        }
        if(result.endsWith("|")) result = result.substring(0, result.length() - 1);

        try {
            result = new String(result.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            result = "";
        }
        return result;
    }

    public int GetCurrentDirectoryListCount(String path)
    {
        entries.clear();
        path = path.replace("\\","/");
        File target = toFile(path);
        if(target == null) return 0;

        File[] files = target.listFiles();
        if(files == null) return 0;

        for(int i=0; i<files.length; i++)
        {
            if(files[i].isHidden() || !files[i].exists()) continue;
            FileEntry e = new FileEntry();
            e.name = files[i].getName();
            e.lastModified = files[i].lastModified();
            if(files[i].isFile())
            {
                e.flags = flagNone;
                e.size = files[i].length();
            }
            else
            {
                e.flags = flagDirectory;
                e.size = 0;
            }
            entries.add(e);
        }

        Collections.sort(entries, entryComparator);

        return entries.size();
    }

    public String GetCurrentDirectoryListFileName(int index)
    {
        String name = entries.get(index).name;
        try {
            name = new String(name.getBytes(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            name = "";
        }

        return name;
    }

    public long GetCurrentDirectoryListFileSize(int index)
    {
        return entries.get(index).size;
    }

    public int GetCurrentDirectoryListFileFlags(int index)
    {
        return entries.get(index).flags;
    }

    public long GetCurrentDirectoryListFileLastModified(int index)
    {
        return entries.get(index).lastModified;
    }

    // ============================================================
    // Native Interfaces
    // ============================================================

    native void Load();
    native void Free();

    // ============================================================
    // FileEntry
    // ============================================================

    class FileEntry
    {
        String name;
        long size;
        int flags;
        long lastModified;
    }
}
