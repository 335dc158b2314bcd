/*
 * Tests Destination against a fresh JUnit temp folder by driving it the way the receiving side
 * does: authorize an announcement, give consent, open one channel per payload, write bytes,
 * commit, then publish or cancel. The helpers build announced items and matching headers that
 * default to "a.txt" and 3 bytes, so each test overrides only the field it checks. The ready
 * helper returns a Destination that is already authorized and consented. Each refusal is checked
 * by the exact message of its IllegalArgumentException.
 */
package org.norririo.quickshare

import com.google.location.nearby.connections.proto.OfflineWireFormatsProto.PayloadTransferFrame.PayloadHeader
import com.google.location.nearby.connections.proto.OfflineWireFormatsProto.PayloadTransferFrame.PayloadHeader.PayloadType
import dev.bluehouse.bada.protocol.connection.TransferItem
import dev.bluehouse.bada.protocol.connection.TransferMetadata
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DestinationTest {
    @TempDir lateinit var root: Path

    private fun file(id: Long, name: String = "a.txt", size: Long = 3, folder: String = "") =
        TransferItem.File(name, size, id, folder)

    private fun header(id: Long, size: Long = 3, name: String = "a.txt", type: PayloadType = PayloadType.FILE, folder: String = "") =
        PayloadHeader(id, type, size, name, folder)

    private fun ready(vararg items: TransferItem.File) =
        Destination(root).apply { authorize(TransferMetadata(items.toList())); consent(true) }

    /**
     * Writes the text but does not commit it; the header size is passed separately, so it must
     * equal the text's byte length for a later commit to succeed.
     */
    private fun Destination.send(id: Long, text: String, name: String = "a.txt", size: Long = 3) =
        open(header(id, size, name)).apply { write(ByteBuffer.wrap(text.toByteArray())) }

    /**
     * Closes the directory stream with use and sorts the names, so assertions do not depend on
     * listing order.
     */
    private fun names(dir: Path) = Files.list(dir).use { files -> files.map { it.fileName.toString() }.sorted().toList() }

    private fun fails(message: String, block: () -> Unit) =
        assertEquals(message, assertThrows(IllegalArgumentException::class.java, block).message)

    /**
     * Two items are both named a.txt, so the second one should land as "2-a.txt", prefixed with
     * its payload ID. The zero-byte file commits without any bytes being written.
     */
    @Test fun receive() = with(ready(file(1), file(2, size = 2), file(3, "empty", 0))) {
        send(1, "abc"); send(2, "de", size = 2); send(3, "", "empty", 0)
        listOf(1L, 2L, 3L).forEach { assertTrue(commit(it)) }
        val out = publish()
        // 36 characters of hex digits and dashes is the length of a UUID's string form.
        assertTrue(out.fileName.toString().matches(Regex("transfer-[0-9a-f-]{36}")))
        // Only the published folder should remain under root, with no staging folder left beside
        // it.
        assertEquals(listOf(out.fileName.toString()), names(root))
        assertEquals(listOf("2-a.txt", "a.txt", "empty"), names(out))
        assertEquals("abc", Files.readString(out.resolve("a.txt")))
        assertEquals("de", Files.readString(out.resolve("2-a.txt")))
    }

    @Test fun refusesAnnouncements() {
        mapOf(
            listOf<TransferItem>() to "Expected 1..64 files",
            listOf(object : TransferItem {}) to "Only file transfers are supported",
            listOf(file(0)) to "Invalid file size or payload ID",
            listOf(file(1, size = Destination.MAX_BYTES), file(2, "b", 1)) to "Transfer exceeds 8 GiB",
            listOf(file(1, "..")) to "Invalid filename",
            listOf(file(1, "a/b")) to "Unsafe filename",
            listOf(file(1, folder = "dir")) to "Folder transfer is not supported yet",
            listOf(file(1), file(1, "b")) to "Duplicate payload ID",
        ).forEach { (items, message) -> fails(message) { Destination(root).authorize(TransferMetadata(items)) } }
    }

    @Test fun consentAndAnnouncedSet() = with(Destination(root)) {
        fails("Transfer metadata is not ready") { consent(true) }
        authorize(TransferMetadata(listOf(file(1), file(2, "b.txt"))))
        fails("User consent is required") { open(header(1)) }
        consent(true)
        fails("Unannounced payload") { open(header(9)) }
        fails("Payload does not match consent") { open(header(1, size = 4)) }
        fails("Payload does not match consent") { open(header(1, type = PayloadType.BYTES)) }
        fails("Unexpected folder") { open(header(1, folder = "dir")) }
        fails("Filename changed after consent") { open(header(1, name = "b.txt")) }
        // An empty name is accepted in place of the announced one, while a different name is
        // refused.
        open(header(1, name = ""))
        fails("Payload already opened") { open(header(1)) }
        // Consent can be withdrawn after it was given, which blocks any further opens.
        consent(false)
        fails("User consent is required") { open(header(2, name = "b.txt")) }
    }

    @Test fun wholePayloads() = with(ready(file(1), file(2, "b.txt"))) {
        // Committing a payload that was never opened returns false instead of throwing.
        assertFalse(commit(1))
        val channel = send(1, "ab")
        // After 2 of the 3 announced bytes, commit throws. Once the third byte is written, it
        // succeeds.
        fails("Incomplete payload") { commit(1) }
        channel.write(ByteBuffer.wrap("c".toByteArray()))
        assertTrue(commit(1))
        fails("Not all files completed") { publish() }
    }

    @Test fun cancel() {
        with(ready(file(1))) {
            send(1, "abc"); commit(1)
            // Discarding after a commit should remove everything, including committed data.
            discard()
            assertEquals(listOf<String>(), names(root))
        }
        with(ready(file(1), file(2, "b.txt"), file(3, "c.txt"))) {
            // ready has already created exactly one staging folder under root before any payload
            // arrives.
            val staging = root.resolve(names(root).single())
            val committed = send(1, "abc"); commit(1); send(2, "x", "b.txt"); send(3, "y", "c.txt")
            // The first abort removes b.txt's data and returns true. A second abort of the same
            // payload returns false.
            assertTrue(abort(2))
            assertFalse(abort(2))
            assertEquals(listOf("a.txt", "c.txt"), names(staging))
            // The count is 1, for payload 3, the only one still open. Payload 1 was committed and
            // payload 2 was already aborted. The committed channel is still closed, and root ends
            // up empty.
            assertEquals(1, abortAll())
            assertFalse(committed.isOpen)
            assertEquals(listOf<String>(), names(root))
        }
    }
}
