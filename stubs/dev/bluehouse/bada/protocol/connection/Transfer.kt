// Stand-in for the receiver library's announced transfer: TransferItem and TransferMetadata.
package dev.bluehouse.bada.protocol.connection

interface TransferItem {
    class File(val name: String, val size: Long, val payloadId: Long, val parentFolder: String) : TransferItem
}

class TransferMetadata(val items: List<TransferItem>)
