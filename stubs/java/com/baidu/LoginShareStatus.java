/*
 * ReportHelper sends these by name and turns them back with valueOf.
 */
package com.baidu;

/**
 * Part of the login-sharing library stand-in (see ReportHelper).
 * State carried by a shared login record: VALID for a sign-in, INVALID for a sign-out.
 */
public enum LoginShareStatus {
    VALID,
    INVALID
}
