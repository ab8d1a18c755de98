package stubs;

import com.solab.iso8583.IsoMessage;
import com.solab.iso8583.IsoType;
import com.solab.iso8583.MessageFactory;
import com.solab.iso8583.parse.FieldParseInfo;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in part: the ISO 8583 profile that the card reader stand-in and the payment host stand-in
 * exchange, written with the j8583 library. A package on the wire is a two-byte length (high byte
 * first), a five-byte TPDU and the ASCII message.
 *
 * Fields: 2 card number, 3 processing code, 4 amount in cents, 11 trace number, 12 time (HHmmss),
 * 13 date (MMdd), 37 reference number or QR order id, 38 authorization code, 39 response code,
 * 41 terminal id, 42 merchant id, 61 original trace number, 62 QR code.
 */
public final class Iso8583 {
    public static final String SALE = "000000";
    public static final String QR_ORDER = "400000";
    public static final String QR_SCANNED = "410000";
    public static final String QR_QUERY = "420000";

    private static final byte[] TPDU = {0x60, 0x00, 0x00, 0x00, 0x00};
    private static final int[][] FIELDS = {
            {2, -2}, {3, 6}, {4, 12}, {11, 6}, {12, 6}, {13, 4}, {37, 12}, {38, 6}, {39, 2},
            {41, 8}, {42, 15}, {61, -3}, {62, -3}};
    private static final MessageFactory<IsoMessage> FACTORY = new MessageFactory<>();

    static {
        Map<Integer, FieldParseInfo> guide = new HashMap<>();
        for (int[] f : FIELDS) {
            guide.put(f[0], FieldParseInfo.getInstance(type(f[1]), Math.max(f[1], 0), "UTF-8", false));
        }
        for (int type : new int[]{0x200, 0x210, 0x400, 0x410, 0x800, 0x810}) {
            FACTORY.setParseMap(type, guide);
        }
    }

    private Iso8583() {
    }

    private static IsoType type(int length) {
        return length == -2 ? IsoType.LLVAR : length == -3 ? IsoType.LLLVAR : IsoType.ALPHA;
    }

    public static IsoMessage message(int type) {
        IsoMessage m = new IsoMessage();
        m.setType(type);
        return m;
    }

    public static void set(IsoMessage m, int field, String value) {
        for (int[] f : FIELDS) {
            if (f[0] == field) {
                m.setValue(field, value, type(f[1]), Math.max(f[1], 0));
                return;
            }
        }
        throw new IllegalArgumentException("field " + field);
    }

    public static String get(IsoMessage m, int field) {
        return m.hasField(field) ? m.getObjectValue(field).toString().trim() : null;
    }

    /** Length, TPDU and message. */
    public static byte[] pack(IsoMessage m) {
        byte[] data = m.writeData();
        byte[] out = new byte[2 + TPDU.length + data.length];
        int length = TPDU.length + data.length;
        out[0] = (byte) (length >> 8);
        out[1] = (byte) length;
        System.arraycopy(TPDU, 0, out, 2, TPDU.length);
        System.arraycopy(data, 0, out, 2 + TPDU.length, data.length);
        return out;
    }

    /** Reads a package made by {@link #pack}; throws when it is not one. */
    public static IsoMessage unpack(byte[] data) throws Exception {
        int length = ((data[0] & 0xFF) << 8) | (data[1] & 0xFF);
        if (length != data.length - 2 || length <= TPDU.length) {
            throw new IllegalArgumentException("8583 length " + length + " of " + data.length);
        }
        byte[] body = new byte[length - TPDU.length];
        System.arraycopy(data, 2 + TPDU.length, body, 0, body.length);
        return FACTORY.parseMessage(body, 0);
    }
}
