/*
 * Callers get either success or an error that carries a permission flag and a message.
 */
package com.welsanor.settings.data.source.remote;

/**
 * Result of ScheduleRemoteDataSource.deleteStatus.
 */
public interface StatusDeleteCallback {
    void onSuccess();
    void onError(boolean noPermission, String errorMsg);
}
