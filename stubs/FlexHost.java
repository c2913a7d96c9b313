// Stand-in for a host of the network that FlexService talks to (the real hosts can't be had here).
// Plain Java, JDK only: java stubs/FlexHost.java [port] [block ms] [ver_code ver_name ver_desc ver_link]
// It keeps the chain in memory, closes a block every interval (empty ones too) and answers the
// commands that FlexService sends, on 127.0.0.1, one thread per connection. Port 0 takes a free
// port; the first line printed names the port.
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.spec.X509EncodedKeySpec;
import java.util.*;
import java.util.zip.Deflater;

public class FlexHost {
    static final byte CLIENT_REQ_PUBLIC = (byte) 0xc8, CLIENT_PUBLIC = (byte) 0xc7, CLIENT_APP_INFO = (byte) 0xc6,
            CLIENT_REQ_BLOCKS = (byte) 0xc5, CLIENT_RECORDS = (byte) 0xc1, CLIENT_ACCOUNT = (byte) 0xc0,
            HOST_INFO = (byte) 0xa0, HOST_BLOCKS = (byte) 0xa1, ACK_RECORD_SUCCESS = (byte) 0xe0,
            ACK_RECORD_ERROR = (byte) 0xe1, ACK_RECORD_EXIST = (byte) 0xe3, ACK_BLOCK_NOT_EXIST = (byte) 0xe4,
            TX_TRANSACTION = 1, TX_IN = 3, TX_OUT = 4;
    static final long ONE_DOLLAR = 1000_000_000L;

    static class Block { int floor; long time; byte[] previous, body, hash; }
    static class Output { byte[] recipient; long value; }

    static final Object lock = new Object();
    static final Map<String, byte[]> keys = new HashMap<>();          // address hex -> encoded key
    static final List<Block> blocks = new ArrayList<>();              // floor 2 first
    static final Map<String, Output> outputs = new HashMap<>();       // txid hex -> output in a block
    static final Set<String> spent = new HashSet<>();                 // txids spent, in a block or waiting
    static final Set<String> transactions = new HashSet<>();          // txhash hex, in a block or waiting
    static final List<byte[]> waiting = new ArrayList<>();
    static String appInfo;

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        long interval = args.length > 1 ? Long.parseLong(args[1]) : 2000;
        Properties info = new Properties();
        String[] names = {"ver_code", "ver_name", "ver_desc", "ver_link"};
        for (int i = 0; i < names.length; i++) info.setProperty(names[i], args.length > i + 2 ? args[i + 2] : i == 0 ? "0" : "");
        StringWriter text = new StringWriter();
        info.store(text, null);
        appInfo = text.toString();

        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("listening on 127.0.0.1:" + server.getLocalPort());
        System.out.flush();
        Thread closer = new Thread(() -> {
            while (true) {
                closeBlock();
                try { Thread.sleep(interval); } catch (InterruptedException e) { return; }
            }
        });
        closer.setDaemon(true);
        closer.start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void serve(Socket socket) {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            byte[] head = new byte[16];
            while (true) {
                try { in.readFully(head); } catch (EOFException e) { return; }
                int len = ByteBuffer.wrap(head, 8, 4).getInt();
                if (head[0] != (byte) 0xdd || head[1] != (byte) 0xbb || head[2] != 1 || head[15] != crc8(head, 15)
                        || len < 0 || len > 64 * 1024 * 1024) return;
                byte[] payload = new byte[len];
                in.readFully(payload);
                if (crc16(payload) != (((head[12] & 0xff) << 8) | (head[13] & 0xff))) return;
                byte[][] answer = answer(head[3], payload);
                System.out.printf("%02x -> %02x (%d bytes)%n", head[3], answer[0][0], answer[1].length);
                out.write(frame(answer[0][0], answer[1]));
                out.flush();
            }
        } catch (IOException e) {
            System.out.println("connection closed: " + e);
        }
    }

    static byte[][] answer(byte cmd, byte[] payload) {
        synchronized (lock) {
            switch (cmd) {
                case CLIENT_ACCOUNT: {
                    String address = hex(sha256(payload));
                    if (keys.putIfAbsent(address, payload) == null) waiting.add(0, grant(sha256(payload)));
                    Block top = blocks.get(blocks.size() - 1);
                    return of(HOST_INFO, ByteBuffer.allocate(12).putInt(top.floor).putLong(top.time).array());
                }
                case CLIENT_APP_INFO:
                    return of(CLIENT_APP_INFO, appInfo.getBytes(StandardCharsets.UTF_8));
                case CLIENT_REQ_BLOCKS: {
                    int floor = payload.length == 4 ? ByteBuffer.wrap(payload).getInt() : -1;
                    if (floor < 2 || floor - 2 >= blocks.size()) return of(ACK_BLOCK_NOT_EXIST, new byte[0]);
                    Block b = blocks.get(floor - 2);
                    ByteArrayOutputStream o = new ByteArrayOutputStream();
                    o.writeBytes(ByteBuffer.allocate(12).putInt(b.floor).putLong(b.time).array());
                    o.writeBytes(b.previous);
                    o.writeBytes(deflate(b.body));
                    return of(HOST_BLOCKS, o.toByteArray());
                }
                case CLIENT_REQ_PUBLIC: {
                    byte[] key = keys.get(hex(payload));
                    return of(CLIENT_PUBLIC, key == null ? new byte[0] : key);
                }
                case CLIENT_RECORDS:
                    return of(record(payload), new byte[0]);
                default:
                    return of(ACK_RECORD_ERROR, new byte[0]);
            }
        }
    }

    /** Checks one transaction and lets it wait for the next block. */
    static byte record(byte[] tx) {
        if (tx.length < 5 || tx[0] != TX_TRANSACTION || ByteBuffer.wrap(tx, 1, 4).getInt() != tx.length - 5)
            return ACK_RECORD_ERROR;
        String txhash = hex(sha256(tx));
        if (transactions.contains(txhash)) return ACK_RECORD_EXIST;
        long in = 0, out = 0;
        Set<String> inputs = new HashSet<>();
        for (byte[] item : items(tx)) {
            if (item == null) return ACK_RECORD_ERROR;
            ByteBuffer b = ByteBuffer.wrap(item);
            if (item[0] == TX_IN) {
                if (item.length < 45) return ACK_RECORD_ERROR;
                byte[] txid = Arrays.copyOfRange(item, 5, 41);
                int sigLen = b.getInt(41);
                if (sigLen < 0 || sigLen > item.length - 45) return ACK_RECORD_ERROR;
                Output spend = outputs.get(hex(txid));
                if (spend == null || spent.contains(hex(txid)) || !inputs.add(hex(txid))) return ACK_RECORD_ERROR;
                if (!verify(keys.get(hex(spend.recipient)), txid, Arrays.copyOfRange(item, 45, 45 + sigLen)))
                    return ACK_RECORD_ERROR;
                in += spend.value;
            } else if (item[0] == TX_OUT) {
                if (item.length < 90) return ACK_RECORD_ERROR;
                long value = b.getLong(69);
                if (value < 0) return ACK_RECORD_ERROR;
                out += value;
            }
        }
        if (inputs.isEmpty() || out > in) return ACK_RECORD_ERROR;
        spent.addAll(inputs);
        transactions.add(txhash);
        waiting.add(tx);
        return ACK_RECORD_SUCCESS;
    }

    static void closeBlock() {
        synchronized (lock) {
            Block b = new Block();
            b.floor = blocks.size() + 2;
            b.time = System.currentTimeMillis();
            b.previous = blocks.isEmpty() ? new byte[32] : blocks.get(blocks.size() - 1).hash;
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (byte[] tx : waiting) {
                body.writeBytes(tx);
                byte[] txhash = sha256(tx);
                transactions.add(hex(txhash));
                int index = 0;
                for (byte[] item : items(tx)) {
                    if (item[0] != TX_OUT) continue;
                    Output o = new Output();
                    o.recipient = Arrays.copyOfRange(item, 5, 37);
                    o.value = ByteBuffer.wrap(item).getLong(69);
                    outputs.put(hex(txhash) + hex(ByteBuffer.allocate(4).putInt(index++).array()), o);
                }
            }
            waiting.clear();
            b.body = body.toByteArray();
            b.hash = sha256(concat(b.previous, ByteBuffer.allocate(12).putInt(b.floor).putLong(b.time).array(), b.body));
            blocks.add(b);
        }
    }

    /** The grant for a new key: one output of 100 dollars from the address to itself. */
    static byte[] grant(byte[] address) {
        byte[] text = "grant".getBytes(StandardCharsets.UTF_8);
        ByteBuffer out = ByteBuffer.allocate(94 + text.length);
        out.put(TX_OUT).putInt(89 + text.length).put(address).put(address).putLong(100 * ONE_DOLLAR)
                .putLong(System.currentTimeMillis()).put((byte) 0).putInt(0).putInt(text.length).put(text);
        return ByteBuffer.allocate(5 + out.capacity()).put(TX_TRANSACTION).putInt(out.capacity()).put(out.array()).array();
    }

    /** The items of a transaction; a null entry where one runs past the end. */
    static List<byte[]> items(byte[] tx) {
        List<byte[]> list = new ArrayList<>();
        int at = 5;
        while (at + 5 <= tx.length) {
            int len = ByteBuffer.wrap(tx, at + 1, 4).getInt();
            if (len < 0 || len > tx.length - at - 5) { list.add(null); break; }
            list.add(Arrays.copyOfRange(tx, at, at + 5 + len));
            at += 5 + len;
        }
        return list;
    }

    static boolean verify(byte[] key, byte[] data, byte[] signature) {
        if (key == null) return false;
        try {
            Signature s = Signature.getInstance("SHA256withRSA");
            s.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key)));
            s.update(data);
            return s.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    static byte[][] of(byte cmd, byte[] payload) { return new byte[][]{{cmd}, payload}; }

    static byte[] frame(byte cmd, byte[] payload) {
        byte[] head = new byte[16];
        head[0] = (byte) 0xdd;
        head[1] = (byte) 0xbb;
        head[2] = 1;
        head[3] = cmd;
        ByteBuffer.wrap(head, 8, 4).putInt(payload.length);
        int crc = crc16(payload);
        head[12] = (byte) (crc >> 8);
        head[13] = (byte) crc;
        head[15] = crc8(head, 15);
        return concat(head, payload);
    }

    static byte crc8(byte[] data, int end) {
        int crc = 0;
        for (int i = 0; i < end; i++) {
            crc ^= data[i] & 0xff;
            for (int j = 0; j < 8; j++) crc = ((crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1) & 0xff;
        }
        return (byte) crc;
    }

    static int crc16(byte[] data) {
        int crc = 0xFFFF;
        for (byte d : data) {
            crc ^= d & 0xff;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xA001 : crc >> 1;
        }
        return crc;
    }

    static byte[] deflate(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        while (!deflater.finished()) o.write(buffer, 0, deflater.deflate(buffer));
        return o.toByteArray();
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.writeBytes(p);
        return o.toByteArray();
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
