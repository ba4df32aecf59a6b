/*
 * Public-field data holder that adds country, audio file, image URL, an enabled flag and a hit
 * count; the constructor sets isAd to false and itemId to "-1".
 */
package es.dravonix.app.juasapp.huawei.data;

public class DialplanItem {

    public String itemId;
    public String titulo;
    public String iaMode;
    public String detailIATip;
    public String detailIAInfo;
    public String detailIAField;
    public String dialplan;
    public String description;
    public String hint;
    public String country;
    public String audiofile;
    public String image_url;
    public boolean enabled;
    public Integer hits;
    public boolean isAd;

    public DialplanItem(){
        this.isAd = false;
        this.itemId = "-1";
    }

    public void setIsAd(boolean isAd) {
        this.isAd = isAd;
    }
}
