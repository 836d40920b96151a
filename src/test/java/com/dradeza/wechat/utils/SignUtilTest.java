/*
 * Pins SignUtil's rules. They cover how fields become the text that is signed, how a JSON answer
 * becomes a flat map, and how the MD5 sign is formed.
 */
package com.dradeza.wechat.utils;

import static org.junit.Assert.assertEquals;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SignUtilTest {

	@Test
	public void signStringIsSortedWithoutSignRedirectAndEmptyValues() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("tid", "2");
		params.put("billNo", "3780-1");
		params.put("sign", "ABC");
		params.put("allowRedirect", "true");
		params.put("notifyUrl", "");
		// Keys are sorted, and sign, allowRedirect and the empty notifyUrl are left out, giving
		// "billNo=3780-1&tid=2".
		assertEquals("billNo=3780-1&tid=2", SignUtil.buildSignString(params));
	}

	@Test
	public void mapFromJsonKeepsValuesWholeAndLeavesOutSignSignTypeAndEmptyValues() throws Exception {
		Map<String, String> expected = new HashMap<String, String>();
		expected.put("errCode", "SUCCESS");
		expected.put("billQRCode", "http://127.0.0.1:18080/qr?id=7");
		expected.put("merName", "Example Trading Co., Ltd.");
		// The nested billPayment object stays whole as its JSON text, not split into fields;
		// errMsg, which is empty, and sign and signType are dropped.
		expected.put("billPayment", "{\"payTime\":\"2020-06-03 20:41:06\",\"totalAmount\":30400}");
		assertEquals(expected, SignUtil.buildMapFromString("{\"errCode\":\"SUCCESS\",\"sign\":\"AB12\",\"signType\":\"MD5\","
				+ "\"errMsg\":\"\",\"billQRCode\":\"http://127.0.0.1:18080/qr?id=7\",\"merName\":\"Example Trading Co., Ltd.\","
				+ "\"billPayment\":{\"payTime\":\"2020-06-03 20:41:06\",\"totalAmount\":30400}}"));
	}

	@Test
	public void md5SignIsUpperCaseHexOfSignStringAndKey() throws Exception {
		Map<String, String> params = new HashMap<String, String>();
		params.put("b", "2");
		params.put("a", "1");
		// Computed apart from SignUtil: MD5 of "a=1&b=2KEY" as 32 upper-case hex digits, and %032X
		// keeps leading zeros.
		String expected = String.format("%032X", new BigInteger(1,
				MessageDigest.getInstance("MD5").digest("a=1&b=2KEY".getBytes(StandardCharsets.UTF_8))));
		assertEquals(expected, SignUtil.signWithMd5(params, "KEY", "UTF-8"));
	}
}
