// Stand-in for the OAID library's callback (the phone maker's device service is not to be had here).
package com.github.gzuliyujiang.oaid

interface IGetter {
    fun onOAIDGetComplete(result: String?)
    fun onOAIDGetError(error: Exception?)
}
