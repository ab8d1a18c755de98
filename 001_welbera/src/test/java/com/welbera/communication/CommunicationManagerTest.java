/*
 * Tests CommunicationManager in Http, Socket and Https modes. Most tests run against the
 * PeerServer stub, started fresh before each test from a key store in the assets. One test uses a
 * hand-written ServerSocket instead, to control exactly which bytes arrive and when. The last test
 * walks through the settings one at a time, checking each message connect reports when a setting
 * is missing.
 */
package com.welbera.communication;

import static org.junit.Assert.*;

import android.content.Context;

import com.welbera.mposInterface.MPosListeners.CommunicationMode;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Arrays;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.PeerServer;

@RunWith(RobolectricTestRunner.class)
public class CommunicationManagerTest {
    private Context context;
    private PeerServer peer;

    @Before
    public void startPeer() throws Exception {
        // Android has a "BKS" key store built in; on the JVM the BouncyCastle provider gives it.
        if (Security.getProvider("BC") == null) {
            Security.addProvider(new BouncyCastleProvider());
        }
        context = RuntimeEnvironment.getApplication();
        KeyStore keyStore = KeyStore.getInstance("BKS");
        // The peer uses the same asset file that the Https tests later pass to setBKSFileName, so
        // client and server share the key material.
        keyStore.load(context.getAssets().open("peer.bks"), "123456".toCharArray());
        peer = new PeerServer(keyStore, "123456");
    }

    @After
    public void stopPeer() throws Exception {
        peer.stop();
    }

    /**
     * Every setter returns a success flag; asserting each one makes a rejected setting fail here
     * rather than later inside connect.
     */
    private CommunicationManager socketManager(CommunicationMode mode, int port) {
        CommunicationManager manager = new CommunicationManager(context);
        manager.setCommunicationMode(mode);
        assertTrue(manager.setServerIP("127.0.0.1"));
        assertTrue(manager.setServerPort(port));
        assertTrue(manager.setTimeOut(5));
        return manager;
    }

    @Test
    public void httpSendsAndReceivesTheReply() {
        CommunicationManager manager = new CommunicationManager(context);
        manager.setCommunicationMode(CommunicationMode.Http);
        manager.setServerURI("http://127.0.0.1:" + peer.httpPort + "/pay");
        manager.setSuccessResponseCode(200);
        assertTrue(manager.getNetErrMsg(), manager.connect());
        assertTrue(manager.send("{\"amount\":\"100\"}".getBytes()));
        // The reply body is expected to equal the sent body.
        assertEquals("{\"amount\":\"100\"}", manager.recvString());
        assertTrue(manager.disconnect());
    }

    @Test
    public void socketReceivesBytesAndHexText() {
        CommunicationManager manager = socketManager(CommunicationMode.Socket, peer.tcpPort);
        assertTrue(manager.getNetErrMsg(), manager.connect());
        assertTrue(manager.send(new byte[]{0x11, 0x22}));
        // recvBytes returns the reply together with its two-byte length header: 00 02, then the
        // two sent bytes.
        assertArrayEquals(new byte[]{0x00, 0x02, 0x11, 0x22}, manager.recvBytes());
        assertTrue(manager.disconnect());

        manager = socketManager(CommunicationMode.Socket, peer.tcpPort);
        assertTrue(manager.connect());
        assertTrue(manager.send(new byte[]{0x0A}));
        // recvString gives the frame as uppercase hex text, so the single byte 0A comes back as 00
        // 01 0A, that is "00010A".
        assertEquals("00010A", manager.recvString());
        manager.disconnect();
    }

    @Test
    public void socketRepliesEndAtTheirLengthAndASilentServerTimesOut() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 1 is enough for the single client.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    // Two frames are written in one go, so each recvBytes call must stop at its
                    // own frame's length: first 00 01 11, then 00 01 22.
                    socket.getOutputStream().write(new byte[]{0x00, 0x01, 0x11, 0x00, 0x01, 0x22});
                    socket.getInputStream().read(); // then silent until the client closes
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }).start();
            CommunicationManager manager = socketManager(CommunicationMode.Socket, server.getLocalPort());
            assertTrue(manager.connect());
            assertArrayEquals(new byte[]{0x00, 0x01, 0x11}, manager.recvBytes());
            assertArrayEquals(new byte[]{0x00, 0x01, 0x22}, manager.recvBytes());
            // The server keeps the socket open but silent, so this null comes from the read
            // timeout and not from end of stream.
            assertNull(manager.recvBytes());
            manager.disconnect();
        }
    }

    @Test
    public void httpsUsesTheKeyStoreFromTheAssets() {
        CommunicationManager manager = socketManager(CommunicationMode.Https, peer.tlsPort);
        assertTrue(manager.setBKSFileName("peer.bks"));
        assertTrue(manager.getNetErrMsg(), manager.connect());
        assertTrue(manager.getNetErrMsg(), manager.send("ping".getBytes()));
        assertEquals("ping", new String(manager.recvBytes()));
        assertTrue(manager.disconnect());

        manager = socketManager(CommunicationMode.Https, peer.tlsPort);
        assertTrue(manager.setBKSFileName("peer.bks"));
        assertTrue(manager.connect());
        byte[] longReply = new byte[1500];
        Arrays.fill(longReply, (byte) 'x');
        assertTrue(manager.send(longReply));
        // The 1500-byte echo is expected in two pieces from recvBytes: 1024 bytes, then the
        // remaining 476.
        assertEquals(1024, manager.recvBytes().length);
        assertEquals(476, manager.recvBytes().length);
        assertTrue(manager.disconnect());
    }

    @Test
    public void missingSettingsAreReported() {
        CommunicationManager manager = new CommunicationManager(context);
        // connect checks the settings in order and reports only the first one missing: mode, then
        // the URI in Http mode, then IP, port and certificate file.
        assertFalse(manager.connect());
        assertEquals("通讯模式未设置", manager.getNetErrMsg());
        manager.setCommunicationMode(CommunicationMode.Http);
        assertFalse(manager.connect());
        assertEquals("未设置URI", manager.getNetErrMsg());
        manager.setCommunicationMode(CommunicationMode.Socket);
        // An octet above 255 is rejected, so the IP stays unset and connect reports it.
        assertFalse(manager.setServerIP("256.1.1.1"));
        assertFalse(manager.connect());
        assertEquals("未设置IP地址", manager.getNetErrMsg());
        manager.setServerIP("127.0.0.1");
        assertFalse(manager.connect());
        assertEquals("未设置端口号", manager.getNetErrMsg());
        manager.setCommunicationMode(CommunicationMode.Https);
        manager.setServerPort(peer.tlsPort);
        // A key store name that is not in the assets is refused, so connect reports the
        // certificate file as unset.
        assertFalse(manager.setBKSFileName("missing.bks"));
        assertFalse(manager.connect());
        assertEquals("未设置证书文件", manager.getNetErrMsg());
        // send is refused because no connection was ever made.
        assertFalse(manager.send(new byte[1]));
        assertEquals("网络未连接", manager.getNetErrMsg());
    }
}
