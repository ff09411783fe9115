/*
 * Action callback whose run only logs a connection-status message through Logger.
 */
package com.zenvoria.netutilstec.ui.fragment

import com.zenvoria.netutilstec.contract.ActionCallback
import com.zenvoria.netutilstec.utils.Logger

class ConnectSuccessCallback : ActionCallback {
    override fun run() {
        Logger.log("CONNECT_STATUS", "连接成功")
    }
}
