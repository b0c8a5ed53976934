/*
 * Reports SHA-256 fingerprints of the app's own signing certificates to JavaScript.
 * getAppSignature asks the package manager for this package's signatures, hashes each one with a
 * single MessageDigest, and hex-encodes every digest through bytesToHex. It resolves the promise
 * with the joined string, or rejects it with a code that names the lookup that failed.
 */
package com.alberio;

import android.content.ContextWrapper;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AppSignatureModule extends ReactContextBaseJavaModule {

    private static final char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    /**
     * Turns each byte into two lowercase hex digits, high nibble first, so the output is twice the
     * input length and an empty array gives "".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF turns a negative byte into 0..255 so the nibble indexes stay in
            // range; for example, byte -1 becomes 255, which gives "ff".
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_ARRAY[v >>> 4];
            hexChars[j * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    AppSignatureModule(ReactApplicationContext context) {
        super(context);
    }

    @ReactMethod
    public void getAppSignature(Promise promise) {
        ContextWrapper contextWrapper = getReactApplicationContext();

        try {
            PackageInfo info =
                    contextWrapper.getPackageManager()
                            .getPackageInfo(contextWrapper.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            // Each digest is prefixed with a comma, so the result starts with one. One signature
            // gives "," plus 64 hex characters, two give two such groups, and no signatures
            // resolves "".
            String sigstr = "";
            for (Signature signature : signatures) {
                md.update(signature.toByteArray());
                // digest() also resets md, so each signature is hashed on its own rather than
                // chained onto the previous ones.
                sigstr += "," + bytesToHex(md.digest());
            }
            promise.resolve(sigstr);
        } catch (PackageManager.NameNotFoundException e) {
            promise.reject("NameNotFound", e);
        } catch (NoSuchAlgorithmException e) {
            promise.reject("NoSuchAlgorithm", e);
        }
    }

    @Override
    public String getName() {
        return "AppSignatureModule";
    }
}
