package com.zenvoria.netutilstec.ad

import com.zenvoria.netutilstec.cache.AppConfig.AdScene

class AdConstants {
    companion object {

        /**
         * Starts at AdScene.NULL and is visible only inside this companion.
         */
        private var defaultStatus = AdScene.NULL

        private val adsBLabel = "ADS_B"
    }
}
