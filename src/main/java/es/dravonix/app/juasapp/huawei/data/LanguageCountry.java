/*
 * Holds an id, a name and a sort order; id starts as "-1".
 */
package es.dravonix.app.juasapp.huawei.data;

public class LanguageCountry {

    public String id;
    public String name;
    public int order;


    public LanguageCountry(){
        this.id = "-1";
    }
}
