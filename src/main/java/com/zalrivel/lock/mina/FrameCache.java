/*
 * Holds the shared, thread-safe maps of raw byte frames that the session handler fills from device
 * packets and that sendFrame polls for replies.
 */
package com.zalrivel.lock.mina;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class FrameCache {

    /** 应答帧数据 */
    public static final Map<String, byte[]> responseFrames = new ConcurrentHashMap<>();

    /** 锁状态帧数据 */
    public static final Map<String, byte[]> statusFrames = new ConcurrentHashMap<>();

    /** 其他数据 */
    public static final Map<String, byte[]> frameByKey = new ConcurrentHashMap<>();
}
