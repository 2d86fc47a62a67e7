/*
 * Handles MINA sessions for lock devices. It tracks which session and device number belong to each
 * remote IP, parses incoming packets by their first body byte, checks a CRC16 over the length and
 * body bytes, and caches the results in FrameCache and the MinaServer status maps. sendFrame
 * writes a request and then polls the same caches for a reply. The key that messageReceived or
 * storeFrame builds for a reply must therefore match the one sendFrame builds for its request.
 * Most cache keys are "ip,device,lockId" strings from buildLockKey, which markHostErrors splits on
 * commas.
 */
package com.zalrivel.lock.mina;

import com.zalrivel.lock.pojo.OpenLockMessage;
import com.zalrivel.lock.codec.ByteUtils;
import com.zalrivel.lock.codec.Crc16;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.WriteFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.proxy.Callback;
import org.springframework.util.StopWatch;
import org.springframework.util.StringUtils;

/**
 * 锁服务器与客户端的Session处理
 *
 */
public class LockSessionHandler extends IoHandlerAdapter implements Callback {

	// 日志输出
	private static final Logger LOG = LoggerFactory.getLogger(LockSessionHandler.class);


	/**
	 * 连接建立后，按IP缓存会话并设置设备状态
	 */
	@Override
	public void sessionOpened(IoSession session) throws Exception {
		super.sessionOpened(session);

		// The host string of the remote IP is the key into every registry map, so a second
		// connection from the same IP replaces the first in sessionsByHost.
		InetSocketAddress socketAddress = (InetSocketAddress) session.getRemoteAddress();
		String ip = socketAddress.getAddress().getHostAddress();
		//所有IP(索引会话)
		DeviceRegistry.sessionsByHost.put(ip, session);
		// Marks the IP as "1" in DEVICE_STATUS; sessionClosed later sets "3".
		MinaServer.DEVICE_STATUS.put(ip, "1");
	}


	/**
	 * 连接断开后，清除会话与设备映射，并将该IP下的在线锁标记为错误
	 */
	@Override
	public void sessionClosed(IoSession session) throws Exception {
		super.sessionClosed(session);

		InetSocketAddress socketAddress = (InetSocketAddress) session.getRemoteAddress();
		String ip = socketAddress.getAddress().getHostAddress();
		//对应关系（同一IP已重连时，旧会话的断开不影响新会话）
		if (!DeviceRegistry.sessionsByHost.remove(ip, session)) {
			// Returning here also skips the device unmapping and error marking below.
			return;
		}
		if(DeviceRegistry.deviceByHost.containsKey(ip)){
			// The reverse device-to-IP entry is removed first, because finding it needs the device
			// number still held in deviceByHost.
			DeviceRegistry.hostByDevice.remove(DeviceRegistry.deviceByHost.get(ip));
			DeviceRegistry.deviceByHost.remove(ip);
		}
		MinaServer.DEVICE_STATUS.put(ip, "3");
		// Every cached status frame of this IP is moved into ERROR_LOCK and dropped from
		// statusFrames.
		this.markHostErrors(ip);
	}

	/**
	 * 连接空闲时，将该IP下的在线锁标记为错误
	 */
	@Override
	public void sessionIdle(IoSession session, IdleStatus status) throws Exception {
		super.sessionIdle(session, status);
		InetSocketAddress socketAddress = (InetSocketAddress) session.getRemoteAddress();
		String ip = socketAddress.getAddress().getHostAddress();
		// Idle keeps the session and device mapping and only flags the IP's locks; the next valid
		// status frame clears the flag again.
		this.markHostErrors(ip);
	}

	/**
	 * 接收消息：实现不同的锁的消息拆分解析
	 */
	@Override
	public void messageReceived(IoSession session, Object message) {
		// The length and CRC arrays taken from the packet are also overwritten below as scratch
		// buffers for sub-frames.
		Packet packet = (Packet) message;
		byte[] realBytes = packet.getBody();
		byte[] head=packet.getHead();
		byte[] lengthBytes=packet.getLength();
		byte[] crcBytes =packet.getCrc();

		InetSocketAddress socketAddress = (InetSocketAddress) session.getRemoteAddress();
		String ip = socketAddress.getAddress().getHostAddress();

		// Any received packet refreshes the IP's session, even one that is dropped below.
		DeviceRegistry.sessionsByHost.put(ip, session);

		// 只处理包头为 -86,-69 的数据包
		if(head[0]== -86 && head[1]== -69){
			// The first body byte selects the packet type: -1 acknowledgements, -3 replies keyed
			// by ten bytes, 1 status reports, and anything else generic replies handled by
			// storeFrame.
			switch (realBytes[0]){
				case -1:
				{
					// 校验CRC后缓存应答，处理IP与设备绑定
					byte[] crcData = ByteUtils.concat(lengthBytes,realBytes);
					// The CRC covers the two length bytes followed by the body, not the head.
					byte[] calculatedCrc=  Crc16.crc16(crcData);
					if (crcBytes[0]!=calculatedCrc[0] || crcBytes[1]!= calculatedCrc[1]) {
						break;
					}
					String deviceNo = ByteUtils.bytesToHex(ByteUtils.extractFourBytes(realBytes));
					// Body byte 5 is the lock number; the resulting "ip,device,lockId" key is the
					// one sendFrame looks up in frameByKey for ordinary commands.
					String lockId = ByteUtils.bytesToHex(new byte[]{realBytes[5]});
					String key = buildLockKey(ip, deviceNo, lockId);
					FrameCache.frameByKey.put(key, realBytes);
					DeviceRegistry.deviceByHost.put(ip, deviceNo);
					DeviceRegistry.hostByDevice.put(deviceNo, ip);
					// Body bytes 6 and 7 equal to -1 and 5 mark an error reply; ERROR_LOCK is only
					// written when the key is absent, so repeats keep the first entry.
					if(realBytes[6]==-1 && realBytes[7]==5){
						// 错误应答：移除锁状态帧并标记为错误
						FrameCache.statusFrames.remove(key);
						if(!MinaServer.ERROR_LOCK.containsKey(key)){
							MinaServer.ERROR_LOCK.put(key,"error");
						}

					}
					break;
				}
				case -3:
				{
					// Body bytes 1 to 10 form the key; sendFrame builds the same hex string from
					// bytes 1 to 10 of a -2 request, which is how a -3 reply is matched to it.
					String upgradeKey = ByteUtils.bytesToHex(new byte[]{realBytes[1], realBytes[2], realBytes[3], realBytes[4],realBytes[5],realBytes[6], realBytes[7],realBytes[8],realBytes[9],realBytes[10]});
					FrameCache.responseFrames.put(upgradeKey, realBytes);
					break;
				}
				case 1: //状态
				{
					int length = realBytes.length;
					// A body of exactly 59 or 69 bytes is treated as a batch of several lock
					// frames; any other length goes to the separator split further down.
					int reportLength=59;
					if(length==69){
						reportLength=69;
					}
					if(length==reportLength){
						String deviceNo = ByteUtils.bytesToHex(ByteUtils.extractFourBytes(realBytes));
						DeviceRegistry.deviceByHost.put(ip, deviceNo);
						DeviceRegistry.hostByDevice.put(deviceNo, ip);
						// 每帧长度：69字节的包为9，59字节的包为7
						int frameLength = reportLength==69 ? 9 : 7;
						int frameCount = 0;
						// Scans every adjacent byte pair; each -86,-69 pair starts another frame,
						// and frameCount only serves to treat the first frame specially.
						for (int i = 0; i < length - 1; i++) {
							byte[] frame = new byte[frameLength];
							if (frameCount == 0 || realBytes[i] == -86 && realBytes[i + 1] == -69) {
								byte[] calculatedCrc;
								if (frameCount == 0) {
									// 第一帧使用包头的长度与校验
									System.arraycopy(realBytes, 0, frame, 0, frameLength);
									calculatedCrc = Crc16.crc16(ByteUtils.concat(lengthBytes, frame));
								} else {
									// Overwrites the packet's length array with this frame's two
									// length bytes before the CRC is computed.
									System.arraycopy(realBytes, i + 2, lengthBytes, 0, 2);
									System.arraycopy(realBytes, i + 4, frame, 0, frameLength);
									// 帧位于包尾时，校验取自分隔符之前的两个字节
									System.arraycopy(realBytes, i + 4 + frameLength == length ? i - 2 : i + 4 + frameLength, crcBytes, 0, 2);
									calculatedCrc = Crc16.crc16(ByteUtils.concat(lengthBytes, frame));
								}
								frameCount++;
								// Frames with a bad CRC are skipped; the other frames of the same
								// report are still stored.
								if (crcBytes[0] == calculatedCrc[0] && crcBytes[1] == calculatedCrc[1]) {
									String lockId = ByteUtils.bytesToHex(new byte[]{frame[5]});
									String key = buildLockKey(ip, deviceNo, lockId);
									FrameCache.statusFrames.put(key, frame);
									// A valid status frame clears any earlier error flag for that
									// lock.
									MinaServer.ERROR_LOCK.remove(key);
									//更新开关锁状态
									this.updateLockState(ip, deviceNo, lockId, ByteUtils.bytesToHex(new byte[]{frame[6]}));
									//缓存心跳信息
									this.updateHeartbeat(ip, deviceNo, lockId, frame);
								}
							}
						}
						break;
					}
					//以-86,-69分隔
					String deviceNo = ByteUtils.bytesToHex(ByteUtils.extractFourBytes(realBytes));
					DeviceRegistry.deviceByHost.put(ip, deviceNo);
					DeviceRegistry.hostByDevice.put(deviceNo, ip);
					if(length>6){
						if(length>10){
							// Only the first separator is used. The bytes after its length field,
							// up to the end of the body, are checked against the packet's CRC and
							// cached through storeFrame.
							for (int i = 0; i < length - 1; i++) {
								//以这个为准拆分
								if (realBytes[i] == -86 && realBytes[i + 1] == -69) {
									// 找到分隔符，取出其后的帧数据
									byte[] newBuffer = new byte[length - i - 4];
									System.arraycopy(realBytes, i + 2, lengthBytes, 0, 2);
									System.arraycopy(realBytes, i + 4, newBuffer, 0, newBuffer.length);
									byte[] crcData = ByteUtils.concat(lengthBytes,newBuffer);
									byte[] calculatedCrc=  Crc16.crc16(crcData);
									if (crcBytes[0]== calculatedCrc[0] && crcBytes[1]== calculatedCrc[1]) {
										this.storeFrame(ip, newBuffer);
									}
									break;
								}
							}
						}

						// When body byte 6 is -1 the packet is not stored as a status frame;
						// otherwise the whole body, including any separated tail, becomes the
						// lock's status frame.
						if(realBytes[6]==-1){
							break;
						}
						String lockId = ByteUtils.bytesToHex(new byte[]{realBytes[5]});
						String key = buildLockKey(ip, deviceNo, lockId);
						FrameCache.statusFrames.put(key, realBytes);
						MinaServer.ERROR_LOCK.remove(key);

						//更新开关锁状态
						this.updateLockState(ip, deviceNo, lockId, ByteUtils.bytesToHex(new byte[]{realBytes[6]}));
						//缓存心跳信息
						this.updateHeartbeat(ip, deviceNo, lockId, realBytes);
					}
					break;
				}
				default:{
					// Generic replies must pass the CRC check over length plus body before
					// storeFrame caches them.
					byte[] byteArrayForCrc = ByteUtils.concat(lengthBytes,realBytes);
					byte[] calculatedCrc=  Crc16.crc16(byteArrayForCrc);
					if (crcBytes[0]== calculatedCrc[0] && crcBytes[1]== calculatedCrc[1]) {
						this.storeFrame(ip, realBytes);
					}
					break;
				}
			}
		}


	}


	/**
	 * 缓存帧数据
	 *
	 * @param host IP
	 * @param bytes 帧数据
	 */
	private void storeFrame(String host, byte[] bytes) {
		// 自动识别设备ID
		String deviceNo = ByteUtils.bytesToHex(ByteUtils.extractFourBytes(bytes));
		// Every stored frame also refreshes the IP/device mappings in both directions.
		DeviceRegistry.deviceByHost.put(host, deviceNo);
		DeviceRegistry.hostByDevice.put(deviceNo, host);

		// 根据命令字获取存储Key
		String lockId = ByteUtils.bytesToHex(new byte[]{bytes[5]});
		String key = buildLockKey(host, deviceNo, lockId);
		// Commands 0x31, 0x33, 0x35, 0x37 and 0x39 are keyed by the hex of their first five bytes
		// instead of the lock key, matching the key sendFrame builds for requests 49 to 57.
		switch (bytes[0]) {
			case 0x31:  //  49
			case 0x33:
			case 0x35:
			case 0x37:
			case 0x39:  // 57
				key = ByteUtils.bytesToHex(new byte[]{bytes[0], bytes[1], bytes[2], bytes[3], bytes[4]});
				break;
		}
		FrameCache.responseFrames.put(key, bytes);
	}

	/**
	 * 将该IP下所有在线锁标记为错误并移除
	 */
	private static void markHostErrors(String host) {
		// ConcurrentHashMap iteration tolerates removal inside the loop. The first comma-separated
		// part of each key is compared with the host.
		for (Map.Entry<String, byte[]> kv : FrameCache.statusFrames.entrySet()) {
			String[] split = kv.getKey().split(",");
			if (split[0].equals(host)) {
				MinaServer.ERROR_LOCK.put(kv.getKey(), "error");
				FrameCache.statusFrames.remove(kv.getKey());
			}
		}
	}

	/**
	 * 发送数据包并轮询等待设备应答，无应答时返回null
	 */
	public final synchronized byte[]	sendFrame(String host, byte[] deviceNo, byte lockId, Packet packet) {
		// Synchronized on the handler instance, so only one request waits for a reply at a time,
		// which matters because frameByKey is cleared after each call.
		String device = ByteUtils.bytesToHex(deviceNo);
		// An empty host is resolved through the device number, and if the IP has no session the
		// device's last known IP is tried as well.
		if(!StringUtils.hasLength(host)){
			host= DeviceRegistry.hostByDevice.get(device);
			if(!StringUtils.hasLength(host)){
				return null;
			}
		}


		IoSession session = DeviceRegistry.sessionsByHost.get(host);
		if (session == null) {
			host= DeviceRegistry.hostByDevice.get(device);
			if(!StringUtils.hasLength(host)){
				return null;
			}
			session = DeviceRegistry.sessionsByHost.get(host);
			if (session == null) {
				return null;
			}
		}

		// 获取IO数据包
		String lockIdHex = ByteUtils.bytesToHex(new byte[]{lockId});
		String key = buildLockKey(host, device, lockIdHex);
		StopWatch stopWatch = new StopWatch();
		stopWatch.start("写用时");
		byte[] head=packet.getHead();
		byte[] lengthBytes=packet.getLength();
		byte[] body =packet.getBody();
		byte[] crcBytes =packet.getCrc();
		// Six bytes beyond the body are reserved for head, length and CRC; auto-expand lets the
		// buffer grow if those arrays are longer.
		IoBuffer buffer = IoBuffer.allocate(body.length+6).setAutoExpand(true);
		buffer.put(head);
		buffer.put(lengthBytes);
		buffer.put(body);
		buffer.put(crcBytes);
		buffer.flip();
		WriteFuture future = session.write(buffer);
		// Waits at most 2000 ms for the write; if it is not confirmed written, null is returned
		// without polling.
		future.awaitUninterruptibly(2000L);
		stopWatch.stop();
		if (future.isWritten()) {
			// 等待应答
			int waitTime = 800;
			session.getConfig().setUseReadOperation(true);
			// The reply key depends on the command. -2 requests use body bytes 1-10 like -3
			// replies, 18 drops the current status frame and keys on the lock number in body byte
			// 6, and 49-57 use the first five bytes like storeFrame.
			switch (body[0]) {
				case -2:
					key = ByteUtils.bytesToHex(new byte[]{body[1], body[2], body[3], body[4],body[5],body[6], body[7],body[8],body[9],body[10]});
					waitTime = 1100;
					break;
				case 18:
					FrameCache.statusFrames.remove(key);
					String newLockId = ByteUtils.bytesToHex(new byte[]{body[6]});
					key = buildLockKey(host, device, newLockId);
					break;
				case 49:
				case 51:
				case 53:
				case 55:
				case 57:
					key = ByteUtils.bytesToHex(new byte[]{body[0], body[1], body[2], body[3], body[4]});
					break;
			}

			byte[] responseBytes = FrameCache.responseFrames.get(key);
			byte[] frameBytes = FrameCache.frameByKey.get(key);
			if (body[0] == 8 || body[0] == 9) {
				waitTime = 3500;
			}
			int j = 0;
			// Polls at most three times, so the longest wait is 3 × 800 = 2400 ms by default, 3300
			// ms for -2 and 10500 ms for commands 8 and 9. A reply already cached before the first
			// check skips sleeping.
			while (j < 3 && responseBytes == null && frameBytes == null) {
				try {
					Thread.sleep(waitTime);
				} catch (InterruptedException e) {
					e.printStackTrace();
					// Restores the interrupt flag and stops polling, returning whatever has been
					// found so far.
					Thread.currentThread().interrupt();
					break;
				}
				responseBytes = FrameCache.responseFrames.get(key);
				frameBytes = FrameCache.frameByKey.get(key);
				j = j + 1;
			}
			FrameCache.responseFrames.remove(key);
			// The whole frameByKey map is emptied, not just this key, so acknowledgements for
			// other locks that arrived meanwhile are discarded.
			FrameCache.frameByKey.clear();
			session.getConfig().setUseReadOperation(false);
			if (responseBytes == null) {
				// A reply from responseFrames takes precedence over an acknowledgement from
				// frameByKey.
				responseBytes = frameBytes;
			}
			return responseBytes;
		}
		return null;
	}



	/**
	 * 统计：门状态开关
	 */
	private void updateLockState(String host, String device, String lockId, String hexStr) {
		// split("") yields one string per character, so for a two-character hex string index 1 is
		// the second digit; for example 0x11 gives "1","1".
		String[] statusDigits = hexStr.split("");
		String key = buildLockKey(host, device, lockId);
		String openLock = (String) MinaServer.OPEN_LOCK.get(key);
		// On "1", OPEN_LOCK becomes "1" and CLOSE_LOCK "0" only when OPEN_LOCK is currently "0".
		// Otherwise a lock seen for the first time gets OPEN_LOCK "0", and CLOSE_LOCK is set to
		// "1" only if it already has an entry.
		if("1".equals(statusDigits[1])) {
			if("0".equals(openLock)) {
				MinaServer.OPEN_LOCK.put(key,"1");
				MinaServer.CLOSE_LOCK.put(key,"0");
			}
		}else {
			if(!StringUtils.hasLength(openLock)) {
				MinaServer.OPEN_LOCK.put(key, "0");
				if(MinaServer.CLOSE_LOCK.containsKey(key)) {
					MinaServer.CLOSE_LOCK.put(key, "1");
				}
			}
		}
	}



	/**
	 * 根据状态帧生成心跳消息并缓存
	 */
	private void updateHeartbeat(String ip, String deviceNo, String lockId,byte[] realBytes) {

		String key = buildLockKey(ip, deviceNo, lockId);

		// %02x on the unsigned value always gives two hex digits; for example status byte 0x10
		// gives door "1" and lock "0".
		String statusHex = String.format("%02x", realBytes[6] & 0xFF);
		OpenLockMessage openLockMessage =new OpenLockMessage();
		openLockMessage.setIp(ip);
		openLockMessage.setDeviceId(deviceNo);
		openLockMessage.setLockId(lockId);
		openLockMessage.setType("4");  //心跳

		// 高位为门状态，低位为锁状态
		String[] statusDigits = statusHex.split("");
		if(statusDigits.length==2) {
			openLockMessage.setDoorStatus(statusDigits[0]);
			openLockMessage.setLockStatus(statusDigits[1]);
		}
		//带温湿度上报
		if(realBytes.length==9){
			openLockMessage.setTemperature(ByteUtils.unsignedByteToInt(realBytes[7]).toString());
			openLockMessage.setHumidity(ByteUtils.unsignedByteToInt(realBytes[8]).toString());
		}
		// HEART keeps only the latest message text per lock key.
		MinaServer.HEART.put(key,openLockMessage.toString());

	}



	/**
	 * 获取所有设备映射
	 */
	public static List listDeviceMappings() {
		// Each entry becomes an "ip:deviceNo" string.
		List deviceMappings = new ArrayList();
		for (Map.Entry<String, String> kv : DeviceRegistry.deviceByHost.entrySet()) {
			deviceMappings.add(kv.getKey() + ":" + kv.getValue());
		}
		return deviceMappings;
	}

	/**
	 * 构建缓存 key
	 */
	public static String buildLockKey(String host, String deviceNo, String index) {
		// Host, device and lock number are joined with commas; markHostErrors relies on the host
		// being the first part.
		return host + "," + deviceNo + "," + index;
	}
}
