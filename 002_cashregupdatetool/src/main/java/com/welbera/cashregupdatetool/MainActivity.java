/*
 * Installs a bundled service APK and pushes a bundled firmware file to a cash register through a
 * bound AIDL service. The "update service" button copies the APK asset to /mnt/sdcard/ on a worker
 * thread and then shows an install prompt. Binding happens in onCreate and onRestart and is
 * released in onStop; the ServiceConnection fills vi218AidlInterface and mBindServiceSuccess. The
 * "update firmware" button calls queryVersionCode, whose callback copies the firmware asset and
 * calls updateFirmware, with progress arriving in updateCallback. The isRun flag is shared by
 * these steps so only one firmware update runs at a time, and all messages reach the screen
 * through updateLog.
 */
package com.welbera.cashregupdatetool;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.welbera.vi218saidl.InteractionCallback;
import com.welbera.vi218saidl.VI218AidlInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 描述：更新工具
 */

public class MainActivity extends AppCompatActivity
{
    /**
     * Log tag for the package lookup and for both remote callbacks.
     */
    private static final String TAG = "UpdateTool";

    /**
     * Cached pool so blocking work (asset copies, remote calls) runs off the UI thread; threads
     * are created on demand and reused.
     */
    private final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Set while a firmware update is in progress. The firmware button claims it with getAndSet,
     * and it is cleared on copy failure, RemoteException, onFaile and update success.
     */
    private AtomicBoolean isRun = new AtomicBoolean(false);

    /**
     * Assigned in onCreate before the first bindService call, so connection callbacks that log
     * already find it.
     */
    TextView tvResult;

    /**
     * Replaced on every bindService call; unbinding always uses the latest instance stored here.
     */
    private ServiceConnection serviceConnection;
    /**
     * Proxy to the remote service, set in onServiceConnected and cleared in onServiceDisconnected.
     */
    private VI218AidlInterface vi218AidlInterface;
    /**
     * Set true only by onServiceConnected; it gates the firmware button and tells bindService to
     * unbind the old connection first.
     */
    private boolean mBindServiceSuccess = false;//服务是否绑定成功

    private static final String RemoteServicePackage = "com.welbera.vi218saidl";//获取的应用包名

    /**
     * Asset name; the copy keeps the name, so the installer receives "/mnt/sdcard/" + apkName.
     */
    private String apkName = "Vi218Service_V1.02_20180610.apk";//服务安装包名
    /**
     * Asset name of the firmware; the service is given "/mnt/sdcard/" + firmwareName after the
     * copy.
     */
    private String firmwareName = "Vi218-C_512_APP-V1.03.bin.sgn";//固件包名

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        isRun.set(false);

        findViewById(R.id.btn_bind_service).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                bindService();
            }
        });

        findViewById(R.id.btn_unbind_service).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                try
                {
                    // unbindService throws IllegalArgumentException for a connection that is not
                    // registered, for example after a second press; the catch absorbs that.
                    unbindService(serviceConnection);
                    mBindServiceSuccess = false;
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        findViewById(R.id.btn_update_service).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                //安装Vi218服务
                EXECUTOR.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The copy runs on the executor because reading the asset and writing the
                        // file is blocking I/O.
                        boolean ret = copyAssetsFile(MainActivity.this, apkName, "/mnt/sdcard/");
                        if (!ret)
                        {
                            updateLog("复制文件失败");
                            return;
                        }
                        // installApk posts its dialog to the UI thread itself, so it can be called
                        // from this worker.
                        installApk(MainActivity.this, "/mnt/sdcard/" + apkName);
                    }
                });
            }
        });

        findViewById(R.id.btn_update_firmware).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                if (mBindServiceSuccess)
                {
                    //更新收银机固件
                    EXECUTOR.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // getAndSet returns the previous value: true means another update owns
                            // the flag, so this press only reports it and leaves the flag set.
                            if (isRun.getAndSet(true))
                            {
                                updateLog("正在更新，请稍等");
                                return;
                            }

                            updateLog("请求固件版本中...");

                            try
                            {
                                // Only starts the chain; the reply arrives in
                                // queryVersionCallback, which keeps isRun set while it copies and
                                // updates.
                                vi218AidlInterface.queryVersionCode(queryVersionCallback);
                            } catch (RemoteException e)
                            {
                                e.printStackTrace();
                                updateLog("请求固件版本失败");
                                // No callback will follow a failed call, so the guard is released
                                // here.
                                isRun.set(false);
                            }
                        }
                    });
                } else
                {
                    updateLog("请先绑定服务");
                }
            }
        });

        findViewById(R.id.btn_clear_message).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                tvResult.setText("");
            }
        });

        // Must precede bindService below, whose callbacks append to this view.
        tvResult = (TextView) findViewById(R.id.tv_result);
        bindService();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        try
        {
            // The connection is dropped whenever the activity stops and rebuilt in onRestart; the
            // catch covers a connection that was never registered because binding failed.
            unbindService(serviceConnection);
            mBindServiceSuccess = false;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        bindService();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Returning true makes the inflated menu visible.
        return true;
    }

    private String getVersionMessage()
    {
        // The text is fixed in code and is not read from the installed packages or the service.
        StringBuilder versionMessage = new StringBuilder("当前程序版本号为");

        versionMessage.append("1.00_new");
        versionMessage.append("，服务版本号为1.02，固件版本号为Vi218-C收银机_512_APP-1.03");

        return versionMessage.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Each known item shows a dialog whose OK button only dismisses it; true is returned for
        // every item, so the event is always consumed.
        switch (item.getItemId())
        {
            case R.id.menu_readme://使用说明
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.readme)
                                .setMessage("请点击更新服务，提示是否安装时选择'是'来安装，安装成功后点击绑定服务，提示'服务绑定成功'后，点击更新固件，提示'固件下载成功，请重启收银机'后，请重启收银机");
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
                break;
            case R.id.menu_version://版本号
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this)
                                .setTitle(R.string.version)
                                .setMessage(getVersionMessage());
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                dialog.dismiss();
                            }
                        });
                        builder.show();
                    }
                });
                break;
        }

        return true;
    }

    /**
     * 根据包名获取对应应用的信息
     */
    public PackageInfo getAndroidPackageInfo(String packageName)
    {
        // A null or empty name returns null without a lookup; an unknown package throws inside the
        // try and also yields null.
        if (packageName == null || "".equals(packageName))
        {
            return null;
        }
        try
        {
            PackageInfo info = getPackageManager().getPackageInfo(
                    packageName, 0);
            return info;
        } catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "获取已安装的App的包信息发生异常，应用包不存在。应用包名：" + packageName);
        }
        return null;
    }

    /**
     * 描述：绑定服务
     */
    private void bindService()
    {
        Bundle bundle = new Bundle();
        // The implicit action is limited by setPackage to the service package; the empty bundle
        // adds no data.
        Intent intent = new Intent();
        intent.setAction("android.intent.action.Vi218aidl");
        intent.setPackage(RemoteServicePackage);
        intent.putExtras(bundle);
        // The old connection is unbound before the field is overwritten; otherwise its reference
        // would be lost and it could never be unbound.
        if (mBindServiceSuccess)
        {
            unbindService(serviceConnection);
        }
        serviceConnection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service)
            {
                // Delivered on the main thread once the service is up; only from here on can the
                // firmware button reach the service.
                mBindServiceSuccess = true;
                vi218AidlInterface = VI218AidlInterface.Stub.asInterface(service);
                Toast.makeText(MainActivity.this, "服务绑定成功", Toast.LENGTH_SHORT).show();
                updateLog("服务绑定成功");
                updateLog(getVersionMessage());
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                // Called when the service process goes away unexpectedly; clearing the flag makes
                // the firmware button ask for a rebind.
                mBindServiceSuccess = false;
                vi218AidlInterface = null;
                Toast.makeText(MainActivity.this, "服务断开", Toast.LENGTH_SHORT).show();
                updateLog("服务断开");
            }
        };

        // False means no matching service could be bound, and neither connection callback will
        // then fire.
        if (!bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE))
        {
            updateLog("服务绑定失败");
        }
    }

    /**
     * 描述：更新日志在界面上
     */
    private void updateLog(final String message)
    {
        // Callable from worker and binder threads, because the append is posted to the UI thread;
        // messages from one thread keep their order.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                tvResult.append(message + "\n");
            }
        });
    }

    /**
     * 描述：安装apk
     */
    private void installApk(final Context mContext, final String path)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // The Context passed in is the activity, which a dialog needs.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                        .setIcon(R.mipmap.ic_launcher)
                        .setMessage("是否安装");
                builder.setPositiveButton("是", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        // Points the system package installer at the copied file; the new-task
                        // flag lets the start work from any Context.
                        intent.setDataAndType(Uri.parse("file://" + path), "application/vnd.android.package-archive");
                        mContext.startActivity(intent);
                    }
                });
                builder.setNegativeButton("否", new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.dismiss();
                    }
                });
                builder.show();
            }
        });
    }

    /**
     * 描述：把asset中的文件复制到指定路径
     */
    private boolean copyAssetsFile(Context mContext, String filePath, String distPath)
    {
        InputStream in;
        FileOutputStream out;
        File file;
        int ret;

        try
        {
            in = mContext.getAssets().open(filePath);

            // distPath must end with a separator because the target is built by concatenation:
            // "/mnt/sdcard/" + firmwareName gives "/mnt/sdcard/Vi218-C_512_APP-V1.03.bin.sgn".
            File dir = new File(distPath);
            if (!dir.exists())
            {
                // mkdir creates only the last directory level, so the parent must already exist;
                // the boolean is mapped to 1 or -1.
                ret = dir.mkdir() ? 1 : -1;
                if (ret < 0)
                {
                    updateLog(filePath + "创建失败");
                    in.close();
                    return false;
                }
            }

            file = new File(distPath + filePath);
            if (!file.exists())
            {
                // An existing file is kept here; the stream opened below truncates it, so leftover
                // bytes from a longer old file cannot remain.
                ret = file.createNewFile() ? 1 : -1;
                if (ret < 0)
                {
                    updateLog(filePath + "创建失败");
                    in.close();
                    return false;
                }
            }

            out = new FileOutputStream(file);

            try
            {
                byte[] buffer = new byte[1024];
                // Copies in chunks of up to 1024 bytes until read returns -1 at the end of the
                // asset.
                while ((ret = in.read(buffer)) > 0)
                {
                    out.write(buffer, 0, ret);
                }
            } finally
            {
                // Both streams are closed even if a write fails; that IOException then reaches the
                // catch below.
                in.close();
                out.close();
            }
            return true;
        } catch (IOException e)
        {
            e.printStackTrace();
            updateLog(filePath + "not existsor write err");
            return false;
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        return false;
    }

    private boolean isAppInstall(Context mContext, String packageName)
    {
        PackageInfo packageInfo = null;
        try
        {
            // An unknown package throws, which is logged, leaving packageInfo null so the method
            // returns false.
            packageInfo = mContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (Exception e)
        {
            e.printStackTrace();
            updateLog("没有发现安装的包名");
        }
        return packageInfo != null;
    }

    /**
     * Callback for queryVersionCode. onSuccess ignores the version string and moves straight on to
     * copying and updating; the work goes to the executor so the call that delivered the reply is
     * not held during file I/O.
     */
    InteractionCallback.Stub queryVersionCallback = new InteractionCallback.Stub()
    {
        @Override
        public void onSuccess(final String s) throws RemoteException
        {
            updateLog("请求版本号成功");
            EXECUTOR.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    //copy文件到指定目录
                    updateLog("拷贝固件文件中");
                    // The firmware copy happens only after the service answered, so a failed query
                    // leaves no file written.
                    boolean ret = copyAssetsFile(MainActivity.this, firmwareName, "/mnt/sdcard/");
                    if (!ret)
                    {
                        updateLog("复制文件失败");
                        isRun.set(false);
                        return;
                    } else
                    {
                        updateLog("拷贝固件成功");
                    }

                    //调用服务更新收银机固件
                    try
                    {
                        // The service receives only the path of the copied file; the outcome is
                        // reported to updateCallback, which then owns clearing isRun.
                        vi218AidlInterface.updateFirmware("/mnt/sdcard/" + firmwareName, updateCallback);
                    } catch (RemoteException e)
                    {
                        e.printStackTrace();
                        updateLog("请求更新固件失败");
                        isRun.set(false);
                    }
                }
            });
        }

        @Override
        public void swipeAction(String s) throws RemoteException
        {
            // swipeAction, tipAction and progress only log and display; they leave isRun unchanged
            // because the update is still running.
            Log.d(TAG, "[queryVersion]swipeAction:" + s);
            updateLog(s);
        }

        @Override
        public void onFaile(String s) throws RemoteException
        {
            Log.d(TAG, "[queryVersion]onFaile:" + s);
            updateLog(s);
            // A failed version query ends the chain, so the guard is released for another attempt.
            isRun.set(false);
        }

        @Override
        public void tipAction(String s) throws RemoteException
        {
            Log.d(TAG, "[queryVersion]tipAction:" + s);
            updateLog(s);
        }

        @Override
        public void progress(String s) throws RemoteException
        {
            Log.d(TAG, "[queryVersion]progress:" + s);
            updateLog(s);
        }
    };

    /**
     * Callback for updateFirmware; onSuccess and onFaile end the update and clear isRun, while the
     * other three methods only relay messages.
     */
    InteractionCallback.Stub updateCallback = new InteractionCallback.Stub()
    {
        @Override
        public void onSuccess(String s) throws RemoteException
        {
            Log.d(TAG, "[updateCallback]onSuccess:" + s);
            updateLog(s);
            // The guard is cleared before the restart hint, so the button accepts a new update
            // right after success.
            isRun.set(false);
            updateLog("请重启收银机");
        }

        @Override
        public void swipeAction(String s) throws RemoteException
        {
            Log.d(TAG, "[updateCallback]swipeAction:" + s);
            updateLog(s);
        }

        @Override
        public void onFaile(String s) throws RemoteException
        {
            Log.d(TAG, "[updateCallback]onFaile:" + s);
            updateLog(s);
            isRun.set(false);
        }

        @Override
        public void tipAction(String s) throws RemoteException
        {
            Log.d(TAG, "[updateCallback]tipAction:" + s);
            updateLog(s);
        }

        @Override
        public void progress(String s) throws RemoteException
        {
            Log.d(TAG, "[updateCallback]progress:" + s);
            updateLog(s);
        }
    };
}
