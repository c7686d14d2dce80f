/*
 * Converts objects to and from XML with XStream. Deserialising skips unknown elements instead of
 * failing, registers aliases for the target's root element, and limits XStream's security
 * allow-list to the target's type hierarchy and package.
 */
package com.jd.order.purchase.config.client.xmlext.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.CannotResolveClassException;
import com.thoughtworks.xstream.mapper.MapperWrapper;

import java.lang.annotation.Annotation;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class FullXmlSerializableTool{
	private static final Log logger = LogFactory
			.getLog(FullXmlSerializableTool.class);

	/**
	 * 序列化对象为XML格式的字符串
	 * 
	 * @param obj
	 *            对象
	 * @param useAnnotation
	 *            是否需要使用注解方式
	 * @return XML格式字符串
	 */
	public static String serializeXML(Object obj, boolean useAnnotation) {
		// Plain XStream with no aliases or security setup, so the root element is the fully
		// qualified class name unless annotations rename it.
		XStream xStream = new XStream();
		if (useAnnotation) {
			xStream.autodetectAnnotations(true);
		}
		return xStream.toXML(obj);
	}

	/**
	 * 反序列化XML字符串为对象实例，未知节点会被忽略
	 * 
	 * @param type
	 *            对象类型
	 * @param xmlObj
	 *            对象序列化后的XML字符串
	 * @param useAnnotation
	 *            是否需要使用注解方式
	 * @return 该类型的对象
	 */
	@SuppressWarnings("unchecked")
	public static <T> T deSerializeXML(
			final Class<?> type, String xmlObj, boolean useAnnotation) {
		// Members reported on Object whose name resolves to no class are dropped, and names that
		// fail to resolve are logged and dropped, so unknown XML elements are skipped.
		XStream xStream = new XStream(new DomDriver()) {
			@SuppressWarnings("rawtypes")
			@Override
			protected MapperWrapper wrapMapper(MapperWrapper next) {
				return new MapperWrapper(next) {
					@Override
					public boolean shouldSerializeMember(Class definedIn,
							String fieldName) {
						try {							
							return !(definedIn == Object.class
									&& realClass(fieldName) == null);
						} catch (CannotResolveClassException cnrce) {
							logger.error(type.getName()+"  包含未知节点:"+cnrce.getMessage());
							return false;
						}
					}
				};
			}
		};
		// Only the first non-blank XStreamAlias is registered; the simple-name alias below is
		// added too, so a root with either name maps to type.
		for(Annotation at:type.getAnnotations()){
			if(at instanceof XStreamAlias){
				XStreamAlias alias = (XStreamAlias)at;
				if(alias.value()!=null&&!alias.value().trim().equals("")){
					xStream.alias(alias.value(), type);
					break;
				}
			}
		}
		xStream.alias(type.getSimpleName(), type);
		// Security defaults come first. Then the target's hierarchy and its package, including all
		// subpackages, are allowed; a class in the unnamed package gets only the hierarchy.
		XStream.setupDefaultSecurity(xStream);
		xStream.allowTypeHierarchy(type);
		Package typePackage = type.getPackage();
		if (typePackage != null) {
			xStream.allowTypesByWildcard(new String[] { typePackage.getName() + ".**" });
		}
		if (useAnnotation) {
			xStream.autodetectAnnotations(true);
		}
		return (T) xStream.fromXML(xmlObj);
	}
}
