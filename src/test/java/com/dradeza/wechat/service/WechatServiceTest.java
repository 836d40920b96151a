/*
 * Runs WechatService end to end. GatewayStub listens on the port of qr.url and signs with md5.key,
 * and the merchant's notification servlet runs on Jetty with the test's H2 connection. Each test
 * makes an order whose notifyUrl points at that servlet. Opening the bill's QR URL makes
 * GatewayStub mark the bill PAID and post the signed form before it answers. So by the time
 * getResponseCode returns, the servlet has run and `notified` holds the result of
 * updateTransaction.
 */
package com.dradeza.wechat.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dradeza.wechat.TestSupport;
import com.dradeza.wechat.common.CommonProperties;
import com.dradeza.wechat.dao.WechatInterface;
import com.dradeza.wechat.model.PaymentWechat;
import com.dradeza.wechat.model.ResponseWechat;

import gateway.GatewayStub;

public class WechatServiceTest {

	private final CommonProperties prop = new CommonProperties();
	private final WechatService service = new WechatService();
	private int gatewayPort;
	private Connection conn;
	private GatewayStub gateway;
	private Server merchant;
	private ResponseWechat notified;

	@Before
	public void setUp() throws Exception {
		conn = TestSupport.openDb("service");
		// Each notification replaces the last one seen; tests reset it to null when they need to
		// see whether a callback got through.
		merchant = TestSupport.startNotifyServer(conn, res -> notified = res);
		// HttpUtil posts to qr.url, so the stub must listen on that URL's port.
		gatewayPort = new URL(prop.getQRURL()).getPort();
		// The same key as the service, so signatures match both ways.
		gateway = new GatewayStub(gatewayPort, prop.getMd5Key());
	}

	@After
	public void tearDown() throws Exception {
		gateway.stop();
		merchant.stop();
		conn.close();
	}

	private PaymentWechat order(String orderId) {
		return TestSupport.order(orderId, 12.5, TestSupport.notifyUrl(merchant));
	}

	@Test
	public void qrCodeOfAnOrder() throws Exception {
		ResponseWechat res = service.getDataURI(conn, order("ORD-1"));
		assertEquals("SUCCESS", res.getErrorCode());
		assertEquals("ORD-1", res.getOrderId());
		// GatewayStub builds the bill URL as its base address, then "/qr?id=", then the new QR
		// code id. The QR image must encode exactly that text.
		assertEquals("http://127.0.0.1:" + gatewayPort + "/qr?id=" + res.getQrCodeId(),
				TestSupport.decodeQR(res.getBillQRCode()));
		assertEquals("SUCCESS", TestSupport.column(conn, "RESPONSE_CODE", "ORD-1"));
		assertEquals(res.getQrCodeId(), TestSupport.column(conn, "QR_CODE", "ORD-1"));
	}

	@Test
	public void answerSignedByAnotherKeyIsUnauthorized() throws Exception {
		gateway.stop();
		// The stub now signs its answers with a different key, so the service's check of the
		// answer fails and no QR code is made.
		gateway = new GatewayStub(gatewayPort, "another-key");
		ResponseWechat res = service.getDataURI(conn, order("ORD-2"));
		assertEquals("UNAUTHORIZE", res.getErrorCode());
		assertNull(res.getBillQRCode());
	}

	@Test
	public void payingTheBillIsNotifiedAndSeenInItsStatus() throws Exception {
		PaymentWechat payment = order("ORD-3");
		ResponseWechat qr = service.getDataURI(conn, payment);
		// Asked before payment, the gateway still reports the bill as UNPAID, so isValid is false.
		ResponseWechat status = service.checkBillStatus(payment);
		assertEquals("ORD-3", status.getOrderId());
		assertFalse(status.isValid());

		// A GET on the bill URL is the payment; getResponseCode blocks until GatewayStub has
		// posted the notification and got its answer.
		HttpURLConnection payer = (HttpURLConnection) new URL(TestSupport.decodeQR(qr.getBillQRCode())).openConnection();
		assertEquals(200, payer.getResponseCode());

		assertEquals("ORD-3", notified.getOrderId());
		assertTrue(notified.isValid());
		assertEquals("SALE", notified.getTrxType());
		assertEquals("Y", TestSupport.column(conn, "IS_VALID", "ORD-3"));
		assertNotNull(TestSupport.column(conn, "PAY_DATE", "ORD-3"));
		assertTrue(service.checkBillStatus(payment).isValid());
	}

	@Test
	public void notificationWithWrongOrNoSignIsUnauthorized() throws Exception {
		PaymentWechat payment = order("ORD-4");
		payment.setRequestTimestamp(new Date());
		new WechatInterface().insertTransaction(conn, payment);
		Map<String, String> form = new LinkedHashMap<String, String>();
		// The test builds billNo as the msgId, a dash, then the order id.
		form.put("billNo", prop.getMsgId() + "-ORD-4");
		form.put("billStatus", "PAID");
		form.put("billPayment", "{\"payTime\":\"2026-12-17 10:00:00\"}");
		// A fixed sign that was not computed from these fields and the key.
		form.put("sign", "0123456789ABCDEF0123456789ABCDEF");
		// The first pass sends the wrong sign; the second, after remove("sign"), sends none. Both
		// must be refused.
		for (int i = 0; i < 2; i++) {
			notified = null;
			GatewayStub.postForm(TestSupport.notifyUrl(merchant), form);
			// The listener still runs, so updateTransaction reports UNAUTHORIZE instead of
			// throwing, and the row stays N.
			assertEquals("UNAUTHORIZE", notified.getErrorCode());
			assertFalse(notified.isValid());
			assertEquals("N", TestSupport.column(conn, "IS_VALID", "ORD-4"));
			form.remove("sign");
		}
	}

	@Test
	public void notificationThatCannotBeStoredFailsTheCallback() throws Exception {
		PaymentWechat payment = order("ORD-5");
		ResponseWechat qr = service.getDataURI(conn, payment);
		// A second connection to the same named in-memory database, with the same tables.
		Connection other = DriverManager.getConnection("jdbc:h2:mem:service;MODE=DB2");
		// With autocommit off, the update below keeps its row lock until this connection ends.
		other.setAutoCommit(false);
		new WechatInterface().updateQRByOrderNo(other, qr); // holds the row's lock
		HttpURLConnection payer = (HttpURLConnection) new URL(TestSupport.decodeQR(qr.getBillQRCode())).openConnection();
		// GatewayStub answers the payer with 200 whatever status the callback got. The servlet
		// threw while the row was locked, so the listener never ran and `notified` stays null.
		int answered = payer.getResponseCode();
		// Closing without a commit undoes the update.
		other.close(); // rolls back
		assertEquals(200, answered);
		assertNull(notified);
	}
}
