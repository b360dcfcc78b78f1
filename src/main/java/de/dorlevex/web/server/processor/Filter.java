/*
 * Holds a filter as a map from each dimension name to a list of selected values, read from and
 * written back to a URL query string. Values are added, replaced or removed per name. setKey and
 * setKeys turn KeyInfo objects into dimension and id entries, and getCopy or the copying
 * constructor give a filter whose lists are separate from the source.
 */
package de.dorlevex.web.server.processor;

import de.dorlevex.util.StringHelper;
import de.dorlevex.ws.data.KeyInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Filter {
	/**
	 * A HashMap is used, so the order of names is not kept, but the order of values within one
	 * name is.
	 */
	private Map<String, List<String>> keys = new HashMap<String, List<String>>();
	
	private Filter() {
	}
	
	public Filter(String queryString) {
		if (queryString != null) {
			String[] parts = StringHelper.splitString(queryString, "&");
			for (String part : parts) {
				String[] nv = StringHelper.splitString(part, "=");
				// Pieces that do not split into exactly a name and a value are skipped. A repeated
				// name collects all its values, so a=1&a=2 gives a -> [1, 2].
				if (nv != null && nv.length == 2) {
					try {
						String n = URLDecoder.decode(nv[0], "UTF-8");
						String v = URLDecoder.decode(nv[1], "UTF-8");
						
						addValue(n, v);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	public Filter(Filter other, KeyInfo key) {
		if (other != null) {
			for (String dimension : other.keys.keySet()) {
				List<String> s = other.keys.get(dimension);
				this.keys.put(dimension, new ArrayList<String>(s));
			}
		}
		setKey(key);
	}

	public void setKey(KeyInfo key) {
		if (key == null) {
			return;
		}
		List<String> keys = createKeyArray(key.dimension);
		keys.clear();
		keys.add(key.id);
	}

	public Filter getCopy() {
		Filter copy = new Filter();
		for (String dimension : this.keys.keySet()) {
			List<String> s = this.keys.get(dimension);
			copy.keys.put(dimension, new ArrayList<String>(s));
		}
		return copy;
	}

	public void setValue(String name, String value) {
		if (value == null) {
			return;
		}
		List<String> keys = createKeyArray(name);
		keys.clear();
		keys.add(value);
	}

	public void remove(String name) {
		keys.remove(name);
	}
	
	public boolean contains(String name) {
		return keys.containsKey(name);
	}

	public void addValue(String name, String value) {
		if (name == null || value == null) {
			return;
		}
		List<String> s = createKeyArray(name);
		s.add(value);
	}

	/**
	 * The first KeyInfo for a dimension in this array replaces that dimension's existing values,
	 * and later ones append. For example, keys {d:1} and {d:2} over an existing d -> [0] give d ->
	 * [1, 2]. Null entries are skipped.
	 */
	public void setKeys(KeyInfo[] keyInfos) {
		if (keyInfos == null) return;
		Set<String> newDimensions = new HashSet<String>();
		for (KeyInfo k : keyInfos) {
			if (k == null) continue;
			
			List<String> ids;
			
			if (!newDimensions.contains(k.dimension)) {
				ids = new ArrayList<String>();
				keys.put(k.dimension, ids);
				newDimensions.add(k.dimension);
			} else {
				ids = keys.get(k.dimension);
			}
			ids.add(k.id);
		}
	}
	
	public Set<String> getNames() {
		return keys.keySet();
	}

	/**
	 * An absent name gets a fresh empty list, so adding to it does not change the filter. An
	 * existing list is returned as stored.
	 */
	public List<String> getKeys(String dimension) {
		List<String> s = keys.get(dimension);
		if (s == null) {
			return new ArrayList<String>();
		}
		return s;
	}
	
	private List<String> createKeyArray(String dimension) {
		List<String> s = keys.get(dimension);
		if (s == null) {
			s = new ArrayList<String>();
			keys.put(dimension, s);
		}
		return s;
	}
	
	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		for (String dimension : this.keys.keySet()) {
			List<String> s = this.keys.get(dimension);
			for (String key : s) {
				if (key != null) {
					if (b.length() > 0) b.append("&");
					try {
						// Values are URL-encoded, but the dimension name is written as is. Null
						// values are left out.
						b.append(dimension + "=" + URLEncoder.encode(key, "UTF-8"));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return b.toString();
	}

	/**
	 * Each name from the other filter replaces this filter's list and shares the same list object,
	 * unlike getCopy.
	 */
	public void addValues(Filter filter) {
		for (String name : filter.getNames()) {
			keys.put(name, filter.getKeys(name));
		}
	}

	public void setValues(String name, List<String> values) {
		keys.put(name, values);
	}
}
