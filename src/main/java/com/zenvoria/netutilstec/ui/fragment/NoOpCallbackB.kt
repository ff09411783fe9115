package com.zenvoria.netutilstec.ui.fragment

import com.zenvoria.netutilstec.contract.ActionCallback

/**
 * A second ActionCallback whose run does nothing, matching NoOpCallback.
 */
class NoOpCallbackB : ActionCallback {
    override fun run() {
        // Intentionally empty.
    }
}
