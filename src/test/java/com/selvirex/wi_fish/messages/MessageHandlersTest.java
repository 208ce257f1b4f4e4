/*
 * Builds little-endian messages with a 16-byte header of id, size, version and sequence, and feeds
 * them either to MessageDispatcher.dispatch or straight to a handler's handle. The tests expect
 * handlers made in the test to receive dispatched messages by id, and check the fields they
 * decode, what they reject and their pending state. PingParameterStore is a shared instance, so
 * its test resets it before and after.
 */
package com.selvirex.wi_fish.messages;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selvirex.wi_fish.model.MessageDispatcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MessageHandlersTest {

    /** A little-endian message with the common header: id, size, version, sequence. */
    static ByteBuffer message(int id, int size, int version, int sequence) {
        // At least 40 bytes whatever the size field says, so fields written past a short declared
        // size stay in range while the header still reports the short size.
        ByteBuffer b = ByteBuffer.allocate(Math.max(size, 40)).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, id).putInt(4, size).putInt(8, version).putInt(12, sequence);
        return b;
    }

    @Test
    public void dispatcherRoutesByIdAndHandlersRejectShortOrWrongVersion() {
        ErrorStatusHandler errors = new ErrorStatusHandler();
        MasterBottomHandler bottom = new MasterBottomHandler();

        // Error code at offset 16 in a 20-byte message; the bottom depth goes at offset 17,
        // unaligned, in a 22-byte message.
        MessageDispatcher.dispatch(message(0x0027010D, 20, 116, 1).putInt(16, 0x105).array());
        MessageDispatcher.dispatch(message(0x00270108, 22, 116, 1).putInt(17, 1234).array());
        assertEquals(0x105, errors.getErrorCode());
        assertEquals(0, errors.getPendingCount());
        assertEquals(1234, bottom.getBottomDepth());

        errors.reset();
        // Declared size 12 is less than the offset-16 field; the next two break the version, 115
        // and 117 instead of 116.
        MessageDispatcher.dispatch(message(0x0027010D, 12, 116, 2).putInt(16, 7).array());
        MessageDispatcher.dispatch(message(0x0027010D, 20, 115, 3).putInt(16, 7).array());
        MessageDispatcher.dispatch(message(0x00270108, 22, 117, 2).putInt(17, 99).array());
        // Each was rejected: the error code keeps -1 after reset and the depth keeps 1234.
        assertEquals(-1, errors.getErrorCode());
        assertTrue(errors.hasPending());
        assertEquals(1234, bottom.getBottomDepth());
    }

    @Test
    public void networkInfoAcceptsOnlyItsDevice() {
        // Raw 36-byte buffer with no header; the device number at offset 8 must equal the 39 given
        // here.
        NetworkInfo info = new NetworkInfo(39);
        ByteBuffer b = ByteBuffer.allocate(36).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(8, 40);
        assertFalse(info.handle(b.array()));
        b.putInt(8, 39).putInt(24, 5801).putInt(32, 5802);
        // Address bytes read in buffer order as a dotted quad; ports at offsets 24 and 32.
        b.put(20, (byte) 224).put(21, (byte) 0).put(22, (byte) 0).put(23, (byte) 2);
        b.put(28, (byte) 127).put(29, (byte) 0).put(30, (byte) 0).put(31, (byte) 1);
        assertTrue(info.handle(b.array()));
        assertEquals("224.0.0.2", info.getDataGroupAddress());
        assertEquals("127.0.0.1", info.getIpAddress());
        assertEquals(5801, info.getDataPort());
        assertEquals(5802, info.getPort());
        assertFalse(info.hasPending());
    }

    @Test
    public void systemStatusOfTheLeastSizeIsRead() {
        SystemStatus status = new SystemStatus();
        // A short at 18 written little-endian as 0x0302 puts 0x02 at byte 18 and 0x03 at byte 19,
        // read back as major 2 and minor 3.
        assertTrue(status.handle(message(2556163, 1063, 116, 1).putShort(18, (short) 0x0302).array()));
        assertEquals(2, status.getSoftwareVersionMajor());
        assertEquals(3, status.getSoftwareVersionMinor());
        assertFalse(status.hasPending());
    }

    /**
     * The header sequence is the segment number; offset, whole ping length and payload length sit
     * at 20, 24 and 28; bytes 33 to 36 hold 5, the segment number, the segment total and 1, and
     * the payload starts at 37. The 5 and the 1 come back as the ping sequence and config index.
     */
    private static byte[] segment(int seg, int total, int offset, int pingLength, byte[] payload) {
        ByteBuffer b = message(0x00270101, 37 + payload.length, 116, seg);
        b.putInt(20, offset).putInt(24, pingLength).putInt(28, payload.length);
        b.put(33, (byte) 5).put(34, (byte) seg).put(35, (byte) total).put(36, (byte) 1);
        b.position(37);
        b.put(payload);
        return b.array();
    }

    @Test
    public void pingIsReassembledFromSegmentsInOrderOnly() {
        PingDataHandler handler = new PingDataHandler();
        byte[] ping = new byte[300];
        for (int i = 0; i < ping.length; i++) {
            // Values 1 upward, wrapping as bytes, so no byte of the ping matches the zeros of an
            // empty buffer.
            ping[i] = (byte) (i + 1);
        }
        byte[][] parts = {Arrays.copyOfRange(ping, 0, 100), Arrays.copyOfRange(ping, 100, 200),
                Arrays.copyOfRange(ping, 200, 300)};

        for (int i = 0; i < 3; i++) {
            assertFalse(handler.isComplete());
            MessageDispatcher.dispatch(segment(i, 3, i * 100, 300, parts[i]));
        }
        assertTrue(handler.isComplete());
        assertEquals(300, handler.getTotalLength());
        assertEquals(1, handler.getConfigIndex());
        assertEquals(5, handler.getPingSequence());
        // Only the first 300 bytes are compared, since the returned array may be longer.
        assertArrayEquals(ping, Arrays.copyOf(handler.getPingData(), 300));

        // Out of order: the gap drops the ping, and the last segment does not complete it
        handler.handle(segment(0, 3, 0, 300, parts[0]));
        handler.handle(segment(2, 3, 200, 300, parts[2]));
        handler.handle(segment(1, 3, 100, 300, parts[1]));
        assertFalse(handler.isComplete());
    }

    @Test
    public void pingParametersBuildWhatTheyHandle() {
        PingParameterStore store = PingParameterStore.getInstance();
        store.reset();
        // Fills bytes 20 to 93 with i - 10 and overwrites byte 20 with 7, the index later passed
        // to buildMessage.
        ByteBuffer in = message(2556162, 94, 116, 3).putInt(16, 4);
        for (int i = 20; i < 94; i++) {
            in.put(i, (byte) (i - 10));
        }
        in.put(20, (byte) 7);
        assertTrue(store.handle(in.array()));
        assertEquals(31, store.getPendingCount());

        byte[] out = store.buildMessage(7);
        // The built message carries 5 at offset 16, one more than the 4 received; once that byte
        // is put back, it matches the input byte for byte.
        assertEquals(5, ByteBuffer.wrap(out).order(ByteOrder.LITTLE_ENDIAN).getInt(16));
        out[16] = 4;
        assertArrayEquals(in.array(), out);

        // An older or equal sequence is not applied
        in.put(79, (byte) 1);
        store.handle(in.array());
        assertEquals(69, store.getGainLevel(7));
        assertEquals(null, store.buildMessage(32));
        // Reset because the store is a shared instance that other tests also use.
        store.reset();
    }
}
