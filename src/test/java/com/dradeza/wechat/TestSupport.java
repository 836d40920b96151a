package com.dradeza.wechat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Base64;

import javax.imageio.ImageIO;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/** Test helpers: H2 in DB2 mode with the shipped schema, and reading a QR data URI back. */
public class TestSupport {

	public static final String PNG_PREFIX = "data:image/png;base64,";

	public static Connection openDb(String name) throws Exception {
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=DB2");
		Statement st = conn.createStatement();
		st.execute(new String(Files.readAllBytes(Paths.get("config/wechat_interface.sql")), StandardCharsets.UTF_8));
		st.close();
		return conn;
	}

	public static String decodeQR(String dataUri) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(
				Base64.getDecoder().decode(dataUri.substring(PNG_PREFIX.length()))));
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img))))
				.getText();
	}
}
