/*
 * Gives the tests a fresh H2 database in DB2 mode with the schema from
 * config/wechat_interface.sql, an order filled the way a merchant would, and a way to read one
 * column of an order's row. It also runs the merchant's notification servlet on embedded Jetty.
 * That servlet passes each WechatService.updateTransaction result to a listener and answers 500
 * when the call throws. It can also decode a QR data URI back to its text. Tests open the database
 * first and hand the same Connection to the notification server, so notifications and assertions
 * work on the same rows.
 */
package com.dradeza.wechat;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Base64;
import java.util.Collections;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.dradeza.wechat.model.PaymentWechat;
import com.dradeza.wechat.model.ResponseWechat;
import com.dradeza.wechat.service.WechatService;

/**
 * Test helpers: H2 in DB2 mode with the shipped schema, the merchant's notification servlet on
 * embedded Jetty, and reading a QR data URI back.
 */
public class TestSupport {

	/**
	 * The text that QRUtil puts before the Base64 image; decodeQR strips exactly this many
	 * characters.
	 */
	public static final String PNG_PREFIX = "data:image/png;base64,";

	public static Connection openDb(String name) throws Exception {
		// H2 keeps a named in-memory database while a connection to it is open, and other
		// connections in the same JVM that use the same name see the same tables.
		Connection conn = DriverManager.getConnection("jdbc:h2:mem:" + name + ";MODE=DB2");
		Statement st = conn.createStatement();
		// The schema path is relative to the working directory, so tests must run from the project
		// root.
		st.execute(new String(Files.readAllBytes(Paths.get("config/wechat_interface.sql")), StandardCharsets.UTF_8));
		st.close();
		return conn;
	}

	/** An order as a merchant fills it, notified at notifyUrl. */
	public static PaymentWechat order(String orderId, double amount, String notifyUrl) {
		PaymentWechat payment = new PaymentWechat();
		payment.setOrderId(orderId);
		// Every order made here has trxType SALE, shopper reference 11 and currency CNY; callers
		// set only the id, amount and notify URL.
		payment.setTrxType("SALE");
		payment.setShopperRefNo(11);
		payment.setCurrency("CNY");
		payment.setAmount(amount);
		payment.setNotifyUrl(notifyUrl);
		payment.setReturnUrl("http://127.0.0.1/return");
		return payment;
	}

	/** One column of the order's row in WECHAT_INTERFACE. */
	public static String column(Connection conn, String column, String orderId) throws Exception {
		// The column name is pasted into the SQL, so callers pass only fixed column names.
		PreparedStatement st = conn.prepareStatement("SELECT " + column + " FROM WECHAT_INTERFACE WHERE ORDER_ID=?");
		st.setString(1, orderId);
		ResultSet rs = st.executeQuery();
		// The result of next() is not checked; for an unknown order id, getString throws.
		rs.next();
		return rs.getString(1);
	}

	public static String decodeQR(String dataUri) throws Exception {
		BufferedImage img = ImageIO.read(new ByteArrayInputStream(
				Base64.getDecoder().decode(dataUri.substring(PNG_PREFIX.length()))));
		// PURE_BARCODE tells the reader that the image holds only the code with a plain margin,
		// which suits QRUtil's output.
		return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(img))),
				Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
	}

	/**
	 * Starts Jetty on 127.0.0.1 with the merchant's notification servlet at /notify, which hands
	 * each result of WechatService.updateTransaction to the listener.
	 */
	public static Server startNotifyServer(final Connection conn, final Consumer<ResponseWechat> listener) throws Exception {
		// Port 0 lets the operating system pick a free port; notifyUrl reads it back after start.
		Server server = new Server(new java.net.InetSocketAddress("127.0.0.1", 0));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(new ServletHolder(new HttpServlet() {
			@Override
			protected void doPost(HttpServletRequest req, HttpServletResponse resp) {
				try {
					// A new WechatService for each notification, with the shared test connection.
					listener.accept(new WechatService().updateTransaction(conn, req));
				} catch (Exception e) {
					// When updateTransaction throws, the listener is not called and the caller
					// sees status 500; otherwise the status stays the servlet default of 200.
					resp.setStatus(500);
				}
			}
		}), "/notify");
		server.setHandler(context);
		server.start();
		return server;
	}

	public static String notifyUrl(Server server) {
		return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/notify";
	}
}
