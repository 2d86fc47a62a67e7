package com.zalrivel.lock.pojo;

import lombok.Data;

/**
 * 门锁操作结果
 */
@Data
public class LockResult {
	/** 结果编码（指令码） */
	private String code;
	/** 结果信息 */
	private String message;
	/** 结果数据 */
	private Object obj;

	/**
	 * 成功结果
	 *
	 * @param message 信息
	 * @param code    编码
	 * @param obj     数据
	 * @return LockResult
	 */
	public static LockResult ok(String message, String code, Object obj) {
		return msg(message, code, obj);
	}

	/**
	 * 只带信息的结果
	 *
	 * @param message 信息
	 * @return LockResult
	 */
	public static LockResult msg(String message) {
		LockResult result = new LockResult();
		result.setMessage(message);
		return result;
	}

	/**
	 * 带信息、编码与数据的结果
	 *
	 * @param message 信息
	 * @param code    编码
	 * @param obj     数据
	 * @return LockResult
	 */
	public static LockResult msg(String message, String code, Object obj) {
		LockResult result = msg(message);
		result.setCode(code);
		result.setObj(obj);
		return result;
	}
}
