/*
 * Holds two-byte command type codes and zero-filled padding arrays used as fixed frame fields.
 */
package com.zalrivel.lock.codec;

/**
 * 指令码
 */
public final class CommandCodes {

    /**
     * Each code is two bytes, with the high byte zero and the low byte the type number.
     */
    public static final byte[] CMD_TYPE_02 = {0, 2};

    public static final byte[] CMD_TYPE_03 = {0, 3};

    public static final byte[] CMD_TYPE_04 = {0, 4};

    public static final byte[] CMD_TYPE_06 = {0, 6};

    public static final byte[] CMD_TYPE_01 = {0, 1};

    /**
     * 8 个填充字节数组
     */
    public static final byte[] PAD_8 = {0, 0, 0, 0, 0, 0, 0, 0};

    /**
     * 6 个填充字节数组
     */
    public static final byte[] PAD_6 = {0, 0, 0, 0, 0, 0};


}
