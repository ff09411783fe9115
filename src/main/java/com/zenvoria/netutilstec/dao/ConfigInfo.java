/*
 * Holds one access token and its expiry, both set at construction; with no setters, a new token
 * needs a new ConfigInfo.
 */
package com.zenvoria.netutilstec.dao;

/**
 * The access token from app/v2/accessToken/get, kept in AppConfig.configInfo and sent as the
 * Authorization header; expireTime is epoch ms on the server clock.
 */
public class ConfigInfo {
    private String token;
    private long expireTime;

    public ConfigInfo(String token, long expireTime) {
        this.token = token;
        this.expireTime = expireTime;
    }

    public String getToken() { return token; }
    public long getExpireTime() { return expireTime; }
}
