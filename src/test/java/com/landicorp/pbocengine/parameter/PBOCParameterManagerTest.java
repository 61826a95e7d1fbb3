/*
 * Exercises PBOCParameterManager, the shared singleton that keeps AID entries and public keys
 * (RIDs), through its add, remove, clear and default-loading calls. Each add takes one TLV-encoded
 * hex record. reload re-runs init, so a test can check that what was written is read back and not
 * only held in memory. Because the manager is shared, each test clears the store it depends on
 * before filling it.
 */
package com.landicorp.pbocengine.parameter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.emv.data.PublicKeyInfo;
import com.landicorp.pbocengine.util.ByteUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PBOCParameterManagerTest {

    private final PBOCParameterManager manager = PBOCParameterManager.me();

    @Before
    public void setUp() {
        manager.init(RuntimeEnvironment.getApplication());
    }

    /**
     * Calling init again is how these tests check that stored entries persist across a fresh load.
     */
    private void reload() {
        manager.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void loadDefaultParameterSeedsOnlyEmptyStores() {
        // On empty stores the defaults give 10 AIDs and 15 public keys.
        manager.loadDefaultParameter();
        assertEquals(10, manager.getAllAIDParameter().size());
        assertEquals(15, manager.getAllRIDParameter().size());

        manager.clearAID();
        manager.addAID("9F0605A000000333DF0101009F08020020DF1105D84000A800DF1205D84004F800DF13050010000000"
                + "9F1B0400000001DF150400000000DF160199DF170199DF14039F3704DF180101");
        // The AID store already holds one entry, so the defaults leave it at 1, while the key
        // store keeps its 15.
        manager.loadDefaultParameter();
        assertEquals(1, manager.getAllAIDParameter().size());
        assertEquals(15, manager.getAllRIDParameter().size());
    }

    @Test
    public void aidsAreKeptLongestFirstAndSurviveReload() {
        manager.clearAID();
        String shortAid = "9F0605A000000333DF010100" + TAIL;
        // An 8-byte AID with DF01 value 01 and an extra six-byte DF20 entry.
        String longAid = "9F0608A000000333010101DF010101" + TAIL + "DF2006000999999999";
        assertTrue(manager.addAID(shortAid));
        assertTrue(manager.addAID(longAid));

        reload();
        List<AidParameter> aids = manager.getAllAIDParameter();
        assertEquals(2, aids.size());
        // After reload the 8-byte AID comes before the 5-byte one, although it was added second.
        assertEquals("A000000333010101", ByteUtil.bytes2HexString(aids.get(0).getAID()));
        // DF01 value 01 reads back as 0, and value 00 reads back as 1.
        assertEquals(0, aids.get(0).getPartSelect());
        assertEquals(1, aids.get(1).getPartSelect());
        // The six DF20 bytes 000999999999 come back as the text of their twelve hex digits.
        assertEquals("000999999999", new String(aids.get(0).getRfLimt()));
    }

    @Test
    public void ridIsRemovedByIndexAndKeysSurviveReload() {
        manager.clearRID();
        manager.loadDefaultParameter();
        // Removal must match both index 4 and RID A000000333; the repeat after reload finds
        // nothing and returns false.
        assertTrue(manager.removeRID(4, "A000000333"));
        reload();
        List<PublicKeyInfo> keys = manager.getAllRIDParameter();
        // The 15 defaults minus the one removed.
        assertEquals(14, keys.size());
        assertFalse(manager.removeRID(4, "A000000333"));

        PublicKeyInfo first = keys.get(0);
        assertEquals("A000000004", ByteUtil.bytes2HexString(first.getRid()));
        assertEquals(6, first.getIndex());
        // The expiry comes back as four BCD bytes and the modulus as 248 bytes.
        assertArrayEquals(new byte[]{0x20, 0x16, 0x12, 0x31}, first.getExpiredDate());
        assertEquals(248, first.getMod().length);
    }

    @Test
    public void findAidPrefersTheExactEntryAndTakesAShorterAid() {
        manager.clearAID();
        manager.addAID("9F0605A000000333DF010100" + TAIL);
        manager.addAID("9F0608A000000333010101DF010101" + TAIL);
        AidParameterStore store = AidParameterStore.getInstance();

        byte[] exact = ByteUtil.hexString2Bytes("A000000333010101");
        // When an exact entry is present, it wins over the shorter A000000333 prefix.
        assertArrayEquals(exact, store.findAid(exact).getAID());
        byte[] other = ByteUtil.hexString2Bytes("A000000333010102");
        // There is no exact entry, so the 5-byte entry whose bytes start the query is returned.
        assertEquals("A000000333", ByteUtil.bytes2HexString(store.findAid(other).getAID()));
        // No stored entry is a prefix of this AID, so the result is null.
        assertNull(store.findAid(ByteUtil.hexString2Bytes("A0000000031010")));

        // The default store lists 8-byte partial AIDs before the shorter ones.
        manager.clearAID();
        manager.loadDefaultParameter();
        byte[] visa = ByteUtil.hexString2Bytes("A0000000031010");
        assertArrayEquals(visa, store.findAid(visa).getAID());
        // The default list holds no prefix of A000000888.
        assertNull(store.findAid(ByteUtil.hexString2Bytes("A000000888")));
    }

    /**
     * The shared remainder of every AID record in these tests, appended after the AID and DF01
     * entries.
     */
    private static final String TAIL = "9F08020020DF1105D84000A800DF1205D84004F800DF130500100000009F1B0400000001"
            + "DF150400000000DF160199DF170199DF14039F3704DF180101";
}
