/*
 * Holds one protocol frame as raw byte arrays: a header preset to 0xAA 0xBB, a two-byte length,
 * the body and a two-byte CRC.
 */
package com.zalrivel.lock.mina;

/**
 * 数据包格式
 */
public class Packet {
    // 协议头部[2字节]
    private byte[] head = {(byte) 0xAA, (byte) 0xBB};

    // 计算的数据总长[2字节]
    private byte[] length;

    // 数据内容
    private byte[] body;

    // crc校验码[2字节]
    private byte[] crc;

    public final byte[] getHead() {
        return head;
    }

    public final byte[] getLength() {
        return length;
    }

    public final byte[] getBody() {
        return body;
    }

    public final byte[] getCrc() {
        return crc;
    }

    /**
     * Setters store the arrays as given and getters return them, so caller and packet share the
     * same array instances.
     */
    public final void setHead(byte[] head) {
        this.head = head;
    }

    /**
     * Nothing here derives length or CRC from the body, so callers must set them to match.
     */
    public final void setLength(byte[] length) {
        this.length = length;
    }

    public final void setBody(byte[] body) {
        this.body = body;
    }

    public final void setCrc(byte[] crc) {
        this.crc = crc;
    }
}
