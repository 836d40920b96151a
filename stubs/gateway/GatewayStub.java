/*
 * A stand-in for the bill-payment gateway, which can't be had here. It is not part of the library.
 * It listens on 127.0.0.1, checks the sign of each JSON request, issues bills (any msgType but
 * bills.query), answers bills.query, and signs its answers with its MD5 key. Opening a bill's
 * billQRCode URL (GET) is the payer paying: the bill becomes PAID and the signed notification form
 * is posted to the bill's notifyUrl. Nothing else pays a bill.
 * Start it with: mvn -q test-compile exec:java -Dexec.mainClass=gateway.GatewayStub -Dexec.classpathScope=test
 * It reads qr.url (its port) and md5.key from /data/wechat/wechat.properties, or from the file named
 * as its argument.
 */
package gateway;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.codec.digest.DigestUtils;
import org.codehaus.jackson.map.ObjectMapper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class GatewayStub {

	private static final ObjectMapper JSON = new ObjectMapper();

	private final String key;
	private final String base;
	private final HttpServer server;
	private final Map<String, Map<String, String>> billsByNo = new ConcurrentHashMap<>();
	private final Map<String, Map<String, String>> billsByQr = new ConcurrentHashMap<>();
	private final AtomicLong lastQrCodeId = new AtomicLong(System.currentTimeMillis());

	public GatewayStub(int port, String key) throws IOException {
		this.key = key;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (InputStream in = new FileInputStream(args.length > 0 ? args[0] : "/data/wechat/wechat.properties")) {
			settings.load(in);
		}
		URL url = new URL(settings.getProperty("qr.url"));
		new GatewayStub(url.getPort(), settings.getProperty("md5.key"));
		System.out.println("Gateway stand-in listening on " + url);
	}

	/** MD5, upper-case hex, of the non-empty fields but sign, sorted, as key=value joined by &, then the key. */
	public static String sign(Map<String, String> fields, String key) {
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> field : new TreeMap<>(fields).entrySet()) {
			if (!"sign".equals(field.getKey()) && field.getValue() != null && !field.getValue().isEmpty()) {
				text.append(text.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
			}
		}
		return DigestUtils.md5Hex(text.append(key).toString().getBytes(UTF_8)).toUpperCase();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body;
		if ("POST".equals(exchange.getRequestMethod())) {
			Map<String, String> request = new TreeMap<>();
			for (Map.Entry<?, ?> field : ((Map<?, ?>) JSON.readValue(exchange.getRequestBody(), Map.class)).entrySet()) {
				if (field.getValue() != null) {
					request.put(field.getKey().toString(), field.getValue().toString());
				}
			}
			Map<String, String> answer = answer(request);
			answer.put("sign", sign(answer, key));
			body = JSON.writeValueAsString(answer);
		} else {
			body = pay(billsByQr.get(String.valueOf(exchange.getRequestURI().getQuery()).replace("id=", "")));
		}
		byte[] bytes = body.getBytes(UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Map<String, String> answer(Map<String, String> request) {
		Map<String, String> answer = new LinkedHashMap<>();
		String billNo = request.get("billNo");
		Map<String, String> bill = billsByNo.get(billNo);
		if (!sign(request, key).equalsIgnoreCase(request.get("sign"))) {
			answer.put("errCode", "INVALID_SIGN");
			answer.put("errMsg", "The sign does not match");
		} else if ("bills.query".equals(request.get("msgType")) && bill == null) {
			answer.put("errCode", "BILL_NOT_FOUND");
			answer.put("errMsg", "No such bill");
		} else {
			if (!"bills.query".equals(request.get("msgType"))) {
				String qrCodeId = String.valueOf(lastQrCodeId.incrementAndGet());
				bill = new LinkedHashMap<>();
				bill.put("billNo", billNo);
				bill.put("billDate", request.get("billDate"));
				bill.put("qrCodeId", qrCodeId);
				bill.put("totalAmount", request.get("totalAmount"));
				bill.put("billQRCode", base + "/qr?id=" + qrCodeId);
				bill.put("notifyUrl", request.get("notifyUrl"));
				bill.put("billStatus", "UNPAID");
				billsByNo.put(billNo, bill);
				billsByQr.put(qrCodeId, bill);
				System.out.println("Bill " + billNo + " issued; pay it by opening " + bill.get("billQRCode"));
			}
			answer.put("errCode", "SUCCESS");
			answer.put("errMsg", "OK");
			answer.putAll(bill);
			answer.remove("notifyUrl");
		}
		answer.put("billNo", billNo);
		return answer;
	}

	private String pay(Map<String, String> bill) {
		if (bill == null) {
			return "No such bill";
		}
		bill.put("billStatus", "PAID");
		Map<String, String> form = new LinkedHashMap<>();
		for (String field : new String[] { "billNo", "billStatus", "billDate", "totalAmount", "qrCodeId" }) {
			form.put(field, bill.get(field));
		}
		form.put("billDesc", "Paid at the gateway stand-in");
		form.put("billPayment", "{\"payTime\":\"" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
				+ "\",\"totalAmount\":" + bill.get("totalAmount") + "}");
		form.put("sign", sign(form, key));
		String paid = "Bill " + bill.get("billNo") + " PAID; notification to " + bill.get("notifyUrl");
		try {
			paid += " answered " + postForm(bill.get("notifyUrl"), form);
		} catch (IOException e) {
			paid += " failed: " + e;
		}
		System.out.println(paid);
		return paid;
	}

	/** Posts the fields as an application/x-www-form-urlencoded form and returns the HTTP status. */
	public static int postForm(String url, Map<String, String> form) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> field : form.entrySet()) {
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		conn.getOutputStream().write(body.toString().getBytes(UTF_8));
		int status = conn.getResponseCode();
		conn.disconnect();
		return status;
	}
}
