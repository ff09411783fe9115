/*
 * Holds a disable flag, false by default, and a single country string stored as-is; nothing here
 * parses or splits that string.
 */
package com.zenvoria.netutilstec.dao;

public class DisableInfo {
    private String disableCountries;
    private boolean disable;

    public String getDisableCountries() {
        return disableCountries;
    }

    public void setDisableCountries(String disableCountries) {
        this.disableCountries = disableCountries;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
