/*
 * Builds the base server URL by appending the application path segment and a slash to the server
 * root.
 */
package com.veltetor.application.gpsapplication;

/*
 *  定义URL
 */
public class UrlUtil
{
    private final static String APPLICATION = "gpsAndroid";
    private final static String HTTP = "http://203.0.113.82:8080/";
    // 系统属性 gps.server 可替换 HTTP 部分（如 http://127.0.0.1:8080/），默认用固定地址
    public static String url()
    {
        return System.getProperty("gps.server", HTTP) + APPLICATION + "/";
    }
}
