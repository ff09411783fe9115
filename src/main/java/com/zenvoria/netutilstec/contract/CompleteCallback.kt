/*
 * Callback with a single no-argument onComplete() that returns nothing.
 */
package com.zenvoria.netutilstec.contract

interface CompleteCallback {
    fun onComplete()
}
