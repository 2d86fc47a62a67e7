/*
 * Starts a MINA TCP acceptor whose filter chain logs traffic and then turns bytes into Packet
 * objects using PacketCodecFactory, and passes decoded packets to LockSessionHandler. The static
 * concurrent maps are process-wide state shared by all sessions and handler threads. init must be
 * called once, with the listening port, before any client can connect.
 */
package com.zalrivel.lock.mina;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.service.IoAcceptor;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.logging.LoggingFilter;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MinaServer {

    private final static Logger log = LoggerFactory.getLogger(MinaServer.class);

    /* 配置 */
    IoAcceptor acceptor = new NioSocketAcceptor();

    /**
     * Raw-typed maps shared across all sessions; ConcurrentHashMap lets the acceptor's I/O threads
     * read and write them at the same time.
     */
    public static final Map OPEN_LOCK = new ConcurrentHashMap();
    public static final Map CLOSE_LOCK = new ConcurrentHashMap();
    public static final Map DEVICE_STATUS = new ConcurrentHashMap();
    public static final Map ERROR_LOCK = new ConcurrentHashMap();

    /**
     * 心跳
     */
    public static final Map HEART = new ConcurrentHashMap();

    /**
     * Filters run in the order they are added. On input the logger therefore sees raw bytes before
     * the codec decodes them, and on output it sees the encoded bytes.
     */
    public boolean init(int port) {
        try {
            // 日志
            acceptor.getFilterChain().addLast("logger", new LoggingFilter(this.getClass()));
            // 编解码
            acceptor.getFilterChain().addLast("mycoder", new ProtocolCodecFilter(new PacketCodecFactory(Charset.forName("UTF-8"))));
            // 缓存 byte 个数
            acceptor.getSessionConfig().setReadBufferSize(3060);
            // Setting the minimum equal to the initial size keeps the read buffer at 3060 bytes
            // instead of letting MINA shrink it.
            acceptor.getSessionConfig().setMinReadBufferSize(3060);
            // 心跳超时时长
            acceptor.getSessionConfig().setIdleTime(IdleStatus.BOTH_IDLE, 120);
            /* 设置消息处理器 */
            acceptor.setHandler(new LockSessionHandler());
            // Handler, filters and session config must be set before binding so the first accepted
            // session already uses them.
            acceptor.bind(new InetSocketAddress(port));
            log.info("mina service started successfully, port is {}", port);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed bind disposes the acceptor and returns false; the acceptor cannot be bound
            // again after dispose.
            acceptor.dispose();
            return false;
        }
    }

}
