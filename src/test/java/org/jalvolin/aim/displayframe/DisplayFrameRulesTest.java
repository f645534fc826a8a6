/*
 * Unit checks of three helpers with no server: how MapCompare orders string maps, how
 * MapListAdapter writes and escapes JSON, and how UserProcessing encodes account names and checks
 * passwords.
 */
package org.jalvolin.aim.displayframe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.jalvolin.aim.displayframe.processors.MapCompare;
import org.jalvolin.aim.displayframe.processors.UserProcessing;
import org.jalvolin.aim.displayframe.shared.MapListAdapter;
import org.junit.Test;

/**
 * The sorting, JSON and account rules of the listings and logins.
 */
public class DisplayFrameRulesTest {

	private static HashMap<String, String> map(String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		// Takes keys and values in turn, so an odd count throws ArrayIndexOutOfBoundsException; a
		// null value is kept as null.
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return map;
	}

	@Test
	public void mapsSortByNumbersTextEmptyValuesAndFurtherKeys() {
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		list.add(map("n", "10", "t", "b"));
		list.add(map("n", "9", "t", "z"));
		list.add(map("t", "a"));
		list.add(map("n", "9", "t", "c"));
		// Trace: the map without n sorts first; 9 comes before 10, so n compares as numbers, not
		// text; the two 9s tie on the empty key and are then ordered by t, c before z.
		Collections.sort(list, new MapCompare(new String[] { "n", "", "t" }));
		assertEquals("a", list.get(0).get("t"));
		assertEquals("c", list.get(1).get("t"));
		assertEquals("z", list.get(2).get("t"));
		assertEquals("10", list.get(3).get("n"));
		// 'B' (66) comes before 'a' (97), so text compares by character code and does not ignore
		// case.
		assertTrue(new MapCompare("t").compare(map("t", "B"), map("t", "a")) < 0);
	}

	@Test
	public void jsonEscapesQuotesBackslashesAndControlCharacters() {
		MapListAdapter adapter = new MapListAdapter("success", "say \"hi\"");
		adapter.add(map("path", "C:\\dir", "lines", "a\nb", "none", null));
		HashMap<String, String> wide = new HashMap<String, String>();
		// With a map of 101 keys among the rows, no ", }" may appear before any closing brace.
		for (int i = 0; i < 101; i++) {
			wide.put("k" + i, "v");
		}
		adapter.add(wide);
		String json = adapter.toJSON();
		assertFalse(json.contains(", }"));
		assertTrue(json.contains("\"message\":\"say \\\"hi\\\"\""));
		assertTrue(json.contains("\"path\":\"C:\\\\dir\""));
		assertTrue(json.contains("\"lines\":\"a\\nb\""));
		assertTrue(json.contains("\"none\":\"\""));
	}

	@Test
	public void accountNamesEncodeReversiblyAndPasswordsCheckByHash() throws Exception {
		// Each of _ space @ : ; . becomes _ and two uppercase hex digits (_5F _20 _40 _3A _3B
		// _2E); escaping _ itself is what lets nameDecode reverse it.
		assertEquals("a_5Fb_20c_40d_3Ae_3Bf_2Eg", UserProcessing.nameEncode("a_b c@d:e;f.g"));
		assertEquals("a_b c@d:e;f.g", UserProcessing.nameDecode("a_5Fb_20c_40d_3Ae_3Bf_2Eg"));
		UserProcessing user = new UserProcessing();
		// The stored password is trimmed, and the check is case-sensitive and rejects an empty
		// guess; an empty or unset password accepts null or "".
		user.setUserPassword(" secret ");
		assertTrue(user.isPasswordValid("secret"));
		assertFalse(user.isPasswordValid("Secret"));
		assertFalse(user.isPasswordValid(""));
		user.setUserPassword("");
		assertTrue(user.isPasswordValid(null));
		assertTrue(new UserProcessing().isPasswordValid(""));
		// An account of etc/login in the working folder, read with no application.
		assertTrue(new UserProcessing("demo").isPasswordValid("demo"));
	}
}
