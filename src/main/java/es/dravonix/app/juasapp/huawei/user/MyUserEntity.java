/*
 * Builds the user record sent as JSON by taking the UserEntity device profile, swapping in an id
 * from Utils.getDIDType1, and adding an "extra" object and more "tags" entries in jsonize. The
 * superclass constructor runs first and calls the overridden setDID. Only after that are the name,
 * alias and Android ID set.
 */
package es.dravonix.app.juasapp.huawei.user;

import android.content.Context;
import android.provider.Settings;

import es.dravonix.app.juasapp.huawei.utils.DataStore;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class MyUserEntity extends UserEntity {

    private String type;

    /**
     * This field only decides whether the tag is added; the tag value written is always the
     * literal "gplay".
     */
    private String platform = "gplay";
    private String bnc_name;
    private String alias;
    private String androidID;

    public MyUserEntity(Context context) {
        super(context);
        this.setBncName(DataStore.BNC_NAME);
        this.setAlias(DataStore.ALIAS);
        this.setAndroidID(Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID));
    }

    /**
     * Runs inside the UserEntity constructor, before this class's field initializers, so it must
     * not read this class's fields.
     */
    @Override
    public void setDID(Context context) {
        this.did = Utils.getDIDType1(context);
    }

    public JSONObject jsonize() throws JSONException {
        // add extra info
        JSONObject jsonObject = this.toJSON();
        JSONObject extra = new JSONObject();
        // type is null unless setType was called first; org.json drops a key put with null, so
        // "type" is then left out.
        extra.put("type",type);
        extra.put("credit",0);
        jsonObject.put("extra", extra);

        // add tags
        JSONObject tags = jsonObject.optJSONObject("tags");

        // optJSONObject returns the nested object itself, so the puts below already change
        // jsonObject; each tag is added only when its source is non-null and non-empty.
        if (tags != null) {

            if (this.platform != null && !this.platform.isEmpty())
                tags.put("platform","gplay");
            if (this.bnc_name != null && !this.bnc_name.isEmpty())
                tags.put("bnc-name",this.bnc_name);
            if (this.alias != null && !this.alias.isEmpty())
                tags.put("a",this.alias);
            if (this.androidID != null && !this.androidID.isEmpty())
                tags.put("aid", this.androidID);

            jsonObject.remove("tags");
            jsonObject.put("tags", tags);
        }

        return jsonObject;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return this.type;
    }

    public void setBncName(String bncName) {
        this.bnc_name = bncName;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setAndroidID(String androidID) {
        this.androidID = androidID;
    }
}
