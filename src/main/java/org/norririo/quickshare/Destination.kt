/*
 * Receives announced files into a private staging directory under root and publishes them as one
 * uniquely named folder. authorize records each announced file by payload ID after checking count,
 * sizes, names and free space, and consent may then set acceptance. open creates a channel only
 * for an announced, matching payload, and commit marks it complete once its on-disk size equals
 * the announced size. publish needs every announced ID completed, while abort, abortAll and
 * discard delete partial output.
 */
package org.norririo.quickshare

import com.google.location.nearby.connections.proto.OfflineWireFormatsProto.PayloadTransferFrame.PayloadHeader
import com.google.location.nearby.connections.proto.OfflineWireFormatsProto.PayloadTransferFrame.PayloadHeader.PayloadType
import dev.bluehouse.bada.protocol.connection.TransferItem
import dev.bluehouse.bada.protocol.connection.TransferMetadata
import dev.bluehouse.bada.protocol.payload.FileDestinationFactory
import java.nio.channels.SeekableByteChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.UUID

class Destination(private val root: Path) : FileDestinationFactory {
    /**
     * Staging sits under root so that publish's atomic move stays on the same file store.
     */
    private val staging = Files.createTempDirectory(root, ".pending-")
    private val allowed = linkedMapOf<Long, TransferItem.File>()
    private val opened = linkedMapOf<Long, Pair<Path, SeekableByteChannel>>()
    private val completed = linkedSetOf<Long>()
    @Volatile private var accepted = false
    @Volatile private var metadataReady = false

    init {
        if (staging.fileSystem.supportedFileAttributeViews().contains("posix")) {
            // The owner-only mode is applied only where the file system supports POSIX attributes.
            Files.setPosixFilePermissions(staging, PosixFilePermissions.fromString("rwx------"))
        }
    }

    fun authorize(metadata: TransferMetadata) {
        require(metadata.items.isNotEmpty() && metadata.items.size <= 64) { "Expected 1..64 files" }
        require(metadata.items.all { it is TransferItem.File }) { "Only file transfers are supported" }
        var total = 0L
        for (item in metadata.items) {
            val file = item as TransferItem.File
            require(file.size in 0..MAX_BYTES && file.payloadId != 0L) { "Invalid file size or payload ID" }
            // addExact throws ArithmeticException on overflow instead of wrapping.
            total = Math.addExact(total, file.size)
            require(total <= MAX_BYTES) { "Transfer exceeds 8 GiB" }
            safeLeaf(file.name)
            require(file.parentFolder.isEmpty()) { "Folder transfer is not supported yet" }
            require(allowed.put(file.payloadId, file) == null) { "Duplicate payload ID" }
        }
        // A 16 MiB margin is kept on top of the total, so 100 MiB of files needs 116 MiB usable.
        require(Files.getFileStore(root).usableSpace >= total + 16 * 1024 * 1024) { "Not enough free space" }
        metadataReady = true
    }

    fun consent(value: Boolean) {
        require(metadataReady) { "Transfer metadata is not ready" }
        accepted = value
    }

    override fun open(header: PayloadHeader): SeekableByteChannel {
        require(accepted) { "User consent is required" }
        val file = requireNotNull(allowed[header.id]) { "Unannounced payload" }
        // Type and total size must match what was announced and authorized.
        require(header.type == PayloadType.FILE && header.totalSize == file.size) { "Payload does not match consent" }
        require(header.parentFolder.isEmpty()) { "Unexpected folder" }
        require(header.fileName.isEmpty() || header.fileName == file.name) { "Filename changed after consent" }
        require(!opened.containsKey(header.id)) { "Payload already opened" }
        val leaf = safeLeaf(file.name)
        // Prefix the payload ID when another file with the same name is already staged
        val target = staging.resolve(if (Files.exists(staging.resolve(leaf))) "${header.id}-$leaf" else leaf)
        // CREATE_NEW throws if the path already exists, so an existing file is never overwritten.
        // For example, two announced "a.txt" files with IDs 5 and 9, opened in that order, are
        // staged as "a.txt" and "9-a.txt".
        val channel = Files.newByteChannel(target,
            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE, StandardOpenOption.READ)
        opened[header.id] = target to channel
        return channel
    }

    /**
     * Returns false for a payload that was never opened and throws if the written byte count
     * differs from the announced size; the channel stays open until publish or abort.
     */
    override fun commit(payloadId: Long): Boolean =
        opened[payloadId]?.let { (path, _) ->
            require(Files.size(path) == allowed.getValue(payloadId).size) { "Incomplete payload" }
            completed += payloadId
            true
        } ?: false

    /**
     * Closes the channel, deletes its staged file and clears its completed mark.
     */
    override fun abort(payloadId: Long): Boolean {
        val entry = opened.remove(payloadId) ?: return false
        entry.second.close(); Files.deleteIfExists(entry.first); completed -= payloadId
        return true
    }

    override fun abortAll(): Int {
        // Counted before discard, which empties the opened map.
        val active = opened.keys.filter { it !in completed }
        discard()
        return active.size
    }

    fun discard() {
        // Every opened payload is aborted, completed ones included, so staging is empty before it
        // is deleted.
        opened.keys.toList().forEach { abort(it) }
        Files.deleteIfExists(staging)
    }

    fun publish(): Path {
        // The completed set must equal the announced ID set exactly.
        require(accepted && completed == allowed.keys) { "Not all files completed" }
        opened.values.forEach { it.second.close() }
        val target = root.resolve("transfer-${UUID.randomUUID()}")
        Files.move(staging, target, StandardCopyOption.ATOMIC_MOVE)
        return target
    }

    companion object {
        /**
         * 8 GiB, that is 8,589,934,592 bytes.
         */
        const val MAX_BYTES = 8L * 1024 * 1024 * 1024

        fun safeLeaf(name: String): String {
            // The 180-byte limit is counted in UTF-8 bytes, not characters.
            require(name.isNotEmpty() && name != "." && name != ".." &&
                name.toByteArray().size <= 180) { "Invalid filename" }
            // Rejects path separators, control characters below 0x20 and DEL.
            require(name.none { it == '/' || it == '\\' || it.code < 0x20 || it.code == 0x7f }) {
                "Unsafe filename"
            }
            return name
        }
    }
}
