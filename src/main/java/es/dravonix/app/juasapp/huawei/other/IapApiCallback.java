/*
 * Generic callback delivering either a typed result or a failure exception.
 */
package es.dravonix.app.juasapp.huawei.other;

public interface IapApiCallback<T> {

    void onSuccess(T t);

    void onFail(Exception exception);
}
