package com.welbera.cashregupdatetool;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static ActivityController<MainActivity> launch() {
        // setup() runs create, start and resume, so the activity has already requested its bind
        // when this returns.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The bind result is delivered through the main looper, so without this idle the log would
        // still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static TextView log(MainActivity activity) {
        return activity.findViewById(R.id.tv_result);
    }

    private static AlertDialog awaitDialog() throws InterruptedException {
        // Polls for up to 10 s in 20 ms steps and returns null if no dialog appeared, so a caller
        // then fails on a null dialog rather than on an assertion.
        long end = System.currentTimeMillis() + 10000;
        while (ShadowAlertDialog.getLatestAlertDialog() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void bindsOnCreateAndByTheButton() throws Exception {
        ServiceApp.install();
        MainActivity activity = launch().get();
        assertEquals("服务绑定成功\n当前程序版本号为1.00_new，服务版本号为1.02，固件版本号为Vi218-C收银机_512_APP-1.03\n",
                log(activity).getText().toString());
        // Pressing bind again while bound first logs a disconnect line and then a fresh bind line,
        // which is the tail checked below.
        activity.findViewById(R.id.btn_bind_service).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(log(activity).getText().toString().endsWith("APP-1.03\n服务断开\n服务绑定成功\n当前程序版本号为1.00_new，服务版本号为1.02，固件版本号为Vi218-C收银机_512_APP-1.03\n"));
    }

    @Test
    public void aBindThatTheSystemRefusesIsLogged() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.Vi218aidl");
        MainActivity activity = launch().get();
        assertEquals("服务绑定失败\n", log(activity).getText().toString());
    }

    @Test
    public void unbindsByTheButtonAndOnStop() throws Exception {
        ServiceApp.install();
        ActivityController<MainActivity> controller = launch();
        controller.get().findViewById(R.id.btn_unbind_service).performClick();
        // The unbind button releases the one connection made at launch.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        controller.get().findViewById(R.id.btn_bind_service).performClick();
        // Stopping releases the connection that the bind button made, which raises the count to 2.
        controller.pause().stop();
        assertEquals(2, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        String bound = "服务绑定成功\n当前程序版本号为1.00_new，服务版本号为1.02，固件版本号为Vi218-C收银机_512_APP-1.03\n";
        // The log reads bind at launch, disconnect from the button, bind from the button,
        // disconnect from onStop, then bind from restart: three bind lines and two disconnect
        // lines.
        assertEquals(bound + "服务断开\n" + bound + "服务断开\n" + bound, log(controller.get()).getText().toString());
    }

    @Test
    public void updatesTheServiceFromItsAsset() throws Exception {
        ServiceApp.install();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btn_update_service).performClick();
        AlertDialog ask = awaitDialog();
        assertEquals("是否安装", shadowOf(ask).getMessage().toString());
        // The service package is already written to this path when the question is shown, and it
        // is not empty.
        assertTrue(new File("/mnt/sdcard/Vi218Service_V1.02_20180610.apk").length() > 0);
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Confirming starts a view intent for that file with the package-archive type.
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file:///mnt/sdcard/Vi218Service_V1.02_20180610.apk", install.getDataString());
        assertEquals("application/vnd.android.package-archive", install.getType());
    }

    @Test
    public void updatesTheFirmwareThroughTheBoundService() throws Exception {
        Vi218Reader reader = ServiceApp.install();
        MainActivity activity = launch().get();
        // Holding the reader keeps the first update waiting on it until the second press is logged.
        synchronized (reader) {
            activity.findViewById(R.id.btn_update_firmware).performClick();
            // This waits up to 30 s, running the looper, until the first update logs that the copy
            // succeeded.
            ServiceApp.awaitLog(log(activity), "拷贝固件成功\n");
            activity.findViewById(R.id.btn_update_firmware).performClick();
            // A second press while the first update is still held logs only the in-progress line.
            ServiceApp.awaitLog(log(activity), "正在更新，请稍等\n");
        }
        assertEquals("服务绑定成功\n当前程序版本号为1.00_new，服务版本号为1.02，固件版本号为Vi218-C收银机_512_APP-1.03\n"
                + "请求固件版本中...\n请求版本号成功\n拷贝固件文件中\n拷贝固件成功\n正在更新，请稍等\n当前版本号: Vi218-C_512_APP-V1.02\n"
                + "正在更新，请稍后\n{\"code\":\"00\",\"trans_type\":5,\"msg\":\"固件下载成功\"}\n请重启收银机\n",
                ServiceApp.awaitLog(log(activity), "请重启收银机"));
        assertEquals("Vi218-C_512_APP-V1.03", reader.firmwareVersion);
    }

    @Test
    public void firmwareUpdateNeedsTheBoundService() {
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("android.intent.action.Vi218aidl");
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btn_update_firmware).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Pressing update without a bound service appends a request to bind after the failure
        // line.
        assertEquals("服务绑定失败\n请先绑定服务\n", log(activity).getText().toString());
    }

    @Test
    public void clearsTheLog() throws Exception {
        ServiceApp.install();
        MainActivity activity = launch().get();
        activity.findViewById(R.id.btn_clear_message).performClick();
        assertEquals("", log(activity).getText().toString());
    }

    @Test
    public void menuShowsReadmeAndVersion() throws Exception {
        ServiceApp.install();
        MainActivity activity = launch().get();
        // clickMenuItem returns true only when the activity handled that menu item.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_readme));
        AlertDialog readme = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("使用说明", shadowOf(readme).getTitle().toString());
        assertTrue(shadowOf(readme).getMessage().toString().startsWith("请点击更新服务"));
        readme.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The readme's positive button dismisses the dialog.
        assertFalse(readme.isShowing());
        assertTrue(shadowOf(activity).clickMenuItem(R.id.menu_version));
        AlertDialog version = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("版本号", shadowOf(version).getTitle().toString());
        assertEquals("当前程序版本号为1.00_new，服务版本号为1.02，固件版本号为Vi218-C收银机_512_APP-1.03",
                shadowOf(version).getMessage().toString());
    }
}
