package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.Objects;

/**
 * A single {@code SHOW} row rendered as {@code setting value}.
 */
public final class SettingsShowRow {
    private final String setting;
    private final String value;

    /**
     * The name must be non-blank. A null value is rejected here, although of() turns a null into
     * the string "null" first.
     */
    private SettingsShowRow(String setting, String value) {
        if (setting == null || setting.isBlank()) {
            throw new IllegalArgumentException("setting can not be null or blank");
        }
        this.setting = setting;
        this.value = Objects.requireNonNull(value, "value");
    }

    /**
     * Create one displayable row.
     *
     * <p>{@code value} is converted with {@link String#valueOf(Object)} to keep display formatting
     * caller-owned and avoid locale-specific numeric formatting.</p>
     */
    public static SettingsShowRow of(String setting, Object value) {
        // Objects.toString maps null to "null", so this factory never fails because of a null
        // value.
        return new SettingsShowRow(setting, Objects.toString(value));
    }

    public String setting() {
        return setting;
    }

    public String value() {
        return value;
    }
}
