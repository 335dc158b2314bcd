// Stand-in for the receiver library's FileDestinationFactory, the calls Destination answers.
package dev.bluehouse.bada.protocol.payload

import com.google.location.nearby.connections.proto.OfflineWireFormatsProto.PayloadTransferFrame.PayloadHeader
import java.nio.channels.SeekableByteChannel

interface FileDestinationFactory {
    fun open(header: PayloadHeader): SeekableByteChannel
    fun commit(payloadId: Long): Boolean
    fun abort(payloadId: Long): Boolean
    fun abortAll(): Int
}
