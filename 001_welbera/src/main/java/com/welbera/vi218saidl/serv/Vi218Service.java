/*
 * Bound Android service whose onBind gives every client a new Vi218Aidl binder built with the
 * application context.
 */
package com.welbera.vi218saidl.serv;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class Vi218Service extends Service {
    public Vi218Service() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Vi218Aidl(getApplicationContext());
    }
}
