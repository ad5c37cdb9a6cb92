package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * A parser id made from a plain name, for options whose names are only known at run time (the
 * connector properties). Two ids with the same name, ignoring case, are equal.
 */
public final class TextId implements Id {

	private final String name;

	public TextId(String name) {
		this.name = name;
	}

	public String name() {
		return name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof TextId && ((TextId) obj).name.equalsIgnoreCase(name);
	}

	@Override
	public int hashCode() {
		// The root locale keeps the hash independent of the default locale; upper-casing matches
		// the case-insensitive equals.
		return name.toUpperCase(Locale.ROOT).hashCode();
	}
}
