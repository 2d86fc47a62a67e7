package com.zalrivel.lock.core;

import com.zalrivel.lock.mina.DeviceRegistry;
import com.zalrivel.lock.mina.FrameCache;

import org.apache.mina.core.session.DummySession;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * LockTemplate 的错误结果：控制器未连接、控制器不认识指令
 */
class LockTemplateTest {

	@Test
	void netErrorWhenNotConnectedAndInstructErrorWhenTheControllerRefuses() {
		LockTemplate template = new LockTemplate();
		assertEquals("网络异常", template.openLock("127.0.0.3", "ABCDEF01", 1).getMessage());

		DeviceRegistry.sessionsByHost.put("127.0.0.3", new DummySession());
		FrameCache.frameByKey.put("127.0.0.3,ABCDEF01,01", new byte[]{-1, (byte) 0xAB, (byte) 0xCD, (byte) 0xEF, 0x01, 1, -1, 2});
		assertEquals("指令错误", template.openLock("127.0.0.3", "ABCDEF01", 1).getMessage());
		DeviceRegistry.sessionsByHost.remove("127.0.0.3");
	}
}
