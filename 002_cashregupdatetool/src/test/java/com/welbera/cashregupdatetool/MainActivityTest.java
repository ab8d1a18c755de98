package com.welbera.cashregupdatetool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> launch() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static TextView log(MainActivity activity) {
        return activity.findViewById(R.id.tv_result);
    }

    @Test
    public void updatesTheFirmwareThroughTheBoundService() throws Exception {
        Vi218Reader reader = ServiceApp.install();
        MainActivity activity = launch().get();
        assertTrue(log(activity).getText().toString().contains("服务绑定成功"));
        activity.findViewById(R.id.btn_update_firmware).performClick();
        String text = ServiceApp.awaitLog(log(activity), "请重启收银机");
        System.out.println(text);
        assertEquals("Vi218-C_512_APP-V1.03", reader.firmwareVersion);
    }
}
