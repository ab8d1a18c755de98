/*
 * Runs card transactions against a reader whose balance field starts at 1000000 and is debited or
 * credited by each one: sale, void, refund, balance query, qPBOC sale and balance,
 * pre-authorisation with completion or void, and the listener form of sale. The reader's balance
 * is read directly to confirm that each amount moved. Retrieval numbers, and the code in field 038
 * of the last response table, link the follow-up calls to the original. IC, 0x04, is the first
 * argument to each card call.
 */
package com.welbera.sdk;

import static org.junit.Assert.*;

import com.welbera.mposInterface.MPosListeners;
import com.welbera.transaction.TransResult;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class TransactionTest {
    private static final byte IC = 0x04;

    @Test
    public void saleVoidRefundAndBalance() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.overUsb(reader);
        // A fixed date lets getTransDate be compared exactly.
        Date now = new SimpleDateFormat("yyyyMMddHHmmss").parse("20261217101530");

        TransResult sale = sdk.saleSync(IC, 1234, now, 3);
        assertEquals(0, sale.getErrCode());
        // Amounts come back as 12-digit zero-padded strings: 1234 becomes 000000001234.
        assertEquals("000000001234", sale.getAmount());
        assertEquals(reader.pan, sale.getCardNumber());
        assertEquals(now, sale.getTransDate());
        assertEquals(1000000 - 1234, reader.balance);

        assertEquals(0, sdk.saleVoidSync(IC, sale.getRetrievalNumber(), now, 3).getErrCode());
        TransResult second = sdk.saleSync(IC, 500, now, 3);
        assertEquals(0, sdk.refundSync(IC, second.getRetrievalNumber(), now, 3).getErrCode());
        // Voiding the 1234 sale and refunding the 500 sale restore 1000000; the qPBOC sale of 100
        // then leaves 999900.
        assertEquals("000001000000", sdk.queryBalanceSync(IC, now, 3).getAmount());
        assertEquals(0, sdk.qpbocSaleSync(100, now, 3).getErrCode());
        assertEquals("000000999900", sdk.qpbocQueryBalanceSync(now, 3).getAmount());

        TransResult again = sdk.saleVoidSync(IC, sale.getRetrievalNumber(), now, 3);
        // Voiding the same sale again fails with '2'*256+'5' = 50*256+53 = 12853.
        assertEquals('2' * 256 + '5', again.getErrCode());
        assertEquals("原交易不存在", again.getErrMsg());
    }

    @Test
    public void preAuthIsCompletedOrVoided() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        WelberaSDK sdk = Readers.overUsb(reader);
        Date now = new Date();
        assertEquals(0, sdk.preAuthSync(IC, 3000, now, 3).getErrCode());
        // The response table is read right after the pre-auth, before another call replaces it.
        String code = new String(sdk.getResponseDataTable().get("038"));
        assertEquals(0, sdk.preAuthCompleteSync(IC, code, now, 2000, 3).getErrCode());
        assertEquals(1000000 - 2000, reader.balance);
        // Completing 2000 of an authorised 3000 debits only 2000, and voiding the completion gives
        // it back.
        assertEquals(0, sdk.preAuthCompleteVoidSync(IC, code, now, 3).getErrCode());
        assertEquals(1000000, reader.balance);

        assertEquals(0, sdk.preAuthSync(IC, 4000, now, 3).getErrCode());
        String held = new String(sdk.getResponseDataTable().get("038"));
        // Voiding an uncompleted pre-auth of 4000 leaves the balance at 1000000.
        assertEquals(0, sdk.preAuthVoidSync(IC, held, now, 4000, 3).getErrCode());
        assertEquals(1000000, reader.balance);
    }

    @Test
    public void listenerFormAndRefusedAmounts() throws Exception {
        Vi218Reader reader = new Vi218Reader();
        // The first sale of 80 leaves 20, so the second sale of 80 is refused.
        reader.balance = 100;
        WelberaSDK sdk = Readers.overUsb(reader);
        // Capacity 2 holds both results, and poll waits up to 10 s for each listener call.
        final BlockingQueue<String> results = new ArrayBlockingQueue<>(2);
        MPosListeners.SaleListener listener = new MPosListeners.SaleListener() {
            @Override
            public void onSucc(TransResult result) {
                results.add("ok " + result.getAmount());
            }

            @Override
            public void onFail(int errcode, String msg) {
                results.add(errcode + " " + msg);
            }
        };
        sdk.sale(IC, 80, new Date(), 3, listener);
        assertEquals("ok 000000000080", results.poll(10, TimeUnit.SECONDS));
        sdk.sale(IC, 80, new Date(), 3, listener);
        // 13617 is 53*256+49, and the message reports insufficient balance.
        assertEquals(('5' * 256 + '1') + " 余额不足", results.poll(10, TimeUnit.SECONDS));
        // A zero amount returns null and sets error code 62003.
        assertNull(sdk.saleSync(IC, 0, new Date(), 3));
        assertEquals(62003, sdk.getErrCode());
    }
}
