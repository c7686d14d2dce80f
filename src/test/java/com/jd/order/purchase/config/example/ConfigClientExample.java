package com.jd.order.purchase.config.example;

import com.jd.order.purchase.config.client.xmlext.service.impl.XmlConfigServiceImpl;
import com.jd.order.purchase.config.domain.ConfigBase;
import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Runs the client as a caller does, against the config server stand-in
 * (stubs/ConfigServer.java): loads the server list, then each typeId given on the command line,
 * and prints each result and healthInfo().
 */
public class ConfigClientExample {

	public static void main(String[] args) throws InterruptedException {
		XmlConfigServiceImpl configService = new XmlConfigServiceImpl();
		// The server list loads first, so the requests that follow can reach its servers.
		configService.refreshServerList();
		for (String typeId : args) {
			System.out.println("typeId " + typeId + ": "
					+ configService.getConfigByTypeId(Integer.parseInt(typeId),
							DemoConfig.class));
		}
		System.out.println("healthInfo:\n" + configService.healthInfo());
		// Gives the refresh thread's first round time to send its status reports.
		Thread.sleep(2000);
		// Ends the JVM even if the client's threads are still running.
		System.exit(0);
	}

	/** The example's config class; its XML root is <demo> or <DemoConfig>. */
	@XStreamAlias("demo")
	public static class DemoConfig extends ConfigBase {
		private String name;
		private int limit;
		/**
		 * Transient keeps summary out of the XML. It is derived in initMySelf, e.g. name n1 and
		 * limit 1 give "n1 allows 1".
		 */
		private transient String summary;

		@Override
		public void initMySelf() {
			summary = name + " allows " + limit;
		}

		public String getSummary() {
			return summary;
		}

		@Override
		public String toString() {
			return "DemoConfig|configId|" + getConfigId() + "|name|" + name
					+ "|limit|" + limit + "|summary|" + summary + "|";
		}
	}
}
