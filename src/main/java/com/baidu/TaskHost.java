/*
 * Single-method callback for local jobs; network tasks use TaskHost2 with string results instead.
 */
package com.baidu;

/**
 * Receives the outcome of a local background job: the job's id and its integer result.
 */
public interface TaskHost {
    void toUI(int id, int result);
}
