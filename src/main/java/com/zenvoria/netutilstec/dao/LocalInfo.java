/*
 * Carries one geo-IP result in a single bean whose public fields are named like the reply's keys,
 * including the snake-case country_code; coordinates are kept as strings.
 */
package com.zenvoria.netutilstec.dao;

/**
 * IP and location of the tunnel for LocalsActivity. localInfoFromMain holds the keys of a geo-IP
 * reply (the public geoip body, or "data" of the app's own ip/get endpoint).
 */
public class LocalInfo {
    public LocalInfoFromMainBean localInfoFromMain;

    public LocalInfo(LocalInfoFromMainBean localInfoFromMain) {
        this.localInfoFromMain = localInfoFromMain;
    }

    public static class LocalInfoFromMainBean {
        public String ip;
        public String country_code;
        public String country;
        public String city;
        public String region;
        public String latitude;
        public String longitude;
    }
}
