/*
 * 门锁控制器替身（stand-in）：本机没有真实的门锁控制器，此类代替一台控制器（5 把锁，编号 1~5）
 * 连接门锁服务，按 LockTemplate 所发、LockSessionHandler 所读的报文应答每条指令，并按指令修改自身状态。
 * 不是产品代码，只用于运行与测试。
 *
 * 命令行：java -cp target/classes stubs/LockDevice.java HOST PORT CONTROLLER_ID
 */
package com.zalrivel.lock.stubs;

import com.zalrivel.lock.codec.ByteUtils;
import com.zalrivel.lock.codec.Crc16;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * 门锁控制器替身
 */
public class LockDevice implements Runnable, Closeable {

	/** 线路空闲多久算安静（毫秒） */
	private static final int QUIET_MS = 200;

	/** 远程（485）开锁的开锁方式 */
	private static final byte OPEN_MODE_REMOTE = 1;

	/** 账户分组：第一组的账户数（第二组接在其后，到 301） */
	private static final int GROUP_SIZE = 150;

	private final String host;
	private final int port;

	/** 控制器编号（4 字节） */
	private byte[] deviceId;
	/** 控制器硬件、软件版本 */
	private final byte[] hardware = {1, 0};
	private byte[] software = {1, 0};
	private byte[] localIp = {(byte) 192, (byte) 168, 1, 100};
	private byte[] targetIp = {(byte) 192, (byte) 168, 1, 1};
	private byte[] subnet = {(byte) 255, (byte) 255, (byte) 255, 0};
	private byte[] gateway = {(byte) 192, (byte) 168, 1, 1};
	private byte[] devicePort = {0x23, 0x28};
	/** 状态上报周期（秒） */
	private int reportPeriod = 30;
	private final Upgrade upgrade = new Upgrade();
	private final List<Lock> locks = new ArrayList<>();

	private volatile boolean closed;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	/** 安静时待上报的单把锁 / 全部锁 */
	private Lock pendingLock;
	private boolean pendingBatch;
	private long lastTraffic;

	public LockDevice(String host, int port, String deviceId) {
		this.host = host;
		this.port = port;
		this.deviceId = ByteUtils.hexToBytes(deviceId);
		for (int id = 1; id <= 5; id++) {
			locks.add(new Lock(id));
		}
	}

	public static void main(String[] args) {
		new LockDevice(args[0], Integer.parseInt(args[1]), args[2]).run();
	}

	/**
	 * 连接服务，上报状态，然后逐条应答，直到连接关闭
	 */
	@Override
	public void run() {
		try (Socket s = new Socket(host, port)) {
			socket = s;
			in = new DataInputStream(s.getInputStream());
			out = s.getOutputStream();
			sendBatchReport();
			while (!closed) {
				byte[] body = readBody();
				if (body != null) {
					handle(body);
					lastTraffic = System.currentTimeMillis();
				} else if (pendingLock != null) {
					write(frame(report(pendingLock)));
					pendingLock = null;
				} else if (pendingBatch || System.currentTimeMillis() - lastTraffic >= reportPeriod * 1000L) {
					sendBatchReport();
				}
			}
		} catch (IOException e) {
			if (!closed) {
				System.err.println("lock controller stand-in: " + e);
			}
		}
	}

	@Override
	public void close() throws IOException {
		closed = true;
		if (socket != null) {
			socket.close();
		}
	}

	/**
	 * 读一个报文：包头后恰好读 LEN 字节，返回 BODY；线路安静时返回 null
	 */
	private byte[] readBody() throws IOException {
		socket.setSoTimeout(QUIET_MS);
		try {
			if (in.read() < 0) {
				throw new EOFException("connection closed");
			}
		} catch (SocketTimeoutException e) {
			return null;
		}
		socket.setSoTimeout(0);
		byte[] header = new byte[3];
		in.readFully(header);
		byte[] rest = new byte[ByteUtils.bytesToInt(new byte[]{header[1], header[2]})];
		in.readFully(rest);
		return Arrays.copyOf(rest, rest.length - 2);
	}

	/** AA BB | LEN | BODY | CRC */
	private static byte[] frame(byte[] body) {
		byte[] len = ByteUtils.intToBytes(body.length + 2);
		byte[] lenBody = ByteUtils.concat(len, body);
		return ByteUtils.concat(ByteUtils.concat(new byte[]{(byte) 0xAA, (byte) 0xBB}, lenBody), Crc16.crc16(lenBody));
	}

	private void write(byte[] packet) throws IOException {
		out.write(packet);
		out.flush();
	}

	/** 单把锁的状态帧：01 | 设备ID | 锁ID | 状态 | 温度 | 湿度 */
	private byte[] report(Lock lock) {
		return ByteUtils.concat(new byte[]{1}, ByteUtils.concat(deviceId,
				new byte[]{(byte) lock.id, (byte) lock.status, (byte) lock.temperature, (byte) lock.humidity}));
	}

	/** 五把锁一起上报：五个完整报文一次写出 */
	private void sendBatchReport() throws IOException {
		ByteArrayOutputStream packet = new ByteArrayOutputStream();
		for (Lock lock : locks) {
			packet.write(frame(report(lock)));
		}
		write(packet.toByteArray());
		pendingBatch = false;
		lastTraffic = System.currentTimeMillis();
	}

	/** cmd | 设备ID | data */
	private byte[] reply(byte[] req, byte... data) {
		return ByteUtils.concat(ByteUtils.concat(new byte[]{req[0]}, deviceId), data);
	}

	/** cmd | 设备ID | 锁ID | data */
	private byte[] lockReply(byte[] req, Lock lock, byte... data) {
		return reply(req, ByteUtils.concat(new byte[]{(byte) lock.id}, data));
	}

	/** FF | 设备ID | 锁 | FF | code */
	private byte[] error(byte lock, int code) {
		return reply(new byte[]{-1}, lock, (byte) -1, (byte) code);
	}

	private static byte[] status(boolean done) {
		return new byte[]{(byte) (done ? 1 : 0)};
	}

	private static int account(byte[] req) {
		return ByteUtils.bytesToInt(new byte[]{req[6], req[7]});
	}

	private static byte[] bcd(long millis) {
		return ByteUtils.hexToBytes(new SimpleDateFormat("yyMMddHHmmss").format(new Date(millis)));
	}

	private Lock findLock(int id) {
		for (Lock lock : locks) {
			if (lock.id == id) {
				return lock;
			}
		}
		return null;
	}

	private void handle(byte[] req) throws IOException {
		int cmd = req[0] & 0xFF;
		Lock lock = req.length > 5 ? findLock(req[5]) : null;
		byte[] answer;
		if (cmd == 0xFE) {
			answer = firmware(req);
		} else if (cmd == 0x15 || cmd == 0x16 || cmd == 0x27 || cmd == 0x29 || cmd == 0x2A || (cmd >= 0x30 && cmd <= 0x39)) {
			answer = controllerCommand(cmd, req);
		} else if (lock != null) {
			answer = lockCommand(cmd, req, lock);
		} else if (req.length > 5) {
			answer = error(req[5], 5);
		} else {
			answer = error((byte) 1, 2);
		}
		write(frame(answer));
		if (cmd == 0x15) {
			deviceId = Arrays.copyOfRange(req, 5, 9);
		}
	}

	private byte[] controllerCommand(int cmd, byte[] req) {
		switch (cmd) {
			case 0x15:
			case 0x27:
				return reply(req, status(true));
			case 0x16:
				pendingBatch = true;
				return reply(req, status(true));
			case 0x29:
				return reply(req, ByteUtils.concat(hardware, software));
			case 0x2A:
				reportPeriod = ByteUtils.bytesToInt(new byte[]{req[5], req[6]});
				return reply(req, status(true));
			case 0x30:
				localIp = Arrays.copyOfRange(req, 5, 9);
				return reply(req, status(true));
			case 0x31:
				return reply(req, localIp);
			case 0x32:
				targetIp = Arrays.copyOfRange(req, 5, 9);
				return reply(req, status(true));
			case 0x33:
				return reply(req, targetIp);
			case 0x34:
				devicePort = Arrays.copyOfRange(req, 5, 7);
				return reply(req, status(true));
			case 0x35:
				return reply(req, devicePort);
			case 0x36:
				subnet = Arrays.copyOfRange(req, 5, 9);
				return reply(req, status(true));
			case 0x37:
				return reply(req, subnet);
			case 0x38:
				gateway = Arrays.copyOfRange(req, 5, 9);
				return reply(req, status(true));
			default:
				return reply(req, gateway);
		}
	}

	private byte[] lockCommand(int cmd, byte[] req, Lock lock) {
		Account account = req.length > 7 ? lock.accounts.get(account(req)) : null;
		switch (cmd) {
			case 0x02:
				lock.status = (lock.status & 0xF0) | 1;
				lock.lastUnlock = ByteUtils.concat(ByteUtils.concat(new byte[]{0, 0}, bcd(lock.now())), new byte[]{OPEN_MODE_REMOTE});
				pendingLock = lock;
				return lockReply(req, lock, status(true));
			case 0x03:
				int id = ByteUtils.bytesToInt(new byte[]{req[7], req[8]});
				boolean done = true;
				if (req[6] == 1) {
					lock.accounts.putIfAbsent(id, new Account());
				} else {
					done = lock.accounts.remove(id) != null;
				}
				return lockReply(req, lock, ByteUtils.concat(new byte[]{req[7], req[8]}, status(done)));
			case 0x04:
			case 0x06:
			case 0x08:
				if (account != null) {
					byte[] value = Arrays.copyOfRange(req, 8, req.length);
					if (cmd == 0x04) {
						account.card = value;
					} else if (cmd == 0x06) {
						account.password = value;
					} else {
						account.fingerprint = value;
					}
				}
				return lockReply(req, lock, req[6], req[7], status(account != null)[0]);
			case 0x05:
			case 0x07:
			case 0x09:
				if (account == null) {
					return error(req[5], 3);
				}
				byte[] value = cmd == 0x05 ? account.card : cmd == 0x07 ? account.password : account.fingerprint;
				return lockReply(req, lock, ByteUtils.concat(new byte[]{req[6], req[7]}, value));
			case 0x0A:
				return lockReply(req, lock, lock.lastUnlock);
			case 0x10:
				try {
					lock.clockOffset = ByteUtils.bytesToDate(Arrays.copyOfRange(req, 6, 12)).getTime() - System.currentTimeMillis();
				} catch (ParseException e) {
					return lockReply(req, lock, status(false));
				}
				return lockReply(req, lock, status(true));
			case 0x11:
				return lockReply(req, lock, bcd(lock.now()));
			case 0x12:
				boolean free = findLock(req[6]) == null;
				if (free) {
					lock.id = req[6];
				}
				return reply(req, req[6], status(free)[0]);
			case 0x13:
				return lockReply(req, lock, status(lock.clear(req[7])));
			case 0x14:
				return lockReply(req, lock, ByteUtils.concat(ByteUtils.concat(lock.hardware, lock.software), new byte[]{0, 0x3F}));
			case 0x17:
				int from = req[6] == 1 ? 1 : GROUP_SIZE + 1;
				int to = req[6] == 1 ? GROUP_SIZE : 301;
				byte[] held = new byte[to - from + 1];
				for (int i = from; i <= to; i++) {
					held[i - from] = (byte) (lock.accounts.containsKey(i) ? 1 : 0);
				}
				return lockReply(req, lock, ByteUtils.concat(new byte[]{req[6]}, held));
			case 0x18:
				lock.permissionCards.add(ByteUtils.bytesToHex(Arrays.copyOfRange(req, 6, 10)));
				return lockReply(req, lock, status(true));
			case 0x19:
				return lockReply(req, lock, status(lock.permissionCards.remove(ByteUtils.bytesToHex(Arrays.copyOfRange(req, 6, 10)))));
			case 0x20:
				ByteArrayOutputStream cards = new ByteArrayOutputStream();
				for (Map.Entry<Integer, Account> entry : lock.accounts.entrySet()) {
					if (!Arrays.equals(entry.getValue().card, new byte[4])) {
						cards.writeBytes(ByteUtils.intToBytes(entry.getKey()));
						cards.writeBytes(entry.getValue().card);
					}
				}
				return lockReply(req, lock, ByteUtils.concat(cards.toByteArray(), new byte[6]));
			case 0x21:
				ByteArrayOutputStream permission = new ByteArrayOutputStream();
				for (String card : lock.permissionCards) {
					permission.writeBytes(ByteUtils.hexToBytes(card));
				}
				return lockReply(req, lock, ByteUtils.concat(permission.toByteArray(), new byte[]{-1, -1, -1, -1}));
			case 0x22:
				lock.unlockEnable = req[6];
				return lockReply(req, lock, status(true));
			case 0x23:
				return lockReply(req, lock, lock.unlockEnable);
			case 0x24:
				lock.verification = req[6];
				return lockReply(req, lock, status(true));
			case 0x25:
				return lockReply(req, lock, lock.verification);
			case 0x26:
				return lockReply(req, lock, status(req[6] == 1 || req[6] == 2));
			case 0x28:
				return lockReply(req, lock, lock.model);
			default:
				return error(req[5], 2);
		}
	}

	/**
	 * 升级帧 FE：code 为 14 08 .. 设备ID 时升级控制器，否则升级 code[10] 号锁。
	 * 应答 FD | BODY[1..14] | 步骤 | 结果（0 成功）
	 */
	private byte[] firmware(byte[] req) {
		boolean controller = req[1] == 0x14 && req[2] == 0x08 && Arrays.equals(Arrays.copyOfRange(req, 7, 11), deviceId);
		Lock lock = controller ? null : findLock(req[10]);
		Upgrade target = controller ? upgrade : lock == null ? null : lock.upgrade;
		int step = req[19];
		boolean ok = target != null;
		if (ok) {
			switch (step) {
				case 0x20:
				case 0x23:
					target.blocks.clear();
					target.verified = false;
					break;
				case 0x22:
					target.count = ByteUtils.bytesToInt(new byte[]{req[13], req[14]});
					target.blocks.put(ByteUtils.bytesToInt(new byte[]{req[17], req[18]}), Arrays.copyOfRange(req, 29, req.length));
					break;
				case 0x25:
					target.verified = target.blocks.size() == target.count && target.xor() == req[29];
					ok = target.verified;
					break;
				case 0x21:
					ok = target.verified;
					if (ok) {
						byte[] version = {req[11], req[12]};
						if (controller) {
							software = version;
						} else {
							lock.software = version;
						}
					}
					break;
				default:
					ok = false;
			}
		}
		return ByteUtils.concat(ByteUtils.concat(new byte[]{-3}, Arrays.copyOfRange(req, 1, 15)), new byte[]{(byte) step, (byte) (ok ? 0 : 1)});
	}

	/** 一把锁的状态 */
	private static final class Lock {
		int id;
		/** 高 4 位门状态，低 4 位锁状态（1 开锁） */
		int status;
		final int temperature;
		final int humidity;
		final Map<Integer, Account> accounts = new TreeMap<>();
		final Set<String> permissionCards = new LinkedHashSet<>();
		/** 锁时钟 = 本机时间 + 偏移 */
		long clockOffset;
		/** 最近一次开锁：用户(2) 时间(6) 方式(1) */
		byte[] lastUnlock = new byte[9];
		byte unlockEnable = 1;
		byte verification;
		final byte[] model = {0x03, 0x01};
		final byte[] hardware = {1, 0};
		byte[] software = {1, 0};
		final Upgrade upgrade = new Upgrade();

		Lock(int id) {
			this.id = id;
			this.temperature = 20 + id;
			this.humidity = 40 + id;
		}

		long now() {
			return System.currentTimeMillis() + clockOffset;
		}

		/** 按类型清除：01 用户 02 卡 03 密码 04 指纹 06 全部 */
		boolean clear(int type) {
			for (Account account : accounts.values()) {
				if (type == 2) {
					account.card = new byte[4];
				} else if (type == 3) {
					account.password = new byte[6];
				} else if (type == 4) {
					account.fingerprint = new byte[0];
				}
			}
			if (type == 2) {
				permissionCards.clear();
			} else if (type == 1 || type == 6) {
				accounts.clear();
			}
			if (type == 6) {
				permissionCards.clear();
				lastUnlock = new byte[9];
				unlockEnable = 1;
				verification = 0;
			}
			return type >= 1 && type <= 6 && type != 5;
		}
	}

	/** 一个用户：IC卡、密码（每位一字节）、指纹 */
	private static final class Account {
		byte[] card = new byte[4];
		byte[] password = new byte[6];
		byte[] fingerprint = new byte[0];
	}

	/** 收到的升级文件块 */
	private static final class Upgrade {
		final Map<Integer, byte[]> blocks = new TreeMap<>();
		int count;
		boolean verified;

		byte xor() {
			byte check = 0;
			for (byte[] block : blocks.values()) {
				for (byte b : block) {
					check ^= b;
				}
			}
			return check;
		}
	}
}
