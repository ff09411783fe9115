/*
 * Callback reporting a two-valued ResultStatus, SUCCESS or ERROR, through onResult.
 */
package com.zenvoria.netutilstec.contract

interface ResultCallback {

    fun onResult(status: ResultStatus)


    enum class ResultStatus {
        SUCCESS,//成功
        ERROR,//错误
    }
}
