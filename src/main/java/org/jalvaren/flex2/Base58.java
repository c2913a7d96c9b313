/*
 * Converts between bytes and Base58 text by reading the bytes as one unsigned big-endian number:
 * encode peels base-58 digits off it and decode folds them back in. Leading zero bytes vanish in
 * that number, so both directions count them separately and carry each one as a leading '1'.
 */
package org.jalvaren.flex2;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * Base58 with the usual alphabet; each leading zero byte is written as '1'.
 */
public class Base58 {
    private static final String ALPHABET = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    private static final BigInteger BASE = BigInteger.valueOf(58);

    public static String encode(byte[] input) {
        StringBuilder sb = new StringBuilder();
        BigInteger num = new BigInteger(1, input);
        // Digits come out least significant first and the leading '1's are appended after them, so
        // the final reverse puts them in front: {0, 57} yields "z", then "1", reversed "1z".
        while (num.signum() > 0) {
            BigInteger[] qr = num.divideAndRemainder(BASE);
            sb.append(ALPHABET.charAt(qr[1].intValue()));
            num = qr[0];
        }
        for (int i = 0; i < input.length && input[i] == 0; i++) sb.append(ALPHABET.charAt(0));
        return sb.reverse().toString();
    }

    /**
     * Returns null when the text holds a character outside the alphabet.
     */
    public static byte[] decode(String input) {
        BigInteger num = BigInteger.ZERO;
        int zeros = 0;
        while (zeros < input.length() && input.charAt(zeros) == ALPHABET.charAt(0)) zeros++;
        // Leading '1's are folded in again here, but as digit 0 on a zero value they leave num
        // unchanged.
        for (int i = 0; i < input.length(); i++) {
            int digit = ALPHABET.indexOf(input.charAt(i));
            if (digit < 0) return null;
            num = num.multiply(BASE).add(BigInteger.valueOf(digit));
        }
        byte[] bytes = num.toByteArray();
        // toByteArray may add a sign byte in front
        if (bytes.length > 1 && bytes[0] == 0) bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        // A zero value still gives the single byte {0}, which the strip above keeps, so it is
        // emptied here; "11" then decodes to exactly two zero bytes.
        if (num.signum() == 0) bytes = new byte[0];
        byte[] result = new byte[zeros + bytes.length];
        System.arraycopy(bytes, 0, result, zeros, bytes.length);
        return result;
    }
}
