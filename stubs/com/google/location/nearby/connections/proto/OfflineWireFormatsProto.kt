// Stand-in for the wire-format protos' PayloadHeader: only the fields Destination reads.
package com.google.location.nearby.connections.proto

object OfflineWireFormatsProto {
    object PayloadTransferFrame {
        class PayloadHeader(
            val id: Long,
            val type: PayloadType,
            val totalSize: Long,
            val fileName: String,
            val parentFolder: String,
        ) {
            enum class PayloadType { BYTES, FILE }
        }
    }
}
