/*
 * Mutable holder of the username and password that HttpLogin.LoginByPost form-encodes; both are
 * null until their setters are called.
 */
package com.veltetor.application.gpsapplication;

// 用户登录信息：用户名和密码。
public class UserInfo
{
    private String username;
    private String password;

    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }

    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }
}
