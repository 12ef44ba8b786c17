/*
 * Builds an AdSpace element as XML text, parses it into an AttributeSet as layout inflation would,
 * and checks the sid that SidHelper reads from it.
 */
package com.bellemex.adspace.helpers;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Xml;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

@RunWith(RobolectricTestRunner.class)
public class SidHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private String sidOf(String attributes) throws Exception {
		XmlPullParser parser = Xml.newPullParser();
		// Namespaces are processed so the app prefix resolves to this package's resource
		// namespace, where the sid attribute is looked up.
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		parser.setInput(new StringReader("<AdSpace xmlns:app=\"http://schemas.android.com/apk/res/"
				+ context.getPackageName() + "\" " + attributes + "/>"));
		// One next moves the parser onto the start tag, whose attributes asAttributeSet then
		// exposes.
		parser.next();
		AttributeSet attrs = Xml.asAttributeSet(parser);
		SidHelper helper = new SidHelper("");
		helper.parseSIDFromAttributeSet(context, attrs);
		return helper.getSid();
	}

	@Test
	public void readsSidFromLayoutAttributes() throws Exception {
		assertEquals("banner-1", sidOf("app:sid=\"banner-1\""));
	}

	@Test
	public void missingSidGivesPlaceholder() throws Exception {
		// With no sid attribute the helper gives the fixed text no_sid_in_xml rather than null.
		assertEquals("no_sid_in_xml", sidOf(""));
	}
}
