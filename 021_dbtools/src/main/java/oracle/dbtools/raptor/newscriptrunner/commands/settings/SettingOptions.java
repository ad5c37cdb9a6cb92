package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.Objects;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * A parser id made from a name at run time, for the SET and SHOW command definitions whose
 * parts come from the registered settings. Two ids with the same name are equal.
 */
public final class SettingOptions implements Id {
    private final String name;

    private SettingOptions(String name) {
        // A null name is refused here, so equals and hashCode never meet null.
        this.name = Objects.requireNonNull(name, "name");
    }

    public static SettingOptions of(String name) {
        return new SettingOptions(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on the name alone, matching hashCode, so ids built separately from one
        // name find the same entry.
        return obj instanceof SettingOptions && name.equals(((SettingOptions) obj).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
