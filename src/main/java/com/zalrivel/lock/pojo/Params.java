package com.zalrivel.lock.pojo;

import lombok.Data;

/**
 * WebSocket 请求参数
 */
@Data
public class Params {
	/** 指令类型 */
	private Integer type;
	/** 设备IP地址 */
	private String ip;
	/** 管理员设备编号 */
	private String deviceId;
	/** 门锁编号 */
	private Integer lockId;
	/** 新的门锁编号 */
	private Integer newLockId;
	/** 用户账号 */
	private String accountId;
	/** 用户的密码 */
	private String password;
	/** 用户的IC卡号（或权限卡号） */
	private String icCardNumber;
	/** 用户的指纹 */
	private String fingerprint;
	/** 升级版本，如 2.5 */
	private String version;
	/** 新的设备编号 */
	private String newDeviceId;
	/** 升级文件 */
	private byte[] file;
}
