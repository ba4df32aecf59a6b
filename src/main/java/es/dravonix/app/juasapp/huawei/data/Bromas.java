/*
 * Public-field data holder with one method, setIsAd; the constructor sets isAd to false and itemId
 * to "-1".
 */
package es.dravonix.app.juasapp.huawei.data;

public class Bromas {

    public String itemId;
    public String titulo;
    public String iaMode;
    public String detailIATip;
    public String detailIAInfo;
    public String detailIAField;
    public String fecha;
    public String nombre;
    public String destino;
    public String pic;
    public String url;
    public boolean contestador;
    public boolean queued;
    public boolean removed;
    public String dialplan;
    public boolean returned;
    public boolean generated;
    /**
     * fechaCreate is an Integer, so it stays null until assigned, unlike the boolean flags, which
     * default to false.
     */
    public Integer fechaCreate;
    public String description;
    public String hint;
    public boolean isAd;

    public Bromas(){
        this.isAd = false;
        this.itemId = "-1";
    }

    public void setIsAd(boolean isAd) {
        this.isAd = isAd;
    }
}
