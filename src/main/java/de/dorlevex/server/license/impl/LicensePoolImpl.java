/*
 * Keeps an in-memory list of license keys, their response codes and a user-to-key map, mirrored to
 * a license file in the configured repository. load fills all three collections from
 * semicolon-separated lines, and each add, remove or user assignment rewrites the whole file
 * through store. checkLicense tests expiry and, for keys that need unlocking, compares the stored
 * response code with one recomputed from a challenge built from the key. allocateLicense picks a
 * key for a logging-in user: the user's assigned key if there is one, otherwise the first free
 * unnamed key of the requested type or a higher-ranked one, with session counts taken from the
 * engine's session manager.
 */
package de.dorlevex.server.license.impl;

import de.dorlevex.server.Engine;
import de.dorlevex.server.license.LicenseException;
import de.dorlevex.server.license.LicenseKey;
import de.dorlevex.server.license.LicensePool;
import de.dorlevex.server.log.Log;
import de.dorlevex.server.repository.IRepository;
import de.dorlevex.util.StringHelper;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class LicensePoolImpl implements LicensePool {

	/**
	 * Lazily created shared instance; the constructor flag only has an effect on the first
	 * getInstance call.
	 */
	private static LicensePoolImpl _instance;
	private List<LicenseKey> _licenses = new ArrayList<LicenseKey>();
	private Map<LicenseKey, String> _responseCodes = new HashMap<LicenseKey, String>();
	private Map<String, LicenseKey> _assignUsers = new HashMap<String, LicenseKey>();

	/**
	 * Any construction failure, including a corrupt license file, is rethrown as a
	 * LicenseException carrying only the original message; the lazy check is not synchronized.
	 */
	public static LicensePool getInstance(boolean addFreeLicense) throws LicenseException {
		try {
			if (_instance == null) {
				_instance = new LicensePoolImpl(addFreeLicense);
			}
			return _instance;
		} catch (Exception e) {
			throw new LicenseException(e.getMessage());
		}
	}

	/**
	 * load runs first so the built-in code is compared against licenses already in the file; a
	 * LicenseException from adding it (already listed or expired) is swallowed, and with the flag
	 * off the private overload removes it, bypassing the guard in the public removeLicense.
	 */
	public LicensePoolImpl(boolean addFreeLicense) throws Exception {
		load();
		try {
			if (addFreeLicense) {
				this.addLicense("9D36-CF68-01B7-90D5-65FE-9630-C964-9D91", null);
			} else {
				this.removeLicense(getLicenseKey("9D36-CF68-01B7-90D5-65FE-9630-C964-9D91"));
			}
		} catch (LicenseException le) {
			// ignore
		}
	}

	public void addLicense(String licenseCode, String responseCode) throws Exception {
		this.addLicense(new LicenseKeyImpl(licenseCode), responseCode);
	}

	/**
	 * The duplicate check compares built key strings and runs before validation, so a code that
	 * fails checkLicense never enters the list; if the first license added to an empty pool is
	 * named, the configured current user is assigned to it.
	 */
	private void addLicense(LicenseKey licenseKey, String responseCode) throws Exception {
		if (this.containsLicense(licenseKey)) {
			throw new LicenseException("License already listed");
		}
		this.checkLicense(licenseKey, responseCode);
		_licenses.add(licenseKey);
		if (responseCode != null) {
			_responseCodes.put(licenseKey, responseCode);
		}
		if (licenseKey.isNamed() && _licenses.size() == 1) {
			String user = Engine.getConfig().getCurrentUser();
			String[] users = new String[] { user };
			this.assignUsers(licenseKey, users);
		}
		store();
	}

	/**
	 * The built-in code cannot be removed through this method; an unknown code resolves to a null
	 * key, which removes nothing but still rewrites the file.
	 */
	public void removeLicense(String licenseCode) throws Exception {
		if ("9D36-CF68-01B7-90D5-65FE-9630-C964-9D91".equals(licenseCode)) {
			return;
		}
		this.removeLicense(this.getLicenseKey(licenseCode));
	}

	/**
	 * Matching users are collected first and removed afterwards, because removing from the map
	 * while iterating its key set would throw ConcurrentModificationException; keys are matched by
	 * reference identity.
	 */
	private void removeLicense(LicenseKey licenseKey) throws Exception {
		_licenses.remove(licenseKey);
		_responseCodes.remove(licenseKey);
		List<String> users = new ArrayList<String>();
		Iterator<String> iter = _assignUsers.keySet().iterator();
		while (iter.hasNext()) {
			String user = iter.next();
			LicenseKey key = _assignUsers.get(user);
			if (key == licenseKey) {
				users.add(user);
			}
		}
		iter = users.iterator();
		while (iter.hasNext()) {
			String user = iter.next();
			_assignUsers.remove(user);
		}
		store();
	}

	public LicenseKey[] getLicenses() {
		return _licenses.toArray(new LicenseKey[0]);
	}

	/**
	 * Each line holds license code, response code and users separated by semicolons; reading stops
	 * at end of input or at the first empty line, and a missing file leaves the pool empty.
	 */
	private void load() throws Exception {
		_licenses.clear();
		_assignUsers.clear();
		_responseCodes.clear();
		IRepository rep = Engine.getConfig().getRepository();
		String licenseFileName = Engine.getConfig().getLicenseFilename();
		if (rep.resourceExists(licenseFileName)) {
			byte[] data = rep.loadResource(licenseFileName);
			ByteArrayInputStream in = new ByteArrayInputStream(data);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in));
			while (true) {
				String line = reader.readLine();
				if (line == null || line.length() == 0) {
					return;
				}
				String[] elements = StringHelper.splitString(line, ";");
				// A line such as "K;;bob" still yields three elements, with an empty response code
				// that is then left out of _responseCodes.
				if (elements.length != 3) {
					throw new LicenseException("Invalid license: Corrupt license-file (wrong format)");
				}
				String licenseCode = elements[0];
				String unlockCode = elements[1];
				String users = elements[2];
				LicenseKey key = new LicenseKeyImpl(licenseCode);
				if (this.containsLicense(key)) {
					throw new LicenseException("Invalid license: Corrupt license-file (license listed multiple)");
				}
				_licenses.add(key);
				if (unlockCode.length() > 0) {
					_responseCodes.put(key, unlockCode);
				}
				String[] usersList = StringHelper.splitString(users);
				// Only named keys have their user count checked against the key's maximum; unnamed
				// keys may list any number of users.
				if (key.isNamed() && (usersList.length > key.getMaxUsers())) {
					throw new LicenseException("Invalid license: Corrupt license-file (too many users for named license)");
				}
				for (int n = 0; n < usersList.length; n++) {
					_assignUsers.put(usersList[n], key);
				}
				Log.info("License loaded ( " + key.getLicenseId() + " )");
			}
		}
	}

	/**
	 * Rebuilds the whole file from current state, one line per license in list order, with users
	 * joined by commas in HashMap iteration order; a key K with response R and users a and b gives
	 * "K;R;a,b", and an unassigned key without response gives "K;;".
	 */
	private void store() throws Exception {
		try {
			Log.info("Updating license-file");
			String licenseFileName = Engine.getConfig().getLicenseFilename();
			StringBuffer sb = new StringBuffer();
			Iterator<LicenseKey> iterator = _licenses.iterator();
			while (iterator.hasNext()) {
				LicenseKey licenseKey = iterator.next();
				String responseCode = _responseCodes.get(licenseKey);
				sb.append(licenseKey.buildKey());
				sb.append(";");
				sb.append(responseCode == null ? "" : responseCode);
				sb.append(";");
				boolean first = true;
				Iterator<String> iterator2 = _assignUsers.keySet().iterator();
				while (iterator2.hasNext()) {
					String user = iterator2.next();
					LicenseKey assignedKey = _assignUsers.get(user);
					if (assignedKey.equals(licenseKey)) {
						if (!first) {
							sb.append(",");
						}
						first = false;
						sb.append(user);
					}
				}
				sb.append("\n");
			}
			IRepository rep = Engine.getConfig().getRepository();
			byte[] data = sb.toString().getBytes();
			rep.storeResource(licenseFileName, data);
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Each license is revalidated and failures are logged and dropped by replacing the list with
	 * the survivors; their response codes and user assignments stay in the maps, and the file is
	 * not rewritten here.
	 */
	public void checkAllLicenses() throws LicenseException {
		List<LicenseKey> validLicenses = new ArrayList<LicenseKey>();
		Iterator<LicenseKey> iterator = _licenses.iterator();
		while (iterator.hasNext()) {
			LicenseKey licenseKey = iterator.next();
			try {
				String responseCode = _responseCodes.get(licenseKey);
				this.checkLicense(licenseKey, responseCode);
				validLicenses.add(licenseKey);
			} catch (Throwable t) {
				t.printStackTrace();
				Log.error(t);
			}
		}
		_licenses = validLicenses;
	}

	/**
	 * Expiry is tested first, so an expired key fails even if it needs no unlock; otherwise keys
	 * without unlock pass, and all others need a response code that passes its checksum and equals
	 * the one recomputed for this key.
	 */
	public void checkLicense(LicenseKey licenseKey, String responseCode) throws LicenseException {
		if (System.currentTimeMillis() >= licenseKey.getLicenseEnd()) {
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
			throw new LicenseException("Invalid license " + licenseKey.getLicenseId() + ": License exceeded on "
					+ df.format(new Date(licenseKey.getLicenseEnd())));
		}
		if (licenseKey.isWithoutUnlock()) {
			return;
		}
		if (responseCode == null) {
			throw new LicenseException("Invalid license " + licenseKey.getLicenseId() + ": Missing response-code");
		}
		ResponseKey orgResponse = null;
		try {
			orgResponse = new ResponseKey(responseCode);
		} catch (LicenseException le) {
			throw new LicenseException("Invalid license " + licenseKey.getLicenseId() + ": Invalid response-code "
					+ responseCode);
		}
		// The expected response is rebuilt from a challenge on this key and compared as a string
		// with the stored one.
		ChallengeKey challenge = new ChallengeKey(licenseKey, (byte) 31);
		ResponseKey response = new ResponseKey(challenge);
		if (!orgResponse.getKey().equals(response.getKey())) {
			throw new LicenseException("Invalid license " + licenseKey.getLicenseId() + ": Wrong response-key "
					+ orgResponse + ", please reinstall license after update");
		}
	}

	// type codes: 0 = administrator, 1 = power-user, 2 = thin-user, 3 = manager
	public LicenseKey allocateLicense(String user, byte type) throws LicenseException {
		// Returns null when the assigned key has no free session slot or when nothing fits; throws
		// if the user already has a session or the assigned key's type does not cover the request,
		// where key type 0 covers every request, 1 covers 1 and 2, and a type 3 request accepts 0
		// or 3.
		LicenseKey licenseKey = _assignUsers.get(user);
		if (licenseKey != null) {
			if (countSessions(user) > 0) {
				throw new LicenseException("The account '" + user + "' is already in use");
			}
			if (countSessions(licenseKey) >= licenseKey.getMaxUsers()) {
				return null;
			}
			if (type == 3) {
				if (licenseKey.getType() != 0 && licenseKey.getType() != 3) {
					throw new LicenseException("The license assigned to '" + user + "' is no manager license");
				}
			}
			if (type == 0) {
				if (licenseKey.getType() != 0) {
					throw new LicenseException("The license assigned to '" + user + "' is no administrator license");
				}
			}
			if (type == 1) {
				if (licenseKey.getType() != 0 && licenseKey.getType() != 1) {
					throw new LicenseException("The license assigned to '" + user + "' is no power-user license");
				}
			}
			if (type == 2) {
				if (licenseKey.getType() != 0 && licenseKey.getType() != 1
						&& licenseKey.getType() != 2) {
					throw new LicenseException("The license assigned to '" + user + "' is no thin-user license");
				}
			}
			return licenseKey;
		}
		// Without an assignment the search climbs through ranks: a type 2 request tries type 2
		// keys, then 1, then 0. Type 3 gets a freshly built key that is not in the pool and has no
		// session check, and unknown types get null.
		if (type == 0) {
			return allocateLicenseByType(user, (byte) 0);
		}
		if (type == 1) {
			LicenseKey key = allocateLicenseByType(user, (byte) 1);
			if (key == null) {
				key = allocateLicenseByType(user, (byte) 0);
			}
			return key;
		}
		if (type == 2) {
			LicenseKey key = allocateLicenseByType(user, (byte) 2);
			if (key == null) {
				key = allocateLicenseByType(user, (byte) 1);
			}
			if (key == null) {
				key = allocateLicenseByType(user, (byte) 0);
			}
			return key;
		}
		if (type == 3) {
			return new LicenseKeyImpl(0L, (short) 0, (byte) 31,
					(short) 1, false, (byte) 3, true, true);
		}
		return null;
	}

	/**
	 * Returns the first key in list order that matches, skipping named keys and any key with
	 * assigned users.
	 */
	private LicenseKey allocateLicenseByType(String user, byte type) {
		Iterator<LicenseKey> iterator = _licenses.iterator();
		while (iterator.hasNext()) {
			LicenseKey key = (LicenseKey) iterator.next();
			if (!this.isNamed(key)) {
				if (type == key.getType()) {
					if (this.countSessions(key) < key.getMaxUsers()) {
						return key;
					}
				}
			}
		}
		return null;
	}

	/**
	 * A key also counts as named when any user is assigned to it, which keeps assigned keys
	 * reserved for those users.
	 */
	private boolean isNamed(LicenseKey key) {
		if (key.isNamed()) {
			return true;
		}
		return _assignUsers.values().contains(key);
	}

	/**
	 * Sessions are counted per license id here and per user name in the overload below.
	 */
	private int countSessions(LicenseKey key) {
		return Engine.getConfig().getSessionManager().getSessionCount(key.getLicenseId());
	}

	private int countSessions(String user) {
		return Engine.getConfig().getSessionManager().getSessionCount(user);
	}

	/**
	 * Compares built key strings, so two separate objects for the same code count as duplicates.
	 */
	private boolean containsLicense(LicenseKey key) {
		Iterator<LicenseKey> iterator = _licenses.iterator();
		while (iterator.hasNext()) {
			LicenseKey l = (LicenseKey) iterator.next();
			if (l.buildKey().equals(key.buildKey())) {
				return true;
			}
		}
		return false;
	}

	public void assignUsers(String licenseCode, String[] users) throws Exception {
		this.assignUsers(this.getLicenseKey(licenseCode), users);
	}

	private LicenseKey getLicenseKey(String licenseCode) {
		Iterator<LicenseKey> iterator = _licenses.iterator();
		while (iterator.hasNext()) {
			LicenseKey l = (LicenseKey) iterator.next();
			if (l.buildKey().equals(licenseCode)) {
				return l;
			}
		}
		return null;
	}

	/**
	 * Replaces the key's whole user set: old assignments are cleared first, and since the map
	 * holds one key per user, a user assigned elsewhere moves to this key.
	 */
	public void assignUsers(LicenseKey key, String[] users) throws Exception {
		if (key.isNamed() && users.length > key.getMaxUsers()) {
			throw new LicenseException("Too many users for named license");
		}
		this.removeUsers(key);
		for (int n = 0; n < users.length; n++) {
			_assignUsers.put(users[n], key);
		}
		store();
	}

	private void removeUsers(LicenseKey key) {
		List<String> users = new ArrayList<String>();
		Iterator<String> iter = _assignUsers.keySet().iterator();
		while (iter.hasNext()) {
			String user = iter.next();
			LicenseKey assignedKey = _assignUsers.get(user);
			if (assignedKey == key) {
				users.add(user);
			}
		}
		iter = users.iterator();
		while (iter.hasNext()) {
			String user = iter.next();
			_assignUsers.remove(user);
		}
	}

	/**
	 * Matches by reference identity and returns users in map order, or an empty array when none
	 * are assigned.
	 */
	public String[] getAssignedUsers(LicenseKey key) {
		List<String> uList = new ArrayList<String>();
		Iterator<String> iter = _assignUsers.keySet().iterator();
		while (iter.hasNext()) {
			String user = iter.next();
			LicenseKey assignedKey = _assignUsers.get(user);
			if (assignedKey == key) {
				uList.add(user);
			}
		}
		return uList.toArray(new String[0]);
	}

	/**
	 * Same string comparison as getLicenseKey, reduced to a found/not-found answer.
	 */
	public boolean hasLicense(String key) {
		Iterator<LicenseKey> iterator = _licenses.iterator();
		while (iterator.hasNext()) {
			LicenseKey l = (LicenseKey) iterator.next();
			if (l.buildKey().equals(key)) {
				return true;
			}
		}
		return false;
	}

}
