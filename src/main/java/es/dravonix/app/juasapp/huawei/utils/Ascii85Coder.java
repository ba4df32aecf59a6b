/*
 * Encodes bytes as Ascii85 text by writing them through an Ascii85OutputStream into an in-memory
 * buffer, then reading the buffer back as ASCII.
 */
package es.dravonix.app.juasapp.huawei.utils;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

public class Ascii85Coder {
    // encode from bytes
    public static String encodeBytesToAscii85 (byte[] bytes) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        Ascii85OutputStream ostream = new Ascii85OutputStream(baos,false);
        try {
            ostream.write(bytes);
            // The buffer is read only after flush; on an IOException the error is recorded and
            // whatever text was written is still returned.
            ostream.flush();
        } catch (IOException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        // Encode into a String
        String ascii85;
        try {
            ascii85 = baos.toString("ascii");
        } catch (UnsupportedEncodingException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            ascii85 = "";
        }

        return ascii85;
    }

}
