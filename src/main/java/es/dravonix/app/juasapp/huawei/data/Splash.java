/*
 * Holds one promo entry as AnnounceHandler fills it: id, dates, data, two texts, per-language URLs
 * and integer width and height.
 */
package es.dravonix.app.juasapp.huawei.data;

public class Splash {
    public static String TAG = "Splash";
    public String _id;
    public String _StartDate;
    public String _EndDate;
    public String _data;
    public String _text_ES;
    public String _text_EN;
    public String _url_ES;
    public String _url_IT;
    public String _url_FR;
    public String _url_EN;
    public Integer _width;
    public Integer _height;
}
