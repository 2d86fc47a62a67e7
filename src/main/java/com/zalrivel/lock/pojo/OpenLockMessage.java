package com.zalrivel.lock.pojo;

import lombok.Data;

/**
 * 门锁心跳消息
 */
@Data
public class OpenLockMessage {
	/** 设备IP地址 */
	private String ip;
	/** 管理员设备编号 */
	private String deviceId;
	/** 门锁编号 */
	private String lockId;
	/** 消息类型  4-心跳 */
	private String type;
	/** 门的状态 */
	private String doorStatus;
	/** 锁的状态 */
	private String lockStatus;
	/** 门锁的温度 */
	private String temperature;
	/** 门锁的湿度 */
	private String humidity;
}
