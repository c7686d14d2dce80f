/*
 * Keeps one process-wide cache of XML-backed config objects keyed by numeric type id, filling it
 * on demand and refreshing it in the background. A lookup tries the cache, then the remote
 * NetService, then a file under the working directory, and every successful load stores both the
 * initialised object and its raw XML. The first instance constructed starts a single thread. That
 * thread preloads the given types, then every 60 seconds refetches the server list and each cached
 * type, and reports each outcome to the server on a small pool.
 */
package com.jd.order.purchase.config.client.xmlext.service.impl;

import com.jd.order.purchase.config.client.service.NetService;
import com.jd.order.purchase.config.client.service.impl.ConfigServiceImpl;
import com.jd.order.purchase.config.client.service.impl.NetServiceImpl;
import com.jd.order.purchase.config.client.task.DumpConfigInfoTask;
import com.jd.order.purchase.config.client.xmlext.service.XmlConfigService;
import com.jd.order.purchase.config.client.xmlext.util.FullXmlSerializableTool;
import com.jd.order.purchase.config.common.util.FileUtils;
import com.jd.order.purchase.config.common.util.IpUtil;
import com.jd.order.purchase.config.common.util.MD5;
import com.jd.order.purchase.config.configinfo.ConfigServiceAddressInfo;
import com.jd.order.purchase.config.domain.ConfigBase;
import com.jd.order.purchase.config.domain.HealthInfo;
import com.jd.order.purchase.config.domain.RequestParam;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class XmlConfigServiceImpl implements XmlConfigService {
	private static Log logger = LogFactory
			.getLog(ConfigServiceImpl.class);
	/**
	 * Shared by all instances and maps a type id to its initialised object; the refresh loop
	 * parses each entry again using the class stored on it.
	 */
	private static ConcurrentHashMap<Integer, ConfigBase> configMap = new ConcurrentHashMap<Integer, ConfigBase>();
	/**
	 * Filled alongside configMap at every put, holding the XML each object was built from.
	 */
	private static ConcurrentHashMap<Integer, String> configMapStr = new ConcurrentHashMap<Integer, String>();
	private static int refreshTimeSpanSec = 60;

	/**
	 * Static guard with double-checked locking: only the first constructed instance starts the
	 * refresh thread, and the preload map passed to later instances is never used.
	 */
	private static volatile boolean isInited = false;
	private static Object lock = new Object();

	private NetService netService = new NetServiceImpl();

	/**
	 * Per-instance counters; the refresh thread only updates those of the instance that started
	 * it.
	 */
	private HealthInfo healthInfo = new HealthInfo();

	private ExecutorService sendStatusPool = Executors.newFixedThreadPool(5);

	private int serverListTypeId = 2026;

	public XmlConfigServiceImpl() {
		this(null, null);
	}

	public XmlConfigServiceImpl(Map<Integer, String> initConfigBases,
			NetService netService) {
		if (netService != null) {
			this.netService = netService;
		}

		// The preload runs on the new thread, so the constructor returns before any config is
		// loaded.
		startRefresh(initConfigBases);
	}

	private void startRefresh(
			final Map<Integer, String> initConfigBases) {
		if (!isInited) {
			synchronized (lock) {
				if (!isInited) {
					new Thread(new Runnable() {
						public void run() {
							initConfigInfo(initConfigBases);
							refreshConfigs();
						}
					}).start();
					isInited = true;
				}
			}
		}
		startBackupTask();
	}

	/**
	 * Map values are fully qualified class names. Each type goes through getConfigByTypeId, so it
	 * lands in configMap and the refresh loop picks it up. A bad name or failed load is logged and
	 * the next entry still runs.
	 */
	private void initConfigInfo(final Map<Integer, String> initConfigBases) {

		if (initConfigBases == null || initConfigBases.size() == 0) {
			if (logger.isInfoEnabled()) {
				logger.info("initConfigInfo|initConfigInfo is null");
			}
			return;
		}
		Iterator<Integer> typeIdIter = initConfigBases.keySet().iterator();
		while (typeIdIter.hasNext()) {
			int typeId = typeIdIter.next();
			Object result = null;
			try {
				@SuppressWarnings("rawtypes")
				Class classInfo = Class.forName(initConfigBases.get(typeId));
				result = getConfigByTypeId(typeId, classInfo);
			} catch (Exception e) {
				logger.error("initConfigBaseInfo|typeId|" + typeId + "|msg|"
						+ e.getMessage(), e);
			}
			if (logger.isInfoEnabled()) {
				logger.info("initConfigBaseInfo|typeId|" + typeId + "|result|"
						+ result);
			}
		}
	}

	private void startBackupTask() {
		DumpConfigInfoTask.startDumpTask(configMapStr);
	}

	@SuppressWarnings("rawtypes")
	private void refreshConfigs() {
		while (true) {
			try {
				refreshServerList();
			} catch (Exception e) {
				logger.error("刷新地址列表发生异常", e);
			}
			// ConcurrentHashMap's key iterator is weakly consistent, so a type cached by a caller
			// during the pass may only be fetched on the next one.
			for (Integer key : configMap.keySet()) {
				ConfigBase configBaseInfo = configMap.get(key);
				final RequestParam requestParam = new RequestParam();
				requestParam.setIp(IpUtil.getLocalIp());
				try {
					requestParam.setTypeId(key);
					String resultSerializeInfo = netService
							.getSerializeConfig(requestParam);
					if (resultSerializeInfo != null) {
						String md5Value = MD5.getInstance().getMD5String(
								resultSerializeInfo);
						requestParam.setMd5(md5Value);

						ConfigBase configBase = transferConfig(
								resultSerializeInfo, configBaseInfo.getClassInfo(),key);
						// A null result keeps the previous object in configMap and its backup,
						// and counts a fail load.
						if (configBase != null) {
							configBase.initMySelf();
							if (configMap.containsKey(key)) {
								this.healthInfo.countSuccessLoad(key, md5Value);
							} else {
								this.healthInfo.firstLoad(key, md5Value);
							}
							configMap.put(key, configBase);
							// Only XML that was applied is kept for the dump task to back up.
							configMapStr.put(key, resultSerializeInfo);
							requestParam.setStatus("OK");
						} else {
							this.healthInfo.countFailLoad(key);
							requestParam.setStatus("FAIL");
						}
					} else {
						this.healthInfo.countFailLoad(key);
						requestParam.setStatus("FAIL");
					}
				} catch (Exception e) {
					logger.error("访问业务id为 " + key + " 时,程序发生异常,异常原因:"
							+ e.getMessage(), e);
					this.healthInfo.countFailLoad(key);
					requestParam.setStatus("exception");
				} finally {
					requestParam.setIp(IpUtil.getLocalIp());
				}
				if (this.netService != null) {
					// Reporting runs on the five-thread pool so a slow server does not hold up the
					// next type; the loop does not touch the request after submitting it.
					sendStatusPool.submit(new Runnable() {
						@Override
						public void run() {
							try {
								netService.sendStatusInfo(requestParam);
							} catch (Exception e) {
								logger.error("向服务端发送加载的状态信息出现异常,key|"
										+ requestParam
										+ "|异常原因|" + e.getMessage(), e);
							}
						}
					});
				} else {
					logger.error("客户端通信服务没有初始化。");
				}
			}
			try {
				// 60 seconds at the default; an interrupt is only logged and the loop carries on.
				Thread.sleep(refreshTimeSpanSec * 1000);
			} catch (InterruptedException e) {
				logger.error("在配置加载轮询过程中线程发生中断，中断原因为:"
						+ e.getMessage(), e);
			}
		}
	}

	/**
	 * This goes through getConfigByTypeId, so after the first call it is a cache hit. The list the
	 * refresh loop fetches in one pass only reaches the NetService at the start of the next pass,
	 * about 60 seconds later.
	 */
	public void refreshServerList() {
		ConfigServiceAddressInfo serverList = this.getConfigByTypeId(
				this.serverListTypeId, ConfigServiceAddressInfo.class);
		if (logger.isInfoEnabled()) {
			logger.info("加载的服务器列表为|" + serverList
					+ "|typeId|" + this.serverListTypeId);
		}
		// With no list from a server or the file, the NetService keeps the one it has.
		if (serverList != null) {
			this.netService.setServerList(serverList);
		}
	}

	@SuppressWarnings("rawtypes")
	public <T extends ConfigBase> T getConfigByTypeId(int typeId,
			Class<T> objClass) {
		if (configMap.containsKey(typeId)) {
			return (T) configMap.get(typeId);
		}
		// On a remote miss this falls back to the file; loadRemoteConfig has already recorded any
		// exception as a fail load.
		ConfigBase resultInfo = loadRemoteConfig(typeId, objClass);
		if (resultInfo != null) {
			if (logger.isInfoEnabled()) {
				logger.info("getConfigByTypeId|typeId|" + typeId
						+ "|加载远程配置成功");
			}
			return (T) resultInfo;
		}
		try {
			// Reads <user.dir>/client_config-data/<typeId>, e.g. /app/client_config-data/2026 when
			// started in /app.
			String filePath = this.getFilePath(typeId);
			String fileContent = FileUtils.getFileContent(filePath);
			logger.error("getConfigByTypeId|typeId|" + typeId
					+ "|加载远程配置失败，加载本地配置|result|" + fileContent);
			resultInfo = transferConfig(fileContent, objClass,typeId);
			// A file that fails to parse returns null and caches nothing, so the next call asks
			// the server again.
			if (resultInfo != null) {
				resultInfo.initMySelf();
				configMap.put(typeId, resultInfo);
				configMapStr.put(typeId, fileContent);
			}
			return (T) resultInfo;
		} catch (Exception e) {
			logger.error("typeId=" + typeId + "远程配置不存在，加载本地文件发生异常，异常原因为，"
					+ e.getMessage(), e);
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	private <T extends ConfigBase> T loadRemoteConfig(int typeId,
			Class<T> objClass) {
		String resultInfo = null;
		try {
			RequestParam requestParam = new RequestParam(typeId);
			requestParam.setIp(IpUtil.getLocalIp());
			resultInfo = netService.getSerializeConfig(requestParam);
			// Null or whitespace-only XML counts as absent; only the exception path below records
			// a fail load.
			if (resultInfo == null || resultInfo.trim().length() == 0) {
				logger.error("loadRemoteConfig|typeId|" + typeId
						+ "|请求的资源不存在");
				return null;
			}
			String md5Value = MD5.getInstance().getMD5String(resultInfo);
			requestParam.setIp(IpUtil.getLocalIp());
			requestParam.setMd5(md5Value);
			requestParam.setStatus("OK");
			ConfigBase configBase = transferConfig(resultInfo,objClass,typeId);
			// Initialised before it is cached, so no other thread gets it half done; a null from
			// transferConfig throws here and the catch counts a fail load.
			configBase.initMySelf();
			configMap.put(typeId, configBase);
			// Recorded as a first load because this path is reached only after a cache miss.
			this.healthInfo.firstLoad(typeId, md5Value);
			configMapStr.put(typeId, resultInfo);
			return (T) configBase;
		} catch (Exception e) {
			logger.error("loadRemoteConfig|typeId|" + typeId + "|exception"
					+ e.getMessage(), e);
			this.healthInfo.countFailLoad(typeId);
		}
		return null;
	}

	private <T extends ConfigBase> ConfigBase transferConfig(
			String xmlObjStr, Class<T> type, int typeId) {
		// A null result is passed back so each caller decides how to count it.
		ConfigBase configBase = FullXmlSerializableTool
				.deSerializeXML(type, xmlObjStr, true);
		if (configBase != null) {
			// The refresh loop reads this class back to parse later versions of the same id.
			configBase.setClassInfo(type);
			configBase.setConfigId(typeId);
		}
		return configBase;
	}

	private String getFilePath(int typeId) {
		String baseDir = System.getProperty("user.dir");
		String dataDir = "client_config-data";
		String finalPath = baseDir + File.separator + dataDir + File.separator
				+ typeId;
		FileUtils.createPathIfNecessary(finalPath);
		return finalPath;
	}

	public NetService getNetService() {
		return netService;
	}

	public void setNetService(NetService netService) {
		this.netService = netService;
	}

	public int getServerListTypeId() {
		return serverListTypeId;
	}

	public void setServerListTypeId(int serverListTypeId) {
		this.serverListTypeId = serverListTypeId;
	}

	public String healthInfo() {
		return this.healthInfo.toString();
	}
}
