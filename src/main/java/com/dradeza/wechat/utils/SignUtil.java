/*
 * Builds and checks MD5 signatures for gateway messages. The parameters are sorted by key and
 * joined as key=value pairs with "&", the MD5 key is appended, and the signature is the uppercase
 * hex MD5 of that text's bytes in the given charset. Parameters come either from a JSON string
 * through buildMapFromString or from servlet request parameters through getRequestParams.
 * checkSign recomputes the signature and compares it with the one received.
 */
package com.dradeza.wechat.utils;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

public class SignUtil {
	/**
	 * "sign", "allowRedirect" in any case, and null or empty values are skipped. The sort is
	 * case-sensitive, so "Um" comes before "bankInfo". For example, {b=2, a=1, sign=x, c=""} gives
	 * "a=1&b=2", and an empty map gives "".
	 */
	public static String buildSignString(Map<String, String> params) {
		List<String> keys = new ArrayList<String>(params.size());
		for (String key : params.keySet()) {
			if ("sign".equals(key)) {
				continue;
			}
			if (("allowRedirect".equalsIgnoreCase(key))
					|| (StringUtils.isEmpty(params.get(key)))) {
				continue;
			}
			keys.add(key);
		}
		Collections.sort(keys);
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < keys.size(); i++) {
			String key = keys.get(i);
			String value = params.get(key);
			// The last pair gets no trailing "&".
			if (i == keys.size() - 1) {
				buf.append(key).append("=").append(value);
			} else {
				buf.append(key).append("=").append(value).append("&");
			}
		}
		return buf.toString();
	}

	/**
	 * Only top-level fields are read. "sign", "signType" and empty values are dropped. Any parse
	 * failure is rethrown as a plain Exception carrying the cause's text.
	 */
	public static Map<String, String> buildMapFromString(
			String content) throws Exception {
		Map<String, String> map = new HashMap<String, String>();
		try {
			// a nested object or number keeps its JSON text, as the gateway signs it
			for (Iterator<Map.Entry<String, JsonNode>> fields = new ObjectMapper().readTree(content).getFields(); fields.hasNext();) {
				Map.Entry<String, JsonNode> field = fields.next();
				String key = field.getKey();
				// A textual node yields its bare text without quotes, and any other node yields
				// its JSON text, so the number 30400 becomes "30400".
				String value = field.getValue().isTextual() ? field.getValue().getTextValue() : field.getValue().toString();
				if (("sign".equals(key)) || ("signType".equals(key))) {
					continue;
				}

				if (StringUtils.isEmpty(value)) {
					continue;
				}

				map.put(key, value);
			}
		} catch (Exception e) {
			throw new Exception(new StringBuilder(
					"Error buildMapFromString - ").append(e).toString());
		}
		return map;
	}

	public static String signWithMd5(Map<String, String> params,
			String md5Key, String charset) {
		String prestr = buildSignString(params);
		return signWithMd5(prestr, md5Key, charset);
	}

	/**
	 * The key is appended with no separator, so the digest covers, for example, "a=1&b=2" directly
	 * followed by the key.
	 */
	public static String signWithMd5(String originStr, String md5Key,
			String charset) {
		String text = originStr + md5Key;
		return DigestUtils.md5Hex(getContentBytes(text, charset))
				.toUpperCase();
	}

	/**
	 * Returns the lowercase SHA-256 hex of params directly followed by key, or null if hashing
	 * throws.
	 */
	public static String signWithHmacSha256(String params,
			String key) {
		String hash = null;

		try {
			hash = DigestUtils.sha256Hex(params + key);
		} catch (Exception e) {
			System.out.println("Error");
		}
		return hash;
	}

	/**
	 * A null or empty charset falls back to the platform default. An unknown charset becomes a
	 * RuntimeException naming it.
	 */
	private static byte[] getContentBytes(String content,
			String charset) {
		if ((charset == null) || ("".equals(charset))) {
			return content.getBytes();
		}
		try {
			return content.getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(new StringBuilder("MD5 : ").append(
					charset).toString());
		}
	}

	/**
	 * If reading the parameters fails, the result is false rather than an exception.
	 */
	public static boolean checkSign(HttpServletRequest request,
			String md5Key, String charset) {
		Map<String, String> params = null;
		try {
			params = getRequestParams(request, charset);
		} catch (Exception e) {
			return false;
		}
		return checkSign(md5Key, params, charset);
	}

	/**
	 * Keeps the first value of each parameter, and skips allowRedirect in any case and names with
	 * no values.
	 */
	public static Map<String, String> getRequestParams(
			HttpServletRequest request, String charset) throws Exception {
		Map<String, String[]> params = request.getParameterMap();
		Map<String, String> requestParams = new HashMap<String, String>();
		for (Iterator<String> iterator = params.keySet().iterator(); iterator
				.hasNext();) {
			String key = iterator.next();
			String[] values = params.get(key);
			if (("allowRedirect".equalsIgnoreCase(key))
					|| (values.length <= 0)) {
				continue;
			}
			requestParams.put(key, values[0]);
		}
		return requestParams;
	}

	/**
	 * Hashes two prebuilt strings that already end with the key, and prints each expected
	 * signature next to the recomputed one and whether they match ignoring case.
	 */
	public static void main(String[] args) {
		String sign0 = "C77DB74E17D1E2D03B22812732DF4AC2";
		String signStr0 = "Um=HRqc&bankInfo=广发银行(信用卡)&billDate=2020-06-03&billDesc=Example Trading Co., Ltd.&billNo=3780-100303261VM&billPayment={\"payTime\":\"2020-06-03 20:41:06\",\"paySeqId\":\"14850214259N\",\"invoiceAmount\":30400,\"settleDate\":\"2020-06-03\",\"buyerId\":\"buyer-openid-0001\",\"totalAmount\":30400,\"couponAmount\":0,\"billBizType\":\"bills\",\"buyerPayAmount\":30400,\"targetOrderId\":\"4200000612202006038122648805\",\"payDetail\":\"现金支付304.00元。\",\"merOrderId\":\"3780-100303261VM0\",\"status\":\"TRADE_SUCCESS\",\"targetSys\":\"WXPay\"}&billQRCode=https://qr.chinaums.com/bills/qrCode.do?id=37802006030344032207708580&billStatus=PAID&createTime=2020-06-03 20:40:32&instMid=QRPAYDEFAULT&mchntUuid=MCHNT_UUID_PLACEHOLDER&merName=Example Trading Co., Ltd.&mid=MERCHANT_ID_PLACEHOLDER&notifyId=ba7bd658-f8e3-405d-9324-dad7930a03f0&qrCodeId=37802006030344032207708580&qrCodeType=BILLPAY&seqId=14850214259N&subInst=101000&tid=TERMINAL_ID_PLACEHOLDER&totalAmount=30400MD5_KEY_PLACEHOLDER";
		String signV0 = DigestUtils.md5Hex(getContentBytes(signStr0, "UTF-8")).toUpperCase();
		System.out.println(new StringBuilder("signO0[").append(sign0).append("]. correct").toString());
		System.out.println(new StringBuilder("signV0[").append(signV0)
				.append("]. ").append(StringUtils.equalsIgnoreCase(sign0, signV0)).toString());

		String sign1 = "B91A99C603932DDE1953E3E171A61C85";
		String signStr1 = "bankInfo=邮政储蓄银行(借记卡)&billDate=2020-06-03&billDesc=Example Trading Co., Ltd.&billNo=3780-100303262VM&billPayment={\"payTime\":\"2020-06-03 21:08:13\",\"paySeqId\":\"14849852392N\",\"invoiceAmount\":30400,\"settleDate\":\"2020-06-03\",\"buyerId\":\"buyer-openid-0002\",\"totalAmount\":30400,\"couponAmount\":0,\"billBizType\":\"bills\",\"buyerPayAmount\":30400,\"targetOrderId\":\"4200000602202006036111042002\",\"payDetail\":\"现金支付304.00元。\",\"merOrderId\":\"3780-100303262VM0\",\"status\":\"TRADE_SUCCESS\",\"targetSys\":\"WXPay\"}&billQRCode=https://qr.chinaums.com/bills/qrCode.do?id=37802006030110712213297946&billStatus=PAID&createTime=2020-06-03 21:07:12&instMid=QRPAYDEFAULT&mchntUuid=MCHNT_UUID_PLACEHOLDER&merName=Example Trading Co., Ltd.&mid=MERCHANT_ID_PLACEHOLDER&notifyId=fb7957d4-d5ab-415a-8215-acbdb4765a46&pg=stSh&qrCodeId=37802006030110712213297946&qrCodeType=BILLPAY&seqId=14849852392N&signType=MD5&subInst=101000&tid=TERMINAL_ID_PLACEHOLDER&totalAmount=30400MD5_KEY_PLACEHOLDER";
		String signV1 = DigestUtils.md5Hex(getContentBytes(signStr1, "UTF-8")).toUpperCase();

		System.out.println(new StringBuilder("signO1[").append(sign1).append("] TEST").toString());
		System.out.println(new StringBuilder("signV1[").append(signV1)
				.append("]. ").append(StringUtils.equalsIgnoreCase(sign1, signV1)).toString());
	}
	
	/**
	 * A missing or blank sign fails at once. Because buildSignString skips only sign, a signType
	 * parameter, if present, is part of the signed text. Both values are uppercased before the
	 * byte comparison, so case is ignored.
	 */
	private static boolean checkSign(String md5Key,
			Map<String, String> params, String charset) {
		String sign = params.get("sign");

		if (StringUtils.isBlank(sign)) {
			return false;
		}

		String signV = makeSign(md5Key, params, charset);

		System.out.println(new StringBuilder("checkSign : sign[").append(sign)
				.append("]. signV[").append(signV).append("]").toString());

		return MessageDigest.isEqual(
				sign.toUpperCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8),
				signV.toUpperCase(Locale.ENGLISH).getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Gives the same result as signWithMd5 on the map, but also prints the pre-key text.
	 */
	private static String makeSign(String md5Key,
			Map<String, String> params, String charset) {
		String preStr = buildSignString(params);

		String text = new StringBuilder().append(preStr).append(md5Key).toString();

		// log only the signed content, never the key
		System.out.println(new StringBuilder("makeSign : text[").append(preStr)
				.append("]").toString());

		return DigestUtils.md5Hex(getContentBytes(text, charset))
				.toUpperCase();
	}
}
