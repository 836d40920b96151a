/*
 * Reads payment settings from a properties file at a fixed path on disk into one static Properties
 * object that every instance shares, loading it on first use. Each string getter looks up one key
 * and logs an error when the value is missing or empty, but still returns it, so callers can
 * receive null. The two timeout getters throw instead and parse the value as an int. A failed load
 * is only logged, so the getters keep returning null until a later call loads the file.
 */
package com.dradeza.wechat.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class CommonProperties {

	private static Logger log = Logger.getLogger(CommonProperties.class);
	private static final String PROPERTIES_PATH = "/data/wechat/";
	private static final String PROPERTIES_FILE = "wechat.properties";
	/**
	 * Static, so the loaded values are shared by every CommonProperties instance and survive
	 * between calls.
	 */
	private static Properties prop = new Properties();
	
	private static Properties getProp() {

		// Loading happens only while the map is empty, so a missing or empty file is retried on
		// each getter call rather than cached as a failure.
		if (prop.isEmpty()) {

			/* Load Properties file by defined path */
			try (FileInputStream configFile = new FileInputStream(PROPERTIES_PATH + PROPERTIES_FILE)) {

				prop.load(configFile);

			} catch (FileNotFoundException e) {

				// Load errors are logged and swallowed; the caller just sees null from the getter
				// that triggered the load.
				log.error(e.getMessage(), e);

			} catch (IOException e) {

				log.error(e.getMessage(), e);

			}
		}
		return prop;
	}
	
	public String getMerchantId() {

		String merchantId = getProp().getProperty("mid");

		// A missing or empty value is logged but not rejected; the getter still returns it, and
		// the getters below follow the same pattern.
		if (merchantId == null || merchantId.equalsIgnoreCase("")) {

			log.error("Merchant ID cannot be empty!");

		}

		return merchantId;
	}

	public String getTerminalId() {

		String terminalId = getProp().getProperty("tid");

		if (terminalId == null || terminalId.equalsIgnoreCase("")) {

			log.error("Terminal ID cannot be empty!");

		}

		return terminalId;
	}

	public String getQRURL() {

		String qrURL = getProp().getProperty("qr.url");

		if (qrURL == null || qrURL.equalsIgnoreCase("")) {

			log.error("QR URL cannot be empty!");

		}

		return qrURL;
	}

	public String getPaymentURL() {

		String paymentURL = getProp().getProperty("payment.url");

		if (paymentURL == null || paymentURL.equalsIgnoreCase("")) {

			log.error("Payment URL cannot be empty!");

		}

		return paymentURL;
	}

	public String getMd5Key() {

		String md5Key = getProp().getProperty("md5.key");

		if (md5Key == null || md5Key.equalsIgnoreCase("")) {

			log.error("md5 Key cannot be empty!");

		}

		return md5Key;
	}

	public String getInstMid() {

		String instMid = getProp().getProperty("inst.mid");

		if (instMid == null || instMid.equalsIgnoreCase("")) {

			log.error("Inst Mid cannot be empty!");

		}

		return instMid;
	}

	public String getMsgSrc() {

		String msgSrc = getProp().getProperty("msg.src");

		if (msgSrc == null || msgSrc.equalsIgnoreCase("")) {

			log.error("Msg Src cannot be empty!");

		}

		return msgSrc;
	}

	public String getMsgType() {

		String msgType = getProp().getProperty("msg.type");

		if (msgType == null || msgType.equalsIgnoreCase("")) {

			log.error("Msg Type cannot be empty!");

		}

		return msgType;
	}
	
	public String getMsgId() {

		String msgId = getProp().getProperty("msg.id");

		if (msgId == null || msgId.equalsIgnoreCase("")) {

			log.error("Msg ID cannot be empty!");

		}

		return msgId;
	}
	
	public String getCharset() {

		String charset = getProp().getProperty("charset");

		if (charset == null || charset.equalsIgnoreCase("")) {

			log.error("Charset cannot be empty!");

		}

		return charset;
	}
	
	public int getConnectionTimeout() throws Exception {

		String connectionTimeout = getProp().getProperty("http.connection.timeout");

		// Only a missing key throws here; an empty or non-numeric value makes Integer.parseInt
		// throw NumberFormatException instead.
		if (connectionTimeout == null) {

			throw new Exception("http connection timeout cannot be empty!");

		}

		return Integer.parseInt(connectionTimeout);
	}
	
	public int getReadTimeout() throws Exception {

		String readTimeout = getProp().getProperty("http.read.timeout");

		// Same rule as the connection timeout: a missing key throws Exception and a bad number
		// throws NumberFormatException.
		if (readTimeout == null) {

			throw new Exception("http read timeout cannot be empty!");

		}

		return Integer.parseInt(readTimeout);
	}
}
