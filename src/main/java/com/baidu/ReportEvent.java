package com.baidu;

/**
 * Receiver of logins shared by other applications.
 */
public interface ReportEvent {
    void onLoginShareEvent(UserRecord rc);
}
