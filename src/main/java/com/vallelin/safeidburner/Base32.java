/*
 * Converts between bytes and Base32 text using the A–Z, 2–7 alphabet, with no padding in either
 * direction. encode reads the input five bits at a time, and bits tracks how far into the current
 * byte it has read; decode reverses this by OR-ing each character's five bits into a zero-filled
 * array. For example, {(byte)0xFF} encodes to "74", and "74" decodes back to it.
 */
package com.vallelin.safeidburner;

public class Base32 {

    private static final String base32Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

    /**
     * Indexed by a character's code minus '0'; decode skips any character whose entry is 0xFF.
     */
    private static final int[] base32Lookup =
            {0xFF,0xFF,0x1A,0x1B,0x1C,0x1D,0x1E,0x1F, // '0', '1', '2', '3', '4', '5', '6', '7'
                    0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF, // '8', '9', ':', ';', '<', '=', '>', '?'
                    0xFF,0x00,0x01,0x02,0x03,0x04,0x05,0x06, // '@', 'A', 'B', 'C', 'D', 'E', 'F', 'G'
                    0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E, // 'H', 'I', 'J', 'K', 'L', 'M', 'N', 'O'
                    0x0F,0x10,0x11,0x12,0x13,0x14,0x15,0x16, // 'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W'
                    0x17,0x18,0x19,0xFF,0xFF,0xFF,0xFF,0xFF, // 'X', 'Y', 'Z', '[', '\', ']', '^', '_'
                    0xFF,0x00,0x01,0x02,0x03,0x04,0x05,0x06, // '`', 'a', 'b', 'c', 'd', 'e', 'f', 'g'
                    0x07,0x08,0x09,0x0A,0x0B,0x0C,0x0D,0x0E, // 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o'
                    0x0F,0x10,0x11,0x12,0x13,0x14,0x15,0x16, // 'p', 'q', 'r', 's', 't', 'u', 'v', 'w'
                    0x17,0x18,0x19,0xFF,0xFF,0xFF,0xFF,0xFF}; // 'x', 'y', 'z', '{', '|', '}', '~', 'DEL'

    public static String encode(byte[] bytes) {
        // Only an initial capacity; the real output is ceil(8n/5) characters for n bytes, e.g. 2
        // for one byte.
        StringBuffer base32 = new StringBuffer((bytes.length + 7) * 8 / 5);
        int currentByte = 0, digit = 0;
        int i = 0, bits = 0;
        while (i < bytes.length) {
            currentByte = bytes[i];
            if (currentByte < 0) currentByte += 256;
            // Fewer than five bits remain, so this digit spans two bytes; past the end, the next
            // byte counts as zero, which pads the last digit.
            if (bits > 3) {
                // get the next byte
                i++;
                int nextByte;
                if (i < bytes.length) {
                    nextByte = bytes[i];
                    if (nextByte < 0) nextByte += 256;
                } else {
                    nextByte = 0;
                }
                digit = currentByte & (0xFF >> bits);
                bits += 5;
                bits %= 8;
                digit = digit << bits;
                digit = digit | (nextByte >> (8 - bits));
            } else {
                // just get the next 5 bits
                bits += 5;
                // Advance i only when these five bits exactly finish the byte.
                digit = (currentByte >> (8 - bits)) & 0x1F;
                bits %= 8;
                if (bits == 0) i++;
            }
            base32.append(base32Chars.charAt(digit));
        }
        return base32.toString();
    }

    public static byte[] decode(String s) {
        // Bits that don't fill a whole byte are dropped, and skipped characters still count toward
        // this length.
        byte[] bytes = new byte[s.length() * 5 / 8];
        int digit = 0;
        int i = 0, bits = 0, offset = 0;
        while (i < s.length()) {
            // A character below '0' or past the table is skipped without consuming bits.
            digit = s.charAt(i) - '0';
            if (digit >= 0 && digit < base32Lookup.length) {
                digit = base32Lookup[digit];
                if (digit != 0xFF) {
                    if (bits > 3) {
                        bits += 5;
                        bits %= 8;
                        // The digit's high bits complete this byte and its low bits start the
                        // next.
                        bytes[offset] |= digit >>> bits;
                        offset++;
                        // Stops once the array is full, so the padding bits of the last character
                        // are never written past the end.
                        if (offset >= bytes.length) break;
                        bytes[offset] |= digit << (8 - bits);
                    } else {
                        bits += 5;
                        bits %= 8;
                        if (bits == 0) {
                            bytes[offset] |= digit;
                            offset++;
                            if (offset >= bytes.length) break;
                        } else {
                            bytes[offset] |= digit << (8 - bits);
                        }
                    }
                }
            }
            i++;
        }
        return bytes;
    }

}
