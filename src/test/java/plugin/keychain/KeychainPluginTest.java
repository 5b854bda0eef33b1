/*
 * Checks the keychain plugin through Lua: set stores a value that get reads back, set with nil
 * deletes it, and set gives false for values it cannot store. It also looks inside the default
 * shared preferences, where each entry is keyed by a hash of the key and does not hold the plain
 * value.
 */
package plugin.keychain;

import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.Map;

import plugin.CoronaTestCase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class KeychainPluginTest extends CoronaTestCase {

	@Before
	public void requireKeychain() {
		RBUtils.isPrintEnabled = false;
		lua("keychain = require 'plugin.keychain'");
	}

	/**
	 * Reads the default SharedPreferences directly, to see what the plugin wrote.
	 */
	private Map<String, ?> preferences() {
		return PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).getAll();
	}

	@Test
	public void requireGivesEveryRegisteredFunction() {
		assertEquals("get set setAccessibility setDebugModeOn",
				lua("local t = {}; for k in pairs(keychain) do t[#t + 1] = k end; table.sort(t); return table.concat(t, ' ')"));
	}

	@Test
	public void setDebugModeOnSwitchesTheLog() {
		lua("keychain.setDebugModeOn(false); keychain.setAccessibility('always')");
		assertTrue(ShadowLog.getLogsForTag(RBUtils.TAG).stream().noneMatch(l -> l.msg.equals("setAccessibility: Begin")));
		// setAccessibility returns no values, so select('#') gives 0.
		assertEquals("0", lua("keychain.setDebugModeOn(true); return select('#', keychain.setAccessibility('always'))"));
		assertTrue(ShadowLog.getLogsForTag(RBUtils.TAG).stream().anyMatch(l -> l.msg.equals("setAccessibility: Begin")));
	}

	@Test
	public void setThenGet() {
		assertEquals("true", lua("return keychain.set('user', 'ada')"));
		assertEquals("true", lua("return keychain.set('token', 'xyz')"));
		assertEquals("ada", lua("return keychain.get('user')"));
		assertEquals("xyz", lua("return keychain.get('token')"));
	}

	@Test
	public void setNilDeletesAndAnAbsentKeyGivesNil() {
		lua("keychain.set('user', 'ada')");
		assertEquals("true", lua("return keychain.set('user', nil)"));
		assertEquals("nil", lua("return keychain.get('user')"));
		assertEquals("nil", lua("return keychain.get('never-set')"));
		// After deleting, no entry is left in the preferences.
		assertTrue(preferences().isEmpty());
	}

	@Test
	public void storedUnderTheKeysHashAndEncrypted() {
		lua("keychain.set('user', 'ada-lovelace')");
		Map<String, ?> stored = preferences();
		// SHA-256 of "user".
		assertEquals("04f8996da763b7a969b1028ee3007569eaf3a635486ddab211d512c85b9df8fb", stored.keySet().iterator().next());
		assertEquals(1, stored.size());
		// The stored value, whatever its type, must not contain the plain text.
		assertFalse(stored.values().iterator().next().toString().contains("ada-lovelace"));
	}

	@Test
	public void aValueLongerThanOneRsaBlockGivesFalseAndKeepsTheOldValue() {
		// A 245-byte value is stored; a 246-byte one gives false and leaves the 245-byte value in
		// place.
		assertEquals("true", lua("return keychain.set('long', string.rep('a', 245))"));
		assertEquals("false", lua("return keychain.set('long', string.rep('a', 246))"));
		assertEquals("245", lua("return #keychain.get('long')"));
	}

	@Test
	public void aTableValueGivesFalse() {
		// A table gives false rather than raising a Lua error.
		assertEquals("false", lua("return keychain.set('bad', {})"));
	}
}
