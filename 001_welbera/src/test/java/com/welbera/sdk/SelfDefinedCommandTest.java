/*
 * Covers both forms of raw command. doSelfDefinedCommandSync takes a Hashtable of field numbers to
 * values and returns a TransResult. doCommand takes JSON with command, path, info and an optional
 * 8583 field, and answers with JSON holding code, path, command, info, message and 8583. Each form
 * is checked for success and for how unknown commands, a missing command, bad 8583 data and a
 * refusal are reported.
 */
package com.welbera.sdk;

import static org.junit.Assert.*;

import com.welbera.transaction.TransResult;

import java.util.Hashtable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Vi218Reader;

@RunWith(RobolectricTestRunner.class)
public class SelfDefinedCommandTest {

    @Test
    public void hashtableForm() throws Exception {
        WelberaSDK sdk = Readers.overUsb(new Vi218Reader());
        Hashtable<String, String> data = new Hashtable<>();
        // F045 with field 902 changes the serial number, which getDeviceSerialNumberSync reads
        // back at the end.
        data.put("902", "VI218S00000007");
        assertEquals(0, sdk.doSelfDefinedCommandSync("F045", data, 3).getErrCode());
        TransResult unknown = sdk.doSelfDefinedCommandSync("F099", new Hashtable<String, String>(), 3);
        // An unknown command gives 'E'*256+'3' = 69*256+51 = 17715, with a message naming F099.
        assertEquals('E' * 256 + '3', unknown.getErrCode());
        assertEquals("不支持的命令F099", unknown.getErrMsg());
        assertEquals("VI218S00000007", sdk.getDeviceSerialNumberSync(3));
    }

    @Test
    public void jsonFormReturnsPathCommandInfoAnd8583() throws Exception {
        WelberaSDK sdk = Readers.overUsb(new Vi218Reader());
        JSONObject signOn = new JSONObject("{\"command\":\"4001\",\"path\":\"1\",\"info\":{\"012\":\"20261217\"}}");
        JSONObject reply = sdk.doCommand(signOn, 3);
        assertEquals("00", reply.getString("code"));
        assertEquals("1", reply.getString("path"));
        assertEquals("4001", reply.getString("command"));
        assertEquals("01", reply.getJSONObject("info").getString("505"));
        // The reply carries the 8583 message as uppercase hex.
        assertTrue(reply.getString("8583").matches("[0-9A-F]+"));
        JSONObject numeric = new JSONObject("{\"command\":\"4001\",\"path\":\"1\",\"info\":{\"012\":20261217}}");
        // Info values may be JSON numbers as well as strings.
        assertEquals("00", sdk.doCommand(numeric, 3).getString("code"));

        // A request without a command gets code F107, and the 8583 value ABC is rejected with
        // F108.
        assertEquals("F107", sdk.doCommand(new JSONObject("{\"path\":\"1\"}"), 3).getString("code"));
        assertEquals("F108", sdk.doCommand(new JSONObject("{\"command\":\"1001\",\"path\":\"0\",\"8583\":\"ABC\"}"), 3).getString("code"));
        // Command 1007 is refused with code F103, and the reader's tag 39 text becomes the
        // message.
        JSONObject refused = sdk.doCommand(new JSONObject("{\"command\":\"1007\",\"path\":\"1\"}"), 3);
        assertEquals("F103", refused.getString("code"));
        assertEquals("tag39:25,无可冲正交易", refused.getString("message"));
    }
}
