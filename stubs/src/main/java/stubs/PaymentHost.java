package stubs;

import com.solab.iso8583.IsoMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the payment host that HttpRequestJsIfc talks to: a plain TCP server on loopback
 * reading the ISO 8583 packages of {@link Iso8583}. It signs terminals on, approves card sales of
 * signed-on terminals and undoes them on reversal, creates QR orders (order id and code) and
 * reports whether an order was paid, and approves scanned customer codes, answering those first
 * with "request in progress" and then with the result. A customer pays an order with
 * {@link #payOrder}. Start it with {@link #start}; the system properties vi218.payhost and
 * vi218.payport point HttpRequestJsIfc at it.
 */
public class PaymentHost implements Runnable {
    private final ServerSocket server;
    private final Set<String> signedOn = new HashSet<>();
    /** terminal + trace number -> amount of an approved sale. */
    private final Map<String, String> sales = new HashMap<>();
    /** order id -> {amount, code, paid flag}. */
    private final Map<String, String[]> orders = new HashMap<>();
    private final Set<String> scannedCodes = new HashSet<>();
    private int reference;
    private Thread thread;

    private PaymentHost() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    }

    /** Starts a host on a free loopback port and points HttpRequestJsIfc at it. */
    public static PaymentHost start() throws IOException {
        PaymentHost host = new PaymentHost();
        host.thread = new Thread(host, "payment-host");
        host.thread.setDaemon(true);
        host.thread.start();
        System.setProperty("vi218.payhost", "127.0.0.1");
        System.setProperty("vi218.payport", String.valueOf(host.server.getLocalPort()));
        return host;
    }

    /** Closes the server and returns once its thread, and so its last accept, has ended. */
    public void stop() throws IOException, InterruptedException {
        server.close();
        thread.join();
    }

    /** The customer's wallet pays the order shown by this QR code; false when there is none. */
    public synchronized boolean payOrder(String qrCode) {
        for (String[] order : orders.values()) {
            if (order[1].equals(qrCode) && order[2] == null) {
                order[2] = "paid";
                return true;
            }
        }
        return false;
    }

    public synchronized boolean hasSale(String terminal, String trace) {
        return sales.containsKey(terminal + trace);
    }

    @Override
    public void run() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                int length = in.readUnsignedShort();
                byte[] data = new byte[length + 2];
                data[0] = (byte) (length >> 8);
                data[1] = (byte) length;
                in.readFully(data, 2, length);
                OutputStream out = socket.getOutputStream();
                for (IsoMessage reply : answer(Iso8583.unpack(data))) {
                    out.write(Iso8583.pack(reply));
                }
                out.flush();
            } catch (Exception e) {
                if (!server.isClosed()) {
                    e.printStackTrace();
                }
            }
        }
    }

    private synchronized IsoMessage[] answer(IsoMessage request) {
        IsoMessage reply = Iso8583.message(request.getType() + 0x10);
        reply.copyFieldsFrom(request, 2, 3, 4, 11, 12, 13, 37, 41, 42, 62);
        String terminal = Iso8583.get(request, 41);
        String processing = Iso8583.get(request, 3);
        String code;
        if (request.getType() == 0x800) {
            signedOn.add(terminal);
            code = "00";
        } else if (!signedOn.contains(terminal)) {
            code = "58"; // not permitted to the terminal
        } else if (request.getType() == 0x400) {
            code = sales.remove(terminal + Iso8583.get(request, 61).substring(0, 6)) != null ? "00" : "25";
        } else if (Iso8583.SALE.equals(processing)) {
            code = "00";
            sales.put(terminal + Iso8583.get(request, 11), Iso8583.get(request, 4));
            Iso8583.set(reply, 37, String.format("%012d", ++reference));
            Iso8583.set(reply, 38, String.format("%06d", reference));
        } else if (Iso8583.QR_ORDER.equals(processing)) {
            String order = String.format("%012d", ++reference);
            String qr = "https://qr.pay.example/" + order;
            orders.put(order, new String[]{Iso8583.get(request, 4), qr, null});
            Iso8583.set(reply, 37, order);
            Iso8583.set(reply, 62, qr);
            code = "00";
        } else if (Iso8583.QR_QUERY.equals(processing)) {
            String[] order = orders.get(Iso8583.get(request, 37));
            code = order == null ? "25" : order[2] == null ? "09" : "00";
        } else if (Iso8583.QR_SCANNED.equals(processing)) {
            String customer = Iso8583.get(request, 62);
            code = customer == null || !customer.matches("\\d{16,20}") ? "14"
                    : scannedCodes.add(customer) ? "00" : "94"; // a code pays once
            Iso8583.set(reply, 37, String.format("%012d", ++reference));
            IsoMessage accepted = Iso8583.message(reply.getType());
            accepted.copyFieldsFrom(reply, 3, 4, 11, 41, 42);
            Iso8583.set(accepted, 39, "09");
            Iso8583.set(reply, 39, code);
            return new IsoMessage[]{accepted, reply};
        } else {
            code = "12";
        }
        Iso8583.set(reply, 39, code);
        return new IsoMessage[]{reply};
    }
}
