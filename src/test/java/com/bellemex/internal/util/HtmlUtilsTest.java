/*
 * Pins HtmlUtils.decodeString on named, decimal and hex references, and on what it leaves as is:
 * unknown names, a reference with no semicolon, a code point above U+FFFF and a bare ampersand.
 * Also pins WSURLEncoder escaping the characters URLEncoder keeps.
 */
package com.bellemex.internal.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlUtilsTest {

	@Test
	public void decodeStringReplacesNamedDecimalAndHexReferences() {
		assertEquals("<a> & \"b\" A A \u00a9", HtmlUtils.decodeString("&lt;a&gt; &amp; &quot;b&quot; &#65; &#x41; &copy;"));
	}

	@Test
	public void decodeStringLeavesUnknownAndUnterminatedReferences() {
		assertEquals("&nosuch; &#x41 &#x1F600; &", HtmlUtils.decodeString("&nosuch; &#x41 &#x1F600; &"));
	}

	@Test
	public void encodeRFC3986ExtraCharactersEncodesWhatURLEncoderLeaves() {
		assertEquals("a%28b%29%2A%21%27c", WSURLEncoder.encodeRFC3986ExtraCharacters("a(b)*!'c"));
	}
}
