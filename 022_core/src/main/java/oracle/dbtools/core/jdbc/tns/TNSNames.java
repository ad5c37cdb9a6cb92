/*
 * Keeps service aliases mapped to TNS entries in an unmodifiable, alphabetically sorted map with
 * upper-case keys. read feeds the stream to NLParamParser, turns each top-level value into a
 * TNSEntry and collects it in a Builder, whose build copies the entries into a new instance.
 * modify seeds a fresh Builder from the current entries, so existing instances never change.
 */
package oracle.dbtools.core.jdbc.tns;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import oracle.dbtools.core.io.InputOutputStreams;
import oracle.net.jdbc.nl.NLException;
import oracle.net.jdbc.nl.NLParamParser;
import oracle.net.jdbc.nl.NVPair;

public final class TNSNames {

	public static final class Builder {

		private final Map<String, TNSEntry> tnsEntries;

		private Builder() {
			this(null);
		}

		private Builder(Map<String, TNSEntry> tnsEntries) {
			this.tnsEntries = new LinkedHashMap<>();

			if (tnsEntries != null) {
				for (Map.Entry<String, TNSEntry> entry : tnsEntries.entrySet()) {
					String key = entry.getKey().toString();
					TNSEntry value = entry.getValue();

					set(key, value);
				}
			}
		}

		/**
		 * A null entry removes the alias instead of storing it; aliases are upper-cased, so "orcl"
		 * and "ORCL" share one slot and the last set wins.
		 */
		public Builder set(String serviceAlias, TNSEntry tnsEntry) {
			if (tnsEntry == null) {
				tnsEntries.remove(serviceAlias.toUpperCase());
			} else {
				tnsEntries.put(serviceAlias.toUpperCase(), tnsEntry);
			}

			return this;
		}

		public TNSNames build() {
			// An empty builder yields the shared EMPTY instance rather than a new object.
			return tnsEntries.isEmpty() ? EMPTY : new TNSNames(tnsEntries);
		}

	}

	private static final TNSNames EMPTY = new TNSNames(Collections.<String, TNSEntry>emptyMap());
	private static final InputOutputStreams STREAMS = InputOutputStreams.instance();

	public static final TNSNames empty() {
		return EMPTY;
	}

	static final Builder builder() {
		return new Builder();
	}

	static final Builder builder(InputStream content) throws IOException {
		Builder b = builder();

		try (Reader r = STREAMS.reader(content)) {
			NLParamParser parser = new NLParamParser(r);

			for (String serviceAlias : parser.getNLPAllNames()) {
				NVPair value = parser.getNLPListElement(serviceAlias);
				String connectionDescriptor = value.valueToString();
				TNSEntry tnsEntry = TNSEntry.builder(connectionDescriptor).build();

				b.set(serviceAlias, tnsEntry);
			}
		} catch (NLException e) {
			// Parser errors surface as IOException with the NLException as cause.
			throw new IOException(e);
		}

		return b;
	}

	public static final TNSNames read(InputStream content) throws IOException {
		return builder(content).build();
	}

	private final Map<String, TNSEntry> tnsEntries;

	private TNSNames(Map<String, TNSEntry> tnsEntries) {
		// The TreeMap copy sorts the keys and detaches this instance from the Builder's map.
		this.tnsEntries = Collections
				.unmodifiableMap(tnsEntries != null ? new TreeMap<>(tnsEntries) : new TreeMap<String, TNSEntry>());
	}

	public boolean isEmpty() {
		return tnsEntries.isEmpty();
	}

	public Set<String> nsNames() {
		return Collections.unmodifiableSet(tnsEntries.keySet());
	}

	public Collection<TNSEntry> tnsEntries() {
		return Collections.unmodifiableCollection(tnsEntries.values());
	}

	/**
	 * Upper-cases the alias and drops anything from the first '?' on, so "myDb?x=1" is looked up
	 * as "MYDB"; returns null when the alias is absent.
	 */
	public TNSEntry getTNSEntry(String serviceAlias) {
		String normalized = serviceAlias.toUpperCase();
		String normalizedNoParams = removeParams(normalized);
		return tnsEntries.get(normalizedNoParams);
	}

	public Builder modify() {
		return new Builder(tnsEntries);
	}

	private String removeParams(String serviceAlias) {
		if (serviceAlias.contains("?")) {
			String[] split = serviceAlias.split("\\?");
			return split[0];
		}
		return serviceAlias;
	}
}
