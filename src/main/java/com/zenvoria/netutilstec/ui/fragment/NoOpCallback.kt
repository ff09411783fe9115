/*
 * Action callback whose run method does nothing at all when invoked.
 */
package com.zenvoria.netutilstec.ui.fragment

import com.zenvoria.netutilstec.contract.ActionCallback

class NoOpCallback : ActionCallback {
    override fun run() {
        // Intentionally empty.
    }
}
