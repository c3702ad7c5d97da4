/*
 * Contract for checking, building intents for, and handling the dialog results of notification
 * task actions.
 */
package com.baidu;

import android.content.Intent;

public interface ActionHandler {
    boolean canHandle(NotificationTask task, int action);

    void handleResult(NotificationTask task, ConfirmDialog2 dialog);

    Intent createIntent(NotificationTask task, int action);
}
