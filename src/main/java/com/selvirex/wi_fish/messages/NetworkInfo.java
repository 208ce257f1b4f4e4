/*
 * Decodes network-info messages for one device, whose id is given to the constructor. A packet is
 * accepted only when the int at offset 8 equals that id. An accepted packet stores the data group
 * address, device IP, data port and port for the getters. The pending count stays at 1 until a
 * matching packet arrives, and returns to 1 after reset.
 */
package com.selvirex.wi_fish.messages;

import com.selvirex.wi_fish.model.MessageDispatcher;
import com.selvirex.wi_fish.model.MessageHandler;
import com.selvirex.wi_fish.net.ByteUtils;

public class NetworkInfo implements MessageHandler {
    private int deviceId;
    private int expectedId;
    private String dataGroupAddress;
    private String ipAddress;
    private int port;
    private int receiveCount = 0;
    private int dataPort;

    public NetworkInfo(int expectedId) {
        this.expectedId = expectedId;
        MessageDispatcher.register(this);
    }

    @Override
    public int getMessageId() {
        return 0;
    }

    @Override
    public boolean handle(byte[] packet) {
        // The id is stored before the check, so a packet for another device still overwrites
        // deviceId, though nothing else changes.
        this.deviceId = ByteUtils.readIntAt(packet, 8);
        if (this.deviceId != this.expectedId) {
            return false;
        }
        this.dataPort = ByteUtils.readIntAt(packet, 24);
        // Bytes 28 to 31 form the IP address in that order. The next line builds the group address
        // the same way from bytes 20 to 23.
        this.ipAddress = String.valueOf(ByteUtils.unsignedByte(packet[28])) + "." + String.valueOf(ByteUtils.unsignedByte(packet[29])) + "." + String.valueOf(ByteUtils.unsignedByte(packet[30])) + "." + String.valueOf(ByteUtils.unsignedByte(packet[31]));
        this.dataGroupAddress = String.valueOf(ByteUtils.unsignedByte(packet[20])) + "." + String.valueOf(ByteUtils.unsignedByte(packet[21])) + "." + String.valueOf(ByteUtils.unsignedByte(packet[22])) + "." + String.valueOf(ByteUtils.unsignedByte(packet[23]));
        this.port = ByteUtils.readIntAt(packet, 32);
        this.receiveCount += 1;
        return true;
    }

    @Override
    public int getPendingCount() {
        // This is 1 before the first accepted packet and 0 after it; hasPending is built on this
        // value.
        return this.receiveCount > 0 ? 0 : 1;
    }

    @Override
    public boolean hasPending() {
        return getPendingCount() > 0;
    }

    @Override
    public void reset() {
        this.receiveCount = 0;
    }

    public String getIpAddress() {
        return this.ipAddress;
    }

    public String getDataGroupAddress() {
        return this.dataGroupAddress;
    }

    public int getPort() {
        return this.port;
    }

    public int getDataPort() {
        return this.dataPort;
    }
}
