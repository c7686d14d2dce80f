/*
 * Fetches a config's XML and sends load status reports over HTTP GET, trying each address of the
 * current server list in order. setServerList replaces the list that both request methods walk,
 * and the field is volatile so a list swapped in on one thread is seen by requests on others.
 * getSerializeConfig stops at the first 200, whose body it reads as UTF-8, or at the first 404,
 * which gives null. sendStatusInfo stops at the first server that gives any response. Both build
 * connections through open, which sets 3 s connect and read timeouts.
 */
package com.jd.order.purchase.config.client.service.impl;

import com.jd.order.purchase.config.client.service.NetService;
import com.jd.order.purchase.config.configinfo.ConfigServiceAddressInfo;
import com.jd.order.purchase.config.domain.RequestParam;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The default NetService, over HTTP: GET /config and /status on each "host:port" of the server
 * list in turn, until one answers.
 */
public class NetServiceImpl implements NetService {
	private static final Log logger = LogFactory.getLog(NetServiceImpl.class);
	private static final int TIMEOUT_MS = 3000;

	/**
	 * Starts empty, so a call made before setServerList loops zero times: getSerializeConfig
	 * returns null and sendStatusInfo only logs.
	 */
	private volatile List<String> serverList = Collections.emptyList();

	public String getSerializeConfig(RequestParam requestParam) {
		String query = "/config?typeId=" + requestParam.getTypeId() + "&ip="
				+ requestParam.getIp();
		for (String address : serverList) {
			try {
				HttpURLConnection connection = open(address, query);
				int code = connection.getResponseCode();
				if (code == HttpURLConnection.HTTP_OK) {
					return read(connection.getInputStream());
				}
				// A 404 ends the loop: one server lacking the typeId is taken as the answer, and
				// later addresses are not asked.
				if (code == HttpURLConnection.HTTP_NOT_FOUND) {
					return null;
				}
				// Any other status, such as 500, is logged and the next address is tried.
				logger.error("getSerializeConfig|address|" + address + "|code|"
						+ code);
			} catch (IOException e) {
				// A refused connection or a 3 s timeout lands here, and the loop goes on to the
				// next address.
				logger.error("getSerializeConfig|address|" + address + "|msg|"
						+ e.getMessage());
			}
		}
		// Reached when the list is empty, or when every address gave another status or an I/O
		// error.
		return null;
	}

	public void sendStatusInfo(RequestParam requestParam) {
		String query = "/status?typeId=" + requestParam.getTypeId() + "&ip="
				+ requestParam.getIp() + "&md5=" + requestParam.getMd5()
				+ "&status=" + requestParam.getStatus();
		for (String address : serverList) {
			try {
				HttpURLConnection connection = open(address, query);
				// Any response ends the loop; its status code is not checked.
				connection.getResponseCode();
				connection.disconnect();
				return;
			} catch (IOException e) {
				logger.error("sendStatusInfo|address|" + address + "|msg|"
						+ e.getMessage());
			}
		}
		// Reached when the list is empty or every address threw.
		logger.error("sendStatusInfo|no server answered|" + requestParam);
	}

	public void setServerList(ConfigServiceAddressInfo serverList) {
		// A null argument and a null address list both give the empty list, so the loops never
		// meet null.
		List<String> addressList = serverList == null ? null : serverList
				.getAddressList();
		this.serverList = addressList == null ? Collections.<String> emptyList()
				: addressList;
	}

	private HttpURLConnection open(String address, String query)
			throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL("http://"
				+ address.trim() + query).openConnection();
		connection.setConnectTimeout(TIMEOUT_MS);
		connection.setReadTimeout(TIMEOUT_MS);
		return connection;
	}

	/**
	 * Copies the stream in 4096-byte chunks until read returns -1, then decodes it as UTF-8; the
	 * finally block closes the stream even when reading fails.
	 */
	private String read(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return new String(out.toByteArray(), "UTF-8");
		} finally {
			in.close();
		}
	}
}
