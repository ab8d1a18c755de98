package com.welbera.vi218saidl;

import android.content.Intent;

import com.welbera.sdk.Readers;
import com.welbera.vi218saidl.serv.Vi218Service;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.PaymentHost;
import stubs.ReaderUsbConnection;
import stubs.Vi218Reader;

/**
 * Starts the Vi218 service as a bound client sees it (Robolectric host, card reader stand-in on
 * USB, payment host stand-in on loopback) and runs the trades given in -Dtrades, printing every
 * callback. For qrRequest the customer's wallet pays the order once its code is shown.
 * Run: mvn -q -pl 001_welbera surefire:test -Dtest=ServiceLauncher -Dtrades=signOn,sale -Damount=100
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceLauncher {

    @Test
    public void run() throws Exception {
        final PaymentHost host = PaymentHost.start();
        ReaderUsbConnection.attach(Readers.context(), new Vi218Reader());
        Intent intent = new Intent("android.intent.action.Vi218aidl").setPackage("com.welbera.vi218saidl");
        VI218AidlInterface api = VI218AidlInterface.Stub.asInterface(Robolectric.setupService(Vi218Service.class).onBind(intent));
        String amount = System.getProperty("amount", "100");
        String code = System.getProperty("code", "6225881234567890123");
        for (String trade : System.getProperty("trades", "signOn").split(",")) {
            System.out.println("> " + trade);
            Callbacks callbacks = new Callbacks() {
                @Override
                public void onSuccess(String s) {
                    super.onSuccess(s);
                    try {
                        JSONObject reply = new JSONObject(s);
                        if (reply.has("qrCode")) {
                            System.out.println("  (the customer pays " + reply.getString("qrCode") + ")");
                            host.payOrder(reply.getString("qrCode"));
                        }
                    } catch (Exception notJson) {
                        // plain text replies carry no QR code
                    }
                }
            };
            switch (trade) {
                case "signOn": api.signOn(callbacks); break;
                case "sale": api.sale(amount, "", callbacks); break;
                case "ScanPay": api.ScanPay(amount, code, callbacks); break;
                case "qrRequest": api.qrRequest(amount, 60, 5, callbacks); break;
                case "qrResultCheck": api.qrResultCheck("", callbacks); break;
                case "stopTrans": api.stopTrans(callbacks); break;
                case "doReversal": api.doReversal(callbacks); break;
                case "updateFirmware": api.updateFirmware(System.getProperty("file"), callbacks); break;
                case "queryVersionCode": api.queryVersionCode(callbacks); break;
                case "closeUsb": api.closeUsb(callbacks); break;
                default: System.out.println("  unknown trade"); continue;
            }
            for (String message; (message = callbacks.poll(3)) != null; ) {
                System.out.println("  " + message);
            }
        }
        host.stop();
    }
}
