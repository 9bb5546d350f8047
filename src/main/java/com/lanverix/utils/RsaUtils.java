/*
 * Encrypts a string with RSA under a public key embedded in the class and returns the ciphertext
 * as Base64 text. Each call to encrypt rebuilds the key through loadPublicKey. It then runs a
 * PKCS#1 v1.5 cipher over the UTF-8 bytes of the input and encodes the result.
 */
package com.lanverix.utils;

import android.support.annotation.NonNull;
import android.util.Base64;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

public class RsaUtils {

    /**
     * Returns null when any step throws. That includes input longer than one RSA block allows:
     * with this padding the plaintext may be at most the key length in bytes minus 11, and doFinal
     * rejects anything longer.
     */
    public static String encrypt(@NonNull String value) {
        String encryptedValue = null;
        try {
            // The literal is the Base64 of an X.509 SubjectPublicKeyInfo structure. Its embedded
            // "\n" breaks are skipped by the Base64 decoder.
            PublicKey publicKey = loadPublicKey("RSA",
                    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEA56wD2GoyNgea3vGh+C0c\nJ7YxxapUm1zITIUx2f9oGPFsvKuB4eL8W/OLedPycHFftpWvZa36+tg+LfDfHBwg\nCgJcE1ELxjq/pkWPjkLtPYYiXIeSxcxhXzsCEOTeg7ousAYQAE+f119iLutDYsZg\n1ER07qa1K6PDsjgvns+tr18WX+0EGKAKTgut4lLfHf4cMuM2WafhRkc25s5Vva04\njrjtfhsFw7HduIXvIP9BpgQUJMNxCHgC1q1bjQEfoZJhYoG1lyD1t5V97RCW3po1\n8XpLm+nfy7nUGVVoy6foXWV15/Aw9+ox26dyOCIqwgy58lpweK+tFzmZz7nfA1uv\nxwIDAQAB");
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            //设置为加密模式，用公钥加密
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte[] encryptedData = cipher.doFinal(value.getBytes("UTF-8"));
            // Base64.DEFAULT wraps output at 76 characters and appends a newline, so the returned
            // string contains line breaks.
            byte[] encryptedbytes = android.util.Base64.encode(encryptedData, android.util.Base64.DEFAULT);
            encryptedValue = new String(encryptedbytes, "UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedValue;
    }

    /**
     * Decodes the Base64 text, wraps the bytes in an X.509 key spec and asks the KeyFactory for
     * the named algorithm to build the key. Malformed Base64 surfaces as an
     * IllegalArgumentException, which encrypt's catch also absorbs.
     */
    private static PublicKey loadPublicKey(String algorithm, @NonNull String keyString) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes;
        keyBytes = android.util.Base64.decode(keyString, android.util.Base64.DEFAULT);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance(algorithm);
        return keyFactory.generatePublic(keySpec);
    }
}
