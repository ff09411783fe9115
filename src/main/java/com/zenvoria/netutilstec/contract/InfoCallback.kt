/*
 * Callback whose onInfo receives a LocalInfo that may be null.
 */
package com.zenvoria.netutilstec.contract

import com.zenvoria.netutilstec.dao.LocalInfo

interface InfoCallback {

    fun onInfo(info: LocalInfo?)
}
