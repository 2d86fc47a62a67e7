package com.zalrivel.lock.core;

import com.zalrivel.lock.codec.ByteUtils;
import com.zalrivel.lock.mina.DeviceRegistry;
import com.zalrivel.lock.mina.FrameCache;
import com.zalrivel.lock.pojo.LockMessage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.DummySession;
import org.apache.mina.core.session.IoSession;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LockTemplate 的错误结果与应答解析：控制器未连接、控制器不认识指令、功能标志、升级下载失败
 */
class LockTemplateTest {

	/**
	 * init is never called; none of these tests needs a listening server.
	 */
	private final LockTemplate template = new LockTemplate();

	@AfterEach
	void disconnect() {
		DeviceRegistry.sessionsByHost.remove("127.0.0.3");
	}

	@Test
	void netErrorWhenNotConnectedAndInstructErrorWhenTheControllerRefuses() {
		// With no session registered for the host, the result is 网络异常.
		assertEquals("网络异常", template.openLock("127.0.0.3", "ABCDEF01", 1).getMessage());

		DeviceRegistry.sessionsByHost.put("127.0.0.3", new DummySession());
		// A reply preset under the key "host,deviceId,lockId", as if the controller had answered;
		// the template reports this one as 指令错误.
		FrameCache.frameByKey.put("127.0.0.3,ABCDEF01,01", new byte[]{-1, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x01, 1, -1, 2});
		assertEquals("指令错误", template.openLock("127.0.0.3", "ABCDEF01", 1).getMessage());
	}

	@Test
	void lockFunctionsAreTheLowSixFlagBits() {
		DeviceRegistry.sessionsByHost.put("127.0.0.3", new DummySession());
		// The last byte, 0x1F, has five of its low six bits set; the asserts pin 485 as the clear
		// flag and IC and password as set.
		FrameCache.frameByKey.put("127.0.0.3,ABCDEF01,01", new byte[]{20, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x01, 1, 1, 0, 1, 0, (byte) 0x80, 0x1F});
		LockMessage functions = (LockMessage) template.getLockFunctionMessage("127.0.0.3", "ABCDEF01", 1).getObj();
		assertEquals("0", functions.getLockFunction485());
		assertEquals("1", functions.getLockFunctionIC());
		assertEquals("1", functions.getLockFunctionPassword());
	}

	@Test
	void failedFirmwareDownloadIsAnErrorAndTheNewFirmwareIsNotStarted() {
		// 控制器应答每个报文：升级帧的块下载（22）总是失败，其余步骤与指令成功
		List<Byte> steps = new ArrayList<>();
		DummySession session = new DummySession();
		// Records the step of every frame the template sends and files a reply for it at once, so
		// the template finds an answer right after it writes.
		session.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageSent(IoSession s, Object message) {
				IoBuffer buffer = (IoBuffer) message;
				// Skips the two header and two length bytes and drops the two CRC bytes, leaving
				// only the body.
				byte[] body = Arrays.copyOfRange(buffer.array(), 4, buffer.limit() - 2);
				// Bodies starting with -2 are upgrade frames. Their step is at body[19], and the
				// reply copies the first 15 bytes, appends the step and a status of 1 for step
				// 0x22 or 0 otherwise, sets the first byte to -3, and is filed under the hex of
				// body bytes 1 to 10.
				if (body[0] == -2) {
					steps.add(body[19]);
					byte[] reply = ByteUtils.concat(Arrays.copyOf(body, 15), new byte[]{body[19], (byte) (body[19] == 0x22 ? 1 : 0)});
					reply[0] = -3;
					FrameCache.responseFrames.put(ByteUtils.bytesToHex(Arrays.copyOfRange(body, 1, 11)), reply);
				} else {
					steps.add(body[0]);
					// Any other frame is answered under the host,device,01 key with its first six
					// bytes followed by 1, 1.
					FrameCache.responseFrames.put("127.0.0.3,ABCDEF01,01", ByteUtils.concat(Arrays.copyOf(body, 6), new byte[]{1, 1}));
				}
			}
		});
		DeviceRegistry.sessionsByHost.put("127.0.0.3", session);
		byte[] file = new byte[600];

		// Step 0x22 is tried and fails, the result is 指令错误, and no 0x21 frame is sent.
		assertEquals("指令错误", template.setDeviceUpgrade("127.0.0.3", "ABCDEF01", "2.0", file).getMessage());
		assertTrue(steps.contains((byte) 0x22));
		assertFalse(steps.contains((byte) 0x21));

		steps.clear();
		// The lock upgrade path behaves the same way and sends step 0x26 exactly once.
		assertEquals("指令错误", template.setRemoteUpgrade("127.0.0.3", "ABCDEF01", 1, "2.0", file).getMessage());
		assertTrue(steps.contains((byte) 0x22));
		assertFalse(steps.contains((byte) 0x21));
		assertEquals(1, steps.stream().filter(step -> step == 0x26).count());
	}
}
