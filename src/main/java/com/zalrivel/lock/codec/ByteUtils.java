/*
 * Static helpers for the lock protocol that convert between byte arrays and numbers, hex strings,
 * binary strings and dates, and check input values. The numeric conversions are big-endian over
 * two bytes, so bytesToInt reverses intToBytes and shortToBytes for values 0 to 65535. bytesToDate
 * relies on bytesToHex: each BCD byte prints as two decimal digits, which are then parsed as a
 * timestamp. The remaining methods are independent checks with no shared state.
 */
package com.zalrivel.lock.codec;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.springframework.util.StringUtils;

/**
 * 数据解析工具类
 */
public final class ByteUtils {

    /**
     * 提取出数据中的 4 位指令码
     *
     * @param bs 数据
     * @return 指令码集合
     */
    public static byte[] extractFourBytes(byte[] bs) {
        // Byte 0 is skipped; bytes 1 to 4 are returned, so any array shorter than five bytes is
        // rejected.
        if (bs != null && bs.length >= 5) {
            return new byte[]{bs[1], bs[2], bs[3], bs[4]};
        } else {
            throw new IllegalArgumentException("参数格式不正确！");
        }
    }

    /**
     * 判断参数中是否有空值
     *
     * @param args 包含 int、String、Date
     * @return true:有空值
     */
    public static boolean hasEmptyValue(Object... args) {
        for (Object arg : args) {
            if (arg == null) {
                return true;
            }
            // A String counts as empty if it is the literal text "null" or has nothing but spaces
            // once they are removed.
            if (arg instanceof String && (arg == null || "null".equals(arg) || ((String) arg).replace(" ", "").equals(""))) {
                return true;
            }
            if (arg instanceof Date && arg == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * 字节数组拼接
     *
     * @param head 头
     * @param tail 尾
     * @return 新的字节数组
     */
    public static byte[] concat(byte[] head, byte[] tail) {
        // When one side is null or empty, the other array itself is returned rather than a copy,
        // and if both are null the result is null.
        if (head == null || head.length <= 0) {
            return tail;
        }

        if (tail == null || tail.length <= 0) {
            return head;
        }
        int len = head.length + tail.length;
        byte[] result = new byte[len];
        int a = 0;
        int b = 0;
        // One pass fills the result: positions below head.length copy from head, later ones copy
        // from tail, e.g. {1,2} and {3} give {1,2,3}.
        for (int i = 0; i < len; i++) {
            if (i < head.length) {
                result[i] = head[a];
            }
            if (i >= head.length) {
                result[i] = tail[b];
                b++;
            }
            a++;
        }
        return result;
    }

    /**
     * short 转字节数组
     *
     * @param number short 数据
     * @return 字节数组
     */
    public static byte[] shortToBytes(short number) {
        byte[] b = new byte[2];
        for (int i = 0; i < b.length; i++) {
            // The offset is 8 for the first byte and 0 for the second, so 0x1234 gives {0x12,
            // 0x34}.
            int offset = (b.length - 1 - i) * 8;
            b[i] = (byte) ((number >>> offset) & 255);
        }
        return b;
    }

    /**
     * int 转两个字节（高位在前）
     *
     * @param num 数值
     * @return 字节数组
     */
    public static byte[] intToBytes(int num) {
        byte[] b = new byte[2];
        // Only the low 16 bits survive, e.g. 0x10203 gives {0x02, 0x03}.
        b[0] = (byte) (num >> 8);
        b[1] = (byte) num;
        return b;
    }

    /**
     * 字节数组转 int
     *
     * @param b 字节数组
     * @return int
     */
    public static int bytesToInt(byte[] b) {
        if (b != null && b.length == 2) {
            // Masking with 0xFF reads both bytes as unsigned, e.g. {0x01, 0x2C} gives 300.
            return (b[0] & 0xFF) << 8 | b[1] & 0xFF;
        } else {
            throw new IllegalArgumentException("参数异常");
        }
    }

    /**
     * BCD 码转换为 时间格式
     *
     * @param bs 字节数组
     * @return 日期时间
     * @throws ParseException 异常
     */
    public static Date bytesToDate(byte[] bs) throws ParseException {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyMMddHHmmss");
        // Six BCD bytes give twelve hex digits that line up with yyMMddHHmmss.
        return simpleDateFormat.parse(ByteUtils.bytesToHex(bs));
    }

    /**
     * byte 转十六进制
     *
     * @param bs 字节数组
     * @return 十六进制
     */
    public static String bytesToHex(byte[] bs) {
        if (bs == null || bs.length <= 0) {
            throw new IllegalArgumentException("参数异常");
        }
        String ret = "";
        for (int i = 0; i < bs.length; i++) {
            int temp = (bs[i] & 0xFF);
            String hex = Integer.toHexString(temp);
            // Values below 16 print as a single digit, so a leading zero keeps every byte at
            // exactly two characters.
            if (hex.length() == 1) {
                hex = "0" + hex;
            }
            ret += hex.toUpperCase();
        }
        return ret;
    }

    /**
     * 十六进制转 bytes
     *
     * @param hexString 十六进制字符串
     * @return 字节数组
     */
    public static byte[] hexToBytes(String hexString) {
        if (hexString == null || hexString.replace(" ", "").equals("")) {
            throw new IllegalArgumentException("参数异常");
        }
        hexString = hexString.replace(" ", "").toUpperCase();
        // Spaces are removed before the length is halved, so "AA BB" gives two bytes, and an odd
        // trailing character is left out.
        int len = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] b = new byte[len];
        for (int i = 0; i < len; i++) {
            int pos = i * 2;
            b[i] = (byte) ((byte) "0123456789ABCDEF".indexOf(hexChars[pos]) << 4
                    | (byte) "0123456789ABCDEF".indexOf(hexChars[pos + 1]));
        }
        return b;
    }

    /**
     * 前两个字节转二进制（不足 12 位左侧补 0）
     *
     * @param bs 字节数组
     * @return 二进制字符串
     */
    public static String bytesToBinary(byte[] bs) {
        byte[] by = new byte[4];
        int tag = 3;
        // bs[1] goes to by[3] and bs[0] to by[2], with by[0] and by[1] left at zero, so the value
        // is (bs[0] << 8) | bs[1]; bs needs at least two bytes.
        for (int i = 1; i >= 0; i--) {
            by[tag] = bs[i];
            tag--;
        }
        int value = (by[0] << 24) + ((by[1] & 0xFF) << 16) + ((by[2] & 0xFF) << 8) + (by[3] & 0xFF);
        String bString = Integer.toBinaryString(value);
        // Padding applies only below 12 digits: {0x01, 0x02} is 258, binary "100000010", padded to
        // "000100000010"; results of 13 to 16 digits are returned unpadded.
        if (bString.length() < 12) {
            String ss = "";
            for (int i = 0; i < (12 - bString.length()); i++) {
                ss += "0";
            }
            bString = ss + bString;
        }
        return bString;
    }

    /**
     * "字节类型数据" 转 "无符号十进制数据"
     *
     * @param val 字节类型数据
     * @return 无符号十进制数据
     */
    public static Integer unsignedByteToInt(byte val) {
        byte[] buf = new byte[]{val};
        int value = 0;
        for (int i = 0; i <= 0; i++) {
            // The 0xff mask drops sign extension, so (byte) 0xFF gives 255.
            value += (buf[i] & 0xff);
        }
        return value;
    }

    /**
     * 锁编号是否在 1~33 范围以外,true:是、false:否
     */
    public static boolean isOutOfRange(Integer lockId) {
        // Valid lock numbers are 1 to 33 inclusive; null counts as out of range.
        if (lockId == null || lockId <= 0 || lockId > 33) {
            return true;
        }
        return false;
    }

    /**
     * 用户账号是否在 1~301 范围以外（无法解析也视为范围以外）
     */
    public static boolean isInvalidValue(String accountId) {
        try {
            // A null or empty account becomes "0", and "0" fails the range check below.
            Integer valueInt = Integer.valueOf(StringUtils.hasLength(accountId) ? accountId : "0");
            if (valueInt <= 0 || valueInt > 301) {
                return true;
            }
        } catch (Exception e) {
            // Text that is not a number, such as "abc", throws here and is reported as invalid.
            return true;
        }
        return false;
    }

}
