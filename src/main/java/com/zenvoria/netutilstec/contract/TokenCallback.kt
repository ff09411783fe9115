/*
 * Callback with separate no-argument onSuccess and onFailure outcome methods.
 */
package com.zenvoria.netutilstec.contract

interface TokenCallback {

    fun onSuccess()

     fun onFailure()
}
