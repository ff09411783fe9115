/*
 * Static product constants: two strings decoded from Base64 as UTF-8 with filler characters
 * stripped, a port number as text, subscription product ids, and a connection-state enum.
 */
package com.zenvoria.netutilstec.config;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public final class ProductConfig {

    // 加密解码
    public static final String encodedValueA = new String(Base64.decode("UzBCMEpTQzBWUk8wVEpUMFlVUjBGUw", Base64.DEFAULT), StandardCharsets.UTF_8).replaceAll("0", "");
    /**
     * Same scheme as encodedValueA, except that the character removed after decoding is the digit
     * 5 rather than 0.
     */
    public static final String encodedValueB = new String(Base64.decode("U041TFNDNVZXNU9USjVKWU81SUZT", Base64.DEFAULT), StandardCharsets.UTF_8).replaceAll(Integer.toString(5), "");
    public static final String port = Integer.toString(40016);

    // product id list
    public static String[] productIds = {
            "zenvoria.4.9.week.3dayfree.0grace",
            "zenvoria.7.99.year.0dayfree.0grace",
            "zenvoria.29.99.year.0dayfree.0grace.nofree"
    };

    // 连接状态
    public enum ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        DISCONNECTING,
        OTHER,
    }
}
