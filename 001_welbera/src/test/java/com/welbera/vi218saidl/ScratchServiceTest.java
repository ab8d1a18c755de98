package com.welbera.vi218saidl;

import android.content.Intent;

import com.welbera.sdk.Readers;
import com.welbera.vi218saidl.serv.Vi218Service;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentHost;
import stubs.ReaderUsbConnection;
import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class ScratchServiceTest {
    static void idle() throws Exception {
        while (com.welbera.vi218saidl.business.SaleBusiness.get().isRunning() || com.welbera.vi218saidl.business.ReverseBusiness.get().isRunning()
          || com.welbera.vi218saidl.business.BeScannedBusiness.get().isRunning() || com.welbera.vi218saidl.business.TwoCodeBusiness.get().isRunning()
          || com.welbera.vi218saidl.business.TwoCodeSearchBusiness.get().isRunning()) Thread.sleep(10);
    }
    @Test
    public void trades() throws Exception {
        PaymentHost host = PaymentHost.start();
        Readers.freshSdk();
        ReaderUsbConnection.attach(Readers.context(), new Vi218Reader());
        VI218AidlInterface api = VI218AidlInterface.Stub.asInterface(
                Robolectric.setupService(Vi218Service.class).onBind(new Intent("android.intent.action.Vi218aidl")));
        Callbacks cb = new Callbacks();
        api.signOn(cb); System.out.println(cb.next());
        api.sale("1234", "", cb); System.out.println(cb.next()); System.out.println(cb.next());
        idle();
        api.doReversal(cb); System.out.println(cb.next()); idle();
        api.ScanPay("500", "6225881234567890123", cb); System.out.println(cb.next()); idle();
        api.qrRequest("800", 10, 5, cb); String qr = cb.next(); System.out.println(qr);
        host.payOrder(new org.json.JSONObject(qr.substring(11)).getString("qrCode"));
        System.out.println(cb.next()); idle();
        api.qrResultCheck("", cb); System.out.println(cb.next()); System.out.println(cb.next());
        api.closeUsb(cb); System.out.println(cb.next());
    }
}
