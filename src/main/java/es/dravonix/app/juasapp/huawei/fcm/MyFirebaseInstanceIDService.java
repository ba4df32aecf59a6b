/*
 * Declares an empty class with no fields or methods.
 */
package es.dravonix.app.juasapp.huawei.fcm;

public class MyFirebaseInstanceIDService {
}
