/*
 * Tests CommandLedger with in-memory storage and a clock the test sets, starting at 1000. The
 * cases cover the expiry window, refusing a replayed id both in the same ledger and in a new one,
 * the 2048-entry cap where expired ids free their slot, failed writes, and the limits applied when
 * loading.
 */
package net.talvebex.codexRelayAndroid;

import static org.junit.Assert.*;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommandLedgerTest {
    long now = 1000;
    /**
     * The persisted JSON array, shared by every ledger the test builds, so a new ledger stands for
     * a restart.
     */
    String stored = "[]";
    /**
     * Counts every write attempt, whether or not it succeeds.
     */
    int writes;
    boolean writable = true;
    final CommandLedger.Storage storage = new CommandLedger.Storage() {
        public String read() { return stored; }
        public boolean write(String value) {
            writes++;
            if (writable) stored = value;
            return writable;
        }
    };

    CommandLedger ledger() throws Exception { return new CommandLedger(storage, () -> now); }

    @Test public void expiryMustBeFutureAndWithinFiveMinutes() throws Exception {
        CommandLedger ledger = ledger();
        // 1000 + 300000 = 301000 is the furthest expiry allowed; 301001 is one past it, 1000
        // equals now and 999 is already past.
        assertTrue(ledger.reserve("a", 301000));
        for (long bad : new long[]{301001, 1000, 999}) {
            assertThrows(IllegalArgumentException.class, () -> ledger.reserve("b", bad));
        }
    }

    @Test public void replayIsRefusedWithoutWritingAndAfterRestart() throws Exception {
        CommandLedger ledger = ledger();
        assertTrue(ledger.reserve("a", 5000));
        assertEquals(1, writes);
        // A repeated id is refused without another write.
        assertFalse(ledger.reserve("a", 5000));
        assertEquals(1, writes);
        // A new ledger over the same stored text also refuses the id.
        assertFalse(ledger().reserve("a", 5000));
    }

    @Test public void capOf2048AndExpiredIdsFreeTheirSlot() throws Exception {
        CommandLedger ledger = ledger();
        assertTrue(ledger.reserve("old", 1500));
        // "old" plus 2047 more ids makes 2048, so the ledger is full.
        for (int i = 1; i < 2048; i++) assertTrue(ledger.reserve("id" + i, 200000));
        assertThrows(IllegalStateException.class, () -> ledger.reserve("extra", 2000));
        now = 1500;
        // At 1500 "old" has expired, so its id can be reserved again in its freed slot, which
        // leaves the ledger full again.
        assertTrue(ledger.reserve("old", 2000));
        assertThrows(IllegalStateException.class, () -> ledger.reserve("extra", 2000));
    }

    @Test public void failedWriteThrows() throws Exception {
        writable = false;
        assertThrows(IllegalStateException.class, () -> ledger().reserve("a", 2000));
    }

    @Test public void loadRefusesOversizedArrayAndDropsExpiredEntries() throws Exception {
        JSONArray big = new JSONArray();
        // 2049 entries, one over the cap, so building a ledger from them must throw.
        for (int i = 0; i < 2049; i++) big.put(new JSONObject().put("id", "x" + i).put("expiresAt", 5000));
        stored = big.toString();
        assertThrows(IllegalStateException.class, this::ledger);
        stored = "[{\"id\":\"gone\",\"expiresAt\":1000},{\"id\":\"kept\",\"expiresAt\":5000}]";
        CommandLedger ledger = ledger();
        now = 999; // the clock stepped back after load: only a load-time drop frees "gone"
        assertTrue(ledger.reserve("gone", 2000));
        assertFalse(ledger.reserve("kept", 2000));
    }
}
