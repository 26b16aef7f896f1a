/*
 * Callback contract reporting a datasource action as succeeded, cancelled or failed.
 */
package com.dallerix.modeler.datasource.ui.service;

public interface AdminDatasourceListener<T> {
    void onSuccess(T ds);
    void onCancel();
    void onError(String xulDSMessage, Throwable details);
}
