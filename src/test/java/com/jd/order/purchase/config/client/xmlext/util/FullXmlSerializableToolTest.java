/*
 * Checks FullXmlSerializableTool with DemoConfig. With the flag true, the "demo" alias is used
 * both ways, an unknown element such as colour is skipped, and a round trip keeps name and limit.
 * With the flag false, the root is the class name with "$" written as "_-". A class attribute
 * naming java.lang.ProcessBuilder is refused with ForbiddenClassException.
 */
package com.jd.order.purchase.config.client.xmlext.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.jd.order.purchase.config.example.ConfigClientExample.DemoConfig;
import com.thoughtworks.xstream.security.ForbiddenClassException;

import org.junit.Test;

public class FullXmlSerializableToolTest {

	@Test
	public void annotationsHonouredAndUnknownNodeSkipped() {
		DemoConfig config = FullXmlSerializableTool.deSerializeXML(DemoConfig.class,
				"<demo><name>n</name><colour>red</colour><limit>3</limit></demo>", true);
		String annotated = FullXmlSerializableTool.serializeXML(config, true);
		assertTrue(annotated.startsWith("<demo>"));
		assertTrue(FullXmlSerializableTool.serializeXML(config, false).startsWith(
				"<" + DemoConfig.class.getName().replace("$", "_-")));
		DemoConfig copy = FullXmlSerializableTool.deSerializeXML(DemoConfig.class,
				annotated, true);
		// Deserializing leaves the transient summary unset, so initMySelf is called here by hand.
		copy.initMySelf();
		assertEquals("n allows 3", copy.getSummary());
	}

	@Test(expected = ForbiddenClassException.class)
	public void typeOutsideTargetPackageIsRefused() {
		FullXmlSerializableTool.deSerializeXML(DemoConfig.class,
				"<demo><name class=\"java.lang.ProcessBuilder\"/></demo>", true);
	}
}
