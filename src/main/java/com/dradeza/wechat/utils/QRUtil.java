/*
 * Turns text into a QR code PNG and returns it as a base64 data URI that an HTML img src can use
 * directly. main prints one such URI and writes a 500 by 500 PNG file.
 */
package com.dradeza.wechat.utils;

import java.io.File;
import java.io.FileOutputStream;

import javax.xml.bind.DatatypeConverter;

import net.glxn.qrgen.QRCode;
import net.glxn.qrgen.image.ImageType;

public class QRUtil {
	private static final String HTML_IMG_SRC_DATA_URI_PREFIX = "data:image/png;base64,";

	public static void main(String[] args) {
		try {
			String dataUri = getQRCode("weixin://dl/chat?wxid_example0001");
			System.out.println(dataUri);
			try (FileOutputStream fos = new FileOutputStream(new File("D:\\code.png"))) {
				QRCode.from("url").to(ImageType.PNG).withSize(500, 500).writeTo(fos);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * The PNG is built in memory and base64-encoded after the data URI prefix. Any failure is
	 * rethrown as an Exception that carries the cause's text.
	 */
	public static String getQRCode(String url) throws Exception {
		StringBuffer base64str = null;

		try {
			base64str = new StringBuffer(HTML_IMG_SRC_DATA_URI_PREFIX);
			base64str
					.append(DatatypeConverter.printBase64Binary(QRCode.from(url)
							.to(ImageType.PNG).stream().toByteArray()));
		} catch (Exception e) {
			throw new Exception(
					new StringBuilder("getQRCode Error : ")
							.append(e).toString());
		}

		return base64str.toString();
	}
}
