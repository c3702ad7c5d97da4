/*
 * ReportHelper.onReceive calls this only for records that another package sent.
 */
package com.baidu;

/**
 * Part of the login-sharing library stand-in (see ReportHelper).
 * Receiver of logins shared by other applications.
 */
public interface ReportEvent {
    void onLoginShareEvent(UserRecord rc);
}
