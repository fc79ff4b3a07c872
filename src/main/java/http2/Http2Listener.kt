/*
 * Defines callbacks for incoming HTTP/2 DATA, request HEADERS, response HEADERS and RST_STREAM
 * frames, and supplies a shared default implementation that consumes data without acting on it.
 */
package http2

import okio.BufferedSource
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header

/**
 * Http2监听器
 */

interface Http2Listener {
    /**
     * 接收到DATA数据时调用
     *
     * @param streamId   流ID
     * @param source     数据包
     * @param byteCount  接收到的数据大小
     * @param inFinished 是否是此方向的最后一帧
     */
    fun onData(streamId: Int, source: BufferedSource, byteCount: Int, inFinished: Boolean): Boolean

    /**
     * 接收到请求头时调用
     *
     * @param streamId       流ID
     * @param requestHeaders 请求头列表
     */
    fun onRequestHeaders(streamId: Int, requestHeaders: List<Header?>): Boolean

    /**
     * 收到的响应头时调用
     *
     * @param streamId        流ID
     * @param responseHeaders 响应头列表
     * @param inFinished      是否是此方向的最后一帧
     */
    fun onResponseHeaders(streamId: Int, responseHeaders: List<Header?>, inFinished: Boolean): Boolean

    /**
     * Called when a stream is reset, with the error code carried by the reset; unlike the other
     * callbacks it returns nothing.
     */
    fun onRstStream(streamId: Int, errorCode: ErrorCode)

    companion object {
        @JvmField
        val DEFAULT_LISTENER: Http2Listener = DefaultListener()

        // Every callback here returns true and records nothing, so it can stand in wherever a
        // listener is required.
        class DefaultListener : Http2Listener {
            // Skipping exactly byteCount bytes moves the source past this payload; without it
            // those bytes would stay in the source for whatever reads from it next.
            override fun onData(
                streamId: Int, source: BufferedSource, byteCount: Int, inFinished: Boolean
            ): Boolean {
                //跳过接收到的数据，不做处理
                source.skip(byteCount.toLong())
                return true
            }

            override fun onRequestHeaders(streamId: Int, requestHeaders: List<Header?>): Boolean {
                return true
            }

            override fun onResponseHeaders(
                streamId: Int, responseHeaders: List<Header?>, inFinished: Boolean
            ): Boolean {
                return true
            }

            override fun onRstStream(streamId: Int, errorCode: ErrorCode) {}
        }
    }
}
