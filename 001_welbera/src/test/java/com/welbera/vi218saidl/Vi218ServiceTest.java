/*
 * Drives Vi218Service through its AIDL interface as a bound client would, with a reader on USB and
 * a PaymentHost, and compares each callback string. Replies are JSON with code, trans_type and
 * msg, queued by Callbacks as "kind: message". The trans_type values seen are 0 for sign-on, 1 for
 * sale, 2 for ScanPay, 4 for the QR order, 6 for the version query and 7 for reversal. Trades run
 * in business singletons whose running flag blocks other trades, and a trade reports before
 * clearing that flag. For that reason idle runs between trades and after each test. Stopping the
 * host mid-test produces network failures, and a restarted host has not seen this terminal sign
 * on.
 */
package com.welbera.vi218saidl;

import static org.junit.Assert.*;

import android.content.Intent;

import com.welbera.sdk.Readers;
import com.welbera.vi218saidl.business.BeScannedBusiness;
import com.welbera.vi218saidl.business.ReverseBusiness;
import com.welbera.vi218saidl.business.SaleBusiness;
import com.welbera.vi218saidl.business.TwoCodeBusiness;
import com.welbera.vi218saidl.business.TwoCodeSearchBusiness;
import com.welbera.vi218saidl.serv.Vi218Service;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentHost;
import stubs.ReaderUsbConnection;
import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class Vi218ServiceTest {
    /**
     * Some tests replace the host, so the After method stops whichever one is current, even if the
     * test already stopped it.
     */
    private PaymentHost host;
    private Vi218Reader reader;
    private Callbacks cb;

    @Before
    public void startHost() throws Exception {
        host = PaymentHost.start();
        cb = new Callbacks();
    }

    @After
    public void stopHost() throws Exception {
        host.stop();
        idle();
    }

    /** Binds the service as a client does, with the reader on USB unless told otherwise. */
    private VI218AidlInterface bind(boolean withReader) throws Exception {
        // freshSdk comes first so the service binds to a new SDK. Without a reader nothing is
        // attached, and every call reports that no device was found.
        Readers.freshSdk();
        if (withReader) {
            reader = new Vi218Reader();
            ReaderUsbConnection.attach(Readers.context(), reader);
        }
        Intent intent = new Intent("android.intent.action.Vi218aidl").setPackage("com.welbera.vi218saidl");
        // asInterface on an in-process binder returns the service's own stub, so each call runs
        // directly on the service.
        return VI218AidlInterface.Stub.asInterface(Robolectric.setupService(Vi218Service.class).onBind(intent));
    }

    /** A trade reports before it clears its running flag; waits for all of them to clear. */
    private static void idle() throws InterruptedException {
        while (SaleBusiness.get().isRunning() || BeScannedBusiness.get().isRunning() || ReverseBusiness.get().isRunning()
                || TwoCodeBusiness.get().isRunning() || TwoCodeSearchBusiness.get().isRunning()) {
            Thread.sleep(10);
        }
    }

    private static String msg(String callback) throws Exception {
        // Callback text is "kind: {json}" and everything from the first brace is parsed; a message
        // without a brace makes substring(-1) throw.
        return new JSONObject(callback.substring(callback.indexOf('{'))).getString("msg");
    }

    @Test
    public void signOnContactsTheHostOnce() throws Exception {
        VI218AidlInterface api = bind(true);
        api.signOn(cb);
        assertEquals("onSuccess: {\"code\":\"00\",\"trans_type\":0,\"msg\":\"签到成功\"}", cb.next());
        host.stop();
        api.signOn(cb); // already signed on today: the reader needs no host
        assertEquals("签到成功", msg(cb.next()));
    }

    @Test
    public void saleIsApprovedAndReversed() throws Exception {
        VI218AidlInterface api = bind(true);
        api.sale("1234", "", cb);
        // A sale first asks for a card through tipAction, then reports its result.
        assertEquals("tipAction: 请放置银行卡", cb.next());
        assertEquals("交易成功", msg(cb.next()));
        // Waiting for idle keeps the reversal from being refused as busy.
        idle();
        api.doReversal(cb);
        assertEquals("onSuccess: {\"code\":\"00\",\"trans_type\":7,\"msg\":\"冲正成功\"}", cb.next());
        idle();
        api.doReversal(cb);
        // A second reversal has nothing to reverse and fails through onFaile with code 01 and the
        // tag 39 text.
        assertEquals("onFaile: {\"code\":\"01\",\"trans_type\":7,\"msg\":\"tag39:25,无可冲正交易\"}", cb.next());
    }

    @Test
    public void scannedCustomerCodePaysOnce() throws Exception {
        VI218AidlInterface api = bind(true);
        api.ScanPay("500", "6225881234567890123", cb);
        assertEquals("onSuccess: {\"code\":\"00\",\"trans_type\":2,\"msg\":\"银联二维码消费成功\"}", cb.next());
        idle();
        api.ScanPay("500", "6225881234567890123", cb);
        // The same customer code cannot pay twice; the second attempt fails.
        assertEquals("onFaile: {\"code\":\"01\",\"trans_type\":2,\"msg\":\"银联二维码消费失败\"}", cb.next());
    }

    @Test
    public void qrOrderIsPolledUntilPaidAndCheckedAgain() throws Exception {
        VI218AidlInterface api = bind(true);
        api.qrResultCheck("", cb);
        // Checking a result before any QR request fails with a prompt to request a QR code first.
        assertEquals("请先获取二维码", msg(cb.next()));
        api.qrRequest("800", 30, 5, cb);
        // The onSuccess JSON also carries qrCode and orderId. Once the host is told to pay that
        // code, the background poll reports the paid sale.
        JSONObject qr = new JSONObject(cb.next().substring("onSuccess: ".length()));
        assertEquals("生成二维码成功", qr.getString("msg"));
        assertTrue(host.payOrder(qr.getString("qrCode")));
        assertEquals("onSuccess: {\"code\":\"00\",\"trans_type\":4,\"msg\":\"银联二维码消费成功\"}", cb.next());
        idle();
        api.qrResultCheck(qr.getString("orderId"), cb);
        // A result check reports the order id first and then the outcome; with the host stopped,
        // the outcome is a network failure.
        assertEquals("获取订单号为" + qr.getString("orderId") + "交易结果", msg(cb.next()));
        assertEquals("银联二维码消费成功", msg(cb.next()));
        host.stop();
        api.qrResultCheck(qr.getString("orderId"), cb);
        assertEquals("获取订单号为" + qr.getString("orderId") + "交易结果", msg(cb.next()));
        assertEquals("onFaile: {\"code\":\"01\",\"trans_type\":4,\"msg\":\"网络连接失败\"}", cb.next());
    }

    @Test
    public void stopTransEndsAPollAndRunningTradesBlockOthers() throws Exception {
        VI218AidlInterface api = bind(true);
        api.qrRequest("800", 60, 5, cb);
        assertEquals("生成二维码成功", msg(cb.next()));
        // The loop waits until the poll is running, so the busy replies below come while it is
        // active.
        while (!TwoCodeSearchBusiness.get().isRunning()) { // the poll starts after the code is sent
            Thread.sleep(10);
        }
        api.signOn(cb);
        // While the poll runs, sign-on reports that a business is in progress and closeUsb is
        // refused; stopTrans then ends the poll with a terminated message on trans_type 4.
        assertEquals("业务进行中", msg(cb.next()));
        api.closeUsb(cb);
        assertEquals("onFaile: 交易进行中,请不要关闭串口", cb.next());
        api.stopTrans(cb);
        assertEquals("onFaile: {\"code\":\"01\",\"trans_type\":4,\"msg\":\"查询终止\"}", cb.next());
    }

    @Test
    public void firmwareUpdateVersionAndClose() throws Exception {
        VI218AidlInterface api = bind(true);
        File firmware = File.createTempFile("firmware", ".sgn");
        try (FileOutputStream out = new FileOutputStream(firmware)) {
            out.write("Vi218-C_512_APP-V1.03\n".getBytes());
            out.write(new byte[1500]);
        }
        api.queryVersionCode(cb);
        assertEquals("onSuccess: {\"code\":\"00\",\"trans_type\":6,\"msg\":\"\"}", cb.next());
        // The update reports the current version, then that it is updating, then success, and the
        // reader stores the new header line as its version.
        api.updateFirmware(firmware.getPath(), cb);
        assertEquals("tipAction: 当前版本号: Vi218-C_512_APP-V1.02", cb.next());
        assertEquals("tipAction: 正在更新，请稍后", cb.next());
        assertEquals("固件下载成功", msg(cb.next()));
        assertEquals("Vi218-C_512_APP-V1.03", reader.firmwareVersion);
        api.queryVersionCode(cb);
        assertEquals("Vi218-C_512_APP-V1.02", msg(cb.next()));
        api.closeUsb(cb);
        assertEquals("onSuccess: 已关闭串口", cb.next());
    }

    @Test
    public void everyCallNeedsTheDevice() throws Exception {
        // Without a reader, all ten calls fail with the same no-device message, one per call.
        VI218AidlInterface api = bind(false);
        api.signOn(cb);
        api.sale("1", "", cb);
        api.ScanPay("1", "6225881234567890123", cb);
        api.qrRequest("1", 5, 5, cb);
        api.qrResultCheck("1", cb);
        api.stopTrans(cb);
        api.doReversal(cb);
        api.updateFirmware("/mnt/sdcard/x", cb);
        api.queryVersionCode(cb);
        api.closeUsb(cb);
        for (int i = 0; i < 10; i++) {
            assertEquals("onFaile: 未检测到设备", cb.next());
        }
    }

    @Test
    public void hostAndReaderRefusalsAreReported() throws Exception {
        VI218AidlInterface api = bind(true);
        host.stop();
        api.signOn(cb);
        assertEquals("onFaile: {\"code\":\"01\",\"trans_type\":0,\"msg\":\"网络连接失败\"}", cb.next());
        host = PaymentHost.start();
        api.sale("1.5", "", cb);
        assertEquals("tipAction: 请放置银行卡", cb.next());
        // The amount 1.5 reaches the reader and is refused with tag E2 and an amount-format
        // message.
        assertEquals("tag39:E2,处理失败:金额格式错误", msg(cb.next()));
        idle();
        host.stop();
        host = PaymentHost.start(); // has not seen the terminal sign on, so it declines the sale
        api.sale("100", "", cb);
        assertEquals("tipAction: 请放置银行卡", cb.next());
        // A decline from the host arrives through onSuccess with code 01 and tag 39 value 58,
        // while a network failure arrives through onFaile.
        assertEquals("onSuccess: {\"code\":\"01\",\"trans_type\":1,\"msg\":\"tag39:58,交易被拒绝:58\"}", cb.next());
        idle();
        host.stop();
        api.sale("100", "", cb);
        assertEquals("tipAction: 请放置银行卡", cb.next());
        assertEquals("onFaile: {\"code\":\"01\",\"trans_type\":1,\"msg\":\"网络连接失败\"}", cb.next());
    }
}
