/*
 * Checks the file transfer building blocks without a network: parsing an offer into FileMetadata,
 * the chunk bookkeeping of SegmentTracker, and packets built by PacketBuilder and read back by
 * PacketParser.
 */
package com.elvalio.itelmobiledialer.filetransfer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.elvalio.itelmobiledialer.util.ByteArray;

import java.util.Arrays;

import org.junit.Test;

public class FileTransferRulesTest {

    @Test
    public void metadataReadsTheOfferAndKeepsOnlyTheFileName() {
        FileMetadata metadata = new FileMetadata(new ByteArray("INVITE sip:2002@host SIP/2.0\r\n\r\nv=0\r\n"
                + "a=file-selector:name:\"../docs/report 1.pdf\" type:application/pdf size:2048 hash:md5:0a1b\r\n"
                + "a=file-disposition:attachment\r\na=chunk-size:1024\r\na=zipped:false\r\n"));
        // The quoted name keeps its space but loses its directory part, so ../docs/report 1.pdf
        // gives report 1.pdf, and hash md5:0a1b gives 0a1b.
        assertEquals("report 1.pdf", metadata.getFileName());
        assertEquals("application/pdf 2048 0a1b", metadata.getMimeType() + " " + metadata.getFileSize() + " "
                + metadata.getHashKey());
        assertFalse(metadata.isZipped());
    }

    @Test
    public void trackerPassesOverTheUnackedChunks() {
        SegmentTracker tracker = new SegmentTracker(0, 3);
        tracker.markAcked(1);
        tracker.resetWindow();
        // With chunk 1 acked, the pass goes 0, then 2, skipping 1, then -2 once no chunk is left.
        assertEquals(0, tracker.firstUnacked());
        assertEquals(2, tracker.nextUnacked());
        assertEquals(-2, tracker.nextUnacked());
        tracker.markAcked(0);
        tracker.markAcked(2);
        tracker.resetWindow();
        // all acked but not confirmed: the last chunk again, so that the receiver confirms
        assertEquals(2, tracker.firstUnacked());
        assertEquals(-2, tracker.nextUnacked());
        // Starting a new segment clears the acks of the old one.
        tracker.startSegment(1, 2);
        assertFalse(tracker.isAcked(0));
    }

    @Test
    public void packetsReadBack() {
        byte[] data = PacketBuilder.buildSegmentPacket(1500, 3, "0123456789abcdef0123456789abcdef",
                Arrays.copyOf(new byte[] { 9, 8, 7 }, 1024));
        assertEquals(PacketBuilder.DATA, PacketParser.getType(data));
        assertEquals(1500, PacketParser.getSequence(data));
        // Only the three leading bytes come back from the 1024-byte buffer.
        assertArrayEquals(new byte[] { 9, 8, 7 }, PacketParser.parseData(data));
        byte[] ack = PacketBuilder.buildChunkAckPacket(1023);
        assertEquals(2, PacketParser.getType(ack));
        // The ack's sequence, read from its header, is handed back to parseAcks, which returns it
        // as the single acked chunk.
        assertArrayEquals(new int[] { 1023 }, PacketParser.parseAcks(PacketParser.getSequence(ack), ack));
        byte[] segment = PacketBuilder.buildSegmentReceivedPacket(2);
        assertEquals(5, PacketParser.getType(segment));
        // Segment 2 goes in and 2048 comes out, that is 2 × 1024.
        assertEquals(2048, PacketParser.parseSegment(PacketParser.getSequence(segment), segment));
    }
}
