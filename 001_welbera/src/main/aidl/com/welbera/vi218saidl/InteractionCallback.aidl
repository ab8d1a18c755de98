package com.welbera.vi218saidl;

// Replies of the Vi218 service to its caller.
interface InteractionCallback {
    void onSuccess(String s);
    void onFaile(String s);
    void tipAction(String s);
    void swipeAction(String s);
    void progress(String s);
}
