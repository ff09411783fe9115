/*
 * Listener receiving a LoadResult; AdManager sets FINISH through AdStateManager.
 */
package com.zenvoria.netutilstec.contract

interface LoadListener {

    fun onLoad(state: LoadResult)

    enum class LoadResult {
        SUCCESS,
        FAILED,
        FINISH,
        NULL
    }
}
