package com.jd.order.purchase.config.client.xmlext.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.jd.order.purchase.config.client.service.impl.NetServiceImpl;
import com.jd.order.purchase.config.common.util.FileUtils;
import com.jd.order.purchase.config.common.util.IpUtil;
import com.jd.order.purchase.config.common.util.MD5;
import com.jd.order.purchase.config.configinfo.ConfigServiceAddressInfo;
import com.jd.order.purchase.config.example.ConfigClientExample.DemoConfig;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the client against a config server on 127.0.0.1 that serves the XML in {@link #served};
 * its server list names a closed port first, so every request also passes an unreachable
 * address.
 */
public class XmlConfigServiceImplTest {
	/**
	 * Keyed by typeId as text; tests change it while the client's refresh thread reads it, hence a
	 * concurrent map.
	 */
	private static final Map<String, String> served = new ConcurrentHashMap<String, String>();
	/**
	 * Each entry is path, "?", query and a trailing "&", so "/config?typeId=1&" cannot also match
	 * typeId=10 or 11.
	 */
	private static final List<String> requests = new CopyOnWriteArrayList<String>();
	private static String live;
	private static String dead;
	private static XmlConfigServiceImpl service;

	@BeforeClass
	public static void startServerAndFirstClient() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String query = exchange.getRequestURI().getQuery();
			requests.add(exchange.getRequestURI().getPath() + "?" + query + "&");
			String xml = exchange.getRequestURI().getPath().equals("/config")
					? served.get(query.replaceAll("typeId=(\\d+).*", "$1")) : "";
			byte[] body = xml == null ? new byte[0] : xml.getBytes("UTF-8");
			// A null lookup answers 404; an empty body is sent with length -1, which HttpServer
			// takes as no body.
			exchange.sendResponseHeaders(xml == null ? 404 : 200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		live = "127.0.0.1:" + server.getAddress().getPort();
		// Binding port 0 and then closing it leaves a port nobody listens on, so connecting there
		// is refused.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		dead = "127.0.0.1:" + closed.getLocalPort();
		closed.close();
		for (int typeId : new int[] { 1, 4, 5, 6, 10, 11 }) {
			served.put(String.valueOf(typeId), demoXml("n" + typeId, typeId));
		}
		// Cut-off XML, so parsing typeId 7 fails.
		served.put("7", "<demo><name>");
		// typeId 2026 carries the server list, again with the dead address first.
		served.put("2026", addressXml(dead, live));
		NetServiceImpl netService = new NetServiceImpl();
		netService.setServerList(addresses(dead, live));
		Map<Integer, String> preload = new TreeMap<Integer, String>();
		// A class that cannot be loaded, so preload must skip typeId 3.
		preload.put(3, "no.such.ConfigClass");
		preload.put(4, DemoConfig.class.getName());
		service = new XmlConfigServiceImpl(preload, netService);
		// the refresh thread's first round: the server list, then the preloaded typeId
		waitFor(() -> count("/status?typeId=2026&") + count("/status?typeId=4&") == 2, 20);
	}

	@Test
	public void remoteLoadIsParsedInitedAndCached() {
		DemoConfig config = service.getConfigByTypeId(1, DemoConfig.class);
		assertEquals("n1 allows 1", config.getSummary());
		assertEquals(1, config.getConfigId());
		assertEquals(DemoConfig.class, config.getClassInfo());
		assertSame(config, service.getConfigByTypeId(1, DemoConfig.class));
		// Two calls but one /config request: the second call is served from the cache.
		assertEquals(1, count("/config?typeId=1&"));
	}

	@Test
	public void localFileServesWhenServerLacksConfigOrNoneAnswers() throws Exception {
		FileUtils.writeFileContent(localFile(2), demoXml("local", 2));
		assertEquals("local allows 2", service.getConfigByTypeId(2, DemoConfig.class).getSummary());
		// typeId 9 is neither served nor on disk.
		assertNull(service.getConfigByTypeId(9, DemoConfig.class));
		NetServiceImpl deadOnly = new NetServiceImpl();
		deadOnly.setServerList(addresses(dead));
		FileUtils.writeFileContent(localFile(8), demoXml("offline", 8));
		// With only the dead server, typeId 8 still loads from its local file.
		assertEquals("offline allows 8", new XmlConfigServiceImpl(null, deadOnly)
				.getConfigByTypeId(8, DemoConfig.class).getSummary());
	}

	@Test
	public void preloadSkipsBadClassNameAndLoadsTheRest() {
		assertEquals("n4 allows 4", service.getConfigByTypeId(4, DemoConfig.class).getSummary());
		assertEquals(0, count("/config?typeId=3&"));
		// The test expects two fetches of typeId 4: the preload and the first refresh round.
		assertEquals(2, count("/config?typeId=4&"));
	}

	@Test
	public void serverListFromLocalFileRoutesLaterRequests() throws Exception {
		// The server list comes from the local file for 2027, which names only the live server;
		// loading 10 then shows that later requests use that list.
		FileUtils.writeFileContent(localFile(2027), addressXml(live));
		XmlConfigServiceImpl client = new XmlConfigServiceImpl();
		client.setServerListTypeId(2027);
		client.refreshServerList();
		assertEquals("n10 allows 10", client.getConfigByTypeId(10, DemoConfig.class).getSummary());
	}

	@Test
	public void refreshReplacesChangedConfigKeepsMissingOneReportsAndDumps() throws Exception {
		service.getConfigByTypeId(5, DemoConfig.class);
		DemoConfig vanishing = service.getConfigByTypeId(6, DemoConfig.class);
		String changed = demoXml("changed", 50);
		served.put("5", changed);
		// On the next round, 5 has a new MD5 and 6 gets a 404.
		served.remove("6");
		String reported = "/status?typeId=5&ip=" + IpUtil.getLocalIp() + "&md5="
				+ MD5.getInstance().getMD5String(changed) + "&status=OK&";
		String failed = "/status?typeId=6&ip=" + IpUtil.getLocalIp() + "&md5=null&status=FAIL&";
		// The 100 s limit leaves time for a refresh round and for the 60 s dump to write 6's file.
		waitFor(() -> count(reported) + count(failed) == 2 && new File(localFile(6)).exists(), 100);
		assertEquals("changed allows 50", service.getConfigByTypeId(5, DemoConfig.class).getSummary());
		// A failed reload leaves the old object in place.
		assertSame(vanishing, service.getConfigByTypeId(6, DemoConfig.class));
		assertTrue(service.healthInfo().contains("typeId|6|md5|"
				+ MD5.getInstance().getMD5String(demoXml("n6", 6)) + "|successLoad|1|failLoad|1|"));
		// The dumped file holds the last good XML for 6, not the removed one.
		assertEquals(demoXml("n6", 6), FileUtils.getFileContent(localFile(6)));
	}

	@Test
	public void healthCountsLoadsWithMd5AndFailures() {
		service.getConfigByTypeId(11, DemoConfig.class);
		// Broken XML gives null and counts a failure with no MD5.
		assertNull(service.getConfigByTypeId(7, DemoConfig.class));
		String health = service.healthInfo();
		assertTrue(health.contains("typeId|11|md5|"
				+ MD5.getInstance().getMD5String(served.get("11")) + "|successLoad|1|failLoad|0|"));
		assertTrue(health.contains("typeId|7|md5|null|successLoad|0|failLoad|1|"));
	}

	private static String demoXml(String name, int limit) {
		return "<demo><name>" + name + "</name><limit>" + limit + "</limit></demo>";
	}

	private static String addressXml(String... addresses) {
		StringBuilder xml = new StringBuilder("<ConfigServiceAddressInfo><addressList>");
		for (String address : addresses) {
			xml.append("<string>").append(address).append("</string>");
		}
		return xml.append("</addressList></ConfigServiceAddressInfo>").toString();
	}

	private static ConfigServiceAddressInfo addresses(String... addresses) {
		ConfigServiceAddressInfo serverList = new ConfigServiceAddressInfo();
		serverList.setAddressList(Arrays.asList(addresses));
		return serverList;
	}

	private static String localFile(int typeId) {
		// Must match the folder that DumpConfigInfoTask writes to.
		return System.getProperty("user.dir") + "/client_config-data/" + typeId;
	}

	/**
	 * Counts substring matches, so each pattern must be specific enough not to hit other requests.
	 */
	private static int count(String request) {
		int count = 0;
		for (String seen : requests) {
			count += seen.contains(request) ? 1 : 0;
		}
		return count;
	}

	/**
	 * Polls every 100 ms and fails through assertTrue once the deadline passes.
	 */
	private static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(100);
		}
	}
}
