/*
 * Runs the session's text protocol over one TCP socket at a time. connect dials and then reads on
 * a new thread of its own. Writes and closes run on the single sender thread in the order they
 * were asked for. Every line read is posted to the main thread for EzHelpService.onRemoteLine. The
 * volatile socket field names the current connection, and posted lines are delivered only while
 * their socket is still current, so disconnect or a newer connect silences an older reader at
 * once.
 */
package com.brariro.ezhelp.lib;

import android.os.Handler;
import android.os.Looper;

import com.brariro.ezhelp.EzHelpService;
import com.brariro.ezmobile.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The line to the counsellor side: one UTF-8 line per message over TCP, to the address in the
 * string resource remote_server_address. Each line read is handed to the service on the main
 * thread; no connection gives "202", and a line closed or lost without END after 203 gives "204", "END".
 */
public class EzHelpLibRemote
{
    // ============================================================
    // Members
    // ============================================================

    EzHelpService service;
    /**
     * Bound to the main looper, so onRemoteLine always runs on the main thread whatever thread
     * read the line.
     */
    Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs the queued writes and closes one at a time in submission order, so a
     * line sent before disconnect is written before the close.
     */
    ExecutorService sender = Executors.newSingleThreadExecutor();
    /**
     * Written by the connect thread and by disconnect, read by send and by the posted runnables,
     * so it is volatile.
     */
    volatile Socket socket = null;

    // ============================================================
    // Constructors
    // ============================================================

    public EzHelpLibRemote(EzHelpService service)
    {
        this.service = service;
    }

    // ============================================================
    // Utils
    // ============================================================

    void post(final Socket s, final String... lines)
    {
        // A failed dial posts with s null, which is delivered only while no newer connection has
        // set socket.
        mainHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // Lines of a connection that was closed or replaced since are dropped.
                if (s != socket) return;
                // All lines of one post run in one pass, so "204" reaches the app before the "END"
                // that makes the service send 205.
                for (String line : lines) service.onRemoteLine(line);
            }
        });
    }

    void readLines(Socket s) throws IOException
    {
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        // True from a 203 line until an END line; it decides whether the finally block has to end
        // the session.
        boolean connected = false;
        String line;
        try
        {
            while ((line = in.readLine()) != null)
            {
                LogUtil.info("EzHelpLibRemote", "recv = " + line);
                // "203 agent7 42 1" sets it and a later "END" clears it, so a normal end posts no
                // extra 204.
                if (line.equals("END")) connected = false;
                else if (line.startsWith("203")) connected = true;
                post(s, line);
            }
        }
        finally
        {
            // The finally block runs both at end of stream and on a read error, so a closed line
            // and a reset line end alike; after disconnect the posted lines are dropped because
            // socket no longer equals s.
            if (connected) post(s, "204", "END");
        }
    }

    // ============================================================
    // Request Functions
    // ============================================================

    public void connect(final int number, final String addonName, final int pinchSupport)
    {
        // Closing the old line first drops any lines it still has in flight.
        disconnect();
        // The resource holds "host:port"; address[0] is the host and address[1] is parsed as the
        // port.
        final String[] address = service.getString(R.string.remote_server_address).split(":");
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Socket s = new Socket();
                try
                {
                    // The dial gives up after 10000 ms, which then posts 202.
                    s.connect(new InetSocketAddress(address[0], Integer.parseInt(address[1])), 10000);
                }
                catch (IOException e)
                {
                    LogUtil.info("EzHelpLibRemote", e.toString());
                    post(null, "202");
                    return;
                }
                // Published only after a successful dial, so send calls made earlier are ignored.
                socket = s;
                // Zero-padded to six digits, so 54321 goes out as "PIN 054321"; a null add-on goes
                // out as "-".
                send("PIN " + String.format("%06d", number) + " " + (addonName == null ? "-" : addonName) + " " + pinchSupport);
                try
                {
                    // This thread stays in the read loop until the line ends or fails.
                    readLines(s);
                }
                catch (IOException e)
                {
                    LogUtil.info("EzHelpLibRemote", e.toString());
                }
            }
        }).start();
    }

    public void send(String line)
    {
        final Socket s = socket;
        // With no open line the text is dropped; the encoding happens on the caller's thread.
        if (s == null) return;
        final byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        sender.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    s.getOutputStream().write(bytes);
                    // Each line is flushed on its own, so the other side can read it at once.
                    s.getOutputStream().flush();
                }
                catch (IOException e)
                {
                    LogUtil.info("EzHelpLibRemote", e.toString());
                }
            }
        });
    }

    public void sendMessage(String text)
    {
        send("CHAT " + text);
    }

    /**
     * Closes the line after the lines already sent; nothing more from it reaches the service.
     */
    public void disconnect()
    {
        final Socket s = socket;
        // Cleared before the close is queued, so posted lines from s are already dropped before
        // the close actually runs.
        socket = null;
        if (s == null) return;
        sender.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    s.close();
                }
                catch (IOException e)
                {
                    LogUtil.info("EzHelpLibRemote", e.toString());
                }
            }
        });
    }

    // ============================================================
    // Native Interfaces
    // ============================================================

    native void Load();
    native void Free();
}
