/*
 * Decodes ping-result messages with id 2556171 into fields that hold the values from the latest
 * accepted message. Each valid message overwrites them all. A message is accepted when its length
 * field is at least 130 and ByteUtils.checkVersion passes. Getters expose the flags, depth bounds
 * and ping index. The pending count is fixed at zero and reset keeps no state, so this handler
 * never reports itself as pending.
 */
package com.selvirex.wi_fish.messages;

import android.util.Log;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.net.ByteUtils;

public class PingResults implements MessageHandler {
    private int channel;
    private byte colour;
    private int configIndex;
    private short depthRaw;
    private byte filter;
    private byte flags;
    private byte gain;
    private int pingIndex;
    private byte pulse;
    private byte range;
    private byte roll;
    private int startDepth;
    private int endDepth;
    private byte sensitivity;
    private byte status;
    private byte tilt;

    private int bin1;
    private int bin2;
    private int bin3;
    private int bin4;
    private int bin5;
    private int bin6;
    private int bin7;

    private byte mode;

    public PingResults() {
        configIndex = 0;
        flags = 0;
        status = 0;
        mode = 0;
        gain = 0;
        range = 0;
        sensitivity = 0;
        colour = 0;
        pulse = 0;
        filter = 0;
        startDepth = 0;
        endDepth = 0;
        tilt = 0;
        roll = 0;
        depthRaw = 0;
        bin1 = 0;
        bin2 = 0;
        bin3 = 0;
        bin4 = 0;
        bin5 = 0;
        bin6 = 0;
        bin7 = 0;
        // pingIndex and channel start at -1 while the other fields start at 0, so a ping index of
        // -1 means no message has been accepted yet.
        pingIndex = -1;
        channel = -1;
        MessageDispatcher.register(this);
    }

    @Override
    public int getMessageId() {
        return 2556171;
    }

    @Override
    public boolean handle(byte[] packet) {
        int len = ByteUtils.readIntAt4(packet);
        int version = ByteUtils.readIntAt8(packet);
        // configIndex is overwritten from offset 12 before the checks, so a rejected message still
        // changes it.
        configIndex = ByteUtils.readIntAt12(packet);
        // 130 covers the last field read: bin7 is two bytes at offsets 128 and 129.
        if (len < 130) {
            Log.e("Sonar4", "Ping results message size too small (" + len + ")");
            return false;
        } else if (!ByteUtils.checkVersion("Ping results", version)) {
            return false;
        } else {
            // The value is masked to 0-255, so after any accepted message the index is no longer
            // -1.
            pingIndex = ByteUtils.unsignedByte(ByteUtils.readByteAt(packet, 16)) & 255;
            channel = ByteUtils.readByteAt(packet, 21);
            flags = ByteUtils.readByteAt(packet, 95);
            status = ByteUtils.readByteAt(packet, 96);
            mode = ByteUtils.readByteAt(packet, 97);
            gain = ByteUtils.readByteAt(packet, 98);
            range = ByteUtils.readByteAt(packet, 99);
            sensitivity = ByteUtils.readByteAt(packet, 100);
            colour = ByteUtils.readByteAt(packet, 101);
            pulse = ByteUtils.readByteAt(packet, 102);
            filter = ByteUtils.readByteAt(packet, 103);
            startDepth = ByteUtils.readIntAt(packet, 104);
            endDepth = ByteUtils.readIntAt(packet, 108);
            tilt = ByteUtils.readByteAt(packet, 112);
            roll = ByteUtils.readByteAt(packet, 113);
            // depthRaw is a signed short, while the seven bins are unsigned shorts at two-byte
            // steps from offset 116.
            depthRaw = ByteUtils.readShortAt(packet, 114);
            bin1 = ByteUtils.readUnsignedShortAt(packet, 116);
            bin2 = ByteUtils.readUnsignedShortAt(packet, 118);
            bin3 = ByteUtils.readUnsignedShortAt(packet, 120);
            bin4 = ByteUtils.readUnsignedShortAt(packet, 122);
            bin5 = ByteUtils.readUnsignedShortAt(packet, 124);
            bin6 = ByteUtils.readUnsignedShortAt(packet, 126);
            bin7 = ByteUtils.readUnsignedShortAt(packet, 128);
            return true;
        }
    }

    @Override
    public int getPendingCount() {
        // This is always 0, so hasPending is always false for this handler.
        return 0;
    }

    @Override
    public boolean hasPending() {
        return getPendingCount() > 0;
    }

    @Override
    public void reset() {
    }

    public byte getFlags() {
        return this.flags;
    }

    public int getStartDepth() {
        return this.startDepth;
    }

    public int getEndDepth() {
        return this.endDepth;
    }

    public int getPingIndex() {
        return this.pingIndex;
    }
}
