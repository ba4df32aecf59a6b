/*
 * Holds one ticker entry: id, start and end dates, data and two texts.
 */
package es.dravonix.app.juasapp.huawei.data;

public class Ticker {
    public static String TAG = "Ticker";
    public String _id;
    public String _StartDate;
    public String _EndDate;
    public String _data;
    public String _text_ES;
    public String _text_EN;
}
