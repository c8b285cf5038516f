package com.veltetor.application.gpsapplication;

/*
 *  定义URL
 */
public class UrlUtil
{
    private final static String APPLICATION = "gpsAndroid";
    private final static String HTTP = "http://203.0.113.82:8080/";
    public static String url()
    {
        return HTTP + APPLICATION + "/";
    }
}
