// Stand-in for the Getui push SDK's notification message (the push service is not rebuilt).
package com.igexin.sdk.message

class GTNotificationMessage(
    var messageId: String? = null,
    var taskId: String? = null,
    var title: String? = null,
    var content: String? = null,
    var payload: String? = null
)
