/*
 * Gathers the app's shared static helpers and state: byte codes for the link protocol, a 16-byte
 * frame header guarded by CRC-16 and CRC-8, a Base58 text form carrying a version byte and
 * checksum, AES and RSA helpers, and display formatting. The account key is kept in preferences as
 * Base58 text of AES-CFB ciphertext keyed by the device's ANDROID_ID. The decrypted bytes hold an
 * 8-byte public exponent followed by a PKCS#8 private key. GetPrivateKey and GetPublicKey decode
 * that entry once and cache the keys in static fields, which DeleteAccount clears together with
 * the floor, time and balance values.
 */
package org.jalvaren.flex2;

import android.content.Context;
import android.content.pm.InstallSourceInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.util.Pair;

import com.google.common.primitives.Longs;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class Globe {

    private static final String TAG = "FlexGlobe";

    /**
     * The two magic bytes open every header built by MakeHeader, followed by VERSION_LINK.
     */
    public static final byte MAGIC_HIGH = (byte) 0xdd;
    public static final byte MAGIC_LOW = (byte) 0xbb;

    public static final byte VERSION_LINK = 1;

    /**
     * Command codes written into byte 3 of a header; GetCmdName turns the CLIENT_, HOST_ and ACK_
     * codes back into readable labels for logs.
     */
    public static final byte CLIENT_REQ_PUBLIC = (byte) 0xc8;
    public static final byte CLIENT_PUBLIC = (byte) 0xc7;
    public static final byte CLIENT_APP_INFO = (byte) 0xc6;
    public static final byte CLIENT_REQ_BLOCKS = (byte) 0xc5;  // 请求数据块
    public static final byte CLIENT_BLOCKS = (byte) 0xc4;  // 发送数据块
    public static final byte CLIENT_REQ_CACHED = (byte) 0xc3;  // 请求cache数据块
    public static final byte CLIENT_CACHED = (byte) 0xc2; // 发送缓存池
    public static final byte CLIENT_RECORDS = (byte) 0xc1; // 发送数据记录
    public static final byte CLIENT_ACCOUNT = (byte) 0xc0; // 发送账户信息

    /**
     * Empty by default; hostPort stays 0 until it is assigned.
     */
    public static String hostAddress = "";
    static int hostPort;

    public static final byte HOST_INFO = (byte) 0xa0;
    public static final byte HOST_BLOCKS = (byte) 0xa1;  // 发送数据块
    public static final byte HOST_REQ_BLOCKS = (byte) 0xa2;  // 请求数据块
    public static final byte HOST_RECORDS = (byte) 0xa3; // 发送数据记录

    // user type
    public static final byte USER_AUTH = (byte) 0x93;
    public static final byte USER_REQ_AUTH = (byte) 0x94;
    public static final byte USER_ACK_OK = (byte) 0x96;
    public static final byte USER_ACK_ERR = (byte) 0x97;
    public static final byte USER_REQ_PUBLIC_KEY = (byte) 0x9C;
    public static final byte USER_PUBLIC_NOT_EXIST = (byte) 0x9D;
    public static final byte USER_ADDRESS_AND_PUBLIC = (byte) 0x9E;
    public static final byte USER_WRONG_DATA_LENGTH = (byte) 0x9f;
    /**
     * Same value as HOST_INFO, so GetCmdName reports this byte as HOST_INFO.
     */
    public static final byte USER_APP_INFO = (byte) 0xA0;
    public static final byte USER_REQ_CACHED_DATA = (byte) 0x98;
    public static final byte USER_CACHED_DATA = (byte) 0x99;

    public static final byte USER_REQ_NEXT_FLOOR = (byte) 0x80;
    public static final byte USER_WRONG_FLOOR = (byte) 0x92;
    public static final byte USER_NEXT_FLOOR_PREGNANT = (byte) 0x91;
    public static final byte USER_NEXT_FLOOR_SUCCESS = (byte) 0x90;
    public static final byte USER_DATA = (byte) 0x95;

    // snake special type
    public static final byte SNAKE_TIME = (byte) 0x81;
    public static final byte SNAKE_PEER = (byte) 0x82; // 连接PEER节点

    /**
     * Network state shared by the whole app and reset to zero by DeleteAccount.
     */
    public static int TheTopFloor = 0; // the top floor in snake
    public static long TheTopTime = 0;  // time of the top floor
    public static long TheBalance = 0;  // my balance (in network)
    public static long ThePayableBalance = 0;
    /**
     * Base units per whole coin: getShortFloatStr divides by this, so 1_500_000_000 shows as 1.5.
     */
    public static long ONE_DOLLAR = 1000_000_000;

    /**
     * Type tags for transaction parts; GetDataType names all of them except TX_PUBLIC.
     */
    public static final byte TX_TRANSACTION = 1;
    public static final byte TX_PUBLIC = 2;
    public static final byte TX_IN = 3;
    public static final byte TX_OUT = 4;
    public static final byte TX_SIGNATURE = 5;

    /**
     * 5 * 1048576 = 5,242,880 bytes.
     */
    public static int MAX_TX_SIZE = 5 * 1048576;

    /**
     * Clearing the cached keys makes the next GetPrivateKey or GetPublicKey call read and decrypt
     * the stored entry again; the stored preference itself is left as it is.
     */
    public static void DeleteAccount() {
        privateKey = null;
        publicKey = null;
        publicKeySha256 = null;
        TheTopFloor = 0;
        TheTopTime = 0;
        TheBalance = 0;
        ThePayableBalance = 0;
    }

    /**
     * Returns the cached key if there is one; otherwise it decodes the stored Base58 entry,
     * decrypts it with the device key, skips the 8 exponent bytes and parses the rest as PKCS#8.
     * Any failure along the way returns null and leaves the cache empty, so a later call tries
     * again.
     */
    static RSAPrivateKey GetPrivateKey(Context context) {
        if (privateKey != null) return privateKey;
        String privatekey_base58 = MyPref.get(context, "private_key_base58", "");
        if (privatekey_base58.length() == 0) return null;
        byte[] entry_data = decodeWithBase58(privatekey_base58);
        byte[] keyData = decryptPrivate(entry_data, context);
        if (keyData == null) return null;
        // Bytes 0 to 7 hold the public exponent, which GetPublicKey reads; only the rest is the
        // PKCS#8 private key.
        byte[] privateKeyData = Arrays.copyOfRange(keyData, 8, keyData.length);
        PKCS8EncodedKeySpec p8ks = new PKCS8EncodedKeySpec(privateKeyData);
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        try {
            privateKey = (RSAPrivateKey) Objects.requireNonNull(kf).generatePrivate(p8ks);
        } catch (InvalidKeySpecException e) {
            return null;
        }

        return privateKey;
    }

    /**
     * Parses a DER X.509 SubjectPublicKeyInfo into an RSA public key; null input or bytes that do
     * not parse give null.
     */
    static RSAPublicKey byteToPublicKey(byte[] encodedPublicKey) {
        if (encodedPublicKey == null) {
            return null;
        }
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            X509EncodedKeySpec x509EncodedKeySpec = new X509EncodedKeySpec(encodedPublicKey);
            return (RSAPublicKey) keyFactory.generatePublic(x509EncodedKeySpec);
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }


    }

    /**
     * Filled by GetPublicKey with the SHA-256 hash of the encoded public key; cleared by
     * DeleteAccount.
     */
    public static byte[] publicKeySha256;

    /**
     * Short text for display: Base58 of 16 bytes of the decrypted key entry plus its total length.
     */
    public static String privateKeyPart;

    /**
     * Lazily filled caches; both are null until the first successful Get call and again after
     * DeleteAccount.
     */
    private static RSAPrivateKey privateKey;

    private static RSAPublicKey publicKey;

    /**
     * The public key is not stored on its own: the modulus comes from the decoded private key, and
     * the exponent comes from the 8-byte prefix. On success it also fills privateKeyPart and
     * publicKeySha256.
     */
    static RSAPublicKey GetPublicKey(Context context) {
        if (publicKey != null) return publicKey;
        // stored as base58: decode, decrypt, then the first 8 bytes hold the public exponent
        String privatekey_base58 = MyPref.get(context, "private_key_base58", "");
        if (privatekey_base58.length() == 0) return null;
        byte[] entry_data = decodeWithBase58(privatekey_base58);
        byte[] keyData = decryptPrivate(entry_data, context);
        if (keyData == null) return null;
        byte[] exponentData = Arrays.copyOfRange(keyData, 0, 8);
        byte[] privateKeyData = Arrays.copyOfRange(keyData, 8, keyData.length);
        PKCS8EncodedKeySpec p8ks = new PKCS8EncodedKeySpec(privateKeyData);
        KeyFactory kf;
        try {
            kf = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        PrivateKey rsaPrivateKey;
        try {
            rsaPrivateKey = Objects.requireNonNull(kf).generatePrivate(p8ks);
        } catch (InvalidKeySpecException e) {
            return null;
        }
        // Encodes bytes 100 to 115 of the decrypted entry through encodeWithBase58, so the label
        // carries the version byte and CRC.
        privateKeyPart = String.format("%s...(%d bytes)", encodeWithBase58(Arrays.copyOfRange(keyData, 100, 116)), keyData.length);
        RSAPrivateKeySpec privateKeySpec;
        try {
            privateKeySpec = Objects.requireNonNull(kf).getKeySpec(rsaPrivateKey, RSAPrivateKeySpec.class);
        } catch (InvalidKeySpecException e) {
            return null;
        }

        // The prefix is read as a big-endian long, so an exponent of 65537 is stored as 00 00 00
        // 00 00 01 00 01.
        long exponent = Longs.fromByteArray(exponentData);
        RSAPublicKeySpec pubKeySpec = new RSAPublicKeySpec(Objects.requireNonNull(privateKeySpec).getModulus(), BigInteger.valueOf(exponent));

        RSAPublicKey rsaPublicKey;
        try {
            rsaPublicKey = (RSAPublicKey) Objects.requireNonNull(kf).generatePublic(pubKeySpec);
        } catch (InvalidKeySpecException e) {
            return null;
        }
        Log.v(TAG, "public sha256=" + Globe.byteArrayToHexString(Globe.Sha256(rsaPublicKey.getEncoded())));
        Log.v(TAG, "private sha256=" + Globe.byteArrayToHexString(Globe.Sha256(rsaPrivateKey.getEncoded())));

        publicKey = rsaPublicKey;
        publicKeySha256 = Sha256(publicKey.getEncoded());

        return publicKey;
    }

    /**
     * A single digest shared by every Sha256 call and created on first use; digest(bytes) resets
     * it after each call.
     */
    static MessageDigest digest = null;

    /**
     * Returns the 32-byte SHA-256 hash of the input using the shared digest.
     */
    public static byte[] Sha256(byte[] bytes) {
        if (digest == null) {
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return digest.digest(bytes);
    }

    /**
     * Lower-case digits, so output looks like "0aff".
     */
    private final static char[] HEX_ARRAY = "0123456789abcdef".toCharArray();

    public static String byteArrayToHexString(byte[] bytes) {
        if (bytes == null) return "";
        return byteArrayToHexString(bytes, 0, bytes.length);
    }

    /**
     * end is exclusive and clamped to the array length, and an out-of-range begin gives ""; for
     * {0x0a, 0xff}, begin 0 and end 5 gives "0aff". Each byte is split into its high and low
     * nibble.
     */
    public static String byteArrayToHexString(byte[] bytes, int begin, int end) {
        if (bytes == null) return "";
        if (begin >= bytes.length) return "";
        if (end >= bytes.length) end = bytes.length;
        char[] hexChars = new char[(end - begin) * 2];
        int i;
        for (i = 0; i < end - begin; i++) {
            int v = bytes[i + begin] & 0xFF;
            hexChars[i * 2] = HEX_ARRAY[v >>> 4];
            hexChars[i * 2 + 1] = HEX_ARRAY[v & 0x0F];
        }
        return new String(hexChars);
    }

    // CRC-8, polynomial 0x07, MSB first
    static byte crc8(byte[] data, int begin, int end) {
        // Starts at 0 with no final XOR, over data[begin] up to but not including data[end]; the
        // single byte 0x01 shifts seven times to 0x80, and the eighth shift gives 0x07.
        byte crc = 0;
        for (int i = begin; i < end; i++) {
            crc ^= data[i];
            for (int j = 0; j < 8; j++) {
                crc = (byte) ((crc & 0x80) != 0 ? (byte) (crc << 1) ^ 0x07 : crc << 1);
            }
        }
        return crc;
    }

    /**
     * Reflected CRC-16 with polynomial 0xA001, start value 0xFFFF and no final XOR, taking bytes
     * begin to end-1; an empty range returns 0xFFFF. The result fits in the low 16 bits.
     */
    public static int crc16(byte[] bytes, int begin, int end) {
        int crc = 0xFFFF;
        for (int i = begin; i < end; i++) {
            crc ^= (bytes[i] & 0xFF);
            for (int j = 0; j < 8; j++) {
                byte isOne = (byte) (crc & 1);
                crc >>= 1;
                if (isOne != 0) {
                    crc ^= 0xA001;
                }
            }
        }
        return crc;
    }

    /**
     * Returns a new array with one followed by two, so {1,2} and {3} give {1,2,3}.
     */
    public static byte[] combineByteArray(byte[] one, byte[] two) {
        byte[] combined = new byte[one.length + two.length];
        System.arraycopy(one, 0, combined, 0, one.length);
        System.arraycopy(two, 0, combined, one.length, two.length);
        return combined;
    }

    /**
     * Builds only the 16-byte header, not the payload. Bytes 4 to 7 and 14 stay zero, bytes 8 to
     * 11 hold the payload length big-endian, and bytes 12 to 13 hold the payload CRC-16.
     */
    public static byte[] MakeHeader(byte cmd, byte[] data) {
        byte[] buf = new byte[16];
        buf[0] = Globe.MAGIC_HIGH;
        buf[1] = Globe.MAGIC_LOW;
        buf[2] = Globe.VERSION_LINK;
        buf[3] = cmd;
        int len = data.length;
        // A 300-byte payload gives 00 00 01 2c here.
        buf[8] = (byte) (len >> 24);
        buf[9] = (byte) (len >> 16);
        buf[10] = (byte) (len >> 8);
        buf[11] = (byte) len;
        int crc16 = Globe.crc16(data, 0, data.length);
        buf[12] = (byte) (crc16 >> 8);
        buf[13] = (byte) crc16;
        // The CRC-8 covers bytes 0 to 14, so it is computed only after every other header field is
        // set.
        buf[15] = Globe.crc8(buf, 0, 15);
        return buf;
    }

    /**
     * Two hex digits make one byte, so "0aff" gives {0x0a, (byte) 0xff}; a string of odd length
     * returns an empty array.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        if ((len & 1) != 0) {
            return new byte[0];
        }
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i + 1), 16));
        }
        return data;
    }

    /**
     * Four labels, indexed 0 to 3.
     */
    public static String[] ImportanceNameArray = {
            "Low: Do nothing",
            "Medium: No sound",
            "Default: Make a sound",
            "Urgent: heads-up"};

    /**
     * Nine labels that line up by index with the nine drawables in NotifyIconArray.
     */
    public static String[] NotifyIconNameArray = {
            "0", "1", "2", "3", "4", "5", "6", "7", "8"
    };

    public static int[] NotifyIconArray = {
            R.drawable.ic_message,
            R.drawable.ic_message1,
            R.drawable.ic_message2,
            R.drawable.ic_message3,
            R.drawable.ic_message4,
            R.drawable.ic_message5,
            R.drawable.ic_message6,
            R.drawable.ic_message7,
            R.drawable.ic_message8
    };

    /**
     * Sixteen avatar drawables, indexed 0 to 15.
     */
    public static int[] avatars = {
            R.drawable.avatar0, R.drawable.avatar1, R.drawable.avatar2, R.drawable.avatar3,
            R.drawable.avatar4, R.drawable.avatar5, R.drawable.avatar6, R.drawable.avatar7,
            R.drawable.avatar8, R.drawable.avatar9, R.drawable.avatar10, R.drawable.avatar11,
            R.drawable.avatar12, R.drawable.avatar13, R.drawable.avatar14, R.drawable.avatar15
    };

    /**
     * Labels only the CLIENT_, HOST_ and ACK_ codes it tests; any other byte, including the USER_
     * and SNAKE_ codes except 0xA0, gives the UNKNOW text with two hex digits. ACK_BLOCK_NOT_EXIST
     * is labelled ACK_BLOCK_FLOOR_ERROR.
     */
    public static String GetCmdName(byte type) {
        if (type == HOST_INFO) return "HOST_INFO";
        else if (type == HOST_BLOCKS) return "HOST_BLOCKS";
        else if (type == HOST_REQ_BLOCKS) return "HOST_REQ_BLOCKS";
        else if (type == HOST_RECORDS) return "HOST_RECORDS";
        else if (type == CLIENT_ACCOUNT) return "CLIENT_ACCOUNT";
        else if (type == CLIENT_RECORDS) return "CLIENT_RECORDS";
        else if (type == CLIENT_CACHED) return "CLIENT_CACHED";
        else if (type == CLIENT_REQ_CACHED) return "CLIENT_REQ_CACHED";
        else if (type == CLIENT_BLOCKS) return "CLIENT_BLOCKS";
        else if (type == CLIENT_REQ_BLOCKS) return "CLIENT_REQ_BLOCKS";
        else if (type == CLIENT_APP_INFO) return "CLIENT_APP_INFO";
        else if (type == ACK_RECORD_SUCCESS) return "ACK_RECORD_SUCCESS";
        else if (type == ACK_RECORD_ERROR) return "ACK_RECORD_ERROR";
        else if (type == ACK_BLOCK_GROWING) return "ACK_BLOCK_GROWING";
        else if (type == ACK_RECORD_EXIST) return "ACK_RECORD_EXIST";
        else if (type == ACK_BLOCK_NOT_EXIST) return "ACK_BLOCK_FLOOR_ERROR";
        else if (type == CLIENT_PUBLIC) return "CLIENT_PUBLIC";
        else if (type == CLIENT_REQ_PUBLIC) return "CLIENT_REQ_PUBLIC";
        else return String.format(Locale.getDefault(), "=========== UNKNOW %02x =============", type);
    }

    /**
     * Reply codes that GetCmdName also labels.
     */
    public static final byte ACK_RECORD_SUCCESS = (byte) 0xe0;
    public static final byte ACK_RECORD_ERROR = (byte) 0xe1;
    public static final byte ACK_BLOCK_GROWING = (byte) 0xe2;  // 区块正在变化
    public static final byte ACK_RECORD_EXIST = (byte) 0xe3;
    public static final byte ACK_BLOCK_NOT_EXIST = (byte) 0xe4;  // 区块楼层超了

    /**
     * Names TX_IN, TX_OUT, TX_SIGNATURE and TX_TRANSACTION; any other tag gets the UNKNOW text
     * with its hex value.
     */
    public static String GetDataType(byte type) {
        if (type == TX_IN) return "TXIN";
        else if (type == TX_OUT) return "TXOUT";
        else if (type == TX_SIGNATURE) return "TX_SIGNATURE";
        else if (type == TX_TRANSACTION) return "TX_TRANSACTION";
        else
            return String.format(Locale.getDefault(), "=====UNKNOW DataType(%02x)=====", type);
    }

    /**
     * Inflates zlib data in 4096-byte steps until the stream ends or, as the existing comment
     * notes, stops producing output. On an exception it logs and returns whatever was inflated so
     * far, which may be empty. end() in finally releases the Inflater's native memory.
     */
    public static byte[] decompressByteArray(byte[] data) {
        Inflater decompresser = new Inflater();
        decompresser.setInput(data);
        ByteArrayOutputStream outputstream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            while (!decompresser.finished()) {
                int count = decompresser.inflate(buffer);
                // truncated data: nothing more comes out, keep what was inflated
                if (count == 0 && (decompresser.needsInput() || decompresser.needsDictionary())) break;
                outputstream.write(buffer, 0, count);
            }
        } catch (Exception e) {
            Log.v(TAG, "error kijiuelal");
        } finally {
            decompresser.end();
            try {
                outputstream.close();
            } catch (Exception e) {
                Log.v(TAG, "error 003811234");
            }
        }
        return outputstream.toByteArray();
    }

    // 根据指定的位置，找到客户端实际发送的命令 如果找不到，或者长度不够，返回0
    public static Pair<Byte, Integer> GetCmdAndLength(byte[] data, int index) {
        // Needs 5 bytes from index: a 1-byte command, then a 4-byte big-endian length. For {0xc4,
        // 0, 0, 1, 0} at index 0 it returns (0xc4, 256).
        if (data.length - index < 5) return new Pair<>((byte) 0, 0);
        byte cmd = data[index];
        int len = ByteBuffer.wrap(data, index + 1, 4).getInt();
        return new Pair<>(cmd, len);
    }

    /**
     * Leading byte of every encoded string; decodeWithBase58 rejects input that starts with any
     * other byte.
     */
    static byte VERSION_BASE58 = (byte) 0xcc;

    /**
     * Prefixes the data with this version byte and its CRC-16, high byte first, before Base58
     * encoding; the result is 3 bytes longer than the input before encoding.
     */
    public static String encodeWithBase58(byte[] data) {
        int crc = crc16(data, 0, data.length);
        byte[] addr = new byte[3 + data.length];
        System.arraycopy(data, 0, addr, 3, data.length);
        addr[0] = VERSION_BASE58;
        addr[1] = (byte) (crc >> 8);
        addr[2] = (byte) crc;
        return Base58.encode(addr);
    }

    /**
     * Reverses encodeWithBase58: it returns null if decoding fails, if fewer than 3 bytes come
     * out, if the version byte differs or if the CRC does not match the payload, and otherwise
     * returns the payload.
     */
    public static byte[] decodeWithBase58(String key) {
        byte[] data = Base58.decode(key);
        if (data == null) return null;
        if (data.length < 3) return null;
        if (data[0] != VERSION_BASE58) return null;
        int crc = (data[1] & 0xff) * 256 + (data[2] & 0xff);
        if (crc != crc16(data, 3, data.length)) return null;
        return Arrays.copyOfRange(data, 3, data.length);
    }

    private static String aes_iv_str = "open failure";
    /**
     * Derived once from aes_iv_str on first use and then reused by aesEncrypt and aesDecrypt.
     */
    private static byte[] aes_iv = null;

    /**
     * The key is the SHA-256 of the UTF-8 password, giving a 256-bit AES key, and the IV is fixed,
     * so the same data and password always give the same ciphertext. CFB without padding keeps the
     * output length equal to the input length. Any failure is logged and returns null.
     */
    public static byte[] aesEncrypt(byte[] data, String password) {
        if (aes_iv == null)
            aes_iv = Arrays.copyOfRange(Globe.Sha256(aes_iv_str.getBytes(StandardCharsets.UTF_8)), 0, 16);

        try {
            Key key = new SecretKeySpec(Globe.Sha256(password.getBytes(StandardCharsets.UTF_8)), "AES");
            IvParameterSpec iv = new IvParameterSpec(aes_iv);
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * Must use the same password as aesEncrypt; a wrong password still returns bytes of the right
     * length, not an error, because CFB has no padding to check.
     */
    public static byte[] aesDecrypt(byte[] data, String password) {
        if (aes_iv == null)
            aes_iv = Arrays.copyOfRange(Globe.Sha256(aes_iv_str.getBytes(StandardCharsets.UTF_8)), 0, 16);
        try {
            Key key = new SecretKeySpec(Globe.Sha256(password.getBytes(StandardCharsets.UTF_8)), "AES");
            IvParameterSpec iv = new IvParameterSpec(aes_iv);
            Cipher cipher = Cipher.getInstance("AES/CFB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key, iv);
            return cipher.doFinal(data);
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return null;
    }

    /**
     * 32 bytes from SecureRandom, returned in the checked Base58 form, so decodeWithBase58 gives
     * back the 32 raw bytes.
     */
    public static String GetRandString() {
        byte[] buffer = new byte[32];
        SecureRandom random = new SecureRandom();
        random.nextBytes(buffer);
        return Globe.encodeWithBase58(buffer);
    }

    /**
     * Runs PBKDF2 with HMAC-SHA256 to stretch the password into a 256-bit AES key; returns null if
     * the algorithm is missing or the spec is rejected.
     */
    public static SecretKey getAESKeyFromPassword(String password, byte[] salt) {
        SecretKey key = null;
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
            // iterationCount = 65536
            // keyLength = 256
            KeySpec spec = new PBEKeySpec(password.toCharArray(), salt, 65536, 256);
            try {
                key = new SecretKeySpec(factory.generateSecret(spec).getEncoded(), "AES");
            } catch (InvalidKeySpecException e) {
                e.printStackTrace();
            }
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return key;
    }

    /**
     * The IV is the first 16 bytes of the SHA-256 of iv_str, so the same iv_str always gives the
     * same IV. The caller supplies the Cipher and thus its transformation. Failures are logged and
     * return null.
     */
    public static byte[] aesEncrypt256(Cipher cipher, byte[] data, String password, String iv_str) {
        byte[] hashResult = Globe.Sha256(iv_str.getBytes(StandardCharsets.UTF_8));
        byte[] iv = Arrays.copyOfRange(hashResult, 0, 16);
        SecretKey key = getAESKeyFromPassword(password, Arrays.copyOfRange(iv, 16, 32));
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // one cipher may be shared by several threads: init and doFinal go together
        synchronized (cipher) {
            try {
                cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
                return cipher.doFinal(data);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Mirrors aesEncrypt256 and needs the same password, iv_str and cipher transformation to
     * recover the data.
     */
    public static byte[] aesDecrypt256(Cipher cipher, byte[] data, String password, String iv_str) {
        byte[] hashResult = Globe.Sha256(iv_str.getBytes(StandardCharsets.UTF_8));
        byte[] iv = Arrays.copyOfRange(hashResult, 0, 16);
        SecretKey key = getAESKeyFromPassword(password, Arrays.copyOfRange(iv, 16, 32));
        IvParameterSpec ivSpec = new IvParameterSpec(iv);

        // one cipher may be shared by several threads: init and doFinal go together
        synchronized (cipher) {
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
                return cipher.doFinal(data);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return null;
    }

    /**
     * Uses the device's ANDROID_ID as the password, so ciphertext written here can be decrypted
     * only where Settings.Secure returns the same ID.
     */
    public static byte[] encryptPrivate(byte[] data, Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return aesEncrypt(data, androidId);
    }

    /**
     * Returns null under the same conditions as aesDecrypt; GetPrivateKey and GetPublicKey treat
     * null as having no key.
     */
    public static byte[] decryptPrivate(byte[] data, Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return aesDecrypt(data, androidId);
    }

    /**
     * Returns 0 for null or non-numeric text, which cannot be told apart from a parsed "0".
     */
    public static long stringToLong(String s) {
        long result = 0;
        try {
            result = Long.parseLong(s);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "parse long error");
        }
        return result;
    }

    /**
     * Returns 0 when the text is not a number.
     */
    public static double stringToDouble(String s) {
        double result = 0;
        try {
            result = Double.parseDouble(s);
        } catch (NumberFormatException nfe) {
            Log.e(TAG, "parse double error");
        }
        return result;
    }

    /**
     * Drops the decimal part when the amount is whole: 2_000_000_000 gives "2", and 1_500_000_000
     * gives "1.5".
     */
    public static String getShortFloatStr(long value) {
        double d = ((double) value) / ONE_DOLLAR;
        long ll = (long) d;
        if (ll == d) return String.valueOf(ll);
        return String.valueOf(d);
    }

    /**
     * Builds a Cipher from the algorithm name "RSA" alone, so the mode and padding are the
     * provider's defaults. A single doFinal means the data must fit in one RSA block, and
     * oversized data returns null. Every failure returns null after printing the stack trace.
     */
    public static byte[] encryptByPublicKey(byte[] data, RSAPublicKey publicKey) {
        Log.v(TAG, String.format("encrypt %d bytes", data.length));
        KeyFactory keyFactory = null;

        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
            return null;
        }
        Cipher cipher;
        try {
            cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
        try {
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return cipher.doFinal(data);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decrypts with the cached account private key, using the same "RSA" cipher name as
     * encryptByPublicKey so both sides get the same defaults. It returns null if there is no
     * stored key or if any step fails.
     */
    public static byte[] decryptByPrivateKey(Context context, byte[] source) {
        RSAPrivateKey privateKey = GetPrivateKey(context);
        if (privateKey == null) return null;
        KeyFactory keyFactory;
        Cipher cipher;
        try {
            keyFactory = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
            return null;
        }
        try {
            cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
            return null;
        }
        try {
            cipher.init(Cipher.DECRYPT_MODE, privateKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return cipher.doFinal(source);
        } catch (BadPaddingException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Signs with SHA256withRSA using the account private key after passing its PKCS#8 encoding
     * through a KeyFactory. Null or empty data, no stored key, or a failure in spec parsing,
     * update or sign all return null.
     */
    public static byte[] signRSA(Context context, byte[] data) {
        if (data == null || data.length == 0) return null;
        RSAPrivateKey privateKey = GetPrivateKey(context);
        if (privateKey == null) return null;

        PKCS8EncodedKeySpec priPKCS8 = new PKCS8EncodedKeySpec(privateKey.getEncoded());
        KeyFactory keyf = null;
        try {
            keyf = KeyFactory.getInstance("RSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        Signature signet = null;
        try {
            signet = Signature.getInstance("SHA256withRSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            return null;
        }
        try {
            PrivateKey signingKey = keyf.generatePrivate(priPKCS8);
            signet.initSign(signingKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
            return null;
        }
        try {
            signet.update(data);
        } catch (SignatureException e) {
            e.printStackTrace();
            return null;
        }
        try {
            return signet.sign();
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Checks a SHA256withRSA signature over data against the given public key; it returns false
     * when verify throws SignatureException.
     */
    public static boolean chkSignRSA(Context context, byte[] data, byte[] signed, RSAPublicKey publicKey) {
        Signature signetCheck = null;
        try {
            signetCheck = Signature.getInstance("SHA256withRSA");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        try {
            signetCheck.initVerify(publicKey);
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        }
        try {
            signetCheck.update(data);
        } catch (SignatureException e) {
            e.printStackTrace();
        }
        try {
            return signetCheck.verify(signed);
        } catch (SignatureException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The value goes to Date as milliseconds since the epoch and is formatted in the default time
     * zone and locale.
     */
    public static String getTimeString(long sec) {
        DateFormat sdf = DateFormat.getDateTimeInstance();
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(new Date(sec));
    }

    /**
     * Asks the PackageManager which package installed this app, through InstallSourceInfo from API
     * 30 (R) and getInstallerPackageName before that. It returns true only when that name is one
     * of the two listed installers, and false when the installer is unknown or the package lookup
     * fails.
     */
    static boolean installedByGooglePlay(Context context) {
        List<String> validInstallers = new ArrayList<>(Arrays.asList("com.android.vending", "com.google.android.feedback"));
        String installer;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                final InstallSourceInfo source = context.getPackageManager().getInstallSourceInfo(context.getPackageName());
                installer = source.getInstallingPackageName();
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        } else {
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        }
        return installer != null && validInstallers.contains(installer);
    }

}
