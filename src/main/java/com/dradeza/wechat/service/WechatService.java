/*
 * Runs a payment gateway exchange for QR-code bills. getDataURI stores a new order, posts a signed
 * bill request, checks the response signature and saves the result. checkBillStatus posts a bill
 * query and marks the result valid when the bill is paid. updateTransaction reads a notification
 * request, checks its signature and updates the stored status. Outgoing order ids carry a prefix
 * of the configured message id plus "-", and the prefix is removed again from ids that come back.
 */
package com.dradeza.wechat.service;

import com.dradeza.wechat.common.CommonConstants;
import com.dradeza.wechat.common.CommonProperties;
import com.dradeza.wechat.dao.WechatInterface;
import com.dradeza.wechat.model.PaymentWechat;
import com.dradeza.wechat.model.ResponseWechat;
import com.dradeza.wechat.utils.HttpUtil;
import com.dradeza.wechat.utils.QRUtil;
import com.dradeza.wechat.utils.SignUtil;

import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import net.sf.json.JSONObject;

import org.apache.log4j.Logger;
import org.codehaus.jackson.map.ObjectMapper;

public class WechatService {
	private Logger log = Logger.getLogger(WechatService.class);
	/**
	 * The payment's order id goes into the query as given. The JSON reply is mapped onto
	 * ResponseWechat, and the prefix is removed from the order id it carries.
	 */
	public ResponseWechat checkBillStatus(PaymentWechat payment) throws Exception {
		ResponseWechat res = null;
		CommonProperties prop = new CommonProperties();
		HttpUtil httpUtil = null;
		String contentResponse = null;

		try {
				httpUtil = new HttpUtil();
				contentResponse = httpUtil.httpPost(JSONObject
				.fromMap(getCheckStatusParam(payment, prop)).toString(), prop);
				System.out.println(contentResponse);
				res = new ObjectMapper().readValue(contentResponse, ResponseWechat.class);
				res.setOrderId(orderIdFromWechat(res.getOrderId(), prop));
				// Only a billStatus equal to STATUS_PAID makes the result valid.
				res.setValid(CommonConstants.STATUS_PAID.equals(JSONObject.fromString(contentResponse).optString("billStatus")));

		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}

		return res;
	}

	/**
	 * The steps must run in this order. The request timestamp is set before the insert because
	 * getQRParam later derives both billDate and requestTimestamp from it. The caller's payment
	 * object is changed twice: it gains a timestamp and its order id is replaced by the prefixed
	 * form.
	 */
	public ResponseWechat getDataURI(Connection conn, PaymentWechat payment)
			throws Exception {

		WechatInterface dao = null;
		ResponseWechat qrResponse = null;
		String contentResponse = null;
		CommonProperties prop = new CommonProperties();
		HttpUtil httpUtil = null;

		try {
			dao = new WechatInterface();

			//1 insert Order 
			payment.setRequestTimestamp(new Date());
			// The row is inserted under the unprefixed order id before the gateway is called, so
			// it exists even if the post fails.
			dao.insertTransaction(conn, payment);

			//2 send request to WechatChina
			//convert orderNo
			payment.setOrderId(orderIdToWechat(payment.getOrderId(),prop));
			
			//build param
			httpUtil = new HttpUtil();
			contentResponse = httpUtil.httpPost(JSONObject
					.fromMap(getQRParam(payment, prop)).toString(), prop);

			//3 extract data response
			JSONObject resp = JSONObject.fromString(contentResponse);
			qrResponse = new ObjectMapper().readValue(
					contentResponse, ResponseWechat.class);
			qrResponse.setOrderId(orderIdFromWechat(qrResponse.getOrderId(),prop));
			
			System.out.println(new StringBuilder("resp[").append(resp).append("]").toString());

			// The reply's fields, minus sign and signType and any empty values, are re-signed with
			// the MD5 key. The result is compared with the returned sign, ignoring case.
			if (resp
					.getString("sign")
					.equalsIgnoreCase(
									SignUtil.signWithMd5(
											SignUtil.buildMapFromString(contentResponse),
											prop.getMd5Key(),
											prop.getCharset()))) {
				// Only on the success code is the gateway's billQRCode value replaced by a PNG
				// data URI. Otherwise it is kept as returned.
				if (qrResponse.getErrorCode().equals(CommonConstants.STATUS_SUCCESS)) {
					qrResponse.setBillQRCode(QRUtil.getQRCode(qrResponse.getBillQRCode()));
				}

			} else {
				// On a signature mismatch the parsed fields are kept, but the error code is
				// overwritten, and that is what gets stored.
				qrResponse.setErrorCode(CommonConstants.STATUS_UNAUTHORIZE);
			}
			
			//4 update data response into database
			dao.updateQRByOrderNo(conn, qrResponse);

			//5 send data response to front-end
		} catch (Exception e) {
			e.printStackTrace();
			log.error(e.getMessage(), e);
			throw e;
		}

		return qrResponse;
	}

	/**
	 * billDate comes from the stored request timestamp, while requestTimestamp is the current
	 * time. The sign is added last so that every other entry is covered by it.
	 */
	private Map<String, String> getCheckStatusParam(PaymentWechat payment,
			CommonProperties prop) throws Exception {
		Map<String, String> params = null;
		try {
			params = new HashMap<String, String>();
			params.put("billDate",
					new SimpleDateFormat("yyyy-MM-dd").format(payment
							.getRequestTimestamp()));
			params.put("billNo", payment.getOrderId());
			params.put("instMid", prop.getInstMid());
			params.put("mid", prop.getMerchantId());
			params.put("msgSrc", prop.getMsgSrc());
			params.put("msgType", "bills.query");
			params.put("requestTimestamp",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(new Date()));
			params.put("tid", prop.getTerminalId());
			params.put("msgId", payment.getOrderId());
			params.put("sign",
					SignUtil.signWithMd5(params, prop.getMd5Key(),
							prop.getCharset()));
		} catch (Exception e) {
			throw e;
		}
		return params;
	}

	/**
	 * The dates come from the payment's request timestamp. notifyUrl and returnUrl may be null,
	 * and buildSignString leaves null values out of the signature.
	 */
	private Map<String, String> getQRParam(PaymentWechat payment,
			CommonProperties prop) throws Exception {
		Map<String, String> params = null;
		try {
			params = new HashMap<String, String>();
			params.put("billDate",
					new SimpleDateFormat("yyyy-MM-dd").format(payment
							.getRequestTimestamp()));
			params.put("billNo", payment.getOrderId());
			params.put("instMid", prop.getInstMid());
			params.put("mid", prop.getMerchantId());
			params.put("msgSrc", prop.getMsgSrc());
			params.put("msgType", prop.getMsgType());
			params.put("requestTimestamp",
					new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
							.format(payment.getRequestTimestamp()));
			params.put("tid", prop.getTerminalId());
			// The amount is converted to the smallest unit with rounding: 304.0 becomes 30400, and
			// 0.1 becomes 10.
			params.put("totalAmount",
					String.valueOf(Math.round(payment.getAmount() * 100.0)));
			params.put("msgId", prop.getMsgId());
			params.put("notifyUrl", payment.getNotifyUrl());
			params.put("returnUrl", payment.getReturnUrl());
			params.put("sign",
					SignUtil.signWithMd5(params, prop.getMd5Key(),
							prop.getCharset()));
		} catch (Exception e) {
			throw e;
		}
		return params;
	}

	/**
	 * Every request parameter's first value is printed. The prefix is stripped from billNo, and
	 * only a valid signature lets the stored status change.
	 */
	public ResponseWechat updateTransaction(Connection conn,
			HttpServletRequest request) throws Exception {

		ResponseWechat res = null;
		WechatInterface db = null;
		CommonProperties prop = new CommonProperties();
		Map<Integer, Object> responseMap = null;

		try {
			db = new WechatInterface();
			Map<String, String[]> params = request.getParameterMap();
			for (Iterator<String> iterator = params.keySet().iterator(); iterator
					.hasNext();) {
				String key = iterator.next();
				String[] values = params.get(key);
				System.out.println(new StringBuilder("key[").append(key)
						.append("]. value[").append(values[0]).append("]. ")
						.toString());
			}

			res = transform2ResponseWechat(request,
					prop.getCharset());
			res.setOrderId(orderIdFromWechat(res.getOrderId(),prop));
			if (SignUtil.checkSign(request, prop.getMd5Key(),
					prop.getCharset())) {
				db.updateStatusByOrderNo(conn, res);
			} else {
				res.setErrorCode(CommonConstants.STATUS_UNAUTHORIZE);
			}

			// The stored row is read in both branches, so an unauthorized call still returns the
			// stored valid flag and trxType.
			responseMap = db.getResponseMap(conn, res.getOrderId());

			res.setValid(responseMap.get(CommonConstants.RESPONSE_KEY_VALID).equals(CommonConstants.IS_VALID_Y));
			res.setTrxType(responseMap.get(CommonConstants.RESPONSE_KEY_TRX_TYPE).toString());
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}

		return res;
	}

	private String orderIdToWechat(String orderId, CommonProperties prop) throws Exception {
		String res = null;

		try {
			res = new StringBuilder(prop.getMsgId()).append("-").append(orderId).toString();
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}

		return res;
	}

	/**
	 * Every occurrence of "<msgId>-" is removed, not only a leading one: "ABC-1001" becomes
	 * "1001". A null id throws, and the exception is logged and rethrown.
	 */
	private String orderIdFromWechat(String orderId, CommonProperties prop) throws Exception {
		String res = null;

		try {
			res = orderId.replace(new StringBuilder(prop.getMsgId()).append("-").toString(), "");
		} catch (Exception e) {
			log.error(e.getMessage(), e);
			throw e;
		}

		return res;
	}

	/**
	 * Any failure becomes a plain Exception that keeps only the cause's text.
	 */
	private ResponseWechat transform2ResponseWechat(HttpServletRequest request,
			String charset) throws Exception {
		ResponseWechat res = null;

		try {
			res = getResponseWeChatFromMap(SignUtil.getRequestParams(request,
					charset));
		} catch (Exception e) {
			throw new Exception(
					new StringBuilder(
							"Error : transform2ResponseWechat - ")
							.append(e).toString());
		}

		return res;
	}

	/**
	 * billStatus maps to errorCode, billDesc to errorDesc and billNo to orderId. billPayment is a
	 * nested JSON string, and its payTime must parse as yyyy-MM-dd HH:mm:ss, or the whole call
	 * fails.
	 */
	private ResponseWechat getResponseWeChatFromMap(Map<String, String> resMap)
			throws Exception {
		ResponseWechat res = null;
		Map<String, String> billMap = null;

		try {
			res = new ResponseWechat();

			res.setErrorCode(resMap.get("billStatus"));
			res.setErrorDesc(resMap.get("billDesc"));
			res.setOrderId(resMap.get("billNo"));
			billMap = SignUtil.buildMapFromString(resMap.get("billPayment"));
			res.setPayDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
					.parse(billMap.get("payTime")));
		} catch (Exception e) {
			throw new Exception(
					new StringBuilder(
							"Error : getResponseWeChatFromMap - ")
							.append(e).toString());
		}

		return res;
	}
}
