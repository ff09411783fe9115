/*
 * Two mutable style values with defaults 0 and 2; the Builder only ever returns a new instance
 * holding those defaults.
 */
package com.zenvoria.netutilstec.ui.adview

/**
 * Style handed to TemplateView.setStyles: the template type a screen asks for and the ad button
 * status of the ad position (the server's adButtonStatus, 2 when it gives none).
 */
class TemplateStyles {
    var templateType = 0
    var adButtonStatus = 2

    class Builder {
        fun build() = TemplateStyles()
    }
}
