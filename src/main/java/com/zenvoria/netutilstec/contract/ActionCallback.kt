/*
 * Callback with one no-argument method, run(), that returns nothing.
 */
package com.zenvoria.netutilstec.contract

interface ActionCallback {
    /**
     * 执行回调任务。
     */
    fun run()

}
