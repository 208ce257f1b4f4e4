/*
 * Holds one configuration's header and payload fields with package access, so PingParameterStore
 * reads and writes them directly; owner links the slot back to the store that made it.
 */
package com.selvirex.wi_fish.messages;

/**
 * The parameters of one ping configuration, as PingParameterStore reads them from and writes them
 * to its 94-byte message. Each field is named after its byte offset where its use is not known.
 */
class PingParameterSlot {

    /**
     * Set once, at construction.
     */
    final PingParameterStore owner;

    // Header
    int messageSize;
    int version;
    int source;
    /** -1 until a message is built or received, as after PingParameterStore.reset. */
    int sequence = -1;
    int pendingCount;

    // Payload
    byte index;
    /**
     * A fixed 32-character buffer; its size is set here, not by the message.
     */
    char[] label = new char[32];
    byte param53;
    byte param54;
    byte samples;
    byte param56;
    byte param57;
    byte param58;
    byte param59;
    byte param60;
    byte param61;
    byte autoRange;
    /**
     * startDepth and endDepth are ints, wider than the single bytes around them.
     */
    int startDepth;
    int endDepth;
    short param71;
    byte param72;
    byte param74;
    byte param75;
    byte contrastAuto;
    byte contrast;
    byte gainAuto;
    byte gain;
    byte noiseFilterMode;
    byte noiseFilterLevel;
    byte param82;
    byte param83;
    byte param84;
    byte param85;
    byte param86;
    byte param87;
    byte param88;
    byte param89;
    byte param90;
    byte param91;
    byte param92;
    byte param93;

    PingParameterSlot(PingParameterStore owner) {
        this.owner = owner;
    }
}
