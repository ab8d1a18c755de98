/*
 * Models a card reader at the byte level. write gathers host bytes and cuts out each STX-led frame
 * by its two-byte length. answer checks the frame's ETX, XOR LRC, head length and FS at byte 10,
 * splits the FS-separated three-character tags and hands them to handle. handle's command switch
 * changes the card balance, keys, EMV tables, offline records and host-trade state. The Reply
 * frame is queued in out, and read waits for it until its timeout. For commands 4001, 1001,
 * 1002-1004 and 1007, path '0' parses a host answer from the frame's 8583 data. Other paths build
 * the 8583 request instead, except 1001 with tag 001, which runs a local sale. write, read and
 * available synchronize on the reader.
 */
package stubs;

import com.solab.iso8583.IsoMessage;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the Vi218 card reader device: a plain model that answers the frames the SDK sends
 * (STX, total length, head length, path, four-character command, FS-separated three-character tags,
 * optional 8583 data, ETX, LRC) with a frame of the same form. It holds one inserted card with a
 * balance, the keys, EMV parameters, offline records and settings that the commands change, and
 * builds the ISO 8583 requests of the service's JSON commands for the payment host stand-in.
 * Bytes arrive through {@link #write} and replies leave through {@link #read}; ReaderUsbConnection
 * and ReaderBluetoothSocket connect it to USB and Bluetooth as Robolectric presents them.
 */
public class Vi218Reader {
    private static final byte STX = 0x02, ETX = 0x03, FS = 0x7c;
    private static final Charset GBK = Charset.forName("GBK");
    /** Firmware, font, certificate and ISP files arrive in numbered packets. */
    private static final List<String> FILE_COMMANDS = java.util.Arrays.asList("1005", "F053", "F054", "F055");

    // the inserted card
    public String pan = "6222021234567890128";
    public String pin = "123456";
    public String expiry = "2812";
    public String serviceCode = "201";
    public String holder = "ZHANG/SAN";
    public char cardType = '4';
    public long balance = 1000000;
    public long offlineLimit = 10000;

    public String terminalId = "12345678";
    public String merchantId = "123456789012345";
    public String firmwareVersion = "Vi218-C_512_APP-V1.02";
    public String serialNumber = "VI218S00000001";
    public String batteryLevel = "03";
    /** Replies that a poor link loses before they reach the host. */
    public int repliesToLose;
    /** Key of the authentication command: the host proves itself by 3DES-encrypting the random. */
    public static final byte[] AUTH_KEY = bytes("11223344556677888877665544332211");

    private final ByteArrayOutputStream in = new ByteArrayOutputStream();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final SecureRandom random = new SecureRandom();

    private final Map<Integer, byte[]> keys = new HashMap<>();
    private final Map<String, String> operators = new HashMap<>();
    private final Map<String, String> deviceData = new HashMap<>();
    private final Map<String, String> prompts = new HashMap<>();
    private final Map<String, List<String>> emv = new HashMap<>();
    private final Map<String, StringBuilder> emvChunk = new HashMap<>();
    private final Map<String, byte[]> dol = new HashMap<>();
    private final Map<String, long[]> trades = new HashMap<>(); // RRN -> {amount, state}
    private final Map<String, long[]> preAuths = new HashMap<>(); // auth code -> {amount, state}
    private final List<String[]> offlineRecords = new ArrayList<>();
    /** Files received through the update commands, by command. */
    public final Map<String, byte[]> files = new HashMap<>();
    private ByteArrayOutputStream file;
    private int filePackets;
    private String loggedIn, signedOnDate, phoneType, displayed, voidInfo, lastRrn;
    private boolean bound, iccPowered;
    private int uploadState, stan, rrn;
    private byte[] lastRandom;
    private long emvAmount = -1;
    private String pendingSignOn;
    private String[] lastSale; // stan, amount, date of the last host sale request
    private String[] pendingSale; // the last approved host sale, until it is reversed

    public Vi218Reader() {
        operators.put("01", "0000");
    }

    /** Bytes from the host; each complete frame is answered at once. */
    public synchronized void write(byte[] data, int offset, int length) {
        in.write(data, offset, length);
        byte[] buf = in.toByteArray();
        int start = 0;
        while (start < buf.length) {
            if (buf[start] != STX) {
                start++;
                continue;
            }
            if (buf.length - start < 3) {
                break;
            }
            int size = (((buf[start + 1] & 0xFF) << 8) | (buf[start + 2] & 0xFF)) + 5;
            if (buf.length - start < size) {
                break;
            }
            byte[] frame = new byte[size];
            System.arraycopy(buf, start, frame, 0, size);
            start += size;
            byte[] reply = answer(frame);
            // A real poor link loses replies at random. Here the next repliesToLose replies are
            // dropped in order, after answer has already run their commands, so balances and keys
            // change even though the host hears nothing.
            if (repliesToLose > 0) {
                repliesToLose--;
                continue;
            }
            out.write(reply, 0, reply.length);
            notifyAll();
        }
        in.reset();
        in.write(buf, start, buf.length - start);
    }

    /** Up to max reply bytes into buffer at offset, waiting up to timeoutMs for some; -1 when none came. */
    public synchronized int read(byte[] buffer, int offset, int max, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (out.size() == 0) {
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return -1;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                return -1;
            }
        }
        byte[] all = out.toByteArray();
        int n = Math.min(max, all.length);
        System.arraycopy(all, 0, buffer, offset, n);
        out.reset();
        out.write(all, n, all.length - n);
        return n;
    }

    public synchronized int available() {
        return out.size();
    }

    /** The text last shown on the screen. */
    public synchronized String displayed() {
        return displayed;
    }

    // ---------------------------------------------------------------- frames

    private byte[] answer(byte[] f) {
        byte lrc = 0;
        for (int i = 1; i < f.length - 1; i++) {
            lrc ^= f[i];
        }
        String command = new String(f, 6, 4);
        Reply r = new Reply(f[5], command);
        int headEnd = (((f[3] & 0xFF) << 8) | (f[4] & 0xFF)) + 5;
        if (f[f.length - 2] != ETX || lrc != f[f.length - 1] || headEnd > f.length - 2 || f[10] != FS) {
            return r.error("E1", "报文校验错误").frame();
        }
        try {
            if (FILE_COMMANDS.contains(command)) {
                return filePacket(r, f, headEnd).frame();
            }
            Map<String, String> t = new HashMap<>();
            int i = 11;
            while (i + 3 <= headEnd) {
                int end = i + 3;
                while (end < headEnd && f[end] != FS) {
                    end++;
                }
                t.put(new String(f, i, 3), new String(f, i + 3, end - i - 3, GBK));
                i = end + 1;
            }
            byte[] d8583 = new byte[f.length - 2 - headEnd];
            System.arraycopy(f, headEnd, d8583, 0, d8583.length);
            return handle(r, t, d8583).frame();
        } catch (Exception e) {
            return r.error("E2", "处理失败:" + e.getMessage()).frame();
        }
    }

    private Reply handle(Reply r, Map<String, String> t, byte[] d8583) throws Exception {
        boolean json = r.path == '0';
        switch (r.command) {
            case "9999": return r.ok();
            case "F015": return r.ok().put("100", serialNumber).put("101", "HW-" + serialNumber)
                    .put("102", firmwareVersion).put("103", version("AID")).put("104", version("PK"))
                    .put("105", version("BL")).put("106", "01111100");
            case "F038": return r.ok().put("107", batteryLevel);
            case "F016": iccPowered = false; emvAmount = -1; return r.ok();
            case "F017": iccPowered = cardType == '4'; return iccPowered ? r.ok() : r.error("C1", "无IC卡");
            case "F018": iccPowered = false; return r.ok();
            case "F019": return apdu(r, t.get("421"));
            case "F020": return display(r, t.get("422"));
            case "F021": return Integer.parseInt(t.get("423")) > 0 ? r.ok() : r.error("C2", "蜂鸣时间错误");
            case "F023": lastRandom = new byte[8]; random.nextBytes(lastRandom); return r.ok().put("201", hex(lastRandom));
            case "F022": return lastRandom != null && hex(crypt(AUTH_KEY, lastRandom, true)).equals(t.get("201"))
                    ? r.ok() : r.error("C3", "认证失败");
            case "F024":
                if (!t.containsKey("424")) return r.error("C4", "DOL类型错误");
                dol.put(t.get("424"), bytes(t.get("425")));
                return r.ok();
            case "F025": return (Integer.parseInt(t.get("003"), 16) & (cardType - '0')) != 0
                    ? r.ok().put("202", String.valueOf(cardType)) : r.error("C5", "无卡");
            case "F026": return startEmv(r, t);
            case "F029": return continueEmv(r);
            case "F030": return completeEmv(r, t);
            case "F040": return rfTrade(r, t);
            case "F041": int n = offlineRecords.size();
                return r.ok().put("439", "" + (char) ('0' + n / 16) + (char) ('0' + n % 16));
            case "F042": return readRecord(r, t.get("440"));
            case "F043": return deleteRecord(r, t.get("440"));
            case "F032": return r.ok().put("002", pan);
            case "F033": return track(r, t);
            case "F034": return r.ok().put("209", pin);
            case "F035": return pinBlock(r, t.get("213"));
            case "F036": return mac(r, t);
            case "F039": return des(r, t);
            case "F044": return r.ok().put("902", serialNumber);
            case "F045": serialNumber = t.get("902"); return r.ok();
            case "F046": return stored(r, deviceData, t.get("443"));
            case "F047": deviceData.put(t.get("443"), t.get("444")); return r.ok();
            case "F048": return stored(r, prompts, t.get("445"));
            case "F049": prompts.put(t.get("445"), t.get("446")); return r.ok();
            case "F050": factoryReset(); return r.ok();
            case "F051": return r.ok().put("447", hex(md5(serialNumber)).substring(0, 8));
            case "F052": phoneType = t.get("448"); return r.ok();
            case "F013": return keyInfo(r, t);
            case "F014": return loadKey(r, bytes(t.get("420")));
            case "F006": signedOnDate = null; return r.ok();
            case "A002": bound = true; return r.ok();
            case "A003": return t.get("403").equals(operators.get(t.get("402"))) ? login(r, t.get("402"))
                    : r.error("B1", "操作员号或密码错误");
            case "A004": if (!t.get("402").equals(loggedIn)) return r.error("B2", "操作员未登录");
                loggedIn = null; return r.ok();
            case "A005": return pin.equals(t.get("902")) ? r.ok() : r.error("55", "密码错误");
            case "F007": clearEmv(t.get("414"), t.get("415")); return r.ok();
            case "4030": return emvData(r, "AID", t);
            case "4031": return emvData(r, "PK", t);
            case "4032": return emvData(r, "BL", t);
            case "F008": return featureCode(r, t.get("410"));
            case "F009": return voidInfo == null ? r.error("B3", "无撤销信息") : r.ok().put("416", voidInfo);
            case "F010": if (lastRrn == null) return r.error("B3", "无撤销信息");
                voidInfo = lastRrn + trades.get(lastRrn)[0]; return r.ok();
            case "F011": voidInfo = null; return r.ok();
            case "F012": return r.ok().put("418", String.format("%02X", uploadState));
            case "4023": uploadState &= ~1; return r.ok();
            case "4007": uploadState &= ~2; return r.ok();
            case "4009": uploadState &= ~4; return r.ok();
            case "4001": return json ? signOnResult(r, d8583, t) : signOn(r, t);
            case "F000": case "F001": return cardTrade(r, t, "余额查询", 0).put("004", String.format("%012d", balance));
            case "1001": return json ? hostResult(r, d8583) : t.containsKey("001")
                    ? sale(r, t, "消费") : hostSale(r, t);
            case "1015": return sale(r, t, "电子现金消费");
            case "1101": return reverseTrade(r, t, "消费撤销");
            case "1102": return reverseTrade(r, t, "退货");
            case "F002": return preAuth(r, t);
            case "F003": case "F004": case "F005": return preAuthFollow(r, t);
            case "1002": return json ? qrOrderResult(r, d8583) : hostRequest(r, t, Iso8583.QR_ORDER, null);
            case "1003": return json ? hostResult(r, d8583) : hostRequest(r, t, Iso8583.QR_SCANNED, t.get("014"));
            case "1004": return json ? qrQueryResult(r, d8583) : hostRequest(r, t, Iso8583.QR_QUERY, t.get("015"));
            case "1006": return r.ok().put("999", firmwareVersion);
            case "1007": return json ? reversalResult(r, d8583) : reversal(r);
            default: return r.error("E3", "不支持的命令" + r.command);
        }
    }

    // ---------------------------------------------------------------- device

    private Reply apdu(Reply r, String apdu) {
        if (!iccPowered) {
            return r.error("C6", "IC卡未上电");
        }
        // SELECT answers with the card's FCI status, anything else is not supported by the card
        return r.ok().put("421", apdu.startsWith("00A404") ? "9000" : "6D00");
    }

    private Reply display(Reply r, String data) {
        int length = Integer.parseInt(data.substring(8, 12), 16);
        String text = data.substring(12);
        if (text.getBytes(GBK).length != length) {
            return r.error("C7", "显示长度错误");
        }
        displayed = text;
        return r.ok();
    }

    private Reply stored(Reply r, Map<String, String> map, String index) {
        return map.containsKey(index) ? r.ok().put("444", map.get(index)) : r.error("C8", "无数据" + index);
    }

    private void factoryReset() {
        keys.clear();
        deviceData.clear();
        prompts.clear();
        emv.clear();
        dol.clear();
        offlineRecords.clear();
        operators.clear();
        operators.put("01", "0000");
        loggedIn = signedOnDate = voidInfo = phoneType = null;
        bound = false;
        uploadState = 0;
    }

    private Reply login(Reply r, String operator) {
        loggedIn = operator;
        return r.ok();
    }

    private String version(String type) {
        int count = 0;
        for (Map.Entry<String, List<String>> e : emv.entrySet()) {
            if (e.getKey().startsWith(type)) {
                count += e.getValue().size();
            }
        }
        return String.format("%04d", count);
    }

    private void clearEmv(String paraType, String dataType) {
        String type = dataType.equals("0") ? "AID" : dataType.equals("1") ? "PK" : "BL";
        emv.remove(type + paraType);
    }

    private Reply emvData(Reply r, String type, Map<String, String> t) {
        String key = type + t.get("414");
        StringBuilder chunk = emvChunk.computeIfAbsent(key, k -> new StringBuilder());
        chunk.append(t.get("416"));
        if ("01".equals(t.get("409"))) {
            emv.computeIfAbsent(key, k -> new ArrayList<>()).add(chunk.toString());
            emvChunk.remove(key);
        }
        return r.ok();
    }

    /** Number of stored entries, by kind (AID, PK, BL) and parameter type (0 contact, 1 contactless). */
    public synchronized int emvCount(String kind) {
        List<String> list = emv.get(kind);
        return list == null ? 0 : list.size();
    }

    private Reply featureCode(Reply r, String events) throws Exception {
        if (lastRrn == null) {
            return r.error("B4", "无交易");
        }
        uploadState |= 4;
        return r.ok().put("410", hex(md5(lastRrn + (events == null ? "" : events))).substring(0, 8));
    }

    // ---------------------------------------------------------------- EMV

    private Reply startEmv(Reply r, Map<String, String> t) throws Exception {
        if (cardType != '4') {
            return r.error("C1", "无IC卡");
        }
        emvAmount = Long.parseLong(t.get("004"));
        boolean online = "01".equals(t.get("426"));
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        for (String field : new String[]{t.get("004"), t.get("012"), online ? "1" : "0", pan}) {
            lengthPrefixed(result, field.getBytes());
        }
        byte[] body = result.toByteArray();
        ByteArrayOutputStream tag = new ByteArrayOutputStream();
        lengthPrefixed(tag, body);
        // A real chip card computes its cryptogram with its own key. Here tag 9F26 is the first
        // eight bytes of an MD5 over the PAN and amount text, so the same card and amount always
        // give the same value.
        return r.ok().put("205", tag.toByteArray()).put("202", String.valueOf(cardType))
                .put("208", track2()).put("204", "9F2608" + hex(md5(pan + emvAmount)).substring(0, 16))
                .put("224", expiry).put("225", "001").put("226", serviceCode).put("223", holder)
                .put("227", "DEBIT");
    }

    private Reply continueEmv(Reply r) {
        if (emvAmount < 0) {
            return r.error("C9", "交易未开始");
        }
        // A real EMV kernel weighs card and terminal risk data. Here only the amount against
        // offlineLimit decides. With the default limit of 10000, 20000 gives option 2 and CID 80
        // (online), while 5000 gives option 0 and CID 40 (offline approval).
        String option = emvAmount > offlineLimit ? "2" : "0";
        return r.ok().put("206", option).put("204", "9F2701" + (option.equals("2") ? "80" : "40"));
    }

    private Reply completeEmv(Reply r, Map<String, String> t) {
        if (emvAmount < 0) {
            return r.error("C9", "交易未开始");
        }
        boolean approved = "00".equals(t.get("433"));
        if (approved) {
            balance -= emvAmount;
            uploadState |= 1;
        }
        emvAmount = -1;
        ByteArrayOutputStream dolOut = new ByteArrayOutputStream();
        dolOut.write(approved ? '1' : '0');
        lengthPrefixed(dolOut, ("9F2701" + (approved ? "40" : "00")).getBytes());
        return r.ok().put("207", dolOut.toByteArray());
    }

    private Reply rfTrade(Reply r, Map<String, String> t) {
        long amount = Long.parseLong(t.get("004"));
        if (amount > offlineLimit) {
            return r.ok().put("438", "02");
        }
        if (amount > balance) {
            return r.ok().put("438", "01");
        }
        if (offlineRecords.size() >= 255) {
            return r.ok().put("438", "03");
        }
        balance -= amount;
        uploadState |= 2;
        String flow = String.format("%06d", ++stan);
        offlineRecords.add(new String[]{hex(flow.getBytes()), t.get("004"), pan, t.get("012"), t.get("013")});
        return r.ok().put("438", "00");
    }

    private Reply readRecord(Reply r, String index) {
        int i = Integer.parseInt(index);
        if (i > offlineRecords.size()) {
            return r.error("D1", "记录不存在");
        }
        String[] rec = offlineRecords.get(i - 1);
        return r.ok().put("441", rec[0]).put("004", rec[1]).put("002", rec[2]).put("012", rec[3]).put("013", rec[4]);
    }

    private Reply deleteRecord(Reply r, String index) {
        int i = Integer.parseInt(index);
        if (i > offlineRecords.size()) {
            return r.error("D1", "记录不存在");
        }
        offlineRecords.remove(i - 1);
        return r.ok();
    }

    private String track2() {
        return pan + "=" + expiry + serviceCode + "0000000000";
    }

    private Reply track(Reply r, Map<String, String> t) throws Exception {
        r.ok().put("223", holder).put("224", expiry).put("226", serviceCode);
        if ("1".equals(t.get("219"))) {
            byte[] key = keys.get(Integer.parseInt(t.get("213"), 16));
            if (key == null) {
                return r.error("D2", "密钥不存在");
            }
            return r.put("218", hex(crypt(key, pad(track2().getBytes()), true)));
        }
        ByteArrayOutputStream tracks = new ByteArrayOutputStream();
        lengthPrefixed(tracks, ("B" + pan + "^" + holder + "^" + expiry + serviceCode + "000000").getBytes());
        lengthPrefixed(tracks, track2().getBytes());
        lengthPrefixed(tracks, new byte[0]);
        return r.put("208", tracks.toByteArray());
    }

    // ---------------------------------------------------------------- keys

    private Reply loadKey(Reply r, byte[] d) throws Exception {
        int i = 0;
        i++; // key type
        byte[] key = new byte[d[i++]];
        System.arraycopy(d, i, key, 0, key.length);
        i += key.length;
        int index = d[i++] & 0xFF;
        byte[] master = keys.get(d[i++] & 0xFF);
        byte[] check = new byte[d[i++]];
        System.arraycopy(d, i, check, 0, check.length);
        if (master != null) {
            key = crypt(master, key, false);
        }
        byte[] kcv = crypt(key, new byte[8], true);
        for (int k = 0; k < check.length; k++) {
            if (check[k] != kcv[k]) {
                return r.error("D3", "校验值错误");
            }
        }
        keys.put(index, key);
        return r.ok();
    }

    private Reply keyInfo(Reply r, Map<String, String> t) throws Exception {
        byte[] key = keys.get(Integer.parseInt(t.get("213")));
        if (key == null) {
            return r.error("D2", "密钥不存在");
        }
        return r.ok().put("419", hex(crypt(key, new byte[8], true)).substring(0, 8));
    }

    private Reply pinBlock(Reply r, String index) throws Exception {
        byte[] key = keys.get(Integer.parseInt(index, 16));
        if (key == null) {
            return r.error("D2", "密钥不存在");
        }
        byte[] block = bytes(String.format("%02d", pin.length()) + (pin + "FFFFFFFFFFFFFF").substring(0, 14));
        byte[] panBlock = bytes("0000" + pan.substring(pan.length() - 13, pan.length() - 1));
        for (int i = 0; i < 8; i++) {
            block[i] ^= panBlock[i];
        }
        return r.ok().put("210", hex(crypt(key, block, true)));
    }

    private Reply mac(Reply r, Map<String, String> t) throws Exception {
        byte[] key = keys.get(Integer.parseInt(t.get("213"), 16));
        if (key == null) {
            return r.error("D2", "密钥不存在");
        }
        Cipher cipher = Cipher.getInstance(key.length == 8 ? "DES/CBC/NoPadding" : "DESede/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, secret(key), new IvParameterSpec(new byte[8]));
        byte[] all = cipher.doFinal(pad(bytes(t.get("211"))));
        byte[] mac = new byte[8];
        System.arraycopy(all, all.length - 8, mac, 0, 8);
        return r.ok().put("211", hex(mac));
    }

    private Reply des(Reply r, Map<String, String> t) throws Exception {
        byte[] key = keys.get(Integer.parseInt(t.get("213"), 16));
        byte[] data = bytes(t.get("212"));
        if (key == null) {
            return r.error("D2", "密钥不存在");
        }
        if (data.length == 0 || data.length % 8 != 0) {
            return r.error("D4", "数据长度错误");
        }
        return r.ok().put("212", hex(crypt(key, data, "01".equals(t.get("214")))));
    }

    private static byte[] pad(byte[] data) {
        byte[] padded = new byte[(data.length + 7) / 8 * 8];
        System.arraycopy(data, 0, padded, 0, data.length);
        return padded;
    }

    private static SecretKeySpec secret(byte[] key) {
        if (key.length == 8) {
            return new SecretKeySpec(key, "DES");
        }
        byte[] k3 = new byte[24];
        System.arraycopy(key, 0, k3, 0, 16);
        System.arraycopy(key, 0, k3, 16, 8);
        return new SecretKeySpec(k3, "DESede");
    }

    /** ECB DES for an 8-byte key, 3DES (K1K2K1) for a 16-byte one. */
    static byte[] crypt(byte[] key, byte[] data, boolean encrypt) throws Exception {
        Cipher cipher = Cipher.getInstance(key.length == 8 ? "DES/ECB/NoPadding" : "DESede/ECB/NoPadding");
        cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, secret(key));
        return cipher.doFinal(data);
    }

    // ---------------------------------------------------------------- card trades of the SDK

    private Reply cardTrade(Reply r, Map<String, String> t, String name, long amount) {
        String date = t.containsKey("012") ? t.get("012").substring(2) : "";
        return r.ok().put("002", pan).put("012", date).put("013", t.containsKey("013") ? t.get("013") : "")
                .put("041", terminalId).put("042", merchantId).put("908", name)
                .put("004", String.format("%012d", amount));
    }

    private String newRrn(long amount, long state) {
        lastRrn = String.format("%012d", ++rrn);
        trades.put(lastRrn, new long[]{amount, state});
        return lastRrn;
    }

    private Reply sale(Reply r, Map<String, String> t, String name) {
        long amount = Long.parseLong(t.get("004"));
        if (amount > balance) {
            return r.error("51", "余额不足");
        }
        balance -= amount;
        uploadState |= 1;
        return cardTrade(r, t, name, amount).put("037", newRrn(amount, 0));
    }

    private Reply reverseTrade(Reply r, Map<String, String> t, String name) {
        long[] trade = trades.get(t.get("037"));
        if (trade == null || trade[1] != 0) {
            return r.error("25", "原交易不存在");
        }
        trade[1] = 1;
        balance += trade[0];
        return cardTrade(r, t, name, trade[0]).put("037", newRrn(trade[0], 1));
    }

    private Reply preAuth(Reply r, Map<String, String> t) {
        long amount = Long.parseLong(t.get("004"));
        if (amount > balance) {
            return r.error("51", "余额不足");
        }
        balance -= amount;
        String code = String.format("%06d", preAuths.size() + 1);
        preAuths.put(code, new long[]{amount, 0});
        return cardTrade(r, t, "预授权", amount).put("038", code).put("037", newRrn(amount, 1));
    }

    /** F003 completes a held pre-auth, F004 voids a completion, F005 voids a held pre-auth. */
    private Reply preAuthFollow(Reply r, Map<String, String> t) {
        long[] auth = preAuths.get(t.get("038"));
        int need = r.command.equals("F004") ? 1 : 0;
        if (auth == null || auth[1] != need) {
            return r.error("25", "原交易不存在");
        }
        long amount = t.containsKey("004") ? Long.parseLong(t.get("004")) : auth[0];
        if (r.command.equals("F003")) {
            if (amount > auth[0]) {
                return r.error("61", "超出预授权金额");
            }
            balance += auth[0] - amount;
            auth[0] = amount;
            auth[1] = 1;
        } else {
            balance += auth[0];
            auth[1] = 2;
        }
        String name = r.command.equals("F003") ? "预授权完成" : r.command.equals("F004") ? "预授权完成撤销" : "预授权撤销";
        return cardTrade(r, t, name, amount).put("038", t.get("038")).put("037", newRrn(amount, 1));
    }

    // ---------------------------------------------------------------- host trades (JSON commands)

    private IsoMessage request(int type, String processing, String amount) {
        IsoMessage m = Iso8583.message(type);
        if (processing != null) {
            Iso8583.set(m, 3, processing);
        }
        if (amount != null) {
            Iso8583.set(m, 4, amount);
        }
        Iso8583.set(m, 11, String.format("%06d", ++stan));
        String now = new java.text.SimpleDateFormat("MMddHHmmss").format(new java.util.Date());
        Iso8583.set(m, 12, now.substring(4));
        Iso8583.set(m, 13, now.substring(0, 4));
        Iso8583.set(m, 41, terminalId);
        Iso8583.set(m, 42, merchantId);
        return m;
    }

    private static String amount(String text) {
        if (text == null || !text.matches("\\d{1,12}")) {
            throw new IllegalArgumentException("金额格式错误");
        }
        return String.format("%012d", Long.parseLong(text));
    }

    private Reply signOn(Reply r, Map<String, String> t) {
        String date = t.containsKey("012") ? t.get("012") : new java.text.SimpleDateFormat("yyyyMMdd").format(new java.util.Date());
        if (date.equals(signedOnDate)) {
            return r.ok().put("505", "00");
        }
        pendingSignOn = date;
        return r.ok().put("505", "01").data(Iso8583.pack(request(0x800, null, null)));
    }

    private IsoMessage hostAnswer(byte[] d8583, int type) throws Exception {
        IsoMessage m = Iso8583.unpack(d8583);
        if (m.getType() != type || !terminalId.equals(Iso8583.get(m, 41))) {
            throw new IllegalArgumentException("主机应答不符");
        }
        return m;
    }

    private Reply signOnResult(Reply r, byte[] d8583, Map<String, String> t) throws Exception {
        IsoMessage m = hostAnswer(d8583, 0x810);
        if (!"00".equals(Iso8583.get(m, 39))) {
            return r.error(Iso8583.get(m, 39), "签到被拒绝");
        }
        signedOnDate = pendingSignOn;
        return r.ok();
    }

    private Reply hostSale(Reply r, Map<String, String> t) {
        IsoMessage m = request(0x200, Iso8583.SALE, amount(t.get("004")));
        Iso8583.set(m, 2, pan);
        lastSale = new String[]{Iso8583.get(m, 11), Iso8583.get(m, 4), Iso8583.get(m, 13)};
        pendingSale = null;
        return r.ok().put("002", pan).data(Iso8583.pack(m));
    }

    private Reply hostRequest(Reply r, Map<String, String> t, String processing, String extra) {
        IsoMessage m = request(0x200, processing, processing.equals(Iso8583.QR_QUERY) ? null : amount(t.get("004")));
        if (processing.equals(Iso8583.QR_QUERY)) {
            if (extra == null || extra.isEmpty()) {
                throw new IllegalArgumentException("缺少订单号");
            }
            Iso8583.set(m, 37, extra);
        } else if (extra != null) {
            Iso8583.set(m, 62, extra);
        }
        return r.ok().data(Iso8583.pack(m));
    }

    private Reply hostResult(Reply r, byte[] d8583) throws Exception {
        IsoMessage m = hostAnswer(d8583, 0x210);
        String code = Iso8583.get(m, 39);
        if (!"00".equals(code)) {
            return r.error(code, "交易被拒绝:" + code);
        }
        if (Iso8583.SALE.equals(Iso8583.get(m, 3))) {
            pendingSale = lastSale;
            lastRrn = Iso8583.get(m, 37);
            trades.put(lastRrn, new long[]{Long.parseLong(Iso8583.get(m, 4)), 0});
        }
        return r.ok().put("037", Iso8583.get(m, 37)).put("004", Iso8583.get(m, 4));
    }

    private Reply qrOrderResult(Reply r, byte[] d8583) throws Exception {
        IsoMessage m = hostAnswer(d8583, 0x210);
        String code = Iso8583.get(m, 39);
        if (!"00".equals(code)) {
            return r.error(code, "生成二维码失败:" + code);
        }
        return r.ok().put("014", Iso8583.get(m, 62)).put("015", Iso8583.get(m, 37));
    }

    private Reply qrQueryResult(Reply r, byte[] d8583) throws Exception {
        IsoMessage m = hostAnswer(d8583, 0x210);
        String code = Iso8583.get(m, 39);
        if ("00".equals(code)) {
            return r.ok().put("999", "DealOk").put("015", Iso8583.get(m, 37));
        }
        if ("09".equals(code)) {
            return r.ok().put("999", "Waiting").put("015", Iso8583.get(m, 37));
        }
        return r.error(code, "订单查询失败:" + code);
    }

    private Reply reversal(Reply r) {
        if (pendingSale == null) {
            return r.error("25", "无可冲正交易");
        }
        IsoMessage m = request(0x400, Iso8583.SALE, pendingSale[1]);
        Iso8583.set(m, 2, pan);
        Iso8583.set(m, 61, pendingSale[0] + pendingSale[2]);
        return r.ok().data(Iso8583.pack(m));
    }

    private Reply reversalResult(Reply r, byte[] d8583) throws Exception {
        IsoMessage m = hostAnswer(d8583, 0x410);
        String code = Iso8583.get(m, 39);
        if (!"00".equals(code)) {
            return r.error(code, "冲正被拒绝:" + code);
        }
        pendingSale = null;
        return r.ok();
    }

    // ---------------------------------------------------------------- files

    private Reply filePacket(Reply r, byte[] f, int headEnd) {
        if (headEnd - 1 < 18 || f[11] != '8' || f[12] != '8' || f[13] != '8' || f[headEnd - 1] != FS) {
            return r.error("F1", "文件包格式错误");
        }
        int current = ((f[14] & 0xFF) << 8) | (f[15] & 0xFF);
        int total = ((f[16] & 0xFF) << 8) | (f[17] & 0xFF);
        if (current == 1) {
            file = new ByteArrayOutputStream();
            filePackets = 0;
        }
        if (file == null || current > filePackets + 1 || current > total) {
            return r.error("F2", "文件包序号错误:" + current);
        }
        if (current == filePackets + 1) { // a resent packet is taken once
            file.write(f, 18, headEnd - 1 - 18);
            filePackets = current;
        }
        if (current == total) {
            byte[] content = file.toByteArray();
            files.put(r.command, content);
            if (r.command.equals("1005")) {
                int end = 0;
                while (end < content.length && content[end] >= 0x20 && content[end] < 0x7f) {
                    end++;
                }
                if (end > 0 && end < content.length && content[end] == '\n') {
                    firmwareVersion = new String(content, 0, end);
                }
            }
            file = null;
        }
        return r.ok();
    }

    // ---------------------------------------------------------------- helpers

    private static void lengthPrefixed(ByteArrayOutputStream out, byte[] data) {
        out.write(data.length >> 8);
        out.write(data.length);
        out.write(data, 0, data.length);
    }

    private static byte[] md5(String text) throws Exception {
        return MessageDigest.getInstance("MD5").digest(text.getBytes());
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    static byte[] bytes(String hex) {
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return data;
    }

    /** One reply frame: status tag 039 first, then the reply tags and optional 8583 data. */
    private static class Reply {
        final byte path;
        final String command;
        final LinkedHashMap<String, byte[]> tags = new LinkedHashMap<>();
        byte[] d8583 = new byte[0];

        Reply(byte path, String command) {
            this.path = path;
            this.command = command;
        }

        Reply ok() {
            tags.put("039", "00".getBytes());
            return this;
        }

        Reply error(String code, String message) {
            tags.clear();
            d8583 = new byte[0];
            tags.put("039", code.getBytes());
            tags.put("999", message.getBytes(GBK));
            return this;
        }

        Reply put(String tag, String value) {
            return put(tag, value.getBytes(GBK));
        }

        Reply put(String tag, byte[] value) {
            tags.put(tag, value);
            return this;
        }

        Reply data(byte[] d8583) {
            this.d8583 = d8583;
            return this;
        }

        byte[] frame() {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(STX);
            b.write(0);
            b.write(0);
            b.write(0);
            b.write(0);
            b.write(path);
            b.write(command.getBytes(), 0, 4);
            b.write(FS);
            for (Map.Entry<String, byte[]> e : tags.entrySet()) {
                b.write(e.getKey().getBytes(), 0, 3);
                b.write(e.getValue(), 0, e.getValue().length);
                b.write(FS);
            }
            int headEnd = b.size();
            b.write(d8583, 0, d8583.length);
            b.write(ETX);
            byte[] f = b.toByteArray();
            int total = headEnd - 3 + d8583.length;
            f[1] = (byte) (total >> 8);
            f[2] = (byte) total;
            f[3] = (byte) ((headEnd - 5) >> 8);
            f[4] = (byte) (headEnd - 5);
            byte lrc = 0;
            for (int i = 1; i < f.length; i++) {
                lrc ^= f[i];
            }
            byte[] out = new byte[f.length + 1];
            System.arraycopy(f, 0, out, 0, f.length);
            out[f.length] = lrc;
            return out;
        }
    }
}
