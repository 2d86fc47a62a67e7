/*
 * End-to-end tests that start the whole application on a random web port and bind the lock server
 * to a free port. A LockDevice controller with device id 12345678 connects to that server, and
 * every command goes through /websocket. Each test checks the success message and the returned
 * fields, and usually one parameter-error case. One LockDevice and its state serve every test in
 * the class (PER_CLASS lifecycle), so tests use their own account ids and restore any lock or
 * device id they change. The WebSocket listener queues replies and send takes them in request
 * order. The last test calls LockTemplate directly for the device settings it exposes as methods.
 */
package com.zalrivel.lock;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.zalrivel.lock.core.LockTemplate;
import com.zalrivel.lock.mina.FrameCache;
import com.zalrivel.lock.pojo.LockMessage;
import com.zalrivel.lock.pojo.LockResult;
import com.zalrivel.lock.stubs.LockDevice;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.server.LocalServerPort;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 每个业务一个测试：服务照常启动，门锁控制器替身（stubs/）以 12345678 连入，指令经 /websocket 发送
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class LockJobsTest {

	private static final String IP = "127.0.0.1";
	private static final String DEVICE = "12345678";
	private static final String PARAM_ERROR = "参数错误";
	/**
	 * Chosen during static initialisation, before the Spring context starts, so lockPort can pass
	 * the same number to the server and connect can pass it to LockDevice.
	 */
	private static final int LOCK_PORT = freePort();
	private static final ObjectMapper MAPPER = new ObjectMapper();

	@LocalServerPort
	private int webPort;

	@Autowired
	private LockTemplate lockTemplate;

	private LockDevice device;
	private WebSocket socket;
	/**
	 * Holds complete reply texts in arrival order; send takes one per request.
	 */
	private final BlockingQueue<String> replies = new LinkedBlockingQueue<>();

	@DynamicPropertySource
	static void lockPort(DynamicPropertyRegistry registry) {
		// Overrides lock.port for the test context, so LockConfig's server binds the port found
		// above.
		registry.add("lock.port", () -> LOCK_PORT);
	}

	private static int freePort() {
		// Binding port 0 lets the OS pick a free port; closing the socket at the end of the try
		// releases it for the lock server.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	@BeforeAll
	void connect() throws Exception {
		device = new LockDevice(IP, LOCK_PORT, DEVICE);
		Thread thread = new Thread(device);
		// A daemon thread, so the device loop does not keep the JVM alive after the tests finish.
		thread.setDaemon(true);
		thread.start();
		socket = HttpClient.newHttpClient().newWebSocketBuilder()
				.buildAsync(URI.create("ws://127.0.0.1:" + webPort + "/websocket"), new WebSocket.Listener() {
					// A reply may arrive in several fragments; they are gathered here until the
					// last one comes in.
					private StringBuilder text = new StringBuilder();

					@Override
					public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
						text.append(data);
						if (last) {
							// Only complete messages are queued, so send never parses half a JSON
							// reply.
							replies.add(text.toString());
							text = new StringBuilder();
						}
						// The java.net.http WebSocket delivers the next message only after more
						// are requested; without this the listener would stop after the first
						// reply.
						webSocket.request(1);
						return null;
					}
				}).join();
		// Waits up to 50 × 100 ms = 5 s for the status frame of lock 05 to be cached under the key
		// "ip,deviceId,lockId", a sign that the device's report has reached the server; if it
		// never arrives, the tests run anyway and fail on their own asserts.
		for (int i = 0; i < 50 && !FrameCache.statusFrames.containsKey(IP + "," + DEVICE + ",05"); i++) {
			Thread.sleep(100);
		}
	}

	@AfterAll
	void disconnect() throws Exception {
		// Closes the WebSocket before stopping LockDevice.
		socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		device.close();
	}

	/** 发送一条指令（默认带 ip 与 deviceId，后写的字段覆盖前面的），返回 JSON 结果 */
	private JsonNode send(String fields) throws Exception {
		// join waits until the text has been handed off, so requests go out one at a time in call
		// order.
		socket.sendText("{\"ip\":\"" + IP + "\",\"deviceId\":\"" + DEVICE + "\"," + fields + "}", true).join();
		// Takes the next reply within 60 s; because the server sends one reply per message, this
		// is the answer to the request just sent.
		String reply = replies.poll(60, TimeUnit.SECONDS);
		// A null reply means nothing arrived before the timeout; the message shows at most the
		// first 80 characters of the fields, which keeps base64 upgrade files out of the report.
		assertNotNull(reply, () -> "no answer to " + fields.substring(0, Math.min(fields.length(), 80)));
		return MAPPER.readTree(reply);
	}

	private static String msg(JsonNode result) {
		return result.get("message").asText();
	}

	private static String obj(JsonNode result, String field) {
		return result.get("obj").get(field).asText();
	}

	@Test
	void statusReportAndHeartbeat() throws Exception {
		JsonNode beat = send("\"type\":1,\"lockId\":2");
		assertEquals("获取心跳成功", msg(beat));
		// These values come from the device's status report as cached by the server; door and
		// handle both read "0" before any open.
		assertEquals("0", obj(beat, "heartBeatDoorStatus"));
		assertEquals("0", obj(beat, "heartBeatHandleStatus"));
		assertEquals("22", obj(beat, "temperature"));
		assertEquals("42", obj(beat, "humidity"));

		assertEquals("开锁成功", msg(send("\"type\":2,\"lockId\":2")));
		// After an open, the handle status can lag behind, so the heartbeat is read again up to 20
		// times, 200 ms apart (about 4 s), until it turns "1".
		for (int i = 0; i < 20 && !"1".equals(obj(beat, "heartBeatHandleStatus")); i++) {
			Thread.sleep(200);
			beat = send("\"type\":1,\"lockId\":2");
		}
		assertEquals("1", obj(beat, "heartBeatHandleStatus"));
		// Lock id 0 is outside the accepted range 1..33 (see CodecTest), so the request fails
		// validation.
		assertEquals(PARAM_ERROR, msg(send("\"type\":1,\"lockId\":0")));
	}

	@Test
	void onlineLists() throws Exception {
		JsonNode all = send("\"type\":0");
		// allOnline maps "ip:deviceId" to that controller's online lock ids, written as two-digit
		// strings.
		String locks = all.get("obj").get("allOnline").get(IP + ":" + DEVICE).toString();
		assertTrue(locks.contains("\"01\"") && locks.contains("\"02\""), locks);
		// Type 17 lists the locks of the controller at the request's ip; type 18 lists the
		// connected controllers.
		String atIp = send("\"type\":17").get("obj").get("lockList").toString();
		assertTrue(atIp.contains("\"01\"") && atIp.contains("\"02\""), atIp);
		assertTrue(send("\"type\":18").get("obj").get("deviceList").toString().contains(IP + ":" + DEVICE));
		// The empty ip overrides the default and counts as an empty value.
		assertEquals(PARAM_ERROR, msg(send("\"type\":17,\"ip\":\"\"")));
	}

	@Test
	void openLock() throws Exception {
		JsonNode open = send("\"type\":2,\"lockId\":1");
		assertEquals("开锁成功", msg(open));
		// The code field holds "02", while obj.lockId holds the unpadded "1".
		assertEquals("02", open.get("code").asText());
		assertEquals("1", obj(open, "lockId"));
		// Lock 9 passes the range check but the controller does not accept the command for it,
		// which the server reports as 指令错误 rather than 参数错误.
		assertEquals("指令错误", msg(send("\"type\":2,\"lockId\":9")));
		// The six-digit device id overrides the eight-digit default and fails validation.
		assertEquals(PARAM_ERROR, msg(send("\"type\":2,\"lockId\":1,\"deviceId\":\"123456\"")));
	}

	@Test
	void addAndRemoveUser() throws Exception {
		JsonNode add = send("\"type\":3,\"lockId\":1,\"accountId\":\"11\"");
		assertEquals("添加用户成功", msg(add));
		assertEquals("11", obj(add, "accountId"));
		assertEquals("删除用户成功", msg(send("\"type\":34,\"lockId\":1,\"accountId\":\"11\"")));
		// Removing the same account twice makes the second attempt report that the user does not
		// exist.
		assertEquals("用户不存在", msg(send("\"type\":34,\"lockId\":1,\"accountId\":\"11\"")));
		// Accounts are accepted only as decimal 1..301 (see CodecTest), so 999 is a parameter
		// error.
		assertEquals(PARAM_ERROR, msg(send("\"type\":3,\"lockId\":1,\"accountId\":\"999\"")));
	}

	@Test
	void password() throws Exception {
		send("\"type\":3,\"lockId\":1,\"accountId\":\"12\"");
		assertEquals("设置密码成功", msg(send("\"type\":4,\"lockId\":1,\"accountId\":\"12\",\"password\":\"123456\"")));
		JsonNode read = send("\"type\":5,\"lockId\":1,\"accountId\":\"12\"");
		assertEquals("获取密码成功", msg(read));
		// Reading a password returns code "07" although the request type is 5, so result codes and
		// request types are numbered separately.
		assertEquals("07", read.get("code").asText());
		assertEquals("123456", obj(read, "password"));
		// Account 120 is in range but was never added, so setting its password fails.
		assertEquals("设置密码失败", msg(send("\"type\":4,\"lockId\":1,\"accountId\":\"120\",\"password\":\"123456\"")));
		assertEquals(PARAM_ERROR, msg(send("\"type\":5,\"lockId\":1,\"accountId\":\"120\"")));
		// Five digits fail validation, while the six-digit "123456" above was accepted.
		assertEquals(PARAM_ERROR, msg(send("\"type\":4,\"lockId\":1,\"accountId\":\"12\",\"password\":\"12345\"")));
	}

	@Test
	void icCard() throws Exception {
		send("\"type\":3,\"lockId\":1,\"accountId\":\"13\"");
		assertEquals("设置IC卡成功", msg(send("\"type\":6,\"lockId\":1,\"accountId\":\"13\",\"icCardNumber\":\"1A2B3C4D\"")));
		assertEquals("1A2B3C4D", obj(send("\"type\":7,\"lockId\":1,\"accountId\":\"13\""), "icNumber"));
		// Six hex digits fail validation; the accepted card number has eight.
		assertEquals(PARAM_ERROR, msg(send("\"type\":6,\"lockId\":1,\"accountId\":\"13\",\"icCardNumber\":\"1A2B3C\"")));
	}

	@Test
	void fingerprint() throws Exception {
		send("\"type\":3,\"lockId\":1,\"accountId\":\"14\"");
		assertEquals("设置指纹成功", msg(send("\"type\":8,\"lockId\":1,\"accountId\":\"14\",\"fingerprint\":\"0A0B0C\"")));
		assertEquals("0A0B0C", obj(send("\"type\":9,\"lockId\":1,\"accountId\":\"14\""), "fingerprint"));
		assertEquals(PARAM_ERROR, msg(send("\"type\":8,\"lockId\":0,\"accountId\":\"14\",\"fingerprint\":\"0A0B0C\"")));
	}

	@Test
	void lastUnlockRecord() throws Exception {
		// Opens lock 3 first so that the last-unlock record has an entry to return.
		send("\"type\":2,\"lockId\":3");
		JsonNode record = send("\"type\":10,\"lockId\":3");
		assertEquals("获取锁状态成功", msg(record));
		assertEquals("0", obj(record, "accountId"));
		assertEquals("1", obj(record, "openLockMode"));
		// The record's time must be filled in, not null.
		assertFalse(record.get("obj").get("time").isNull());
		assertEquals(PARAM_ERROR, msg(send("\"type\":10,\"lockId\":34")));
	}

	@Test
	void changeLockId() throws Exception {
		JsonNode change = send("\"type\":11,\"lockId\":5,\"newLockId\":9");
		assertEquals("修改锁id成功", msg(change));
		// obj.lockId holds the new id.
		assertEquals("9", obj(change, "lockId"));
		assertEquals("0301", obj(send("\"type\":29,\"lockId\":9"), "model"));
		// After the change, lock 9 answers and lock 5 no longer does.
		assertEquals("指令错误", msg(send("\"type\":29,\"lockId\":5")));
		// Changes the id back so that tests using lock 5 still find it, whatever order they run
		// in.
		assertEquals("5", obj(send("\"type\":11,\"lockId\":9,\"newLockId\":5"), "lockId"));
		// A new id of 0 is outside 1..33.
		assertEquals(PARAM_ERROR, msg(send("\"type\":11,\"lockId\":5,\"newLockId\":0")));
	}

	@Test
	void clearLockDataAndFactoryReset() throws Exception {
		send("\"type\":3,\"lockId\":4,\"accountId\":\"15\"");
		// Type 12 clears the lock's users, shown by the deletion below finding no user 15.
		assertEquals("删除锁数据成功", msg(send("\"type\":12,\"lockId\":4")));
		assertEquals("用户不存在", msg(send("\"type\":34,\"lockId\":4,\"accountId\":\"15\"")));
		send("\"type\":19,\"lockId\":4,\"icCardNumber\":\"55667788\"");
		// Type 13 also clears permission cards: the card added just before is missing from the
		// type 22 list.
		assertEquals("删除锁数据成功", msg(send("\"type\":13,\"lockId\":4")));
		assertEquals("[]", send("\"type\":22,\"lockId\":4").get("obj").get("cardNumberArray").toString());
		assertEquals(PARAM_ERROR, msg(send("\"type\":13,\"lockId\":4,\"deviceId\":\"123456\"")));
	}

	@Test
	void lockFunctionsAndVersions() throws Exception {
		JsonNode functions = send("\"type\":14,\"lockId\":2");
		assertEquals("获取功能模组信息成功", msg(functions));
		assertEquals("1.0", obj(functions, "hardwareVersion"));
		assertEquals("1.0", obj(functions, "softwareVersion"));
		for (String flag : new String[]{"lockFunction485", "lockFunctionIC", "lockFunctionBluetooth",
				"lockFunctionSwitching", "lockFunctionFingerprint", "lockFunctionPassword"}) {
			// LockDevice reports every function flag as set.
			assertEquals("1", obj(functions, flag));
		}
		assertEquals(PARAM_ERROR, msg(send("\"type\":14,\"lockId\":0")));
	}

	@Test
	void controllerPolling() throws Exception {
		JsonNode polling = send("\"type\":15");
		assertEquals("设备轮询成功", msg(polling));
		assertEquals("1", obj(polling, "devicePollingStatus"));
		assertEquals(PARAM_ERROR, msg(send("\"type\":15,\"deviceId\":\"123456\"")));
	}

	@Test
	void userWhitelist() throws Exception {
		send("\"type\":3,\"lockId\":2,\"accountId\":\"1\"");
		send("\"type\":3,\"lockId\":2,\"accountId\":\"200\"");
		JsonNode whitelist = send("\"type\":16,\"lockId\":2");
		assertEquals("获取账户分组成功", msg(whitelist));
		// Both accounts added just above appear in lock 2's account group, as decimal strings.
		assertEquals("[\"1\",\"200\"]", whitelist.get("obj").get("accountArray").toString());
		assertEquals(PARAM_ERROR, msg(send("\"type\":16,\"lockId\":0")));
	}

	@Test
	void permissionCards() throws Exception {
		assertEquals("权限卡添加成功", msg(send("\"type\":19,\"lockId\":1,\"icCardNumber\":\"11223344\"")));
		assertEquals("[\"11223344\"]", send("\"type\":22,\"lockId\":1").get("obj").get("cardNumberArray").toString());
		assertEquals("权限卡删除成功", msg(send("\"type\":20,\"lockId\":1,\"icCardNumber\":\"11223344\"")));
		assertEquals("[]", send("\"type\":22,\"lockId\":1").get("obj").get("cardNumberArray").toString());
		// Deleting a card that is already gone fails with the card-setting error.
		assertEquals("权限卡设置失败", msg(send("\"type\":20,\"lockId\":1,\"icCardNumber\":\"11223344\"")));
		// Four hex digits fail validation; card numbers here have eight.
		assertEquals(PARAM_ERROR, msg(send("\"type\":19,\"lockId\":1,\"icCardNumber\":\"1122\"")));
	}

	@Test
	void cardRecords() throws Exception {
		send("\"type\":3,\"lockId\":5,\"accountId\":\"21\"");
		send("\"type\":6,\"lockId\":5,\"accountId\":\"21\",\"icCardNumber\":\"CAFE0001\"");
		JsonNode records = send("\"type\":21,\"lockId\":5");
		assertEquals("读取卡记录成功", msg(records));
		// The record pairs the card set for account 21 with the account in the controller's
		// four-digit form "0015", not the decimal value sent in the request.
		assertEquals("[{\"accountId\":\"0015\",\"cardNumber\":\"CAFE0001\"}]", records.get("obj").get("cardRecordArray").toString());
		assertEquals(PARAM_ERROR, msg(send("\"type\":21,\"lockId\":0")));
	}

	@Test
	void unlockEnable() throws Exception {
		// Type 24 turns unlocking off (status "0") and type 23 turns it back on ("1"), leaving
		// lock 5 enabled for the other tests.
		assertEquals("设置开锁使能成功", msg(send("\"type\":24,\"lockId\":5")));
		assertEquals("0", obj(send("\"type\":25,\"lockId\":5"), "unlockEnableStatus"));
		assertEquals("设置开锁使能成功", msg(send("\"type\":23,\"lockId\":5")));
		assertEquals("1", obj(send("\"type\":25,\"lockId\":5"), "unlockEnableStatus"));
		assertEquals(PARAM_ERROR, msg(send("\"type\":23,\"lockId\":0")));
	}

	@Test
	void verification() throws Exception {
		// Type 26 sets the second-verification status to "1" and type 27 sets it back to "0".
		assertEquals("设置二次认证成功", msg(send("\"type\":26,\"lockId\":5")));
		assertEquals("1", obj(send("\"type\":28,\"lockId\":5"), "userStatus"));
		assertEquals("设置二次认证成功", msg(send("\"type\":27,\"lockId\":5")));
		assertEquals("0", obj(send("\"type\":28,\"lockId\":5"), "userStatus"));
		assertEquals(PARAM_ERROR, msg(send("\"type\":26,\"lockId\":0")));
	}

	@Test
	void lockModel() throws Exception {
		JsonNode model = send("\"type\":29,\"lockId\":4");
		assertEquals("获取机型成功", msg(model));
		assertEquals("0301", obj(model, "model"));
		assertEquals(PARAM_ERROR, msg(send("\"type\":29,\"lockId\":0")));
	}

	@Test
	void firmwareUpgrades() throws Exception {
		// 控制器的升级文件经 base64 后超过 8 KB（容器默认的文本消息上限）
		byte[] file = new byte[6200];
		// Fills the file with a repeating pattern so its bytes vary.
		for (int i = 0; i < file.length; i++) {
			file[i] = (byte) (i * 7);
		}
		// The lock file is the first 1100 bytes (1468 base64 characters); the controller file is
		// all 6200 bytes (8268 characters).
		String lockFile = Base64.getEncoder().encodeToString(Arrays.copyOf(file, 1100));
		String controllerFile = Base64.getEncoder().encodeToString(file);
		assertEquals("升级成功", msg(send("\"type\":30,\"lockId\":3,\"version\":\"2.5\",\"file\":\"" + lockFile + "\"")));
		// The lock's new software version is read back through type 14, and the controller's
		// through type 33.
		assertEquals("2.5", obj(send("\"type\":14,\"lockId\":3"), "softwareVersion"));
		assertEquals("升级成功", msg(send("\"type\":31,\"version\":\"3.1\",\"file\":\"" + controllerFile + "\"")));
		assertEquals("3.1", obj(send("\"type\":33"), "softwareVersion"));
		// A version without a dot, "31", fails validation.
		assertEquals(PARAM_ERROR, msg(send("\"type\":31,\"version\":\"31\",\"file\":\"" + lockFile + "\"")));
	}

	@Test
	void changeControllerIdAndVersion() throws Exception {
		// Type 32 sends newDeviceId to the controller addressed by the default deviceId.
		JsonNode change = send("\"type\":32,\"newDeviceId\":\"87654321\"");
		assertEquals("修改设备id成功", msg(change));
		// From here on the controller answers under the new id, so deviceId must be overridden.
		JsonNode version = send("\"type\":33,\"deviceId\":\"87654321\"");
		assertEquals("获取版本成功", msg(version));
		assertEquals("87654321", obj(version, "deviceId"));
		assertEquals("1.0", obj(version, "hardwareVersion"));
		// Restores the original id; every other test's default deviceId depends on this.
		assertEquals("修改设备id成功", msg(send("\"type\":32,\"deviceId\":\"87654321\",\"newDeviceId\":\"" + DEVICE + "\"")));
		assertEquals(DEVICE, obj(send("\"type\":33"), "deviceId"));
		// A six-digit new id fails validation.
		assertEquals(PARAM_ERROR, msg(send("\"type\":32,\"newDeviceId\":\"876543\"")));
	}

	@Test
	void deviceSettingsOfLockTemplate() throws Exception {
		// Calls LockTemplate methods directly, addressing the controller by ip and device id.
		Date time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 03:04:05");
		assertEquals("同步设备时间成功", lockTemplate.setDeviceTime(IP, DEVICE, 1, time).getMessage());
		Date read = ((LockMessage) lockTemplate.getDeviceTime(IP, DEVICE, 1).getObj()).getTime();
		// The time read back must be at or after the time that was set and less than 10 s later,
		// since the controller's clock keeps running.
		assertTrue(read.getTime() - time.getTime() >= 0 && read.getTime() - time.getTime() < 10000, read.toString());

		assertEquals("设置本地IP成功", lockTemplate.setLocalIp(IP, DEVICE, "10.1.2.3").getMessage());
		// getLocalIp takes only the device id.
		assertEquals("10.1.2.3", ((LockMessage) lockTemplate.getLocalIp(DEVICE).getObj()).getIp());
		assertEquals("设置目标IP成功", lockTemplate.setTargetIp(IP, DEVICE, "10.1.2.3").getMessage());
		assertEquals("10.1.2.3", ((LockMessage) lockTemplate.getTargetIp(IP, DEVICE).getObj()).getTargetIp());
		assertEquals("设置子网地址成功", lockTemplate.setSubnetAdr(IP, DEVICE, "10.1.2.3").getMessage());
		assertEquals("10.1.2.3", ((LockMessage) lockTemplate.getSubnetAdr(IP, DEVICE).getObj()).getAdr());
		assertEquals("设置网关地址成功", lockTemplate.setGatewayAdr(IP, DEVICE, "10.1.2.3").getMessage());
		assertEquals("10.1.2.3", ((LockMessage) lockTemplate.getGatewayAdr(IP, DEVICE).getObj()).getAdr());
		assertEquals("设置设备端口成功", lockTemplate.setDevicePort(IP, DEVICE, "8081").getMessage());
		assertEquals("8081", ((LockMessage) lockTemplate.getDevicePort(IP, DEVICE).getObj()).getPort());
		LockResult heart = lockTemplate.setDeviceHeart(IP, DEVICE, 30, 1);
		assertEquals("设置心跳间隔成功", heart.getMessage());
		// An address with three parts fails validation.
		assertEquals(PARAM_ERROR, lockTemplate.setLocalIp(IP, DEVICE, "10.1.2").getMessage());
	}
}
