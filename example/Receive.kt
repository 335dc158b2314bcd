// Example host: plays the receiver's part, announcing local files and sending them to a Destination.
package org.norririo.quickshare

import com.google.location.nearby.connections.proto.OfflineWireFormatsProto.PayloadTransferFrame.PayloadHeader
import com.google.location.nearby.connections.proto.OfflineWireFormatsProto.PayloadTransferFrame.PayloadHeader.PayloadType
import dev.bluehouse.bada.protocol.connection.TransferItem
import dev.bluehouse.bada.protocol.connection.TransferMetadata
import java.nio.channels.Channels
import java.nio.file.Files
import java.nio.file.Path
import kotlin.system.exitProcess

/** args[0] is the folder to receive into; the other arguments are the files to send. */
fun main(args: Array<String>) {
    // Creates the receive folder if it is missing, then hands it to Destination.
    val destination = Destination(Files.createDirectories(Path.of(args[0])))
    val files = args.drop(1).map { Path.of(it) }
    // Payload IDs run from 1 in argument order, and every item has an empty parent folder.
    // authorize refuses an ID of 0 and a non-empty folder.
    val items = files.mapIndexed { i, file -> TransferItem.File(file.fileName.toString(), Files.size(file), i + 1L, "") }
    try {
        destination.authorize(TransferMetadata(items))
        items.forEach { println("Announced ${it.payloadId}: ${it.name} (${it.size} bytes)") }
        print("Accept? [y/N] ")
        // Only "y" in any case, after trimming, grants consent. End of input gives null, which
        // compares as false.
        destination.consent(readlnOrNull()?.trim().equals("y", ignoreCase = true))
        for ((file, item) in files.zip(items)) {
            // The header repeats the announced ID, size and name, because open refuses any payload
            // that differs from what was consented to.
            val channel = destination.open(PayloadHeader(item.payloadId, PayloadType.FILE, item.size, item.name, ""))
            Files.copy(file, Channels.newOutputStream(channel))
            destination.commit(item.payloadId)
        }
        println("Received into ${destination.publish()}")
    } catch (e: IllegalArgumentException) {
        // The message of any refusal from authorize, open or commit is printed. Staged data is
        // then dropped before exiting with status 1.
        println(e.message)
        destination.discard()
        exitProcess(1)
    }
}
