// Stand-in for Walle's channel reader: reads the channel that the Walle packer writes into the
// installed APK, as JSON under ID 0x71777777 in the APK Signing Block.
package com.meituan.android.walle

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder

object WalleChannelReader {
    private const val CHANNEL_BLOCK_ID = 0x71777777
    private const val EOCD_SIGNATURE = 0x06054b50
    private const val BLOCK_MAGIC = "APK Sig Block 42"

    @JvmStatic
    fun getChannel(context: Context): String? {
        val json = try {
            readBlockValue(File(context.applicationInfo.sourceDir), CHANNEL_BLOCK_ID)
        } catch (e: IOException) {
            null
        } ?: return null
        return JSONObject(json).optString("channel").ifEmpty { null }
    }

    private fun readBlockValue(apk: File, id: Int): String? = RandomAccessFile(apk, "r").use { file ->
        // The End of Central Directory record, then the signing block just before the central directory.
        val tailSize = minOf(file.length(), 22L + 0xFFFF).toInt()
        val tail = read(file, file.length() - tailSize, tailSize)
        val eocd = (tailSize - 22 downTo 0).firstOrNull { tail.getInt(it) == EOCD_SIGNATURE } ?: return null
        val centralDirectory = tail.getInt(eocd + 16).toLong() and 0xFFFFFFFFL
        if (centralDirectory < 32) return null
        val footer = read(file, centralDirectory - 24, 24)
        val magic = ByteArray(16).also { footer.position(8); footer.get(it) }
        if (String(magic, Charsets.US_ASCII) != BLOCK_MAGIC) return null
        val blockSize = footer.getLong(0)
        val pairs = read(file, centralDirectory - blockSize, (blockSize - 24).toInt())
        while (pairs.remaining() >= 12) {
            val length = pairs.long.toInt()
            val pairId = pairs.int
            if (pairId == id) {
                return String(ByteArray(length - 4).also { pairs.get(it) }, Charsets.UTF_8)
            }
            pairs.position(pairs.position() + length - 4)
        }
        null
    }

    private fun read(file: RandomAccessFile, offset: Long, size: Int): ByteBuffer {
        val bytes = ByteArray(size)
        file.seek(offset)
        file.readFully(bytes)
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    }
}
