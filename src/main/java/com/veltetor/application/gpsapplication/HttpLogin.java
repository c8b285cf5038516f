/*
 * Posts a form-encoded username and password to the server's login endpoint and returns the first
 * line of the reply, trimmed. Any failure gives an empty string instead.
 */
package com.veltetor.application.gpsapplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

// 以POST方式向服务器提交用户名和密码，返回服务器的应答（"1"成功，"0"失败）。
public class HttpLogin
{
    public static String LoginByPost(UserInfo userInfo)
    {
        try
        {
            String data = "username=" + URLEncoder.encode(userInfo.getUsername(), "UTF-8")
                    + "&password=" + URLEncoder.encode(userInfo.getPassword(), "UTF-8");
            HttpURLConnection conn = (HttpURLConnection) new URL(UrlUtil.url() + "login").openConnection();
            conn.setRequestMethod("POST");
            // The call can block for up to 5 s to connect and 5 s to read. Android rejects network
            // access on the main thread, so callers must run it on a worker thread.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = conn.getOutputStream();
            out.write(data.getBytes("UTF-8"));
            out.close();
            // Non-200 replies give an empty string, like exceptions do, and callers can tell this
            // apart from the server's own answers.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            {
                return "";
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line = reader.readLine();
            reader.close();
            return line == null ? "" : line.trim();
        }
        catch (Exception e)
        {
            // 连接失败（服务器不在或出错）
            return "";
        }
    }
}
