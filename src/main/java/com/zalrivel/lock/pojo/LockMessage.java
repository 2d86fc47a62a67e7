package com.zalrivel.lock.pojo;

import java.util.Date;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * 门锁信息
 */
@Data
public class LockMessage {
	/** 设备IP地址 */
	private String ip;
	/** 管理员设备编号 */
	private String deviceId;

	/** 试门锁编号 */
	private String lockId;
	/** 门锁的温度 */
	private String temperature;
	/** 门锁的湿度 */
	private String humidity;
	/** 门锁的开锁方式 */
	private String openLockMode;
	/** 用户账号 */
	private String accountId;
	/** 用户账号组 */
	private String accountGroup;
	/** 用户的IC卡号 */
	private String icNumber;
	/** 用户的密码 */
	private String password;
	/** 用户的指纹 */
	private String fingerprint;
	/** 时间 */
	private Date time;

	/** 门锁心跳-门的映射状态  0/1-到位/脱扣 */
	private String heartBeatDoorStatus;
	/** 门锁心跳-把手的映射状态  0/1-合上/闭合 */
	private String heartBeatHandleStatus;
	/** 门锁心跳-门反锁的映射状态  0/1-不反锁/反锁 */
	private String rlmStatus;

	/** 门锁硬件版本 */
	private String hardwareVersion;
	/** 门锁软件版本 */
	private String softwareVersion;
	/** 门锁485功能设置： 0/1 -无485开锁/485开锁 */
	private String lockFunction485;
	/** 门锁IC卡功能设置： 0/1 -关闭门锁IC/打开门锁IC */
	private String lockFunctionIC;
	/** 门锁蓝牙功能设置： 0/1 -关闭蓝牙开锁/打开蓝牙使能 */
	private String lockFunctionBluetooth;
	/** 门锁开关量功能设置： 0/1 -关闭开关量开锁使能/打开 */
	private String lockFunctionSwitching;
	/** 门锁指纹功能设置： 0/1 -关闭指纹开锁使能/打开 */
	private String lockFunctionFingerprint;
	/** 门锁密码功能设置： 0/1 -关闭密码开锁使能/打开 */
	private String lockFunctionPassword;
	/** 门锁轮询状态 */
	private String devicePollingStatus;


	/** 同步门锁白名单 */
	private String[] accountArray;
	/** 管理员的门锁信息 */
	private List deviceList;
	/** 用户的门锁信息 */
	private List lockList;

	/** 门锁是否在线  1-在线 -1-离线 */
	private Map allOnline;

	private List cardRecordArray;
	private String[] cardNumberArray;
	/** 门锁点击按钮解锁或XM-二次认证解锁使能  1-使能 0-不使能 */
	private String unlockEnableStatus;
	/** 1.5米直接开锁门锁在线状态 2.5米安全距离开锁门锁在线状态  1-在线 0-离线 */
	private String userStatus;

	private String model;
	private String targetIp;
	/** 门锁的端口号 */
	private String port;
	/** 门锁 485 地址 */
	private String adr;

}
