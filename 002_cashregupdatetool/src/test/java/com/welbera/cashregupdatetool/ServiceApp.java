package com.welbera.cashregupdatetool;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import com.welbera.sdk.WelberaSDK;
import com.welbera.usb.USBManagerInstance;
import com.welbera.vi218saidl.serv.Vi218Service;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import stubs.ReaderUsbConnection;
import stubs.Vi218Reader;

/**
 * Test helper: installs the Vi218 service app (a bind for its action reaches Vi218Service, as the
 * system routes it) with the card reader stand-in on USB.
 */
public final class ServiceApp {
    private ServiceApp() {
    }

    public static Vi218Reader install() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WelberaSDK.getInstance(app).destroy();
        Field usb = USBManagerInstance.class.getDeclaredField("usbManager");
        usb.setAccessible(true);
        usb.set(null, null);
        Vi218Reader reader = new Vi218Reader();
        ReaderUsbConnection.attach(app, reader);
        Intent intent = new Intent("android.intent.action.Vi218aidl").setPackage("com.welbera.vi218saidl").putExtras(new Bundle());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.welbera.vi218saidl", Vi218Service.class.getName()),
                Robolectric.setupService(Vi218Service.class).onBind(intent));
        return reader;
    }

    /** Runs the main looper until the log shows text, for up to 30 s; returns the log. */
    public static String awaitLog(TextView log, String text) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!log.getText().toString().contains(text) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return log.getText().toString();
    }
}
