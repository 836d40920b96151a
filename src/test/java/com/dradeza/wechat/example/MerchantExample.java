package com.dradeza.wechat.example;

import java.sql.Connection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.eclipse.jetty.server.Server;

import com.dradeza.wechat.TestSupport;
import com.dradeza.wechat.model.PaymentWechat;
import com.dradeza.wechat.model.ResponseWechat;
import com.dradeza.wechat.service.WechatService;

/**
 * Plays the merchant's web application: H2 (MODE=DB2) with the shipped schema, the notification
 * servlet on embedded Jetty, and one order paid through WechatService. Start the gateway stand-in
 * of stubs/ first. Arguments: order id, amount.
 */
public class MerchantExample {

	public static void main(String[] args) throws Exception {
		final BlockingQueue<ResponseWechat> paid = new LinkedBlockingQueue<ResponseWechat>();
		Connection conn = TestSupport.openDb("example");
		Server merchant = TestSupport.startNotifyServer(conn, res -> {
			System.out.println("Notification: errorCode " + res.getErrorCode() + ", order " + res.getOrderId()
					+ ", valid " + res.isValid() + ", trxType " + res.getTrxType());
			if (res.isValid()) {
				paid.add(res);
			}
		});

		PaymentWechat payment = TestSupport.order(args[0], Double.parseDouble(args[1]), TestSupport.notifyUrl(merchant));

		WechatService service = new WechatService();
		ResponseWechat qr = service.getDataURI(conn, payment);
		System.out.println("QR code: errorCode " + qr.getErrorCode() + ", qrCodeId " + qr.getQrCodeId());
		System.out.println(qr.getBillQRCode());
		if ("SUCCESS".equals(qr.getErrorCode())) {
			System.out.println("Paid: " + service.checkBillStatus(payment).isValid() + "; waiting for the payment");
			paid.take();
			System.out.println("Paid: " + service.checkBillStatus(payment).isValid());
		}
		merchant.stop();
		conn.close();
	}
}
