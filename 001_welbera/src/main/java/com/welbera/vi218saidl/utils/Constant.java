/*
 * Joins scheme, host, port and path into BAST_URL once at class load, so later edits to the parts
 * leave it unchanged.
 */
package com.welbera.vi218saidl.utils;

public class Constant {
    public static  String SCHEME="http://";
    public static  String HOST = "term-gateway.example";

    public static  String PORT = "58097";

        public static  String PART = "/cppps/term/";
    public static  String BAST_URL = SCHEME+HOST+":"+PORT+PART;
}
