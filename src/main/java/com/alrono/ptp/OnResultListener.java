package com.alrono.ptp;

/**
 * Result of a protocol task: type and id say which task, result or failure what came of it.
 */
public interface OnResultListener<T> {
    void onSucceeded(int type, int id, T result);

    void onFailed(int type, int id, String failure);
}
