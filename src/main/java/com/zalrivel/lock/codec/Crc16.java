/*
 * Computes a CRC-16 over a byte array bit by bit, most significant bit first, with polynomial
 * 0x1021 and start value 0xFFFF.
 */
package com.zalrivel.lock.codec;

/**
 * crc16 校检码
 */
public final class Crc16 {

    /**
     * 根据输入的字节数组计算出 CRC16 码并返回（校验码是两个字节，先低位，再高位）
     *
     * @param bytes 字节数组
     * @return 校验码字节数组
     */
    public static byte[] crc16(byte[] bytes) {
        int crc = 0x0000ffff;
        int polynomial = 0x00001021;
        for (byte b : bytes) {
            final byte b0 = b;
            for (int i = 0; i < 8; i++) {
                int bit = ((b0 >> (7 - i) & 1) == 1) ? 1 : 0;
                int c15 = ((crc >> 15 & 1) == 1) ? 1 : 0;
                crc <<= 1;
                // Bits pushed above bit 15 stay in crc, but the byte casts below discard them.
                if ((c15 ^ bit) != 0) {
                    crc ^= polynomial;
                }
            }
        }
        // Low byte first, then high byte; for example, crc 0x29B1 yields {0xB1, 0x29}.
        return new byte[]{(byte) crc, (byte) ((crc >> 8) & 0xFF)};
    }
}
