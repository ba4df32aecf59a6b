/*
 * Gathers a device and app profile at construction and turns it into a JSON object. The
 * constructor calls each setter in a fixed order, reading from Build, Locale, TelephonyManager,
 * PackageManager, WindowManager and secure settings. uv comes from a constant. toJSON reads the
 * fields when it is called, so a later setter such as setMsisdn changes the next output. Model,
 * device, screen size and cpu_abi are gathered but toJSON does not write them.
 */
package es.dravonix.app.juasapp.huawei.user;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import es.dravonix.app.juasapp.huawei.utils.Ascii85OutputStream;
import es.dravonix.app.juasapp.huawei.utils.Utils;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UserEntity {

    protected String username;

    protected String password;

    public String uid;
    public String uv;
    public String did;
    public String dtype;

    public String manufacturer;
    public String device;
    public String model;
    public Integer mcc;
    public Integer mnc;
    public String release;
    public String version;
    public String language;
    public String country;
    public JSONObject info;

    public int screen_height;
    public int screen_width;
    public String cpu_abi;
    public String msisdn;

    /**
     * Nothing here sets username, password or msisdn, so toJSON leaves those keys out until they
     * are assigned, because org.json drops a key put with null.
     */
    public UserEntity(Context context) {
        setUniverse(Ascii85OutputStream.ModelConstants.UV);
        setDtype();
        setDID(context);
        setAppVersion(context);
        setCountry();
        setDeviceModel();
        setDevice();
        setLanguage();
        setManufacturer();
        setMCC_MNC(context);
        setRelease();
        setScreenResolution(context);
        setCPU_ABI();
    }

    /**
     * Output shape: uv, user and passwd at the top, dtype and did under "id", and device data
     * under "tags".
     */
    public JSONObject toJSON() throws JSONException {

        // add username and password
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uv",uv);
        jsonObject.put("user",username);
        jsonObject.put("passwd",password);
        // add did and dtype

        JSONObject jsid = new JSONObject();
        jsid.put("dtype",dtype);
        jsid.put("did",did);
        jsonObject.put("id",jsid);


        // add tags
        JSONObject tags = new JSONObject();
        tags.put("mf", manufacturer);
        tags.put("mcc", mcc);
        tags.put("mnc", mnc);
        tags.put("r", release);
        tags.put("v", version);
        tags.put("l", language);
        tags.put("c",country);
        // lnf is fetched from Utils on every call instead of being stored in a field.
        tags.put("lnf", Utils.getLNF());
        tags.put("msisdn",msisdn);
        jsonObject.put("tags", tags);

        return jsonObject;
    }

    public void setUniverse(String uv) {
        this.uv = uv;
    }

    public void setMsisdn(String msisdn) { this.msisdn = msisdn;}

    /**
     * MCC is the first three digits of the operator string and MNC is the rest. For example,
     * "21407" gives mcc 214 and mnc 7, because parseInt drops the leading zero.
     */
    public void setMCC_MNC(Context context) {
        Integer mcc,mnc;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);

        String networkOperator = telephonyManager.getNetworkOperator();
        String simOperator = telephonyManager.getSimOperator();

        if ((simOperator != null) && (!simOperator.isEmpty())
                ) {

            // A string shorter than three characters makes substring throw, and exactly three
            // leaves an empty MNC that parseInt rejects; in both cases the error is recorded and 0
            // is used.
            try{
                mcc = Integer.parseInt(simOperator.substring(0, 3));
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                mcc = 0;
            }

            try{
                mnc = Integer.parseInt(simOperator.substring(3));
            }catch (Exception e){
                FirebaseCrashlytics.getInstance().recordException(e);
                mnc = 0;
            }
        }else{
            mcc=0;
            mnc=0;
        }

        // fall back to the network operator when the SIM gives no MCC
        if(mcc==0){
            // An MCC of 0 parsed from a non-empty SIM string also reaches here, and the network
            // values then replace both MCC and MNC.
            if ((networkOperator != null) && (!networkOperator.isEmpty())
                    ) {

                try{
                    mcc = Integer.parseInt(networkOperator.substring(0, 3));
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    mcc = 0;
                }

                try{
                    mnc = Integer.parseInt(networkOperator.substring(3));
                }catch (Exception e){
                    FirebaseCrashlytics.getInstance().recordException(e);
                    mnc = 0;
                }
            }else{
                mcc=0;
                mnc=0;
            }
        }

        this.mcc = mcc;
        this.mnc = mnc;

        Log.v("UserEntity","MCC:"+this.mcc);
        Log.v("UserEntity","MNC:"+this.mnc);

    }

    public void setDtype() {
        this.dtype = "adr";
    }

    /**
     * Parses the IMEI (getImei on API 26 and later, getDeviceId before) as base 16, XORs its bit
     * string with the bit string of a fixed number, and renders the result in hex. Without an IMEI
     * it uses the Android ID. "@" and the UV constant are always appended.
     */
    public void setDID(Context context) {
        String imeiStr;
        String result;
        TelephonyManager telephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            imeiStr =  telephonyManager.getImei();
        }
        else
        {
            imeiStr = telephonyManager.getDeviceId();
        }

        if (imeiStr != null) {
            long imei;
            try{
                imei = Long.parseLong(imeiStr,16);
            }
            catch(NumberFormatException e){
                // A string that is not valid hex becomes 0, whose binary string is "0".
                imei = Long.parseLong("000000000");
            }

            String imeiInBinary = Long.toBinaryString(imei);

            String deckeyBinary = Long.toBinaryString(Long.parseLong("105101115112564848"));

            // pad with "0" digits so both binary strings have the same length
            int l = imeiInBinary.length();
            int m = deckeyBinary.length();
            byte[] a;
            if(l<m){
                a = new byte[deckeyBinary.length()-imeiInBinary.length()];
                // a holds only zeros, so each pass prepends the character 0, one per missing bit.
                for(int i=0;i<a.length;i++){
                    imeiInBinary = (int)a[i] + imeiInBinary;
                }
            }else{
                a = new byte[imeiInBinary.length()-deckeyBinary.length()];
                for(int i=0;i<a.length;i++){
                    deckeyBinary = (int)a[i] + imeiInBinary;
                }
            }
            // getBytes gives '0' (48) and '1' (49), so each XORed byte is 0 or 1; for example, 49
            // ^ 48 = 1.
            byte[] finalKey = xor(imeiInBinary.getBytes(),deckeyBinary.getBytes());
            String finalKeyString = "";
            for(byte letter : finalKey){
                // Appending each byte as an int rebuilds a binary digit string, which parseLong
                // with radix 2 turns back into a number.
                finalKeyString += (int)letter;
            }

            long finalKeyNumber = Long.parseLong(finalKeyString,2);

            result = Long.toHexString(finalKeyNumber);
        }
        else
        {
            result = Settings.Secure.getString(context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }

        this.did = result+"@"+Ascii85OutputStream.ModelConstants.UV;
    }

    /**
     * The output is as long as secret, and the key index wraps to 0 past its end, while every
     * input byte is read, so input must not be longer than secret.
     */
    private byte[] xor(final byte[] input, final byte[] secret) {
        final byte[] output = new byte[secret.length];
        if (secret.length == 0) {
            throw new IllegalArgumentException("empty security key");
        }
        int spos = 0;
        for (int pos = 0; pos < input.length; ++pos) {
            output[pos] = (byte) (input[pos] ^ secret[spos]);
            ++spos;
            if (spos >= secret.length) {
                spos = 0;
            }
        }
        return output;
    }

    public void setDeviceModel() {
        this.model = Build.MODEL;
    }

    public void setDevice() {
        this.device = Build.DEVICE;
    }

    public void setManufacturer() {
        this.manufacturer = Build.MANUFACTURER;
    }

    public void setRelease() {
        this.release = Build.VERSION.RELEASE;
    }

    /**
     * Locale.toString gives a form like "es_ES", while setCountry keeps only "ES".
     */
    public void setLanguage() {
        this.language = Locale.getDefault().toString();
    }

    public void setCountry() {
        this.country = Locale.getDefault().getCountry();
    }

    public void setAppVersion(Context context) {
        PackageManager manager = context.getPackageManager();
        try {
            this.version = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        }catch(Exception e){
            this.version="";
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    public void setScreenResolution(Context context){
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager manager = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE));
        manager.getDefaultDisplay().getMetrics(displaymetrics);
        this.screen_height = displaymetrics.heightPixels;
        this.screen_width = displaymetrics.widthPixels;
    }

    public void setCPU_ABI(){
        this.cpu_abi = Build.CPU_ABI;
    }
}
