/*
 * Builds binary command frames for networked lock controllers, sends them through a
 * LockSessionHandler and turns the reply bytes into LockResult objects. Most public commands
 * follow one path: check and trim the inputs, pack the command code, four device id bytes, a lock
 * byte and any data into a body, wrap it with getPack (length plus CRC16), call sendFrame, and map
 * the reply. A null reply becomes NET_ERROR, a first byte of 0xFF becomes an error result, and
 * anything else is read at fixed offsets. Heartbeat and online queries read the shared FrameCache
 * and the device list instead of sending. getWebsocket dispatches numeric request types onto these
 * methods.
 */
package com.zalrivel.lock.core;

import com.zalrivel.lock.codec.ByteUtils;
import com.zalrivel.lock.codec.CommandCodes;
import com.zalrivel.lock.codec.Crc16;
import com.zalrivel.lock.mina.DeviceRegistry;
import com.zalrivel.lock.mina.FrameCache;
import com.zalrivel.lock.mina.LockSessionHandler;
import com.zalrivel.lock.mina.MinaServer;
import com.zalrivel.lock.mina.Packet;
import com.zalrivel.lock.pojo.LockMessage;
import com.zalrivel.lock.pojo.LockResult;
import com.zalrivel.lock.pojo.Params;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * Only setFingerprint and getFingerprint are synchronized, so they serialize on the LockTemplate
 * instance; every other command, the upgrade sequence included, can run at the same time as
 * another call through the same handler.
 */
public class LockTemplate {
	private static final Logger log = LoggerFactory.getLogger(LockTemplate.class);

	/**
	 * Every frame in this class goes out through this handler's sendFrame, which takes the target
	 * ip, the four device id bytes, a lock byte and a packet and hands back the reply bytes or
	 * null. Each LockTemplate creates its own handler, while the status cache and device list read
	 * by the online queries are static.
	 */
	LockSessionHandler serverHandler = new LockSessionHandler();

	/**
	 * Result texts for rejected input, a missing reply and a device error reply; each failure
	 * result also carries the command code as hex text (chacheValue) and the echo built by
	 * errorLockMessage.
	 */
	private static final String PARAM_ERROR = "参数错误";

	private static final String NET_ERROR = "网络异常";

	private static final String INSTRUCT_ERROR = "指令错误" ;

	private static final String NO_PERSON = "用户不存在" ;

	/** setfile 下载成功时的结果信息，升级的两个入口凭它判断是否继续 */
	private static final String UPGRADE_SUCCESS = "升级成功";

	/**
	 * Creates a MinaServer, starts it on the given port and returns whatever its init reports; the
	 * server object is not kept, so this class holds no handle to it afterwards.
	 */
	public boolean init(int port) {
		MinaServer server = new MinaServer();
		return server.init(port);

	}

	/**
	 * Builds the LockMessage echoed back in failure results, copying only the inputs that are
	 * present: a blank ip or deviceId and a null lockId stay unset. Values are stored exactly as
	 * the caller passed them, before any trimming.
	 */
	private LockMessage errorLockMessage(String ip, String deviceId, Integer lockId) {
		LockMessage msg = new LockMessage();
		if(StringUtils.hasLength(ip)) {
			msg.setIp(ip);
		}

		if(StringUtils.hasLength(deviceId)) {
			msg.setDeviceId(deviceId);
		}
		if(lockId != null) {
			msg.setLockId(lockId.toString());
		}
		return msg;
	}
	
	/**
	 * 锁开门指令
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param lockId   锁Id
	 * @return LockResult
	 */
	public LockResult openLock(String ip, String deviceId, Integer lockId) {
		// The echo is built before validation so that even a parameter error can report what the
		// caller sent.
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		// The command code as hex text labels every failure result of this method; the other
		// commands build theirs the same way from their own code byte.
		String chacheValue = ByteUtils.bytesToHex(new byte[]{2});

		// The body reads exactly four device id bytes, so the eight-character check is what keeps
		// that indexing in range; lockId has to pass isOutOfRange before byteValue below.
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		// byteValue keeps only the low eight bits, so a lock id of 200 goes out as the Java byte
		// -56; replies are read back through unsignedByteToInt, which turns that bit pattern into
		// 200 again.
		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x02 | 设备ID | 锁ID | 锁ID | 校验
		byte[] body = new byte[]{2, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, lockIdByte};
		// The declared length is the body plus the two CRC bytes: 4 + 5 = 9 for this seven-byte
		// body. Every other command computes it the same way from its own layout.
		Packet packet = getPack(deviceIdByte.length + 5, body);

		// A null from sendFrame is reported as NET_ERROR; a reply whose first byte is -1 (0xFF) is
		// reported as INSTRUCT_ERROR. The same two checks open the reply handling of nearly every
		// command below.
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue, msg);
		}
		//设备返回命令错误
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue, msg);
		}
		// Byte 6 of the reply is the unlock status and only 1 counts as success; the success
		// result takes the reply's own command byte as its code. The failure branch uses the
		// one-argument LockResult.msg, so it carries no code and no echo.
		int status = ByteUtils.unsignedByteToInt(message[6]);
		if ("1".equals(status+"")) {
			LockResult result = new LockResult();
			result.setCode(ByteUtils.bytesToHex(new byte[]{message[0]}));
			result.setMessage("开锁成功");
			result.setObj(getParams(message,ip));
			return result;
		} else {
			return LockResult.msg("开锁失败");
		}
	}

	/**
	 * 心跳包返回
	 *
	 * @param ip 服务端ip
	 * @param deviceId 设备id
	 * @param lockId 锁Id
	 * @return LockResult
	 */
	public LockResult heartBeat(String ip, String deviceId, Integer lockId) {
		// Reads the latest status frame cached for this lock instead of sending a command, so no
		// network round trip happens and the answer is whatever frame the cache last stored under
		// this key.
		String chacheValue = ByteUtils.bytesToHex(new byte[]{1});
		LockMessage msg  = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		// The cache key combines the trimmed ip, the trimmed device id and the lock id as the hex
		// text of its single byte (lock 10 becomes the text for 0x0A); any other spacing or casing
		// in the key would miss the entry.
		String hexLockId=ByteUtils.bytesToHex(new byte[]{lockIdByte});
		String key = LockSessionHandler.buildLockKey(ip.trim(), deviceId.trim(), hexLockId);
		byte[] message = FrameCache.statusFrames.get(key);
		// Only 7-byte frames (status only) and 9-byte frames (status plus two sensor bytes) are
		// accepted; a missing entry or any other length is reported as a network error.
		if (message == null || (message.length != 7 && message.length  != 9)) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		LockMessage heartBeatMessage = new LockMessage();
		heartBeatMessage.setIp(ip);
		heartBeatMessage.setDeviceId(deviceId);
		// The lock id in the result comes from frame byte 5, not from the argument.
		heartBeatMessage.setLockId(ByteUtils.unsignedByteToInt(message[5]).toString());

		// Status byte 6 packs two values in its hex digits. 0x10 becomes the text 10, giving door
		// 1 and handle 0; 0x05 becomes 5, padded to 05, giving door 0 and handle 5.
		String status = Integer.toHexString(message[6] & 0xFF);
		if (status.length() == 1) {
			status = "0" + status;
		}
		// split("") yields one string per character, and the padding above leaves exactly two
		// characters for any byte value, so both fields are set.
		String[] statusArray = status.split("");
		if (statusArray.length == 2) {
			heartBeatMessage.setHeartBeatDoorStatus(statusArray[0]);
			heartBeatMessage.setHeartBeatHandleStatus(statusArray[1]);
		}
		// Bytes 7 and 8 are read as unsigned temperature and humidity, and only from the longer
		// nine-byte frame.
		if(message.length == 9) {
			heartBeatMessage.setTemperature(ByteUtils.unsignedByteToInt(message[7]).toString());
			heartBeatMessage.setHumidity(ByteUtils.unsignedByteToInt(message[8]).toString());
		}
		return LockResult.ok("获取心跳成功",chacheValue,heartBeatMessage);
	}

	/**
	 * 添加用户
	 *
	 * @param ip        IP地址
	 * @param deviceId  设备ID
	 * @param lockId    锁Id
	 * @param accountId 用户id
	 * @return LockResult
	 */
	public LockResult addAccount(String ip, String deviceId, Integer lockId, String accountId) {
		// Adding and removing a user share code 03 and differ only in the action byte inside the
		// body: 1 adds, 2 removes.
		String chacheValue = ByteUtils.bytesToHex(new byte[]{3});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		msg.setAccountId(accountId);
		// hasEmptyValue runs before any trim, so the trims below only touch values it has passed;
		// the remaining format checks then apply to the trimmed text.
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		deviceId = deviceId.trim();
		if(deviceId.length() != 8 ||
				ByteUtils.isInvalidValue(accountId) || ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		// Only the first two bytes returned by intToBytes go into the body as the user id.
		byte[] idByte = ByteUtils.intToBytes(Integer.parseInt(accountId));

		// 0x03 | 设备ID | 锁ID | 0x01 | 用户ID | 校验
		byte[] body = new byte[]{3, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, 1, idByte[0], idByte[1]};
		// Length counts code, four id bytes, lock, action, two user bytes and two CRC bytes: 1 + 4
		// + 1 + 1 + 2 + 2 = 11, the nine-byte body plus CRC.
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 1 + 2 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// Reply layout for user commands: bytes 6 and 7 echo the user id and byte 8 is the result.
		// Here 1 is success, 0 maps to NO_PERSON and any other value to the generic add failure
		// text.
		int status = ByteUtils.unsignedByteToInt(message[8]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			// The account id in the result is decoded from the reply bytes, not copied from the
			// request.
			params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
			return  LockResult.ok("添加用户成功",chacheValue,params);
		} else if("0".equals(status+"")) {
			return LockResult.msg(NO_PERSON,chacheValue, msg);
		}else{
			return LockResult.msg("添加用户失败",chacheValue,msg);
		}
	}

	/**
	 * 删除用户
	 *
	 * @param ip        IP地址
	 * @param deviceId  设备ID
	 * @param lockId    锁Id
	 * @param accountId 用户id
	 * @return LockResult
	 */
	public LockResult removeAccount(String ip, String deviceId, Integer lockId, String accountId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{3});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		msg.setAccountId(accountId);
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		deviceId = deviceId.trim();
		if(deviceId.length() != 8 ||
				ByteUtils.isInvalidValue(accountId) || ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] idByte = ByteUtils.intToBytes(Integer.parseInt(accountId));

		// 0x03 | 设备ID | 锁ID | 0x02 | 用户ID | 校验
		byte[] body = new byte[]{3, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, 2, idByte[0], idByte[1]};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 1 + 2 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			// An error reply whose bytes 6 and 7 are 0xFF and 3 is reported as a parameter error,
			// any other error reply as an instruction error; the user-level commands below repeat
			// this pattern with small variations.
			if ((message[6] == -1) && (message[7] == 3)) {
				return LockResult.msg(PARAM_ERROR,chacheValue,msg);
			} else {
				return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
			}
		}
		// Any status other than 1 is reported as NO_PERSON, including values other than 0.
		int status = ByteUtils.unsignedByteToInt(message[8]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
			return  LockResult.ok("删除用户成功",chacheValue,params);
		} else {
			return LockResult.msg(NO_PERSON,chacheValue, msg);
		}
	}

	/**
	 * 设置IC卡
	 *
	 * @param ip        IP地址
	 * @param deviceId  设备ID
	 * @param lockId    锁Id
	 * @param accountId 用户id
	 * @param icNumber  IC卡号
	 * @return LockResult
	 */
	public LockResult setIcNumber(String ip, String deviceId, Integer lockId, String accountId, String icNumber) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{4});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		msg.setAccountId(accountId);
		msg.setIcNumber(icNumber);
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId, icNumber)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		deviceId = deviceId.trim();
		icNumber = icNumber.trim();
		// The IC card number must be eight characters after trimming, giving the four card bytes
		// the body indexes.
		if(deviceId.length() != 8 ||
				ByteUtils.isInvalidValue(accountId) || icNumber.length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] idByte = ByteUtils.intToBytes(Integer.parseInt(accountId));
		byte[] icByte = ByteUtils.hexToBytes(icNumber);

		// 0x04 | 设备ID | 锁ID | 用户ID | IC卡 | 校验
		byte[] body = new byte[]{4, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, idByte[0], idByte[1],
				icByte[0], icByte[1], icByte[2], icByte[3]};
		// 1 + 4 + 1 + 2 + 4 + 2 = 14: the twelve-byte body plus CRC.
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2 + icByte.length + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			// Here 0xFF,3 is a parameter error, 0xFF,2 an instruction error, and any other error
			// reply falls back to the IC card failure text.
			if ((message[6] == -1) && (message[7] == 3)) {
				return LockResult.msg(PARAM_ERROR,chacheValue,msg);
			} else if ((message[6] == -1) && (message[7] == 2)) {
				return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
			} else {
				return LockResult.msg("设置IC卡失败",chacheValue,msg);
			}
		}
		int status = ByteUtils.unsignedByteToInt(message[8]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
			return  LockResult.ok("设置IC卡成功",chacheValue,params);
		} else {
			return LockResult.msg("设置IC卡失败",chacheValue,msg);
		}
	}

	/**
	 * 获取IC卡
	 *
	 * @param ip        IP地址
	 * @param deviceId  设备ID
	 * @param lockId    锁Id
	 * @param accountId 用户id
	 * @return LockResult
	 */
	public LockResult getIcNumber(String ip, String deviceId, Integer lockId, String accountId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{5});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		msg.setAccountId(accountId);
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		deviceId = deviceId.trim();
		if(deviceId.length() != 8 ||
				ByteUtils.isInvalidValue(accountId) ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] idByte = ByteUtils.intToBytes(Integer.parseInt(accountId));

		// 0x05 | 设备ID | 锁ID | 用户ID | 校验
		byte[] body = new byte[]{5, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, idByte[0], idByte[1]};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			if ((message[6] == -1) && (message[7] == 3)) {
				return LockResult.msg(PARAM_ERROR,chacheValue,msg);
			} else {
				return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
			}
		}
		// A non-error reply is taken as success without a status byte: bytes 6 and 7 give the user
		// id and bytes 8 to 11 the card number as hex text.
		LockMessage params = getParams(message,ip);
		params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
		params.setIcNumber(ByteUtils.bytesToHex(new byte[]{message[8], message[9], message[10], message[11]}));
		return  LockResult.ok("获取IC卡成功",chacheValue,params);
	}

	/**
	 * 设置密码
	 *
	 * @param ip        IP地址
	 * @param deviceId  设备ID
	 * @param lockId    锁Id
	 * @param accountId 用户id
	 * @param password  密码
	 * @return LockResult
	 */
	public LockResult setPass(String ip, String deviceId, Integer lockId, String accountId, String password) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{6});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		msg.setAccountId(accountId);
		msg.setPassword(password);
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId, password)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		password = password.trim();
		deviceId = deviceId.trim();
		// The password must be exactly six characters after trimming; each character becomes one
		// byte of the body below.
		if(deviceId.length() != 8 ||
				ByteUtils.isInvalidValue(accountId) || password.length() != 6 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] idByte = ByteUtils.intToBytes(Integer.parseInt(accountId));
		// Each character is prefixed with 0, so 123456 becomes 010203040506, which hexToBytes
		// turns into the six bytes 1 to 6, one digit per byte.
		String pass = "";
		for(String s : password.split("")){
			pass+= "0"+s;
		}
		byte[] passByte = ByteUtils.hexToBytes(pass);
		// 0x06 | 设备ID | 锁ID | 用户ID| 数据 | 校验 |
		byte[] body = new byte[]{6, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, idByte[0], idByte[1],
				passByte[0], passByte[1], passByte[2], passByte[3], passByte[4], passByte[5]};
		// 1 + 4 + 1 + 2 + 6 + 2 = 16 for the fourteen-byte body.
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2 + passByte.length + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			if ((message[6] == -1) && (message[7] == 3)) {
				return LockResult.msg(PARAM_ERROR,chacheValue,msg);
			} else if ((message[6] == -1) && (message[7] == 2)) {
				return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
			} else {
				return LockResult.msg("设置密码失败",chacheValue,msg);
			}
		}
		int status =ByteUtils.unsignedByteToInt(message[8]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
			return  LockResult.ok("设置密码成功",chacheValue,params);
		} else {
			return LockResult.msg("设置密码失败",chacheValue,msg);
		}
	}

	/**
	 * 获取密码
	 *
	 * @param ip        IP地址
	 * @param deviceId  设备ID
	 * @param lockId    锁Id
	 * @param accountId 用户id
	 * @return LockResult
	 */
	public LockResult getPass(String ip, String deviceId, Integer lockId, String accountId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{7});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		msg.setAccountId(accountId);
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		deviceId = deviceId.trim();
		if(deviceId.length() != 8 ||
				ByteUtils.isInvalidValue(accountId) ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] idByte = ByteUtils.intToBytes(Integer.parseInt(accountId));

		// 0x07 | 设备ID | 锁ID | 用户ID | 校验
		byte[] body = new byte[]{7, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, idByte[0], idByte[1]};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			if ((message[6] == -1) && (message[7] == 3)) {
				return LockResult.msg(PARAM_ERROR,chacheValue,msg);
			} else {
				return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
			}
		}
		LockMessage params = getParams(message,ip);
		params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
		// Bytes 8 to 13 of the reply hold one password digit each.
		byte[] passByte = new byte[]{message[8], message[9], message[10], message[11], message[12], message[13]};

		// Each byte's unsigned value is appended in decimal, the reverse of setPass: bytes
		// 1,2,3,4,5,6 give 123456. A byte above 9 would add two or three characters, so the result
		// is not fixed at six characters.
		String pass = "";
		for(byte b : passByte){
			int value = ByteUtils.unsignedByteToInt(b);
			pass+=value+"";
		}
		params.setPassword(pass);
		return  LockResult.ok("获取密码成功",chacheValue,params);
	}

	/**
	 * 设置指纹
	 *
	 * @param ip          IP地址
	 * @param deviceId    设备ID
	 * @param lockId      锁Id
	 * @param accountId   用户id
	 * @param fingerprint 指纹
	 * @return LockResult
	 */
	public synchronized LockResult setFingerprint(String ip, String deviceId, Integer lockId, String accountId, String fingerprint) {
		// The method is synchronized, so fingerprint transfers through one LockTemplate never
		// overlap each other; commands that are not synchronized are not held back by it.
		String chacheValue = ByteUtils.bytesToHex(new byte[]{8});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		msg.setAccountId(accountId);
		msg.setFingerprint(fingerprint);
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId, fingerprint)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		deviceId = deviceId.trim();
		if(deviceId.length() != 8 ||
				ByteUtils.isInvalidValue(accountId) ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		// The fingerprint is hex text of any length; its bytes follow the eight-byte head and the
		// declared length grows with it, e.g. 256 template bytes give 1 + 4 + 1 + 2 + 256 + 2 =
		// 266.
		byte[] fingerprintByte = ByteUtils.hexToBytes(fingerprint);
		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] idByte = ByteUtils.intToBytes(Integer.parseInt(accountId));

		// 0x08 | 设备ID | 锁ID | 用户ID| 数据 | 校验 |
		byte[] head = new byte[]{8, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, idByte[0], idByte[1]};
		byte[] body = ByteUtils.concat(head, fingerprintByte);
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2 + fingerprintByte.length + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		// Error replies other than 0xFF,3 are reported with the fingerprint failure text rather
		// than INSTRUCT_ERROR.
		if (message[0] == -1) {
			if ((message[6] == -1) && (message[7] == 3)) {
				return LockResult.msg(PARAM_ERROR,chacheValue,msg);
			} else {
				return LockResult.msg("设置指纹失败",chacheValue,msg);
			}
		}
		int status = ByteUtils.unsignedByteToInt(message[8]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
			return  LockResult.ok("设置指纹成功",chacheValue,params);
		} else {
			return LockResult.msg("设置指纹失败",chacheValue,msg);
		}
	}

	/**
	 * 获取指纹
	 *
	 * @param ip        IP地址
	 * @param deviceId  设备ID
	 * @param lockId    锁Id
	 * @param accountId 用户id
	 * @return LockResult
	 */
	public synchronized LockResult getFingerprint(String ip, String deviceId, Integer lockId, String accountId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{9});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		msg.setAccountId(accountId);
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		deviceId = deviceId.trim();
		if(deviceId.length() != 8 ||
				ByteUtils.isInvalidValue(accountId) ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] idByte = ByteUtils.intToBytes(Integer.parseInt(accountId));

		// 0x09 | 设备ID | 锁ID | 用户ID | 校验
		byte[] body = new byte[]{9, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, idByte[0], idByte[1]};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			if ((message[6] == -1) && (message[7] == 3)) {
				return LockResult.msg(PARAM_ERROR,chacheValue,msg);
			} else {
				return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
			}
		}
		LockMessage params = getParams(message,ip);
		params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
		// Every byte from index 8 to the end of the reply belongs to the fingerprint and is
		// written as two uppercase hex digits (0x0A becomes 0A), the same hex text form
		// setFingerprint reads.
		StringBuffer sb = new StringBuffer();
		for (int i = 8; i < message.length; i++) {
			String value = Integer.toHexString(message[i] & 0xFF).toUpperCase(Locale.ROOT);
			if (value.length() < 2) {
				value = "0" + value;
			}
			sb.append(value);
		}
		params.setFingerprint(sb.toString());
		return  LockResult.ok("获取指纹成功",chacheValue,params);
	}

	/**
	 * 同步设备时间
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param lockId   锁Id
	 * @param date     设备时间
	 * @return LockResult
	 */
	public LockResult setDeviceTime(String ip, String deviceId, Integer lockId, Date date) {
		// Code 0x10 is written as decimal 16 here; bodies throughout are written in decimal while
		// the layout comments use hex.
		String chacheValue = ByteUtils.bytesToHex(new byte[]{16});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId, date)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		if(deviceId.length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		if (date == null) {
			throw new IllegalArgumentException("设备时间不能为空");
		}

		// The date is formatted in the JVM default time zone as six two-digit fields, joined into
		// twelve digits and parsed as hex, so each decimal pair lands in one byte holding those
		// digits: second 59 becomes 0x59.
		SimpleDateFormat formatter = new SimpleDateFormat("yy MM dd HH mm ss");

		String formatDateStr = formatter.format(date);
		String[] dateArr = formatDateStr.split(" ");
		String time = "";
		for (int i = 0; i < dateArr.length; i++) {
			time += dateArr[i];
		}
		byte[] timeByte = ByteUtils.hexToBytes(time);

		// 0x10 | 设备ID | 锁ID | 设备时间 | 校验
		byte[] body = new byte[]{16, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte,
				timeByte[0], timeByte[1], timeByte[2], timeByte[3], timeByte[4], timeByte[5]};
		// 1 + 4 + 1 + 6 + 2 = 14 for the twelve-byte body.
		Packet packet = getPack(1 + deviceIdByte.length + 1 + timeByte.length + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// Status is at byte 6 here; on success the code is the reply's own command byte instead of
		// chacheValue.
		int status = ByteUtils.unsignedByteToInt(message[6]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			return  LockResult.ok("同步设备时间成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("同步设备时间失败",chacheValue,msg);
		}
	}

	/**
	 * 获取设备时间
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param lockId   锁Id
	 * @return LockResult
	 */
	public LockResult getDeviceTime(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{17});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x11 | 设备ID | 锁ID | 校验
		byte[] body = new byte[]{17, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		try {
			// Bytes 6 to 11 are handed to bytesToDate; if it throws ParseException the method
			// returns the failure text instead of a result without a time.
			Date date = ByteUtils.bytesToDate(new byte[]{message[6], message[7], message[8], message[9], message[10], message[11]});
			params.setTime(date);
		} catch (ParseException e) {
			return LockResult.msg("获取设备时间失败",chacheValue,msg);
		}
		return  LockResult.ok("获取设备时间成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 获取锁状态
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param lockId   锁Id
	 * @return LockResult
	 */
	public LockResult getLockMes(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{10});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x0A | 设备ID | 锁ID | 校验
		byte[] body = new byte[]{10, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Bytes 6 and 7 give the user id, bytes 8 to 13 the time and byte 14 the opening mode.
		params.setAccountId(ByteUtils.bytesToInt(new byte[]{message[6], message[7]}) + "");
		// Unlike getDeviceTime, a time that fails to parse is dropped silently and the rest of the
		// status is still returned as success.
		try {
			Date date = ByteUtils.bytesToDate(new byte[]{message[8], message[9], message[10], message[11], message[12], message[13]});
			params.setTime(date);
		} catch (ParseException e) {
		}
		params.setOpenLockMode(ByteUtils.unsignedByteToInt(message[14]).toString());
		return  LockResult.ok("获取锁状态成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 修改锁id
	 *
	 * @param ip          IP地址
	 * @param deviceId    设备ID
	 * @param lockId      锁Id
	 * @param newLockId   新的锁Id
	 * @return LockResult
	 */
	public LockResult updateLockId(String ip, String deviceId, Integer lockId, Integer newLockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{18});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)|| ByteUtils.isOutOfRange(newLockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		// The command is addressed with the current lock id; the new id travels as the extra body
		// byte.
		byte lockIdByte = lockId.byteValue();
		byte newLockIdByte = newLockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x12 | 设备ID | 锁ID | 新的锁ID | 校验 |
		byte[] body = new byte[]{18, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, newLockIdByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// The result is built from the first reply before the follow-up frame is sent.
		LockMessage params = getParams(message,ip);

		// 0x16 | 设备ID | 轮询标志 | 校验 |
		byte[] body1 = new byte[]{22, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], 1};
		Packet packet1 = getPack(1 + deviceIdByte.length + 1 + 2, body1);
		// After the change a polling frame, the same one devicePolling builds, is sent with lock
		// byte 1; its reply is ignored, so a failure there does not alter the success result.
		serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet1);
		return  LockResult.ok("修改锁id成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 删除锁数据
	 *
	 * @param ip          IP地址
	 * @param deviceId    设备ID
	 * @param lockId      锁Id
	 * @param type      恢复出厂设置标识
	 * @return LockResult
	 */
	public LockResult removeLockData(String ip, String deviceId, Integer lockId, int type) {
		// Only types 1, 2, 3, 4 and 6 select a deletion flag from CommandCodes; any other type
		// leaves messBody null, which the check below turns into PARAM_ERROR before anything is
		// sent.
		byte[] messBody = null;
		switch (type) {
			case 1:
				messBody = CommandCodes.CMD_TYPE_01;
				break;
			case 2:
				messBody = CommandCodes.CMD_TYPE_02;
				break;
			case 3:
				messBody = CommandCodes.CMD_TYPE_03;
				break;
			case 4:
				messBody = CommandCodes.CMD_TYPE_04;
				break;
			case 6:
				messBody = CommandCodes.CMD_TYPE_06;
				break;
			default:
				break;

		}
		String chacheValue = ByteUtils.bytesToHex(new byte[]{19});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				messBody ==null || messBody.length != 2 || ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x13 | 设备ID | 锁ID | 删除标志 | 校验 |
		byte[] body = ByteUtils.concat(new byte[]{19, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte}, messBody);
		Packet packet = getPack(1 + deviceIdByte.length + 1 + messBody.length + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Byte 6 of the reply is returned as rlmStatus without being judged, so the call reports
		// success whenever a non-error reply arrives.
		params.setRlmStatus(ByteUtils.unsignedByteToInt(message[6])+"");
		return  LockResult.ok("删除锁数据成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 获取功能模组信息
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param lockId   锁Id
	 * @return LockResult
	 */
	public LockResult getLockFunctionMessage(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{20});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x14 | 设备ID | 锁ID | 校验
		byte[] body = new byte[]{20, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// The device id is read straight from reply bytes 1 to 4 instead of through getParams, so
		// no lock id is set in the result.
		LockMessage params = new LockMessage();
		String data = ByteUtils.bytesToHex(new byte[]{message[1], message[2], message[3], message[4]});
		params.setIp(ip);
		params.setDeviceId(data);
		// Bytes 6 and 7 form the hardware version as major.minor and bytes 8 and 9 the software
		// version, each unsigned decimal: 1 and 12 give 1.12.
		params.setHardwareVersion(ByteUtils.unsignedByteToInt(message[6])+ "." + ByteUtils.unsignedByteToInt(message[7]));
		params.setSoftwareVersion(ByteUtils.unsignedByteToInt(message[8])+ "." + ByteUtils.unsignedByteToInt(message[9]));
		// Bytes 10 and 11 are rendered as a bit string whose last six characters map in order to
		// the 485, IC, Bluetooth, switching, fingerprint and password flags; 100101 sets 485,
		// switching and password to 1 and the rest to 0.
		String lockFunction = ByteUtils.bytesToBinary(new byte[]{message[10], message[11]});
		String[] lockFunctionArr = lockFunction.substring(lockFunction.length() - 6).split("");
		params.setLockFunction485(lockFunctionArr[0]);
		params.setLockFunctionIC(lockFunctionArr[1]);
		params.setLockFunctionBluetooth(lockFunctionArr[2]);
		params.setLockFunctionSwitching(lockFunctionArr[3]);
		params.setLockFunctionFingerprint(lockFunctionArr[4]);
		params.setLockFunctionPassword(lockFunctionArr[5]);
		return  LockResult.ok("获取功能模组信息成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 修改设备id
	 *
	 * @param ip          IP地址
	 * @param deviceId    设备ID
	 * @param newDeviceId 新的设备ID
	 * @return LockResult
	 */
	public LockResult updateDeviceId(String ip, String deviceId, String newDeviceId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{21});
		// The command targets the whole device, so no lock id is echoed and sendFrame is given
		// lock byte 1, as in the other device-level commands.
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId ,newDeviceId) || deviceId.trim().length() != 8 ||
				newDeviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		newDeviceId = newDeviceId.trim();
		deviceId = deviceId.trim();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] newDeviceIdByte = ByteUtils.hexToBytes(newDeviceId);

		// 0x15 | 设备ID | 新的设备ID | 校验 |
		byte[] body = new byte[]{21, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3],
				newDeviceIdByte[0], newDeviceIdByte[1], newDeviceIdByte[2], newDeviceIdByte[3]};
		// 1 + 4 + 4 + 2 = 11 for the nine-byte body.
		Packet packet = getPack(1 + deviceIdByte.length + newDeviceIdByte.length + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// Device-level replies carry no lock byte, so the status sits at byte 5; any status other
		// than 1 is reported as INSTRUCT_ERROR.
		int status = ByteUtils.unsignedByteToInt(message[5]);
		if ("1".equals(status+"")) {
			LockMessage params = new LockMessage();
			// The returned device id is read from reply bytes 1 to 4.
			String data = ByteUtils.bytesToHex(new byte[]{message[1], message[2], message[3], message[4]});
			params.setIp(ip);
			params.setDeviceId(data);
			return  LockResult.ok("修改设备id成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
	}

	/**
	 * 设备轮询
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @return LockResult
	 */
	public LockResult devicePolling(String ip, String deviceId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{22});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x16 | 设备ID | 轮询标志 | 校验 |
		byte[] body = new byte[]{22, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], 1};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);

		// Sent with lock byte 1 like the other device-level commands; byte 5 of the reply is
		// returned as the polling status without its value being judged.
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = new LockMessage();
		String data = ByteUtils.bytesToHex(new byte[]{message[1], message[2], message[3], message[4]});
		params.setIp(ip);
		params.setDeviceId(data);
		params.setDevicePollingStatus(ByteUtils.unsignedByteToInt(message[5])+"");
		return  LockResult.ok("设备轮询成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 获取账户分组
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param lockId   锁ID
	 * @return LockResult
	 */
	public LockResult lockAccountGroupMessage(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{23});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		// Group 1 is requested first; a second group is fetched below only when the first reply
		// has a length other than 107.
		byte groupByte = 1;
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// | 0x17 | 设备ID | 锁ID | 分组 | 校验
		int length = 1 + deviceIdByte.length + 1 + 1 + 2;
		byte[] body = new byte[]{23, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, groupByte};
		Packet packet = getPack(length, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Byte 6 of the first reply names the group, and that value is reported even when group 2
		// is merged into the list.
		params.setAccountGroup(ByteUtils.unsignedByteToInt(message[6])+"");
		List<String> accountList = new ArrayList();
		int i = 0;

		// A 107-byte reply lists account numbers directly: each nonzero byte from index 7 on is
		// one account, added as its signed byte value.
		if (message.length == 107) {
			for (i = 7; i < message.length; ++i) {
				if (message[i] != 0) {
					accountList.add(message[i] + "");
				}
			}
		} else {
			// 第二组的编号接在第一组最后一个编号之后
			int offset = 0;
			// Otherwise each byte from index 7 is a flag for account number i - 6, set when the
			// byte equals 1: in a 57-byte reply index 7 is account 1 and index 56 is account 50.
			for (i = 7; i < message.length; ++i) {
				offset = i - 6;
				if (ByteUtils.unsignedByteToInt(message[i]) - 1 == 0) {
					accountList.add(offset + "");
				}
			}
			// After the loop offset holds the last position of group 1 (message.length - 7), so
			// group 2's index 7 continues at 51 in the 57-byte example; a missing or error reply
			// for group 2 leaves the list at group 1 and still reports success.
			byte groupByte2 = 2;
			Packet packet1 = getPack(length, new byte[]{23, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, groupByte2});
			byte[] message2 = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet1);
			if (message2 != null && message2[0] != -1) {
				for (i = 7; i < message2.length; ++i) {
					if (ByteUtils.unsignedByteToInt(message2[i]) - 1 == 0) {
						accountList.add((offset + i - 6) + "");
					}
				}
			}
		}
		params.setAccountArray(accountList.toArray(new String[]{}));
		return  LockResult.ok("获取账户分组成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 在线锁列表
	 *
	 * @param ip 服务端ip
	 * @return 锁列表
	 */
	public List onlineLock(String ip) {
		// Lists lock ids from the status cache keys rather than asking any device; each key is
		// split on commas, the first part compared exactly with ip and the third part returned, in
		// the hex form heartBeat builds.
		List lockIds = new ArrayList();
		for (Map.Entry<String, byte[]> entry : FrameCache.statusFrames.entrySet()) {
			String[] valArr = ((String) entry.getKey()).split(",");
			if (valArr[0].equals(ip)) {
				lockIds.add(valArr[2]);
			}
		}
		return lockIds;
	}
	
	/**
	 * 在线心跳设备
	 *
	 * @return 设备列表
	 */
	public List onlineDevice() {
		// Delegates to the session handler's device list; onlineAll treats each entry as the first
		// two comma-separated key parts joined with a colon.
		return LockSessionHandler.listDeviceMappings();
	}
	
	/**
	 * Groups cached lock ids under each device listed by the session handler, matching a cache key
	 * when its first two comma-separated parts joined by a colon equal the device entry.
	 */
	public Map onlineAll() {
		Map deviceMap = new HashMap();
		Map allmap = new HashMap();
		// Works on a copy of the cache so matched keys can be removed without touching FrameCache;
		// once removed, a key cannot be listed under a second device.
		allmap.putAll(FrameCache.statusFrames);
		List<String> ips = LockSessionHandler.listDeviceMappings();
		for (String ip : ips) {
			List lockIds = new ArrayList();
			Iterator<Map.Entry> iterator = ((Set<Map.Entry>) allmap.entrySet()).iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = iterator.next();
				String[] valArr = ((String) entry.getKey()).split(",");
				if ((valArr[0] + ":" + valArr[1]).equals(ip)) {
					lockIds.add(valArr[2]);
					iterator.remove();
				}
			}
			// Devices with no matching cached key still appear, mapped to an empty list.
			deviceMap.put(ip, lockIds);
		}
		return deviceMap;
	}

	public LockResult setCard(String ip, String deviceId, Integer lockId, String accountId, int type) {
		// Type 2 sends code 25 (0x19) and every other type code 24 (0x18); the success text says
		// added only when type is 1 and removed otherwise.
		int orderType = 24;
		if (type == 2) {
			orderType = 25;
		}
		String chacheValue = ByteUtils.bytesToHex(new byte[]{(byte) orderType});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId, accountId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		accountId = accountId.trim();
		deviceId = deviceId.trim();
		// The card data must be eight hex characters giving four bytes; unlike addAccount it is
		// not parsed as a decimal number.
		if(accountId.length() != 8 || deviceId.length() != 8 || ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		byte[] accountIdByte = ByteUtils.hexToBytes(accountId);

		// | 0x18/0x19 | 设备ID | 锁ID | 用户数据 | 校验
		byte[] body = new byte[]{(byte) orderType, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte,
				accountIdByte[0], accountIdByte[1], accountIdByte[2], accountIdByte[3]};
		// 1 + 4 + 1 + 4 + 2 = 12 for the ten-byte body.
		Packet packet = getPack(1 + deviceIdByte.length + 1 + accountIdByte.length + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		int status =ByteUtils.unsignedByteToInt(message[6]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			return  LockResult.ok("权限卡" + (type == 1 ? "添加" : "删除") + "成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("权限卡设置失败",chacheValue,msg);
		}
	}

	public LockResult readCard(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{32});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x20 | 设备ID | 锁ID | 校验
		byte[] body = new byte[]{32, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Records are six bytes from index 6: two bytes of account id, kept as hex text, then four
		// of card number. A record is read only when more than six bytes remain from its start,
		// and an all-zero card ends the list; in a 20-byte reply records start at 6 and 12 (14 and
		// 8 bytes left) but not at 18.
		List list = new LinkedList();
		for (int j = 6; j < message.length; ++j) {
			if ((j - 6) % 6 == 0 && message.length - j > 6) {
				Map map = new HashMap();
				String cardNo= ByteUtils.bytesToHex(new byte[]{message[j + 2], message[j + 3], message[j + 4], message[j + 5]});
				if("00000000".equals(cardNo)) {
					break;
				}
				map.put("accountId", ByteUtils.bytesToHex(new byte[]{message[j], message[j + 1]}) + "");
				map.put("cardNumber", cardNo);
				list.add(map);
			}
		}
		params.setCardRecordArray(list);
		return  LockResult.ok("读取卡记录成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	public LockResult readPermissionCard(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{33});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x21 | 设备ID | 锁ID | 校验
		byte[] body = new byte[]{33, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Cards are four-byte records from index 6, read while more than six bytes remain from the
		// record start; a first byte of 0xFF or an all-zero card ends the list. A 22-byte reply
		// reads records at 6, 10 and 14 (16, 12 and 8 left) but not at 18 (4 left).
		List<String> cardList = new ArrayList<String>();
		for (int j = 6; j < message.length; ++j) {
			if ((j - 6) % 4 == 0 && message.length - j > 6) {
				if (message[j] == -1) {
					break;
				}
				String cardNo = ByteUtils.bytesToHex(new byte[]{message[j], message[j + 1], message[j + 2], message[j + 3]});
				if("00000000".equals(cardNo)) {
					break;
				}
				cardList.add(cardNo);
			}
		}
		String[] cardArr = new String[]{};
		cardArr = cardList.toArray(cardArr);
		params.setCardNumberArray(cardArr);
		return  LockResult.ok("读取权限卡成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	public LockResult setUnlockEnable(String ip, String deviceId, Integer lockId, String unlockEnableValue) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{34});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)||  (!StringUtils.hasLength(unlockEnableValue) && !"0".equals(unlockEnableValue) && !"1".equals(unlockEnableValue))){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		// The flag text is parsed as a decimal integer and sent as one byte; getWebsocket passes 1
		// to switch on and 0 to switch off.
		byte unlockEnableByte = Integer.valueOf(unlockEnableValue).byteValue();

		// 0x22 | 设备ID | 锁ID | 使能标志 | 校验
		byte[] body = new byte[]{34, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, unlockEnableByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// Status at byte 6; only 1 is success.
		int status = ByteUtils.unsignedByteToInt(message[6]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			return  LockResult.ok("设置开锁使能成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("设置开锁使能失败",chacheValue,msg);
		}
	}

	public LockResult getUnlockEnable(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{35});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) ||
				deviceId.trim().length() != 8 || ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x23 | 设备ID | 锁ID | 校验
		byte[] body = new byte[]{35, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Byte 6 is returned as the enable status as it stands, without any check of its value.
		params.setUnlockEnableStatus(ByteUtils.unsignedByteToInt(message[6])+"");
		return  LockResult.ok("获取开锁使能成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	public LockResult setVerification(String ip, String deviceId, Integer lockId, String verificationValue) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{36});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) ||
				deviceId.trim().length() != 8 || ByteUtils.isOutOfRange(lockId)|| (!StringUtils.hasLength(verificationValue) && !"0".equals(verificationValue) && !"1".equals(verificationValue))){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);
		// Parsed and sent the same way as the unlock enable flag; getWebsocket passes 1 for on and
		// 0 for off.
		byte verificationByte = Integer.valueOf(verificationValue).byteValue();

		// 0x24 | 设备ID | 锁ID | 验证码标志 | 校验
		byte[] body = new byte[]{36, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, verificationByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		int status =ByteUtils.unsignedByteToInt(message[6]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			return  LockResult.ok("设置二次认证成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("设置二次认证失败",chacheValue,msg);
		}
	}

	public LockResult getVerification(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{37});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) ||
				deviceId.trim().length() != 8|| ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x25 | 设备ID | 锁ID | 校验
		byte[] body = new byte[]{37, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Byte 6 of the reply is stored as userStatus.
		params.setUserStatus(ByteUtils.unsignedByteToInt(message[6])+"");
		return  LockResult.ok("获取二次认证成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 获取机型
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param lockId   锁ID
	 * @return LockResult
	 */
	public LockResult getLockModel(String ip, String deviceId, Integer lockId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{40});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		deviceId = deviceId.trim();

		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId);

		// 0x28 | 设备ID | 锁ID | 校验
		byte[] message = getModel(ip, deviceIdByte, lockIdByte);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// The model is reply bytes 6 and 7 as hex text.
		params.setModel(ByteUtils.bytesToHex(new byte[]{message[6], message[7]}));
		return  LockResult.ok("获取机型成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 获取版本
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @return LockResult
	 */
	public LockResult getDeviceVersion(String ip, String deviceId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{41});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());

		// 0x29 | 设备ID | 校验
		byte[] body = new byte[]{41, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3]};
		Packet packet = getPack(1 + deviceIdByte.length + 2, body);

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = new LockMessage();
		String data = ByteUtils.bytesToHex(new byte[]{message[1], message[2], message[3], message[4]});
		params.setIp(ip);
		params.setDeviceId(data);
		// Without a lock byte the versions sit one byte earlier than in getLockFunctionMessage:
		// bytes 5 and 6 give hardware, 7 and 8 software, each as major.minor.
		params.setHardwareVersion(ByteUtils.unsignedByteToInt(message[5])+ "." + ByteUtils.unsignedByteToInt(message[6]));
		params.setSoftwareVersion(ByteUtils.unsignedByteToInt(message[7])+ "." + ByteUtils.unsignedByteToInt(message[8]));
		return  LockResult.ok("获取版本成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * Sends command 0x28 (40) to one lock and returns the raw reply or null; both callers read
	 * bytes 6 and 7 as the model.
	 */
	private byte[] getModel(String ip, byte[] deviceIdByte, byte lockIdByte) {
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, new byte[]{40, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte});
		return serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
	}

	/**
	 * 设备升级
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param version  版本
	 * @param file     文件
	 * @return LockResult
	 */
	public LockResult setDeviceUpgrade(String ip, String deviceId, String version, byte[] file) {
		// Upgrades the device itself: asks it to enter upgrade mode (0x27, mode 1), then on
		// success runs the setfile transfer with lock byte 0 and finally sends the jump command.
		String chacheValue = ByteUtils.bytesToHex(new byte[]{39});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId, version) ||
				deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		if(file ==null || file.length == 0){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		// The version must be exactly two dot-separated integers; 1.2 becomes the bytes 1 and 2,
		// text that does not parse is a parameter error, and each part is cut to one byte.
		String[] vArr = version.split("\\.");
		byte[] versionByte;
		if(vArr.length != 2){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		try {
			versionByte = new byte[]{Integer.valueOf(vArr[0]).byteValue(), Integer.valueOf(vArr[1]).byteValue()};
		}catch (Exception ex) {
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		}
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());

		// 0x27 | 设备ID | 模式 | 校验
		byte[] body = new byte[]{39, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], 1};
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, body);
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1 ) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// Status at byte 5, as for the other device-level replies.
		int status = ByteUtils.unsignedByteToInt(message[5]);
		if ("1".equals(status+"")) {
			// The ip's entry is removed from DeviceRegistry.deviceByHost before the transfer
			// begins and is not restored here, whatever the outcome.
			DeviceRegistry.deviceByHost.remove(ip);
			// The file header has fixed leading bytes, then the device id and the two version
			// bytes; every transfer frame sent by setfile and its helpers starts with this header.
			byte[] fileCode = new byte[]{-2, 20, 8, 0, 0, 0, 0, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], versionByte[0], versionByte[1]};
			LockResult result = setfile(ip, deviceIdByte, (byte) 0, fileCode, file, chacheValue, msg);
			// setfile signals success only through UPGRADE_SUCCESS as its message, so any other
			// result is returned to the caller unchanged.
			if (!UPGRADE_SUCCESS.equals(result.getMessage())) {
				return result;
			}
			// The jump reply is not checked; success is reported once the download verified, with
			// the code set to chacheValue and the object to a fresh echo.
			jumpToApp(ip, deviceIdByte, (byte) 0, fileCode);
			LockMessage params = new LockMessage();
			params.setIp(ip);
			params.setDeviceId(deviceId);
			result.setCode(chacheValue);
			result.setObj(params);
			return result;
		} else {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
	}

	/**
	 * 远程升级
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param lockId   锁ID
	 * @param version  版本
	 * @param file     文件
	 * @return LockResult
	 */
	public LockResult setRemoteUpgrade(String ip, String deviceId, Integer lockId, String version, byte[] file) {
		// Upgrades one lock through its device: the lock's model is fetched, the lock is switched
		// into upgrade mode (0x26 mode 1), the file goes through setfile and jumpToApp, and after
		// a 500 ms pause mode 2 is sent with its reply ignored.
		String chacheValue = ByteUtils.bytesToHex(new byte[]{38});
		LockMessage msg = errorLockMessage(ip, deviceId, lockId);
		if(ByteUtils.hasEmptyValue(ip, deviceId, version) ||
				deviceId.trim().length() != 8 ||
				ByteUtils.isOutOfRange(lockId)){
			return LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		if(file ==null || file.length == 0){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		String[] vArr = version.split("\\.");
		byte[] versionByte;
		if(vArr.length != 2){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		try {
			versionByte = new byte[]{Integer.valueOf(vArr[0]).byteValue(), Integer.valueOf(vArr[1]).byteValue()};
		}catch (Exception ex) {
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		}
		byte lockIdByte = lockId.byteValue();
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());
		// The model reply supplies bytes 1 and 2 of the file header, so a missing or error reply
		// stops here before any upgrade frame is sent.
		byte[] modelMessage = getModel(ip, deviceIdByte, lockIdByte);
		if(modelMessage == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (modelMessage[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// 0x26 | 设备ID | 锁ID | 模式 | 校验
		byte[] message = lockUpgrade(ip, deviceIdByte, lockIdByte, (byte) 1);
		if (message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// Status at byte 6 of the mode 1 reply; only 1 starts the transfer.
		int status =ByteUtils.unsignedByteToInt(message[6]);
		if ("1".equals(status+"")) {
			DeviceRegistry.deviceByHost.remove(ip);
			// Unlike the device upgrade, this header carries the model bytes after the leading
			// byte, zeros where the device upgrade puts the device id, and the lock byte at index
			// 10.
			byte[] fileCode = new byte[]{-2, modelMessage[6], modelMessage[7], 0, 0, 0, 0, 0, 0, 0, lockIdByte, versionByte[0], versionByte[1]};
			LockResult result = setfile(ip, deviceIdByte, lockIdByte, fileCode, file, chacheValue, msg);
			if (!UPGRADE_SUCCESS.equals(result.getMessage())) {
				return result;
			}
			jumpToApp(ip, deviceIdByte, lockIdByte, fileCode);
			sleep(500L);
			lockUpgrade(ip, deviceIdByte, lockIdByte, (byte) 2);
			LockMessage params = new LockMessage();
			params.setIp(ip);
			params.setDeviceId(deviceId);
			params.setLockId(lockId.toString());
			result.setCode(chacheValue);
			result.setObj(params);
			return result;
		} else {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
	}

	/**
	 * Runs the firmware transfer for both upgrade entry points and returns a result whose message
	 * is UPGRADE_SUCCESS on success; that result has no code or object, which the callers fill in.
	 */
	public LockResult setfile(String ip, byte[] deviceIdByte, byte lockIdByte, byte[] fileCode, byte[] file, String chacheValue, LockMessage msg) {
		int xorcheck = 0;
		byte checkbyte;
		byte[] bytes = file;
		// The XOR of all file bytes is the checksum verifyFlash sends: bytes 0x01 and 0x03 give
		// 0x02.
		for (int xorlen = bytes.length, j = 0; j < xorlen; ++j) {
			checkbyte = bytes[j];
			xorcheck ^= checkbyte;
		}
		byte check = (byte) xorcheck;
		// If the write-start handshake fails, nothing is erased and NET_ERROR is returned.
		if (!checkWriteStart(ip, deviceIdByte, lockIdByte, fileCode)) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		// The flash is erased once before the first download and again after every failed download
		// or failed verification.
		eraseFlash(ip, deviceIdByte, lockIdByte, fileCode);
		boolean checkStart = true;
		int i = 0;
		// 下载失败时擦除后重试，最多失败4次
		do {
			// i counts failures; the loop ends on the first verified download or when i reaches 4,
			// and only the latter is turned into INSTRUCT_ERROR after the loop.
			int downloadResult = downloadFile(ip, file, deviceIdByte, lockIdByte, fileCode);
			if (downloadResult == 0) {
				if (verifyFlash(ip, deviceIdByte, lockIdByte, fileCode, check)) {
					checkStart = false;
				} else {
					eraseFlash(ip, deviceIdByte, lockIdByte, fileCode);
					i++;
				}
			} else {
				eraseFlash(ip, deviceIdByte, lockIdByte, fileCode);
				i++;
			}
			if (i > 3) {
				checkStart = false;
			}
		} while (checkStart);
		if (i > 3) {
			return LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockResult result = new LockResult();
		result.setMessage(UPGRADE_SUCCESS);
		return result;
	}

	/**
	 * Sends the file in 512-byte blocks and returns 0 when every block is acknowledged, or 1 for
	 * the first block that fails all five attempts, leaving the later blocks unsent.
	 */
	private int downloadFile(String ip, byte[] file, byte[] deviceIdByte, byte lockIdByte, byte[] fileCode) {
		byte result = 0;
		int num = file.length;
		// The block count rounds up: 1300 bytes give 2 full blocks plus one of 1300 - 1024 = 276
		// bytes, so pindex is 3 and the last block copies only 276 bytes.
		int pindex = num / 512;
		if (num % 512 > 0) {
			++pindex;
		}
		// The header gains the total block count as two bytes, so every block frame carries how
		// many blocks the transfer has.
		byte[] fileCodes = ByteUtils.concat(fileCode, ByteUtils.shortToBytes((short) pindex));
		int blockLength = 512;
		// A one-second pause precedes the first block.
		sleep(1000L);
		for (int i = 0; i < pindex; ++i) {
			if (pindex - 1 == i) {
				blockLength = num - i * 512;
			}
			byte[] block = new byte[blockLength];
			System.arraycopy(file, i * 512, block, 0, blockLength);
			// Declared length: 29 header bytes before the data, the block itself and 2 CRC bytes,
			// e.g. 512 + 31 = 543 for a full block.
			int value = blockLength + 29 + 2;
			// Block numbers start at 1, not 0.
			byte[] blockIndex = ByteUtils.shortToBytes((short) (i + 1));
			byte[] dataBody = ByteUtils.concat(ByteUtils.concat(fileCodes, ByteUtils.concat(new byte[]{0, 0, blockIndex[0], blockIndex[1], 0x22, 0x12},
					CommandCodes.PAD_8)), block);
			Packet packet = getPack(value, dataBody);
			// 每块最多发送5次
			for (int attempt = 0; attempt < 5; attempt++) {
				// result is reset to 1 before every attempt, so it stays nonzero unless an attempt
				// is acknowledged.
				result = 1;
				byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
				// A block counts as acknowledged only when the reply is longer than 16 bytes, is
				// not an error reply, echoes 34 (the 0x22 sent in the body) at byte 15 and has 0
				// at byte 16.
				if ((message != null) && (message[0] != -1) && (message.length > 16) && (message[15] == 34) && (message[16] == 0)) {
					result = message[16];
					break;
				}
			}
			if (result != 0) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Sends command 0x26 (38) with the given mode byte to one lock and returns the raw reply or
	 * null; setRemoteUpgrade uses mode 1 before the transfer and mode 2 after it.
	 */
	private byte[] lockUpgrade(String ip, byte[] deviceIdByte, byte lockIdByte, byte modeByte) {
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 1 + 2, new byte[]{38, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], lockIdByte, modeByte});
		return serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
	}

	/**
	 * Opens the transfer after a one-second pause: the header is followed by PAD_6 and the bytes
	 * 0x20, 0x12 with PAD_8, declared as 31 bytes, and success needs a non-error reply with 32
	 * (0x20) at byte 15 and 0 at byte 16.
	 */
	private boolean checkWriteStart(String ip, byte[] deviceIdByte, byte lockIdByte, byte[] fileCode) {

		byte[] replace = ByteUtils.concat(new byte[]{0x20, 0x12}, CommandCodes.PAD_8);
		byte[] body = ByteUtils.concat(fileCode, ByteUtils.concat(CommandCodes.PAD_6, replace));
		Packet packet = getPack(31, body);
		sleep(1000L);
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if ((message != null) && (message[0] != -1) && (message[15] == 32) && (message[16] == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Sends sub-command 0x23 in the same 31-byte frame shape after a one-second pause; with no
	 * reply it waits another second and sends once more. The reply is not checked, so a failed
	 * erase shows up only when the next download or verify fails.
	 */
	private void eraseFlash(String ip, byte[] deviceIdByte, byte lockIdByte, byte[] fileCode) {
		byte[] replace = ByteUtils.concat(new byte[]{0x23, 0x12}, CommandCodes.PAD_8);
		Packet packet = getPack(31, ByteUtils.concat(fileCode, ByteUtils.concat(CommandCodes.PAD_6, replace)));
		sleep(1000L);
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if (message == null) {
			sleep(1000L);
			serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		}
	}

	/**
	 * Sends sub-command 0x21 without a pause and returns true only for a non-error reply with 33
	 * (0x21) at byte 15 and 0 at byte 16; both callers ignore the value.
	 */
	private boolean jumpToApp(String ip, byte[] deviceIdByte, byte lockIdByte, byte[] fileCode) {
		byte[] replace = ByteUtils.concat(new byte[]{0x21, 0x12}, CommandCodes.PAD_8);
		Packet packet = getPack(31, ByteUtils.concat(fileCode, ByteUtils.concat(CommandCodes.PAD_6, replace)));
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);
		if ((message != null) && (message[0] != -1) && (message[15] == 33) && (message[16] == 0)) {
			return true;
		}
		return false;
	}

	/**
	 * Appends the XOR checksum after the frame shape the other sub-commands use, so the declared
	 * length is 32 instead of 31; the answer counts only with 37 (0x25) at byte 15 and 0 at byte
	 * 16.
	 */
	private boolean verifyFlash(String ip, byte[] deviceIdByte, byte lockIdByte, byte[] fileCode, byte check) {
		boolean verified = false;
		byte[] replace = ByteUtils.concat(new byte[]{0x25, 0x12}, CommandCodes.PAD_8);
		Packet packet = getPack(32, ByteUtils.concat(ByteUtils.concat(fileCode, ByteUtils.concat(CommandCodes.PAD_6, replace)), new byte[]{check}));
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, lockIdByte, packet);

		if ((message != null) && (message[0] != -1) && (message[15] == 37) && (message[16] == 0)) {
			verified = true;
		}
		return verified;
	}

	/**
	 * 设置本地IP
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param localIp  本地IP
	 * @return LockResult
	 */
	public LockResult setLocalIp(String ip, String deviceId, String localIp) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{48});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId, localIp) ||
				deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());
		// The address must have four dot-separated parts; each is parsed as decimal and cut to one
		// byte, so a part of 200 goes out as 0xC8.
		String[] ipArr = localIp.trim().split("\\.");
		if(ipArr.length != 4){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		// 1 + 4 + 4 + 2 = 11 for the nine-byte body.
		Packet packet = getPack(1 + deviceIdByte.length + 4 + 2, new byte[]{48, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3]
				, Integer.valueOf(ipArr[0]).byteValue(), Integer.valueOf(ipArr[1]).byteValue(), Integer.valueOf(
						ipArr[2]).byteValue()
				, Integer.valueOf(ipArr[3]).byteValue()});

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		int status = ByteUtils.unsignedByteToInt(message[5]);
		if ("1".equals(status+"")) {
			// The result's ip is the newly set local ip rather than the ip the frame was sent to.
			LockMessage params = getParams(message,localIp);
			return LockResult.ok("设置本地IP成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("设置本地IP失败",chacheValue,msg);
		}
	}

	/**
	 * 获取本地IP
	 *
	 * @param deviceId 设备ID
	 * @return LockResult
	 */
	public LockResult getLocalIp(String deviceId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{49});
		// No target ip is taken: the echo holds only the device id, and sendFrame receives null as
		// its ip with lock byte 1.
		LockMessage msg = errorLockMessage(null, deviceId, null);
		if(ByteUtils.hasEmptyValue(deviceId) || deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());

		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, new byte[]{49, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], 1});
		byte[] message = serverHandler.sendFrame(null, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// Bytes 5 to 8 are the address parts as unsigned decimals, so the byte 0xC8 reads as 200.
		String ip = ByteUtils.unsignedByteToInt(message[5]) + "." + ByteUtils.unsignedByteToInt(message[6])
				+ "." + ByteUtils.unsignedByteToInt(message[7]) + "." + ByteUtils.unsignedByteToInt(message[8]);

		LockMessage params = new LockMessage();
		params.setIp(ip);
		// The device id in the result is the caller's string, untrimmed, not the one in the reply.
		params.setDeviceId(deviceId);
		return  LockResult.ok("获取本地IP成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 目标IP
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param targetIp 目标IP
	 * @return LockResult
	 */
	public LockResult setTargetIp(String ip, String deviceId, String targetIp) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{50});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId, targetIp) ||
				deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());
		String[] ipArr = targetIp.trim().split("\\.");
		if(ipArr.length != 4){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		Packet packet = getPack(1 + deviceIdByte.length + 4 + 2, new byte[]{50, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3]
				, Integer.valueOf(ipArr[0]).byteValue(), Integer.valueOf(ipArr[1]).byteValue(), Integer.valueOf(
						ipArr[2]).byteValue()
				, Integer.valueOf(ipArr[3]).byteValue()});

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		int status =ByteUtils.unsignedByteToInt(message[5]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			// On success the result reports the requested target ip text, not a value read back
			// from the reply.
			params.setTargetIp(targetIp);
			return  LockResult.ok("设置目标IP成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("设置目标IP失败",chacheValue,msg);
		}
	}

	/**
	 * 获取目标IP
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @return LockResult
	 */
	public LockResult getTargetIp(String ip, String deviceId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{51});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());

		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, new byte[]{51, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], 1});
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Bytes 5 to 8, each unsigned, form the target address.
		params.setTargetIp(ByteUtils.unsignedByteToInt(message[5]) + "." + ByteUtils.unsignedByteToInt(message[6])
				+ "." + ByteUtils.unsignedByteToInt(message[7]) + "." + ByteUtils.unsignedByteToInt(message[8]));
		return  LockResult.ok("获取目标IP成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 设备端口
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param port     端口
	 * @return LockResult
	 */
	public LockResult setDevicePort(String ip, String deviceId, String port) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{52});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		// The port must be exactly four characters and is parsed as decimal, so a port below 1000
		// needs leading zeros (0080) and 8080 goes out as the two bytes of the short 8080.
		if(ByteUtils.hasEmptyValue(ip, deviceId, port) ||
				deviceId.trim().length() != 8 || port.trim().length() != 4){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());
		byte[] portByte = ByteUtils.shortToBytes((short) Integer.parseInt(port.trim()));

		// 0x34 | 设备ID | 端口 | 校验 |
		Packet packet = getPack(1 + deviceIdByte.length + 2 + 2, new byte[]{52, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], portByte[0], portByte[1]});

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		int status =ByteUtils.unsignedByteToInt(message[5]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			params.setPort(port);
			return  LockResult.ok("设置设备端口成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("设置设备端口失败",chacheValue,msg);
		}
	}

	/**
	 * 获取设备端口
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @return LockResult
	 */
	public LockResult getDevicePort(String ip, String deviceId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{53});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());

		// 0x35 | 设备ID | 0x01 | 校验
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, new byte[]{53, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], 1});
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Bytes 5 and 6 are combined by bytesToInt into the port number.
		params.setPort(ByteUtils.bytesToInt(new byte[]{message[5], message[6]})+"");
		return  LockResult.ok("获取设备端口成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 子网地址
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param subnet   子网
	 * @return LockResult
	 */
	public LockResult setSubnetAdr(String ip, String deviceId, String subnet) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{54});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId, subnet) ||
				deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());
		// Same four-part check and one-byte-per-part encoding as setLocalIp; the gateway setter
		// below follows it with codes 0x38 and 0x39.
		String[] subnetArr = subnet.trim().split("\\.");
		if(subnetArr.length != 4){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		Packet packet = getPack(1 + deviceIdByte.length + 4 + 2, new byte[]{54, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3]
				, Integer.valueOf(subnetArr[0]).byteValue(), Integer.valueOf(subnetArr[1]).byteValue(), Integer.valueOf(
						subnetArr[2]).byteValue()
				, Integer.valueOf(subnetArr[3]).byteValue()});

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		int status = ByteUtils.unsignedByteToInt(message[5]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			// The reported address is the caller's text, not one read back from the reply.
			params.setAdr(subnet);
			return  LockResult.ok("设置子网地址成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("设置子网地址失败",chacheValue,msg);
		}
	}

	/**
	 * 获取子网地址
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @return LockResult
	 */
	public LockResult getSubnetAdr(String ip, String deviceId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{55});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());

		// 0x37 | 设备ID | 0x01 | 校验
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, new byte[]{55, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], 1});
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		// Bytes 5 to 8, each unsigned, form the subnet address in dotted form.
		params.setAdr(ByteUtils.unsignedByteToInt(message[5]) + "." + ByteUtils.unsignedByteToInt(message[6]) + "."
				+ ByteUtils.unsignedByteToInt(message[7]) + "." + ByteUtils.unsignedByteToInt(message[8]));
		return  LockResult.ok("获取子网地址成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 写网关地址
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @param gateway  网关
	 * @return LockResult
	 */
	public LockResult setGatewayAdr(String ip, String deviceId, String gateway) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{56});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId, gateway) ||
				deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());
		String[] gatewayArr = gateway.trim().split("\\.");
		if(gatewayArr.length != 4){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		Packet packet = getPack(1 + deviceIdByte.length + 4 + 2, new byte[]{56, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3]
				, Integer.valueOf(gatewayArr[0]).byteValue(), Integer.valueOf(gatewayArr[1]).byteValue(), Integer.valueOf(
						gatewayArr[2]).byteValue()
				, Integer.valueOf(gatewayArr[3]).byteValue()});

		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		int status = ByteUtils.unsignedByteToInt(message[5]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			params.setAdr(gateway);
			return  LockResult.ok("设置网关地址成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("设置网关地址失败",chacheValue,msg);
		}
	}

	/**
	 * 获取网关地址
	 *
	 * @param ip       IP地址
	 * @param deviceId 设备ID
	 * @return LockResult
	 */
	public LockResult getGatewayAdr(String ip, String deviceId) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{57});
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId) || deviceId.trim().length() != 8){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};

		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());

		// 0x39 | 设备ID | 0x01 | 校验
		Packet packet = getPack(1 + deviceIdByte.length + 1 + 2, new byte[]{57, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3], 1});
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		LockMessage params = getParams(message,ip);
		params.setAdr(ByteUtils.unsignedByteToInt(message[5]) + "." + ByteUtils.unsignedByteToInt(message[6]) + "."
				+ ByteUtils.unsignedByteToInt(message[7]) + "." + ByteUtils.unsignedByteToInt(message[8]));
		return  LockResult.ok("获取网关地址成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
	}

	/**
	 * 设备心跳间隔
	 *
	 * @param ip            IP地址
	 * @param deviceId      设备ID
	 * @param lockId        锁ID
	 * @param heartInterval 心跳间隔
	 * @return LockResult
	 */
	public LockResult setDeviceHeart(String ip, String deviceId, Integer lockId, Integer heartInterval) {
		String chacheValue = ByteUtils.bytesToHex(new byte[]{42});
		// The echo leaves out the lock id even though one is passed.
		LockMessage msg = errorLockMessage(ip, deviceId, null);
		if(ByteUtils.hasEmptyValue(ip, deviceId, lockId, heartInterval) ||
				deviceId.trim().length() != 8|| heartInterval > 254){
			return  LockResult.msg(PARAM_ERROR,chacheValue,msg);
		};
		// A lock id of zero or below is replaced by 60, and the id is sent as two bytes rather
		// than one, making the body eight bytes (1 + 4 + 3 + 2 = 10 declared).
		if(lockId <= 0) {
			lockId = 60;
		}

		byte[] deviceIdByte = ByteUtils.hexToBytes(deviceId.trim());
		byte[] lockIdByte = ByteUtils.shortToBytes((short) lockId.intValue());

		// 0x2A | 设备ID | 锁ID | 心跳间隔 | 校验
		Packet packet = getPack(1 + deviceIdByte.length + 3 + 2, new byte[]{42, deviceIdByte[0], deviceIdByte[1], deviceIdByte[2], deviceIdByte[3],
				lockIdByte[0], lockIdByte[1], heartInterval.byteValue()});
		byte[] message = serverHandler.sendFrame(ip, deviceIdByte, (byte) 1, packet);
		if(message == null) {
			return LockResult.msg(NET_ERROR,chacheValue,msg);
		}
		if (message[0] == -1) {
			return  LockResult.msg(INSTRUCT_ERROR,chacheValue,msg);
		}
		// Status at byte 5; only 1 is success.
		int status = ByteUtils.unsignedByteToInt(message[5]);
		if ("1".equals(status+"")) {
			LockMessage params = getParams(message,ip);
			return  LockResult.ok("设置心跳间隔成功",ByteUtils.bytesToHex(new byte[]{message[0]}),params);
		} else {
			return LockResult.msg("设置心跳间隔失败",chacheValue,msg);
		}
	}

	/**
	 * 获取WebSocket
	 * @param params 请求参数
	 * @return LockResult
	 */
	public LockResult getWebsocket(Params params) {
		// Maps a numeric request type to one of the commands above. Guard failures here carry only
		// a message, and an unknown type returns the empty LockResult created on this line.
		LockResult result = new LockResult();
		LockMessage msg = new LockMessage();
		if(params == null || params.getType() == null){
			result.setMessage(PARAM_ERROR);
			return result;
		}
		// Type 15 sets lock id 1 on params before the other checks run.
		if(params.getType().intValue() - 15 == 0){
			params.setLockId(1);
		}
		// Types 17 and 18 may omit ip and device id because they only read in-memory lists, but
		// type 17 still needs an ip to filter by; every other type, 0 included, needs both.
		if(ByteUtils.hasEmptyValue(params.getIp(), params.getDeviceId()) && params.getType().intValue() != 18
				&& params.getType().intValue() != 17){
			result.setMessage(PARAM_ERROR);
			return result;
		}
		if(params.getType().intValue() - 17 == 0 && ByteUtils.hasEmptyValue(params.getIp())){
			result.setMessage(PARAM_ERROR);
			return result;
		};
		// The switch unboxes getType, which the first guard has already checked for null.
		switch (params.getType()) {
			case 0:
				result.setCode("");
				result.setMessage("获取全部在线成功");
				msg.setAllOnline(onlineAll());
				result.setObj(msg);
				break;
			case 1:
				result = heartBeat(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 2:
				result = openLock(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 3:
				result = addAccount(params.getIp(), params.getDeviceId(), params.getLockId(), params.getAccountId());
				break;
			case 4:
				result = setPass(params.getIp(), params.getDeviceId(), params.getLockId(), params.getAccountId(), params.getPassword());
				break;
			case 5:
				result = getPass(params.getIp(), params.getDeviceId(), params.getLockId(), params.getAccountId());
				break;
			case 6:
				result = setIcNumber(params.getIp(), params.getDeviceId(), params.getLockId(), params.getAccountId(), params.getIcCardNumber());
				break;
			case 7:
				result = getIcNumber(params.getIp(), params.getDeviceId(), params.getLockId(), params.getAccountId());
				break;
			case 8:
				result = setFingerprint(params.getIp(), params.getDeviceId(), params.getLockId(), params.getAccountId(), params.getFingerprint());
				break;
			case 9:
				result = getFingerprint(params.getIp(), params.getDeviceId(), params.getLockId(), params.getAccountId());
				break;
			case 10:
				result = getLockMes(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 11:
				result = updateLockId(params.getIp(), params.getDeviceId(), params.getLockId(), params.getNewLockId());
				break;
			case 12:
				// Type 12 uses deletion flag type 1 and type 13 flag type 6 in removeLockData.
				result = removeLockData(params.getIp(), params.getDeviceId(), params.getLockId(), 1);
				break;
			case 13:
				result = removeLockData(params.getIp(), params.getDeviceId(), params.getLockId(), 6);
				break;
			case 14:
				result = getLockFunctionMessage(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 15:
				result = devicePolling(params.getIp(), params.getDeviceId());
				break;
			case 16:
				result = lockAccountGroupMessage(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 17:
				result.setCode("");
				result.setMessage("获取在线锁成功");
				msg.setLockList(onlineLock(params.getIp()));
				result.setObj(msg);
				break;
			case 18:
				result.setCode("");
				result.setMessage("获取在线设备成功");
				msg.setDeviceList(LockSessionHandler.listDeviceMappings());
				result.setObj(msg);
				break;
			case 19:
				// Types 19 and 20 pass the IC card number as setCard's account data, adding with
				// type 1 and removing with type 2.
				result = setCard(params.getIp(), params.getDeviceId(), params.getLockId(), params.getIcCardNumber(), 1);
				break;
			case 20:
				result = setCard(params.getIp(), params.getDeviceId(), params.getLockId(), params.getIcCardNumber(), 2);
				break;
			case 21:
				result = readCard(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 22:
				result = readPermissionCard(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 23:
				// Types 23 to 28 fix the flags: 23 and 26 switch on with 1, 24 and 27 switch off
				// with 0, and 25 and 28 read the state back.
				result = setUnlockEnable(params.getIp(), params.getDeviceId(), params.getLockId(), "1");
				break;
			case 24:
				result = setUnlockEnable(params.getIp(), params.getDeviceId(), params.getLockId(), "0");
				break;
			case 25:
				result = getUnlockEnable(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 26:
				result = setVerification(params.getIp(), params.getDeviceId(), params.getLockId(), "1");
				break;
			case 27:
				result = setVerification(params.getIp(), params.getDeviceId(), params.getLockId(), "0");
				break;
			case 28:
				result = getVerification(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 29:
				result = getLockModel(params.getIp(), params.getDeviceId(), params.getLockId());
				break;
			case 30:
				result = setRemoteUpgrade(params.getIp(), params.getDeviceId(), params.getLockId(), params.getVersion(), params.getFile());
				break;
			case 31:
				result = setDeviceUpgrade(params.getIp(), params.getDeviceId(), params.getVersion(), params.getFile());
				break;
			case 32:
				result = updateDeviceId(params.getIp(), params.getDeviceId(), params.getNewDeviceId());
				break;
			case 33:
				result = getDeviceVersion(params.getIp(), params.getDeviceId());
				break;
			case 34:
				result = removeAccount(params.getIp(), params.getDeviceId(), params.getLockId(), params.getAccountId());
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * 封装参数
	 *
	 * @param message message
	 * @param ip      ip
	 * @return LockMessage
	 */
	private LockMessage getParams(byte[] message, String ip) {
		// Shared reply decoder: the device id is the hex of the four bytes extractFourBytes picks
		// out, the lock id comes from byte 5 and the ip from the argument; callers add the
		// command-specific fields.
		LockMessage params = new LockMessage();
		String data = ByteUtils.bytesToHex(ByteUtils.extractFourBytes(message));
		params.setIp(ip);
		params.setDeviceId(data);
		params.setLockId(ByteUtils.unsignedByteToInt(message[5]).toString());
		return params;
	}

	/**
	 * Wraps a body for sending: the length becomes two bytes via shortToBytes and the CRC16 covers
	 * those length bytes followed by the body. Callers pass the body length plus 2, e.g. 9 for
	 * openLock's seven-byte body; nothing here checks it against the body.
	 */
	private Packet getPack(int length, byte[] body) {
		byte[] len = ByteUtils.shortToBytes((short) length);
		Packet packet = new Packet();
		packet.setLength(len);
		packet.setBody(body);
		packet.setCrc(Crc16.crc16(ByteUtils.concat(len, body)));
		return packet;
	}

	/**
	 * Pauses between upgrade steps; an interrupt ends the pause early and the caller carries on as
	 * if the full time had passed.
	 */
	private void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
		}
	}

}
