package com.cytelix.piaoquanvideoplus.common.upload

/**
 * The server's leave to put one file: the object key to put it under (fileName), where, and the
 * short-lived (STS) keys to sign with.
 */
class OssTokenBean(
    var fileName: String = "",
    var bucketName: String = "",
    var endpoint: String = "",
    var accessKeyId: String = "",
    var accessKeySecret: String = "",
    var securityToken: String = ""
)
