/*
 * Tests PacketDecoder and LockSessionHandler using Mina DummySessions. Frames are built here as AA
 * BB, a two-byte length, the body and a CRC over length and body, then fed in whole, split in two
 * or batched. The handler writes into static maps (FrameCache, MinaServer.HEART, ERROR_LOCK,
 * DEVICE_STATUS, DeviceRegistry), so each test uses its own remote host 127.0.0.N to keep keys
 * apart. Keys take the form "host,deviceId,lockId", with the lock as two digits.
 */
package com.zalrivel.lock.mina;

import com.zalrivel.lock.codec.ByteUtils;
import com.zalrivel.lock.codec.Crc16;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.DefaultTransportMetadata;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSessionConfig;
import org.apache.mina.filter.codec.ProtocolCodecSession;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 解码与会话处理：服务端如何把控制器发来的字节变成缓存的应答与锁状态
 */
class MinaTest {

	/**
	 * One handler serves every test; what it records lives in the static maps, not in this
	 * instance.
	 */
	private final LockSessionHandler handler = new LockSessionHandler();

	/** AA BB | LEN | BODY | CRC */
	private static byte[] frame(byte[] body) {
		// The length counts the body plus the two CRC bytes, and the CRC covers length and body
		// but not the header: a 7-byte body gives length 9 and a 13-byte frame.
		byte[] lenBody = ByteUtils.concat(ByteUtils.intToBytes(body.length + 2), body);
		return ByteUtils.concat(ByteUtils.concat(new byte[]{(byte) 0xAA, (byte) 0xBB}, lenBody), Crc16.crc16(lenBody));
	}

	/** 解码器给出的报文：包头后两字节为长度，末两字节为校验 */
	private static Packet packet(byte[] bytes) {
		// Builds the same Packet the decoder would hand to the handler, so these tests can bypass
		// the decoder.
		Packet packet = new Packet();
		packet.setLength(Arrays.copyOfRange(bytes, 2, 4));
		packet.setBody(Arrays.copyOfRange(bytes, 4, bytes.length - 2));
		packet.setCrc(Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length));
		return packet;
	}

	/** 五把锁一起上报：第一帧带包头的长度与校验，其余四帧各自成帧夹在中间 */
	private static Packet batch(String device, boolean withClimate) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] first = null;
		for (int lock = 1; lock <= 5; lock++) {
			// Each report is 1, the four device bytes, the lock number and 0x01, plus two climate
			// bytes when requested; framed, that makes 13 or 15 bytes.
			byte[] report = ByteUtils.concat(ByteUtils.concat(new byte[]{1}, ByteUtils.hexToBytes(device)), new byte[]{(byte) lock, 0x01});
			byte[] one = frame(withClimate ? ByteUtils.concat(report, new byte[]{(byte) (20 + lock), 50}) : report);
			// The first frame's CRC is held back and appended at the end, so the packet's length
			// and CRC belong to the first report while the other four frames sit whole inside its
			// body: 5 × 15 − 6 = 69 or 5 × 13 − 6 = 59 body bytes.
			if (first == null) {
				first = one;
				body.write(one, 0, one.length - 2);
			} else {
				body.write(one);
			}
		}
		body.write(first, first.length - 2, 2);
		return packet(body.toByteArray());
	}

	private static DummySession session(int lastByte) throws Exception {
		DummySession session = new DummySession();
		// Only the host part, 127.0.0.N, ends up in the keys; the port is arbitrary.
		session.setRemoteAddress(new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, (byte) lastByte}), 40000));
		return session;
	}

	@Test
	void decoderWaitsForTheRestOfASplitFrameAndSplitsFramesThatArriveTogether() throws Exception {
		byte[] body = {2, 0x13, 0x57, 0x24, 0x68, 1, 1};
		byte[] whole = frame(body);
		PacketDecoder decoder = new PacketDecoder();
		ProtocolCodecSession session = new ProtocolCodecSession();
		session.setTransportMetadata(new DefaultTransportMetadata("test", "socket", false, true,
				InetSocketAddress.class, IoSessionConfig.class, Object.class));

		// Eight of the 13 bytes do not form a full frame, so nothing is output until the remaining
		// five arrive.
		decoder.decode(session, IoBuffer.wrap(Arrays.copyOf(whole, 8)), session.getDecoderOutput());
		assertTrue(session.getDecoderOutputQueue().isEmpty());
		decoder.decode(session, IoBuffer.wrap(Arrays.copyOfRange(whole, 8, whole.length)), session.getDecoderOutput());
		Packet joined = (Packet) session.getDecoderOutputQueue().poll();
		assertArrayEquals(body, joined.getBody());
		assertArrayEquals(Arrays.copyOfRange(whole, whole.length - 2, whole.length), joined.getCrc());

		decoder.decode(session, IoBuffer.wrap(whole), session.getDecoderOutput());
		assertArrayEquals(body, ((Packet) session.getDecoderOutputQueue().poll()).getBody());
		assertTrue(session.getDecoderOutputQueue().isEmpty());

		// Two frames in one buffer produce two packets with nothing left over.
		decoder.decode(session, IoBuffer.wrap(ByteUtils.concat(whole, whole)), session.getDecoderOutput());
		assertArrayEquals(body, ((Packet) session.getDecoderOutputQueue().poll()).getBody());
		assertArrayEquals(body, ((Packet) session.getDecoderOutputQueue().poll()).getBody());
		assertTrue(session.getDecoderOutputQueue().isEmpty());
	}

	@Test
	void serverReportsAPortItCannotBind() throws Exception {
		try (ServerSocket taken = new ServerSocket(0)) {
			// A port that is already bound makes init return false instead of throwing.
			assertFalse(new MinaServer().init(taken.getLocalPort()));
		}
	}

	@Test
	void fiveLockReportsOf69And59BytesFillAllFiveLocks() throws Exception {
		DummySession session = session(7);
		handler.messageReceived(session, batch("13572468", true));
		handler.messageReceived(session, batch("23456789", false));
		for (int lock = 1; lock <= 5; lock++) {
			String id = "0" + lock;
			// Each lock gets its own status frame, 9 bytes with climate or 7 without, matching the
			// report body.
			assertEquals(9, FrameCache.statusFrames.get("127.0.0.7,13572468," + id).length);
			assertEquals(7, FrameCache.statusFrames.get("127.0.0.7,23456789," + id).length);
			assertTrue(MinaServer.HEART.get("127.0.0.7,13572468," + id).toString().contains("doorStatus=0, lockStatus=1, temperature=" + (20 + lock)));
			// Without climate bytes the heartbeat's temperature stays null.
			assertTrue(MinaServer.HEART.get("127.0.0.7,23456789," + id).toString().contains("temperature=null"));
		}
	}

	@Test
	void replyWithABadCrcIsDropped() throws Exception {
		DummySession session = session(6);
		byte[] reply = frame(new byte[]{2, 0x13, 0x57, 0x24, 0x68, 3, 1});
		// Bumping the last CRC byte makes the reply fail the check, so nothing is cached;
		// restoring it lets the same reply through.
		reply[reply.length - 1]++;
		handler.messageReceived(session, packet(reply));
		assertFalse(FrameCache.responseFrames.containsKey("127.0.0.6,13572468,03"));
		reply[reply.length - 1]--;
		handler.messageReceived(session, packet(reply));
		assertTrue(FrameCache.responseFrames.containsKey("127.0.0.6,13572468,03"));
	}

	@Test
	void lockThatDoesNotAnswerIsMarkedAsError() throws Exception {
		DummySession session = session(5);
		handler.messageReceived(session, batch("13572468", true));
		// This reply for lock 3 puts lock 3 in ERROR_LOCK and drops its status frame, while lock
		// 2's frame stays.
		handler.messageReceived(session, packet(frame(new byte[]{-1, 0x13, 0x57, 0x24, 0x68, 3, -1, 5})));
		assertEquals("error", MinaServer.ERROR_LOCK.get("127.0.0.5,13572468,03"));
		assertFalse(FrameCache.statusFrames.containsKey("127.0.0.5,13572468,03"));
		assertTrue(FrameCache.statusFrames.containsKey("127.0.0.5,13572468,02"));
	}

	@Test
	void closedSessionMarksItsLocksAsErrorsAndForgetsTheController() throws Exception {
		DummySession session = session(4);
		// sessionOpened is called first, as Mina does, so the session is registered before reports
		// arrive.
		handler.sessionOpened(session);
		handler.messageReceived(session, batch("34567890", true));
		assertEquals("127.0.0.4", DeviceRegistry.hostByDevice.get("34567890"));

		// Closing marks the controller's locks as error (lock 01 is checked), removes their status
		// frames and the registry entries, and sets the host's device status to "3".
		handler.sessionClosed(session);
		assertEquals("error", MinaServer.ERROR_LOCK.get("127.0.0.4,34567890,01"));
		assertFalse(FrameCache.statusFrames.containsKey("127.0.0.4,34567890,01"));
		assertFalse(DeviceRegistry.sessionsByHost.containsKey("127.0.0.4"));
		assertFalse(DeviceRegistry.deviceByHost.containsKey("127.0.0.4"));
		assertFalse(DeviceRegistry.hostByDevice.containsKey("34567890"));
		assertEquals("3", MinaServer.DEVICE_STATUS.get("127.0.0.4"));
	}
}
