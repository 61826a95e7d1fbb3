package com.landicorp.pbocengine.impl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.landicorp.android.eptapi.emv.EMVL2;
import com.landicorp.pbocengine.util.ByteUtil;

import org.junit.Test;

public class EmvTransactionTest {

    @Test
    public void limitsBecomeSixByteBcd() {
        assertArrayEquals("000000100000".getBytes(), EmvTransaction.formatLimit(ByteUtil.hexString2Bytes("000186A0")));
        assertArrayEquals(ByteUtil.hexString2Bytes("000000100000"), EmvTransaction.convertLimit("000000100000".getBytes()));
        byte[] bcd = ByteUtil.hexString2Bytes("000000100000");
        assertArrayEquals(bcd, EmvTransaction.convertLimit(EmvTransaction.convertLimit(bcd)));
        assertNull(EmvTransaction.convertLimit(EmvTransaction.formatLimit(null)));
    }

    @Test
    public void cvmChoiceIsTheFirstRule() {
        assertEquals(0x02, EmvTransaction.cvmCode(ByteUtil.hexString2Bytes("00000000000000004203" + "1E03")));
        assertEquals(0x20, EmvTransaction.cvmCode(ByteUtil.hexString2Bytes("00000000000000006003")));
        assertEquals(0x01, EmvTransaction.cvmCode(ByteUtil.hexString2Bytes("00000000000000000100")));
        assertEquals(-1, EmvTransaction.cvmCode(ByteUtil.hexString2Bytes("0000000000000000")));
        assertEquals(-1, EmvTransaction.cvmCode(null));
        assertEquals("护照", EmvTransaction.certType(new byte[]{2}));
        assertEquals("其他", EmvTransaction.certType(new byte[]{0x10}));
    }

    @Test
    public void cardSchemeIsNamedFromTheRid() {
        String[][] cases = {{"A000000333010101", "CUP"}, {"A0000000031010", "VIS"}, {"A0000000041010", "MCC"},
                {"A0000000651010", "JCB"}, {"A00000002501", "AMX"}, {"A0000001523010", "DCC"}, {"A0000009991010", ""}};
        EmvTransaction transaction = new EmvTransaction();
        for (String[] c : cases) {
            EMVL2.getInstance().initTransaction();
            EMVL2.getInstance().setTLV("4F", ByteUtil.hexString2Bytes(c[0]));
            assertEquals(c[0], c[1], transaction.getCardOrg());
        }
    }
}
