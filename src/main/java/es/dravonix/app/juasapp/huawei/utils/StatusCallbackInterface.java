/*
 * Callback interface through which a single Status object is delivered.
 */
package es.dravonix.app.juasapp.huawei.utils;

public interface StatusCallbackInterface {
    void callback(Status status);
}
