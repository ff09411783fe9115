/*
 * A single static helper that decrypts a whole byte array in one doFinal call and returns the
 * plaintext.
 */
package com.zenvoria.netutilstec.utils;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the VPN client profile of app/v2/vpn/clientInfo (see AppUtils.decryptString): AES in ECB
 * mode with PKCS5 padding, so there is no IV; the key bytes are the AES key (16 bytes for AES-128).
 */
public final class CipherUtils {

    public static byte[] decrypt(byte[] data, byte[] key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // A key of a length AES does not accept makes init throw. Input that is not whole 16-byte
        // blocks, or has bad padding, makes doFinal throw. Either exception reaches the caller.
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
        return cipher.doFinal(data);
    }
}
