/*
 * verifyPurchase returns true only when all three inputs are non-empty and the signature matches.
 * Every failure returns false after a log line, whether an input is missing, the base64 is bad,
 * the key is malformed or the signature does not match.
 */
package com.welvimex.www.googlepay;

import android.text.TextUtils;
import android.util.Base64;

import com.welvimex.www.utils.LogUtil;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks a Google Play purchase's signature locally: SHA1withRSA over the purchase's JSON, with the
 * game's base64 X.509 RSA public key.
 */
public class Security {
    public static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // TextUtils.isEmpty treats both null and "" as missing, so neither reaches the decoder.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            LogUtil.e("<Security> purchase verification failed: missing key, data or signature");
            return false;
        }
        try {
            // Bad base64 or a key that is not X.509 throws here and falls into the catch below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The bytes must be exactly the JSON text that was signed; any change in spacing or
            // field order makes verify return false.
            verifier.update(signedData.getBytes(StandardCharsets.UTF_8));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtil.e("<Security> purchase verification failed: " + e);
            return false;
        }
    }
}
