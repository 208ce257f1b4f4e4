package com.selvirex.wi_fish.messages;

import android.util.Log;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.net.ByteUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class SystemSettings implements MessageHandler {
    private static final int TRANSDUCER_OFFSET_FIELD = 60;
    private static final int[][] RANGE_VALUES = new int[][]{new int[]{0, 5, 6, 8, 10, 12, 15, 18, 20, 24, 30, 35, 40, 50, 60, 80, 100, 120, 150, 180, 240, 300, 350, 400, 500, 600, 800, 1000, 1200}, new int[]{0, 2, 3, 4, 5, 6, 8, 10, 12, 15, 18, 20, 24, 30, 35, 40, 50, 60, 80, 100, 120, 150, 180, 240, 300, 360}, new int[]{0, 1, 2, 3, 4, 5, 6, 8, 10, 12, 15, 18, 20, 24, 30, 35, 40, 50, 60, 80, 100, 125, 150, 180, 200}};
    private byte channelMask;
    private short colourTable;
    private short frequency;
    private char[] deviceName;
    private byte gainMode;
    private int lastSeq;
    private byte noiseFilter;
    private short pingRate;
    private int transducerOffset;
    private short rangeOffset;
    private byte depthUnit;
    private byte sensitivity;
    private int slot;
    private byte sonarMode;
    private byte tiltAngle;
    private byte trailer;
    private byte mode;
    private volatile boolean updated;
    private int updateCount;
    private int[] zoomWindows;
    private byte powerLevel;
    private static final int[][] RANGE_CODES = new int[][]{new int[]{0, 4, 2, 3, 4, 3, 2, 2, 3, 3, 2, 4, 3, 4, 3, 3, 3, 3, 2, 2, 3, 4, 4, 4, 4, 4, 3, 4, 3, 3, 3, 3}, new int[]{0, 1, 2, 3, 4, 2, 3, 4, 3, 2, 2, 3, 3, 4, 4, 3, 4, 4, 3, 4, 3, 4, 3, 3, 4, 4, 4, 4, 4, 4, 4, 4}, new int[]{0, 1, 1, 2, 3, 4, 4, 3, 3, 4, 3, 4, 3, 3, 4, 4, 4, 3, 4, 4, 3, 4, 4, 2, 3, 3, 3, 3, 3, 3, 3, 3}};

    public SystemSettings() {
        this.deviceName = new char[33];
        this.updateCount = 0;
        this.slot = 0;
        this.lastSeq = -1;
        this.gainMode = 0;
        this.sonarMode = 0;
        this.frequency = 0;
        this.sensitivity = 0;
        this.noiseFilter = 0;
        this.colourTable = 0;
        this.transducerOffset = 0;
        this.rangeOffset = 0;
        this.powerLevel = 0;
        this.channelMask = 0;
        this.pingRate = 0;
        this.tiltAngle = 0;
        this.zoomWindows = new int[2];
        this.depthUnit = 0;
        this.mode = 0;
        this.trailer = 0;
        MessageDispatcher.register(this);
    }

    @Override
    public int getMessageId() {
        return 2556166;
    }

    public static int nearestRange(int range, byte units) {
        float cmPerUnit;
        if (units == 0) {
            cmPerUnit = 30.48f;
        } else if (units == 1) {
            cmPerUnit = 100.0f;
        } else {
            cmPerUnit = 182.88f;
        }
        int NUM_RANGES = RANGE_VALUES[units].length;
        int maxValue = (int) (RANGE_VALUES[units][NUM_RANGES - 1] * cmPerUnit);
        if (range > maxValue) {
            return maxValue;
        }
        for (int i = 1; i < NUM_RANGES; i++) {
            int rangeBelow = (int) (RANGE_VALUES[units][i - 1] * cmPerUnit);
            int rangeAbove = (int) (RANGE_VALUES[units][i] * cmPerUnit);
            if (range >= rangeBelow && range <= rangeAbove) {
                if (range - rangeBelow < rangeAbove - range) {
                    return rangeBelow;
                }
                return rangeAbove;
            }
        }
        return 0;
    }

    public static int rangeCode(int units, int rangeCm) {
        if (units < 0 || units > 2) {
            return -1;
        }
        int i = 0;
        while (i < RANGE_VALUES[units].length) {
            int valueCm;
            if (units == 0) {
                valueCm = (int) (RANGE_VALUES[units][i] * 30.48f);
            } else if (units == 1) {
                valueCm = RANGE_VALUES[units][i] * 100;
            } else {
                valueCm = (int) (RANGE_VALUES[units][i] * 182.88f);
            }
            if (valueCm == rangeCm) {
                return RANGE_CODES[units][i];
            }
            i++;
        }
        return -1;
    }

    public static int[] getFeetRanges() {
        return RANGE_VALUES[0];
    }

    public static int[] getMeterRanges() {
        return RANGE_VALUES[1];
    }

    public static int[] getFathomRanges() {
        return RANGE_VALUES[2];
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void setTransducerOffset(int transducerOffset) {
        this.transducerOffset = transducerOffset;
    }

    @Override
    public synchronized boolean handle(byte[] packet) {
        boolean handled;
        int messageLength = ByteUtils.readIntAt4(packet);
        int messageVersion = ByteUtils.readIntAt8(packet);
        this.slot = ByteUtils.readIntAt12(packet);
        if (messageLength < 562) {
            Log.e("Sonar4", "System settings message size too small (" + messageLength + ")");
            return false;
        } else if (!ByteUtils.checkVersion("System settings", messageVersion)) {
            return false;
        } else {
            int sequence = ByteUtils.readIntAt(packet, 16);
            if (sequence > this.lastSeq) {
                updated = true;
            } else {
                updated = false;
            }
            if (this.updated) {
                Log.w("SystemSettings", "Decoded msg seq = " + sequence + "  old = " + this.lastSeq);
                Arrays.fill(this.deviceName, '\u0000');
                this.lastSeq = sequence;
                ByteUtils.copyToChars(packet, this.deviceName, 0, 20);
                this.gainMode = ByteUtils.readByteAt(packet, 52);
                this.sonarMode = ByteUtils.readByteAt(packet, 53);
                this.frequency = ByteUtils.readShortAt(packet, 54);
                this.sensitivity = ByteUtils.readByteAt(packet, 56);
                this.noiseFilter = ByteUtils.readByteAt(packet, 57);
                this.colourTable = ByteUtils.readShortAt(packet, 58);
                this.transducerOffset = ByteUtils.readIntAt(packet, TRANSDUCER_OFFSET_FIELD);
                this.rangeOffset = ByteUtils.readShortAt(packet, 64);
                this.powerLevel = ByteUtils.readByteAt(packet, 66);
                this.channelMask = ByteUtils.readByteAt(packet, 67);
                this.pingRate = ByteUtils.readShortAt(packet, 68);
                this.tiltAngle = ByteUtils.readByteAt(packet, 70);
                this.zoomWindows[0] = ByteUtils.readIntAt(packet, 71);
                this.zoomWindows[1] = ByteUtils.readIntAt(packet, 75);
                this.depthUnit = ByteUtils.readByteAt(packet, 79);
                this.mode = ByteUtils.readByteAt(packet, 80);
                this.trailer = ByteUtils.readByteAt(packet, 561);
                this.updateCount++;
            }
            handled = true;
        }
        return handled;
    }

    @Override
    public int getPendingCount() {
        return this.updateCount > 0 ? 0 : 1;
    }

    @Override
    public boolean hasPending() {
        return getPendingCount() > 0;
    }

    @Override
    public void reset() {
        this.updated = false;
        this.updateCount = 0;
        this.lastSeq = -1;
    }

    public synchronized byte[] encode() {
        ByteBuffer settingsMsg = ByteBuffer.allocate(562);
        settingsMsg.order(ByteOrder.LITTLE_ENDIAN);
        settingsMsg.putInt(0, 2556166);
        settingsMsg.putInt(4, 562);
        settingsMsg.putInt(8, 116);
        settingsMsg.putInt(12, this.slot);
        this.lastSeq++;
        settingsMsg.putInt(16, this.lastSeq);
        Log.w("SystemSettings", "Construct msg seq = " + this.lastSeq);
        for (int i = 0; i < this.deviceName.length - 1; i++) {
            settingsMsg.put(i + 20, (byte) this.deviceName[i]);
        }
        settingsMsg.put(52, this.gainMode);
        settingsMsg.put(53, this.sonarMode);
        settingsMsg.putShort(54, this.frequency);
        settingsMsg.put(56, this.sensitivity);
        settingsMsg.put(57, this.noiseFilter);
        settingsMsg.putShort(58, this.colourTable);
        settingsMsg.putInt(TRANSDUCER_OFFSET_FIELD, this.transducerOffset);
        settingsMsg.putShort(64, this.rangeOffset);
        settingsMsg.put(66, this.powerLevel);
        settingsMsg.put(67, this.channelMask);
        settingsMsg.putShort(68, this.pingRate);
        settingsMsg.put(70, this.tiltAngle);
        settingsMsg.putInt(71, this.zoomWindows[0]);
        settingsMsg.putInt(75, this.zoomWindows[1]);
        settingsMsg.put(79, this.depthUnit);
        settingsMsg.put(80, this.mode);
        // The three range tables, each padded with -1 to 40 entries
        for (int i = 0; i < 40; i++) {
            int feetValue = i >= RANGE_VALUES[0].length ? -1 : (int) (RANGE_VALUES[0][i] * 30.48f);
            settingsMsg.putInt((i * 4) + 81, feetValue);
            int meterValue;
            if (i >= RANGE_VALUES[1].length) {
                meterValue = -1;
            } else {
                meterValue = RANGE_VALUES[1][i] * 100;
            }
            settingsMsg.putInt((i * 4) + 241, meterValue);
            int fathomValue;
            if (i >= RANGE_VALUES[2].length) {
                fathomValue = -1;
            } else {
                fathomValue = (int) (RANGE_VALUES[2][i] * 182.88f);
            }
            settingsMsg.putInt((i * 4) + 401, fathomValue);
        }
        settingsMsg.put(561, this.trailer);
        return settingsMsg.array();
    }

    public int getTransducerOffset() {
        return transducerOffset;
    }

    public byte getDepthUnit() {
        return depthUnit;
    }

    public byte getMode() {
        return mode;
    }

    public synchronized boolean isUpdated() {
        return updated;
    }
}
