/*
 * Holds ping parameters for 32 configuration slots in one shared instance. handle updates a slot
 * from each message with id 2556162 whose size field is 94, whose version ByteUtils.checkVersion
 * accepts and whose sequence is newer than the slot's. buildMessage serialises a slot back into a
 * 94-byte message. In between, setters and getters read and edit slot fields in place, ignoring
 * out-of-range indices and values. Each slot's sequence is shared by both directions: buildMessage
 * advances it, so a later incoming message must exceed the number last sent.
 */
package com.selvirex.wi_fish.messages;

import android.util.Log;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.net.ByteUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PingParameterStore implements MessageHandler {
    /**
     * The instance is created when the class loads, so the private constructor, and with it
     * dispatcher registration, runs once.
     */
    private static PingParameterStore INSTANCE = new PingParameterStore();
    /**
     * handle accepts only indices 0 to 31, and every setter compares its index against this
     * length.
     */
    private PingParameterSlot[] slots = new PingParameterSlot[32];

    private PingParameterStore() {
        for (int i = 0; i < slots.length; i++) {
            slots[i] = new PingParameterSlot(this);
        }
        MessageDispatcher.register(this);
    }

    public static PingParameterStore getInstance() {
        return INSTANCE;
    }

    @Override
    public int getMessageId() {
        return 2556162;
    }

    public void setGainLevel(int index, int gainLevel) {
        // 0x64 is 100, so gain accepts 0 to 100. An out-of-range index or level is ignored and
        // leaves the slot unchanged.
        if (index >= 0 && index < slots.length && gainLevel >= 0 && gainLevel <= 0x64) {
            slots[index].gain = (byte) gainLevel;
        }
    }

    public void setGainAuto(int index, boolean enabled) {
        if (index >= 0 && index < slots.length) {
            slots[index].gainAuto = (byte) (enabled ? 1 : 0);
        }
    }

    @Override
    public synchronized boolean handle(byte[] packet) {
        boolean handled = false;
        // The index is a signed byte, so raw values 0x80 and up arrive negative and take the
        // out-of-range branch, as 32 to 127 do.
        byte index = ByteUtils.readByteAt(packet, 20);
        if (index < slots.length && index >= 0) {
            // Size, version and source are stored before validation, so a rejected message still
            // leaves them in the slot, and buildMessage writes them at offsets 4, 8 and 12.
            slots[index].messageSize = ByteUtils.readIntAt4(packet);
            slots[index].version = ByteUtils.readIntAt8(packet);
            slots[index].source = ByteUtils.readIntAt12(packet);
            // A size mismatch only logs; handled stays false, so handle returns false.
            if (slots[index].messageSize != 94) {
                Log.e("Sonar4", "Wrong ping parameters message size (" + slots[index].messageSize + "), expected 94");
            } else if (!ByteUtils.checkVersion("Ping parameters", slots[index].version)) {
                handled = false;
            } else {
                int sequence = ByteUtils.readIntAt(packet, 16);
                int oldSequence = slots[index].sequence;
                // Only a sequence newer than the slot's last one refreshes the slot. After reset
                // the stored sequence is -1, so a first message with sequence 0 is accepted.
                if (sequence > oldSequence) {
                    handled = true;
                } else {
                    handled = false;
                }
                // A stale or repeated sequence still returns true, but it changes nothing in the
                // slot.
                if (!handled) {
                    handled = true;
                } else {
                    Log.w("PingParameters", "Decoded msg seq = " + sequence + "  old = " + oldSequence);
                    slots[index].sequence = sequence;
                    slots[index].index = ByteUtils.readByteAt(packet, 20);
                    ByteUtils.copyToChars(packet, slots[index].label, 0, 21);
                    slots[index].param53 = ByteUtils.readByteAt(packet, 53);
                    slots[index].param54 = ByteUtils.readByteAt(packet, 54);
                    slots[index].samples = ByteUtils.readByteAt(packet, 55);
                    slots[index].param56 = ByteUtils.readByteAt(packet, 56);
                    slots[index].param57 = ByteUtils.readByteAt(packet, 57);
                    slots[index].param58 = ByteUtils.readByteAt(packet, 58);
                    slots[index].param59 = ByteUtils.readByteAt(packet, 59);
                    slots[index].param60 = ByteUtils.readByteAt(packet, 60);
                    slots[index].param61 = ByteUtils.readByteAt(packet, 61);
                    slots[index].autoRange = ByteUtils.readByteAt(packet, 62);
                    slots[index].startDepth = ByteUtils.readIntAt(packet, 63);
                    slots[index].endDepth = ByteUtils.readIntAt(packet, 67);
                    // param71 is a short covering bytes 71 and 72, which is why param72 is read
                    // from byte 73.
                    slots[index].param71 = ByteUtils.readShortAt(packet, 71);
                    slots[index].param72 = ByteUtils.readByteAt(packet, 73);
                    slots[index].param74 = ByteUtils.readByteAt(packet, 74);
                    slots[index].param75 = ByteUtils.readByteAt(packet, 75);
                    slots[index].contrastAuto = ByteUtils.readByteAt(packet, 76);
                    slots[index].contrast = ByteUtils.readByteAt(packet, 77);
                    slots[index].gainAuto = ByteUtils.readByteAt(packet, 78);
                    slots[index].gain = ByteUtils.readByteAt(packet, 79);
                    slots[index].noiseFilterMode = ByteUtils.readByteAt(packet, 80);
                    slots[index].noiseFilterLevel = ByteUtils.readByteAt(packet, 81);
                    slots[index].param82 = ByteUtils.readByteAt(packet, 82);
                    slots[index].param83 = ByteUtils.readByteAt(packet, 83);
                    slots[index].param84 = ByteUtils.readByteAt(packet, 84);
                    slots[index].param85 = ByteUtils.readByteAt(packet, 85);
                    slots[index].param86 = ByteUtils.readByteAt(packet, 86);
                    slots[index].param87 = ByteUtils.readByteAt(packet, 87);
                    slots[index].param88 = ByteUtils.readByteAt(packet, 88);
                    slots[index].param89 = ByteUtils.readByteAt(packet, 89);
                    slots[index].param90 = ByteUtils.readByteAt(packet, 90);
                    slots[index].param91 = ByteUtils.readByteAt(packet, 91);
                    slots[index].param92 = ByteUtils.readByteAt(packet, 92);
                    slots[index].param93 = ByteUtils.readByteAt(packet, 93);
                    // This logs only on the first accepted message for this index since
                    // construction or reset.
                    if (slots[index].pendingCount == 0) {
                        Log.i("Sonar4", "Received ping parameters for config " + index);
                    }
                    // A non-zero pendingCount marks the slot as received; getPendingCount counts
                    // the slots still at zero.
                    slots[index].pendingCount += 1;
                    handled = true;
                }
            }
        } else {
            Log.e("Sonar4", "Ping parameter index (" + index + ") out of range. Ignoring message.");
            handled = false;
        }
        return handled;
    }

    /**
     * Returns null for an index outside 0 to 31. The slot's sequence is incremented before it is
     * written, so after reset (-1) the first built message carries 0.
     */
    public synchronized byte[] buildMessage(int index) {
        byte[] message = null;
        if (index >= 0 && index < slots.length) {
            ByteBuffer pingMsg = ByteBuffer.allocate(94);
            pingMsg.order(ByteOrder.LITTLE_ENDIAN);
            // Offset 0 holds the id that getMessageId reports. The header at 4, 8 and 12 is
            // whatever handle last stored for this slot.
            pingMsg.putInt(0, 2556162);
            pingMsg.putInt(4, slots[index].messageSize);
            pingMsg.putInt(8, slots[index].version);
            pingMsg.putInt(12, slots[index].source);
            int nextSequence = slots[index].sequence + 1;
            slots[index].sequence = nextSequence;
            pingMsg.putInt(16, nextSequence);
            Log.w("PingParameters", "Construct msg seq = " + slots[index].sequence);
            pingMsg.put(20, slots[index].index);
            // The label goes through a 32-byte buffer placed at position 21. It fills bytes 21 to
            // 52, so the fixed fields resume at 53.
            byte[] buffer = new byte[32];
            ByteUtils.charsToBytes(slots[index].label, buffer);
            ((Buffer) pingMsg).position(21);
            pingMsg.put(buffer);
            pingMsg.put(53, slots[index].param53);
            pingMsg.put(54, slots[index].param54);
            pingMsg.put(55, slots[index].samples);
            pingMsg.put(56, slots[index].param56);
            pingMsg.put(57, slots[index].param57);
            pingMsg.put(58, slots[index].param58);
            pingMsg.put(59, slots[index].param59);
            pingMsg.put(60, slots[index].param60);
            pingMsg.put(61, slots[index].param61);
            pingMsg.put(62, slots[index].autoRange);
            pingMsg.putInt(63, slots[index].startDepth);
            pingMsg.putInt(67, slots[index].endDepth);
            // putShort covers bytes 71 and 72, so param72 goes to byte 73, matching handle.
            pingMsg.putShort(71, slots[index].param71);
            pingMsg.put(73, slots[index].param72);
            pingMsg.put(74, slots[index].param74);
            pingMsg.put(75, slots[index].param75);
            pingMsg.put(76, slots[index].contrastAuto);
            pingMsg.put(77, slots[index].contrast);
            pingMsg.put(78, slots[index].gainAuto);
            pingMsg.put(79, slots[index].gain);
            pingMsg.put(80, slots[index].noiseFilterMode);
            pingMsg.put(81, slots[index].noiseFilterLevel);
            pingMsg.put(82, slots[index].param82);
            pingMsg.put(83, slots[index].param83);
            pingMsg.put(84, slots[index].param84);
            pingMsg.put(85, slots[index].param85);
            pingMsg.put(86, slots[index].param86);
            pingMsg.put(87, slots[index].param87);
            pingMsg.put(88, slots[index].param88);
            pingMsg.put(89, slots[index].param89);
            pingMsg.put(90, slots[index].param90);
            pingMsg.put(91, slots[index].param91);
            pingMsg.put(92, slots[index].param92);
            pingMsg.put(93, slots[index].param93);
            // array() returns the 94-byte backing array. Any offset not written above stays zero,
            // since ByteBuffer.allocate zero-fills.
            message = pingMsg.array();
        }
        return message;
    }

    // Counts the configurations for which no parameters have been received yet.
    @Override
    public int getPendingCount() {
        // With no slot received this returns 32, and it reaches 0 only once every index has had an
        // accepted message.
        int count = 0;
        for (PingParameterSlot slot : slots) {
            if (slot.pendingCount == 0) {
                count++;
            }
        }
        return count;
    }

    public void setContrast(int index, int contrast) {
        if (index >= 0 && index < slots.length && contrast >= 0 && contrast <= 100) {
            slots[index].contrast = (byte) contrast;
        }
    }

    public void setContrastAuto(int index, boolean enabled) {
        if (index >= 0 && index < slots.length) {
            slots[index].contrastAuto = (byte) (enabled ? 1 : 0);
        }
    }

    public boolean hasSamples(int index) {
        // True when the samples byte from offset 55 is positive. As a signed byte, raw values 0x80
        // and above count as no samples.
        return slots[index].samples > 0;
    }

    public int getGainLevel(int index) {
        if (index < 0 || index >= slots.length) {
            return -1;
        }
        // The byte is signed, so a stored 200 reads back as -56 and adding 256 restores 200.
        // setGainLevel stores only 0 to 100, but handle can store any byte.
        int gain = slots[index].gain;
        if (gain < 0) {
            return gain + 256;
        }
        return gain;
    }

    public void setRangeAuto(int index, boolean autoRange) {
        if (index >= 0 && index < slots.length) {
            slots[index].autoRange = (byte) (autoRange ? 1 : 0);
        }
    }

    @Override
    public boolean hasPending() {
        return getPendingCount() > 0;
    }

    @Override
    public void reset() {
        for (PingParameterSlot slot : slots) {
            slot.pendingCount = 0;
            // -1 lets the next incoming message with any non-negative sequence through, and makes
            // buildMessage's next sequence 0.
            slot.sequence = -1;
        }
    }

    public void setNoiseFilterLevel(int index, int noiseFilterLevel) {
        if (index >= 0 && index < slots.length && noiseFilterLevel >= 0 && noiseFilterLevel <= 100) {
            slots[index].noiseFilterLevel = (byte) noiseFilterLevel;
        }
    }

    public boolean isGainAuto(int index) {
        // An out-of-range index reports automatic mode. Only the exact value 1 counts as enabled,
        // so other non-zero bytes from a message read as manual.
        if (index < 0 || index >= slots.length || slots[index].gainAuto == 1) {
            return true;
        }
        return false;
    }

    public int getContrast(int index) {
        if (index < 0 || index >= slots.length) {
            return -1;
        }
        int contrast = slots[index].contrast;
        if (contrast < 0) {
            return contrast + 256;
        }
        return contrast;
    }

    public void setNoiseFilterMode(int index, int noiseFilterMode) {
        if (index >= 0 && index < slots.length) {
            slots[index].noiseFilterMode = (byte) noiseFilterMode;
        }
    }

    /**
     * Negative end depths are rejected. The start depth setter below follows the same rule.
     */
    public void setEndDepth(int index, int endDepth) {
        if (index >= 0 && index < slots.length && endDepth >= 0) {
            slots[index].endDepth = endDepth;
        }
    }

    public void setStartDepth(int index, int startDepth) {
        if (index >= 0 && index < slots.length && startDepth >= 0) {
            slots[index].startDepth = startDepth;
        }
    }

    public boolean isContrastAuto(int index) {
        if (index < 0 || index >= slots.length || slots[index].contrastAuto == 1) {
            return true;
        }
        return false;
    }

    public int getNoiseFilterLevel(int index) {
        if (index < 0 || index >= slots.length) {
            return -1;
        }
        int noiseFilterLevel = slots[index].noiseFilterLevel;
        if (noiseFilterLevel < 0) {
            return noiseFilterLevel + 256;
        }
        return noiseFilterLevel;
    }

    public int getNoiseFilterMode(int index) {
        if (index < 0 || index >= slots.length) {
            // Out-of-range indices give 0 here, not -1 as the other getters give. The mode comes
            // back as the signed byte, without the 256 adjustment.
            return 0;
        }
        return slots[index].noiseFilterMode;
    }

    public int getEndDepth(int index) {
        if (index < 0 || index >= slots.length) {
            return -1;
        }
        // Depths are full ints from offsets 63 and 67, so no sign adjustment applies. The setters
        // reject negatives, but handle may still store them.
        return slots[index].endDepth;
    }

    public int getStartDepth(int index) {
        if (index < 0 || index >= slots.length) {
            return -1;
        }
        return slots[index].startDepth;
    }

    public boolean isRangeAuto(int index) {
        // As in isGainAuto, an invalid index reports automatic.
        if (index < 0 || index >= slots.length || slots[index].autoRange == 1) {
            return true;
        }
        return false;
    }
}
