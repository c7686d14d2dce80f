package com.jd.order.purchase.config.domain;

import java.util.Map;
import java.util.TreeMap;

/**
 * Load statistics per typeId: the last MD5, the successful loads and the failures. Called from
 * the refresh thread and from callers at once, so every method is synchronized.
 */
public class HealthInfo {
	/**
	 * A TreeMap, so toString lists typeIds in ascending order. It is not thread-safe by itself,
	 * hence the synchronized methods.
	 */
	private final Map<Integer, LoadCount> loads = new TreeMap<Integer, LoadCount>();

	/** The first load is a successful load too. */
	public synchronized void firstLoad(int typeId, String md5) {
		countSuccessLoad(typeId, md5);
	}

	public synchronized void countSuccessLoad(int typeId, String md5) {
		LoadCount count = loadCount(typeId);
		// Only a success replaces the md5, so after a failure the last good md5 stays, e.g.
		// "typeId|6|md5|<first md5>|successLoad|1|failLoad|1|".
		count.md5 = md5;
		count.success++;
	}

	public synchronized void countFailLoad(int typeId) {
		loadCount(typeId).fail++;
	}

	/**
	 * Callers hold the lock. A typeId that has only failed shows md5 null.
	 */
	private LoadCount loadCount(int typeId) {
		LoadCount count = loads.get(typeId);
		if (count == null) {
			count = new LoadCount();
			loads.put(typeId, count);
		}
		return count;
	}

	@Override
	public synchronized String toString() {
		StringBuilder result = new StringBuilder();
		for (Map.Entry<Integer, LoadCount> entry : loads.entrySet()) {
			LoadCount count = entry.getValue();
			result.append("typeId|").append(entry.getKey()).append("|md5|")
					.append(count.md5).append("|successLoad|")
					.append(count.success).append("|failLoad|")
					.append(count.fail).append("|\n");
		}
		return result.toString();
	}

	private static class LoadCount {
		private String md5;
		private int success;
		private int fail;
	}
}
