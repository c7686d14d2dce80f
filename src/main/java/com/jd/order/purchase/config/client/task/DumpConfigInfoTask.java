/*
 * Writes each entry of the given map to a file named by its typeId key under client_config-data in
 * the working directory, every 60 s and first 60 s after startDumpTask. The timer thread is a
 * daemon, so it does not keep the JVM alive. The constructor keeps the map itself, so each run
 * sees its current entries.
 */
package com.jd.order.purchase.config.client.task;

import com.jd.order.purchase.config.common.util.FileUtils;

import java.io.File;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Backs up each loaded config's raw XML to <user.dir>/client_config-data/<typeId> every 60 s,
 * the file the client falls back to when no server answers.
 */
public class DumpConfigInfoTask extends TimerTask {
	private static final Log logger = LogFactory.getLog(DumpConfigInfoTask.class);
	private static final long DUMP_PERIOD_MS = 60 * 1000L;

	private final Map<Integer, String> configMapStr;

	private DumpConfigInfoTask(Map<Integer, String> configMapStr) {
		this.configMapStr = configMapStr;
	}

	public static void startDumpTask(Map<Integer, String> configMapStr) {
		new Timer("DumpConfigInfoTask", true).schedule(new DumpConfigInfoTask(
				configMapStr), DUMP_PERIOD_MS, DUMP_PERIOD_MS);
	}

	@Override
	public void run() {
		// The path is rebuilt on each run; FileUtils creates the folder on the first write.
		String dataDir = System.getProperty("user.dir") + File.separator
				+ "client_config-data" + File.separator;
		for (Map.Entry<Integer, String> entry : configMapStr.entrySet()) {
			try {
				FileUtils.writeFileContent(dataDir + entry.getKey(),
						entry.getValue());
			} catch (Exception e) {
				// A failing entry is logged and the remaining entries are still written; an
				// exception escaping run would end the Timer's thread.
				logger.error("dumpConfig|typeId|" + entry.getKey() + "|msg|"
						+ e.getMessage(), e);
			}
		}
	}
}
