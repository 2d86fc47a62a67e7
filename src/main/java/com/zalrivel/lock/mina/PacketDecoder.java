/*
 * Splits the incoming TCP stream into Packet objects with the layout head(2), length(2), body,
 * crc(2). CumulativeProtocolDecoder keeps unconsumed bytes between calls, and doDecode's return
 * value tells it whether to call again or wait for more data.
 */
package com.zalrivel.lock.mina;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.zalrivel.lock.codec.ByteUtils;

public class PacketDecoder extends CumulativeProtocolDecoder {

    private final static Logger log = LoggerFactory.getLogger(PacketDecoder.class);

    public PacketDecoder() {
        this(Charset.defaultCharset());
    }

    /**
     * The charset argument is not stored or used.
     */
    public PacketDecoder(Charset charset) {
    }

    @Override
    protected boolean doDecode(IoSession ioSession, IoBuffer iobuffer, ProtocolDecoderOutput out) {
        Packet p = new Packet();
        // Fewer than six bytes cannot hold a header and crc, so decoding waits for more data.
        int len = iobuffer.remaining();
        // 头部 2 字节 + 长度 2 字节 + crc 2 字节
        if (len >= 6) {
            // 先标记
            iobuffer.mark();
            // 消息头部[2字节]
            byte[] head = new byte[2];
            iobuffer.get(head);
            p.setHead(head);

            // 计算的数据总长[2字节]
            byte[] length = new byte[2];
            iobuffer.get(length);
            p.setLength(length);

            // 消息数据长度：包头不是 AA BB 时取全部剩余字节，是时取长度字段减去 crc 的 2 字节
            int bodyLength = len - 4 - 2;
            if (head[0] == (byte) 0xaa && head[1] == (byte) 0xbb) {
                // The length field counts body plus crc: 0x000A gives an 8-byte body and a 14-byte
                // frame.
                bodyLength = ByteUtils.bytesToInt(p.getLength()) - 2;
                if (len < 4 + bodyLength + 2) {
                    // Resetting to the mark lets the next call re-read the header once the rest of
                    // a partial frame arrives.
                    iobuffer.reset();
                    return false;// 拆包
                }
            }

            // 消息数据
            byte[] body = new byte[bodyLength];
            iobuffer.get(body);
            p.setBody(body);

            // crc校验码[2字节]
            byte[] crc = new byte[2];
            iobuffer.get(crc);
            p.setCrc(crc);

            out.write(p);
            if (iobuffer.remaining() > 0) {
                // Returning true makes the base class call doDecode again for the next frame
                // already in the buffer.
                return true;// 粘包
            }
        }
        return false;
    }

}
