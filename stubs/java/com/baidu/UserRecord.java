/*
 * ReportHelper copies every field into a broadcast extra of the same name.
 */
package com.baidu;

/**
 * Part of the login-sharing library stand-in (see ReportHelper).
 * One shared login: the (encrypted) account name and token plus the cached display data.
 */
public class UserRecord {
    public String name;
    public String token;
    public String url;
    public String path;
    public String description;
    public LoginShareStatus status = LoginShareStatus.VALID;
}
