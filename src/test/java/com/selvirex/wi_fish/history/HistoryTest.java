/*
 * Checks that History keeps a bounded number of blocks of HistoryBlock.MAX_PINGS pings each,
 * dropping the oldest whole blocks, and that the start time moves by whole blocks as they go. Each
 * test adds the same ping, results and shared parameter store repeatedly, so only the count of
 * pings matters.
 */
package com.selvirex.wi_fish.history;

import static org.junit.Assert.assertEquals;

import com.selvirex.wi_fish.messages.PingDataHandler;
import com.selvirex.wi_fish.messages.PingParameterStore;
import com.selvirex.wi_fish.messages.PingResults;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void oldestBlocksAreDroppedPastTheLimit() {
        History history = new History();
        PingDataHandler ping = new PingDataHandler();
        PingResults results = new PingResults();
        PingParameterStore store = PingParameterStore.getInstance();
        // Time range in the newest part: blocks are dropped from the front
        history.setTimeRange(45L * HistoryBlock.MAX_PINGS, 46L * HistoryBlock.MAX_PINGS);

        // 41·MAX_PINGS + 1 pings fill 41 blocks and start a 42nd; keeping 40 drops blocks 0 and 1,
        // so the start becomes 2·MAX_PINGS.
        for (int i = 0; i < 41 * HistoryBlock.MAX_PINGS + 1; i++) {
            history.addPing(ping, results, store);
        }
        assertEquals(40, history.getBlocks().size());
        assertEquals(2L * HistoryBlock.MAX_PINGS, history.getStartTime());
    }

    @Test
    public void aTimeRangeFromTheFirstBlockToTheNewestKeepsEveryPingListed() {
        PingDataHandler ping = new PingDataHandler();
        PingResults results = new PingResults();
        PingParameterStore store = PingParameterStore.getInstance();
        // The range ends in the last full block, or past it in the newest
        for (long max : new long[] {40L * HistoryBlock.MAX_PINGS - 1, 41L * HistoryBlock.MAX_PINGS}) {
            History history = new History();
            history.setTimeRange(0, max);
            // 40·MAX_PINGS + 1 pings make 41 blocks; one is dropped, the start is MAX_PINGS, and
            // block 39 holds the single extra ping.
            for (int i = 0; i < 40 * HistoryBlock.MAX_PINGS + 1; i++) {
                history.addPing(ping, results, store);
            }
            assertEquals(40, history.getBlocks().size());
            assertEquals((long) HistoryBlock.MAX_PINGS, history.getStartTime());
            assertEquals(1, ((HistoryBlock) history.getBlocks().get(39)).getPingCount());

            // After clear, the next ping opens a new listed block
            history.clear();
            // After clear, a single ping must give exactly one block, not a leftover.
            history.addPing(ping, results, store);
            assertEquals(1, history.getBlocks().size());
        }
    }
}
