/*
 * Three static concurrent maps link a host to its MINA session and pair hosts with device numbers
 * both ways; callers must update both device maps together.
 */
package com.zalrivel.lock.mina;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.mina.core.session.IoSession;

/**
 * Every field is static, so one set of maps is shared across the whole process.
 */
public final class DeviceRegistry {

    /** 缓存的所有会话：IP -> IoSession */
    public static final Map<String, IoSession> sessionsByHost = new ConcurrentHashMap<>();

    /** IP -> 设备号 */
    public static final Map<String, String> deviceByHost = new ConcurrentHashMap<>();

    /** 设备号 -> IP */
    public static final Map<String, String> hostByDevice = new ConcurrentHashMap<>();

}
