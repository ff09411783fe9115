/*
 * Callback for fetching the VPN client config: one string plus a result code that tells success
 * from the kinds of failure.
 */
package com.zenvoria.netutilstec.contract

interface ConfigFileListener {
    /**
     * Receives the VPN client config fetched from the server.
     *
     * @param config the decrypted config, given with SUCCESS only
     * @param result the fetch result
     */
    fun onConfigFile(config: String?, result: FetchResult)

    enum class FetchResult {
        BUSYERROR,
        SUCCESS,
        JSONERROR,
        LINKERROR,
        FILENULLERROR
    }

}
