/*
 * Checks that getErrCode and getErrMsg follow whichever SDK call failed last, starting from 65535
 * with no message, and that ErrorTable gives a description for a known reader code and null for an
 * unknown one.
 */
package com.welbera.sdk;

import static org.junit.Assert.*;

import com.welbera.util.ErrorTable;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

    @Test
    public void eachManagerReportsItsLastFailure() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        // A zero balance makes the sale below be refused.
        reader.balance = 0;
        WelberaSDK sdk = Readers.overUsb(reader);
        assertEquals(65535, sdk.getErrCode());
        assertNull(sdk.getErrMsg());

        sdk.saleSync((byte) 4, 100, new Date(), 3);
        // The two-character reply code is packed into one int: '5' is 53 and '1' is 49, so
        // 53*256+49 = 13617.
        assertEquals('5' * 256 + '1', sdk.getErrCode());
        assertEquals("余额不足", sdk.getErrMsg());

        assertFalse(sdk.logOutSync("09", 3));
        assertEquals(61699, sdk.getErrCode());
        assertEquals("tag39:B2,操作员未登录", sdk.getErrMsg());

        assertNull(sdk.readAOfflineRecordSync(0, 3));
        assertEquals(0xF247, sdk.getErrCode());
        assertEquals("index error", sdk.getErrMsg());

        // Only the side effect matters here: no Bluetooth link is open, so the message reports the
        // device as not connected.
        sdk.getBluetoothManager();
        assertEquals("设备未连接", sdk.getErrMsg());
    }

    @Test
    public void errorTableDescribesReaderCodes() {
        ErrorTable table = new ErrorTable(Readers.context());
        assertEquals("读卡器通用错误", table.getErrorDescription(0x8E00));
        assertNull(table.getErrorDescription(0x1234));
    }
}
