/*
 * Supplies the MINA codec filter with an encoder and a decoder, both built once from one charset,
 * UTF-8 by default.
 */
package com.zalrivel.lock.mina;

import java.nio.charset.Charset;

import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public final class PacketCodecFactory implements ProtocolCodecFactory {


    private final ProtocolEncoder encoder;
    private final ProtocolDecoder decoder;

    public PacketCodecFactory() {
        this(Charset.forName("UTF-8"));
    }

    public PacketCodecFactory(Charset charset) {
        encoder = new PacketEncoder(charset);
        decoder = new PacketDecoder(charset);
    }

    /**
     * Ignores the session and returns the same instance each time, so every session shares one
     * encoder and one decoder.
     */
    @Override
    public final ProtocolEncoder getEncoder(IoSession ioSession) {
        return this.encoder;
    }

    /**
     * Because the decoder is shared, any per-connection state must not be kept in its own fields.
     */
    @Override
    public final ProtocolDecoder getDecoder(IoSession ioSession) {
        return this.decoder;
    }
}
