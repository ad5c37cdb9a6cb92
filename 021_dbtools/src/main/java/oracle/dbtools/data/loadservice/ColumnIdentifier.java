package oracle.dbtools.data.loadservice;

/**
 * Value type encapsulating {@link ColumnMetadata#name()} semantics for matching
 * source field names to database column names.
 * <p>
 * Callers provide the exact source or database string. Column names must be
 * double-quoted only when the quotes are intentional. Unquoted names are
 * uppercased as effective database names and compared case-insensitively.
 * Quoted names preserve case and represent Oracle delimited identifiers; for
 * example, {@code "\"Name\""} denotes a column literally named {@code Name}.
 * <p>
 * This type does not validate reserved words, illegal identifier characters,
 * length limits, or other Oracle naming rules.
 */
final class ColumnIdentifier
{
    private static final String DOUBLE_QUOTE = "\"";

    private final String name;

    private ColumnIdentifier(String name)
    {
        this.name = name;
    }

    static ColumnIdentifier of(String name)
    {
        return new ColumnIdentifier(name);
    }

    boolean isQuoted()
    {
        // A lone quote has length 1 and is not treated as quoted.
        return name != null
            && name.length() >= 2
            && name.startsWith(DOUBLE_QUOTE)
            && name.endsWith(DOUBLE_QUOTE);
    }

    String unquotedName()
    {
        if (isQuoted())
        {
            return name.substring(1, name.length() - 1);
        }

        return name;
    }

    String effectiveDatabaseName()
    {
        if (name == null)
        {
            return null;
        }

        if (isQuoted())
        {
            return unquotedName();
        }

        // Uppercasing uses the default locale.
        return name.toUpperCase();
    }

    boolean matches(String otherName)
    {
        return matches(of(otherName));
    }

    private boolean matches(ColumnIdentifier other)
    {
        String unquotedName = unquotedName();
        String otherUnquotedName = other.unquotedName();
        if (unquotedName == null || otherUnquotedName == null)
        {
            // Two nulls match each other; a null never matches a non-null.
            return unquotedName == otherUnquotedName;
        }

        // If either side is quoted, case must match exactly, so "\"Name\"" matches Name but not
        // NAME.
        if (isQuoted() || other.isQuoted())
        {
            return unquotedName.equals(otherUnquotedName);
        }

        return unquotedName.equalsIgnoreCase(otherUnquotedName);
    }
}
