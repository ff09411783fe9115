package com.zenvoria.netutilstec.contract

interface UploadListener {
    /**
     * 上传结果回调。
     *
     * @param result 上传结果
     */
    fun onUpload(filePath: String?, result: UploadResult)

    enum class UploadResult {
        BUSYERROR,
        SUCCESS,
        JSONERROR,
        LINKERROR,
        FILENULLERROR
    }

}
