/*
 * Sets TokenUtils.tokenReady back to true when the first token fetch, started while no config is
 * loaded, finishes either way.
 */
package com.zenvoria.netutilstec.utils;

import com.zenvoria.netutilstec.contract.TokenCallback;

final class TokenInitCallback implements TokenCallback {
    @Override
    public void onSuccess() {
        TokenUtils.tokenReady = true;
    }

    @Override
    public void onFailure() {
        TokenUtils.tokenReady = true;
    }
}
