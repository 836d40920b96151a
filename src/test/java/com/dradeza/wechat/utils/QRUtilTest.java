/*
 * Checks that QRUtil.getQRCode returns a PNG data URI whose QR code decodes back to exactly the
 * URL it was given.
 */
package com.dradeza.wechat.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.dradeza.wechat.TestSupport;

public class QRUtilTest {

	@Test
	public void dataUriIsPngOfTheUrl() throws Exception {
		String url = "http://127.0.0.1:18080/qr?id=42";
		String uri = QRUtil.getQRCode(url);
		assertTrue(uri.startsWith(TestSupport.PNG_PREFIX));
		assertEquals(url, TestSupport.decodeQR(uri));
	}
}
