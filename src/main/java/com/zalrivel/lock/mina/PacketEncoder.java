/*
 * Writes an outgoing Packet as head, length, body and crc into one buffer, in that order. The head
 * defaults to AA BB when it is not set. The length field is written as given and never recomputed.
 */
package com.zalrivel.lock.mina;

import java.nio.charset.Charset;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PacketEncoder extends ProtocolEncoderAdapter {

    private final static Logger log = LoggerFactory.getLogger(PacketEncoder.class);

    public PacketEncoder() {
        this(Charset.defaultCharset());
    }

    public PacketEncoder(Charset charset) {
    }

    @Override
    public void encode(IoSession ioSession, Object message, ProtocolEncoderOutput out) {
        Packet p = (Packet) message;
        // The starting capacity comes from the message's string form; auto-expand grows the buffer
        // if the fields turn out larger.
        IoBuffer buffer = IoBuffer.allocate(message.toString().getBytes().length).setAutoExpand(true);
        if (p.getHead() != null) {
            buffer.put(p.getHead());
        } else {
            buffer.put(new byte[]{(byte) 0xAA, (byte) 0xBB});
        }

        buffer.put(p.getLength());
        // A null body or crc is left out, so the frame gets shorter.
        if (p.getBody() != null) {
            buffer.put(p.getBody());
        }
        if (p.getCrc() != null) {
            buffer.put(p.getCrc());
        }
        // Flipping sets the limit to the bytes written, so only the filled part is sent.
        buffer.flip();
        out.write(buffer);
    }
}
