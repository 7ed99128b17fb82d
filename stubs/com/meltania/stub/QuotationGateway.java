/*
 * Stand-in for the quotation gateway, which can't be had here; it is not the real server. Written
 * from what MetalWebSocketClient sends and what ProtocolBufferDecoder reads, it listens on
 * 127.0.0.1 at the port given on its command line and:
 * - answers every binary frame (field 1 = type, field 2 = sequence number) with one frame carrying
 *   the same type and sequence number, so the client's handshake and heartbeat go on as they would;
 * - reads lines "CODE LAST ASK BID HIGH LOW" from standard input and pushes each, stamped with the
 *   moment it is sent, as one quotation frame to every session that has sent start-push (28).
 */
package com.meltania.stub;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class QuotationGateway extends WebSocketServer {

    private static final int START_PUSH = 28;

    /** Types of all frames received, in the order they came, over all sessions. */
    private final List<Integer> receivedTypes = new CopyOnWriteArrayList<>();

    private final Set<WebSocket> pushing = ConcurrentHashMap.newKeySet();

    public QuotationGateway(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        // Lets a new stand-in take the port of one just stopped.
        setReuseAddr(true);
    }

    public static void main(String[] args) throws IOException {
        QuotationGateway gateway = new QuotationGateway(Integer.parseInt(args[0]));
        gateway.start();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null;) {
            if (!line.isBlank()) {
                gateway.push(line);
            }
        }
    }

    public List<Integer> receivedTypes() {
        return receivedTypes;
    }

    /** Pushes one "CODE LAST ASK BID HIGH LOW" line to the sessions that have sent start-push. */
    public void push(String line) {
        byte[] frame = quotationFrame(line, System.currentTimeMillis());
        System.out.println("推送 " + line + " 到 " + pushing.size() + " 个连接");
        for (WebSocket conn : pushing) {
            conn.send(frame);
        }
    }

    /**
     * Top-level field 5 holding field 1, one Quotation: code (1), quote_time (3, fixed64 epoch
     * milliseconds), rt (7: last 1, packed ask_price 2 and bid_price 4), high (9) and low (10).
     */
    public static byte[] quotationFrame(String line, long quoteTimeMillis) {
        String[] f = line.trim().split("\\s+");
        ByteArrayOutputStream rt = new ByteArrayOutputStream();
        tag(rt, 1, 1);
        rt.writeBytes(price(f[1]));
        lengthDelimited(rt, 2, price(f[2]));
        lengthDelimited(rt, 4, price(f[3]));

        ByteArrayOutputStream quotation = new ByteArrayOutputStream();
        lengthDelimited(quotation, 1, f[0].getBytes(StandardCharsets.UTF_8));
        tag(quotation, 3, 1);
        quotation.writeBytes(littleEndian(quoteTimeMillis));
        lengthDelimited(quotation, 7, rt.toByteArray());
        tag(quotation, 9, 1);
        quotation.writeBytes(price(f[4]));
        tag(quotation, 10, 1);
        quotation.writeBytes(price(f[5]));

        ByteArrayOutputStream response = new ByteArrayOutputStream();
        lengthDelimited(response, 1, quotation.toByteArray());
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        lengthDelimited(frame, 5, response.toByteArray());
        return frame.toByteArray();
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        byte[] data = new byte[message.remaining()];
        message.get(data);
        // Reads the leading varint fields 1 (type, tag 8) and 2 (sequence number, tag 16).
        long[] values = new long[3];
        int i = 0;
        while (i < data.length && (data[i] == 8 || data[i] == 16)) {
            int field = data[i++] >> 3;
            long value = 0;
            for (int shift = 0; i < data.length; shift += 7) {
                byte b = data[i++];
                value |= (long) (b & 0x7F) << shift;
                if (b >= 0) {
                    break;
                }
            }
            values[field] = value;
        }
        int type = (int) values[1];
        if (type == START_PUSH) {
            pushing.add(conn);
        }
        receivedTypes.add(type);
        System.out.println("收到 type=" + type + " seq=" + values[2]);

        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        tag(reply, 1, 0);
        varint(reply, type);
        tag(reply, 2, 0);
        varint(reply, values[2]);
        conn.send(reply.toByteArray());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println("收到文本消息: " + message);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        System.out.println("连接打开: " + conn.getRemoteSocketAddress());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        pushing.remove(conn);
        System.out.println("连接关闭: code=" + code);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println("错误: " + ex);
    }

    @Override
    public void onStart() {
        System.out.println("行情网关替身已在 " + getAddress() + " 监听");
    }

    private static byte[] price(String text) {
        return littleEndian(Double.doubleToLongBits(Double.parseDouble(text)));
    }

    private static byte[] littleEndian(long bits) {
        return ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(bits).array();
    }

    private static void tag(ByteArrayOutputStream out, int field, int wireType) {
        varint(out, field << 3 | wireType);
    }

    private static void lengthDelimited(ByteArrayOutputStream out, int field, byte[] value) {
        tag(out, field, 2);
        varint(out, value.length);
        out.writeBytes(value);
    }

    private static void varint(ByteArrayOutputStream out, long value) {
        while ((value & ~0x7FL) != 0) {
            out.write((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        out.write((int) value);
    }
}
