/*
 * Sets TokenUtils.tokenReady back to true when the refresh getHeaders starts for an expired token
 * finishes, whether it succeeds or fails.
 */
package com.zenvoria.netutilstec.utils;

import com.zenvoria.netutilstec.contract.TokenCallback;

final class TokenExpiryCallback implements TokenCallback {
    @Override
    public void onSuccess() {
        TokenUtils.tokenReady = true;
    }

    @Override
    public void onFailure() {
        TokenUtils.tokenReady = true;
    }
}
