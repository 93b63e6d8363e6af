package com.brariro.ezhelp.lib;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public class EzHelpLibHttp
{
    // ============================================================
    // Members
    // ============================================================

    Context context;

    // ============================================================
    // Constructors
    // ============================================================

    public EzHelpLibHttp(Context context)
    {
        this.context = context;
    }

    // ============================================================
    // Utils
    // ============================================================

    public String HttpGet(String strUrl, String charset, int timeout)
    {
        String strResult = "";
        try
        {
            URL url = new URL(strUrl);

            // Configure connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeout * 1000);

            int response_code = connection.getResponseCode();
            if(response_code == HttpURLConnection.HTTP_OK)
            {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                int current = 0;
                while(current != -1)
                {
                    current = is.read();
                    if(current != -1) os.write(current);
                }

                is.close();

                byte[] resultData = os.toByteArray();
                strResult = new String(resultData, charset);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return strResult;
    }

    public String HttpPost(String strUrl, String params, String charset, int timeout)
    {
        String strResult = "";
        try
        {
            URL url = new URL(strUrl);

            // Configure connection
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout * 1000);
            connection.setDoOutput(true);

            //Write parameter
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(params.getBytes(charset));
            out.flush();
            out.close();

            int response_code = connection.getResponseCode();
            if(response_code == HttpURLConnection.HTTP_OK)
            {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                int current = 0;
                while(current != -1)
                {
                    current = is.read();
                    if(current != -1) os.write(current);
                }

                is.close();

                byte[] resultData = os.toByteArray();
                strResult = new String(resultData, charset);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return strResult;
    }

    public String HttpsGet(String strUrl, String charset, int timeout)
    {
        String strResult = "";
        try
        {
            URL url = new URL(strUrl);

            // Configure connection
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(timeout * 1000);

            int response_code = connection.getResponseCode();
            if(response_code == HttpURLConnection.HTTP_OK)
            {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                int current = 0;
                while(current != -1)
                {
                    current = is.read();
                    if(current != -1) os.write(current);
                }

                is.close();

                byte[] resultData = os.toByteArray();
                strResult = new String(resultData, charset);
                LogUtil.info("EzHelpLibHttp", "HttpsGet :" + strResult);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return strResult;
    }

    public String HttpsPost(String strUrl, String params, String charset, int timeout)
    {
        String strResult = "";
        try
        {
            URL url = new URL(strUrl);

            // Configure connection
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(timeout * 1000);
            connection.setDoOutput(true);

            //Write parameter
            DataOutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(params.getBytes(charset));
            out.flush();
            out.close();

            int response_code = connection.getResponseCode();
            if(response_code == HttpURLConnection.HTTP_OK)
            {
                InputStream is = connection.getInputStream();
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                int current = 0;
                while(current != -1)
                {
                    current = is.read();
                    if(current != -1) os.write(current);
                }

                is.close();

                byte[] resultData = os.toByteArray();
                strResult = new String(resultData, charset);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return strResult;
    }

    public byte[] EncodeString(byte[] buf, String from, String to)
    {
        byte[] result = null;

        try {
            String source = new String(buf, 0, buf.length, from);
            LogUtil.info("EzHelpLibHttp", "EncodeString : " + source.trim());
            result = source.trim().getBytes(to);
        }
        catch (Exception e2)
        {
            e2.printStackTrace();
            result = null;
        }

        return result;
    }

    // ============================================================
    // Native Interfaces
    // ============================================================

    native void Load();
    native void Free();
}
