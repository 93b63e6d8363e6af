package com.brariro.ezhelp.lib;

import com.brariro.ezhelp.EzHelpService;

public class EzHelpLib
{
    // ============================================================
    // Static Members
    // ============================================================

    static EzHelpLib instance;

    public static EzHelpLib initialize(EzHelpService service)
    {
        if(instance == null)
        {
            instance = new EzHelpLib(service);
            instance.Load();
        }
        return instance;
    }

    public static void release()
    {
        if(instance != null) {
            instance.http.Free();
            instance.sysInfo.Free();
            instance.appMgr.Free();
            instance.fileMgr.Free();
            instance.remote.Free();
            instance.Free();
        }
        instance = null;
    }

    public static EzHelpLib getInstance()
    {
        return instance;
    }

    // ============================================================
    // Members
    // ============================================================

    EzHelpService service;

    public EzHelpLibHttp http = null;
    public EzHelpLibSysInfo sysInfo = null;
    public EzHelpLibAppMgr appMgr = null;
    public EzHelpLibFileMgr fileMgr = null;
    public EzHelpLibRemote  remote = null;

    // ============================================================
    // Constructors
    // ============================================================

    private EzHelpLib(EzHelpService service)
    {
        this.service = service;
        this.http = new EzHelpLibHttp(service);
        this.http.Load();
        this.sysInfo = new EzHelpLibSysInfo(service);
        this.sysInfo.Load();
        this.appMgr = new EzHelpLibAppMgr(service);
        this.appMgr.Load();
        this.fileMgr = new EzHelpLibFileMgr(service);
        this.fileMgr.Load();
        this.remote = new EzHelpLibRemote(service);
        this.remote.Load();
    }

    // ============================================================
    // Native
    // ============================================================

    static
    {
        try
        {
            System.loadLibrary("ezhelplib");
        }
        catch (UnsatisfiedLinkError e)
        {
            System.err.println("Native code library failed to load.\n" + e);
        }
    }

    native void Load();
    native void Free();
}
