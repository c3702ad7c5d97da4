/*
 * Implemented by the dialogs that start network tasks; NetworkTask calls toUI from its own worker
 * thread, not the UI thread.
 */
package com.baidu;

/**
 * Receives the outcome of a network task: the task type and its result strings, null on a
 * network error.
 */
public interface TaskHost2 {
    void toUI(int type, String[] result);
}
