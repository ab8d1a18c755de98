package com.welbera.command;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DataOperationTest {

    private static byte[] pack(byte[] data8583) {
        DataOperation op = new DataOperation();
        op.setTransCommand("F044");
        Hashtable<String, String> head = new Hashtable<>();
        head.put("902", "SN0001");
        op.setHeadCont(head);
        op.set8583(data8583);
        return op.packTransData();
    }

    @Test
    public void packedFrameParsesBackWithTagsAnd8583() {
        byte[] frame = pack(new byte[]{0x01, 0x7c, 0x03});
        Hashtable<String, byte[]> table = new DataOperation().parseTransRecvData(frame);
        assertEquals("1", new String(table.get("000")));
        assertEquals("SN0001", new String(table.get("902")));
        assertArrayEquals(new byte[]{0x01, 0x7c, 0x03}, table.get("F55"));
    }
}
