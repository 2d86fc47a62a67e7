/*
 * Unit tests for the codec helpers that every frame field passes through. They cover the CRC of a
 * fixed input, the hex, date, integer and binary conversions with the inputs they reject, and the
 * range and empty-value checks whose limits match the parameter errors seen in LockJobsTest. Exact
 * expected values fix byte order and string forms, so a change to any helper shows up here.
 */
package com.zalrivel.lock.codec;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * 校验码与数据转换：报文的每个字段都经过这些方法
 */
class CodecTest {

	@Test
	void crc16IsCcittFalseLowByteFirst() {
		// Pins the two checksum bytes for the nine ASCII digits "123456789", in the order crc16
		// returns them.
		assertArrayEquals(new byte[]{(byte) 0xB1, 0x29}, Crc16.crc16("123456789".getBytes(StandardCharsets.US_ASCII)));
	}

	@Test
	void conversions() throws Exception {
		// Input may contain spaces and lower case; output is upper case with no separators.
		assertEquals("0A1BFF", ByteUtils.bytesToHex(ByteUtils.hexToBytes("0a 1b ff")));
		// Each of the six bytes reads as two digits, giving year, month, day, hour, minute and
		// second: 30 01 02 03 04 05 becomes 2030-01-02 03:04:05.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2030-01-02 03:04:05"),
				ByteUtils.bytesToDate(ByteUtils.hexToBytes("300102030405")));
		// Big-endian, with the high byte first.
		assertArrayEquals(new byte[]{0x12, 0x34}, ByteUtils.intToBytes(0x1234));
		// Bytes are read as unsigned, so FF FE is 65534 rather than a negative number.
		assertEquals(65534, ByteUtils.bytesToInt(new byte[]{(byte) 0xFF, (byte) 0xFE}));
		// 301 is 0x012D.
		assertArrayEquals(new byte[]{0x01, 0x2D}, ByteUtils.shortToBytes((short) 301));
		assertEquals("000000111111", ByteUtils.bytesToBinary(new byte[]{0, 0x3F}));
		// 0x1001 gives 13 digits, so these two cases fix the exact lengths returned.
		assertEquals("1000000000001", ByteUtils.bytesToBinary(new byte[]{0x10, 0x01}));
		assertEquals(200, ByteUtils.unsignedByteToInt((byte) 200));
		// A three-byte int, an empty array, a blank hex string and four bytes passed to
		// extractFourBytes are each rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> ByteUtils.bytesToInt(new byte[]{1, 2, 3}));
		assertThrows(IllegalArgumentException.class, () -> ByteUtils.bytesToHex(new byte[0]));
		assertThrows(IllegalArgumentException.class, () -> ByteUtils.hexToBytes(" "));
		assertThrows(IllegalArgumentException.class, () -> ByteUtils.extractFourBytes(new byte[]{1, 2, 3, 4}));
	}

	@Test
	void rangeChecksAtTheirEdges() {
		// Lock ids are valid from 1 to 33; null and 0 are not.
		assertTrue(ByteUtils.isOutOfRange(null));
		assertTrue(ByteUtils.isOutOfRange(0));
		assertFalse(ByteUtils.isOutOfRange(1));
		assertFalse(ByteUtils.isOutOfRange(33));
		assertTrue(ByteUtils.isOutOfRange(34));
		// Account values are valid from "1" to "301" and must be decimal digits only.
		assertTrue(ByteUtils.isInvalidValue("0"));
		assertFalse(ByteUtils.isInvalidValue("1"));
		assertFalse(ByteUtils.isInvalidValue("301"));
		assertTrue(ByteUtils.isInvalidValue("302"));
		assertTrue(ByteUtils.isInvalidValue("1a"));
		// A blank string, the literal text "null" or a null element each make hasEmptyValue true.
		assertTrue(ByteUtils.hasEmptyValue("127.0.0.1", " "));
		assertTrue(ByteUtils.hasEmptyValue("null"));
		assertTrue(ByteUtils.hasEmptyValue("127.0.0.1", null, 1));
		assertFalse(ByteUtils.hasEmptyValue("127.0.0.1", "12345678", 1));
	}
}
