// Stand-in for the maker's APEX extension command holder (oracle.dbtools.extension.apex.command.MutableCommand);
// it lives here, not in stubs/, because it wraps the shell's own parsed command type.
package oracle.dbtools.extension.apex.command;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * A parsed command whose option values can be set after parsing: values set here win over the
 * wrapped command's (which may be null, for a command built in code).
 */
public class MutableCommand implements ParsedCommand {

    /**
     * The wrapped command, possibly null; every method that delegates to it checks for null first
     * and then answers null, an empty collection or false.
     */
    private final ParsedCommand parsed;
    /**
     * Overrides keyed by option name without regard to case, so DIR and dir are one entry; a name
     * mapped to null still counts as set.
     */
    private final Map<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

    public MutableCommand(ParsedCommand parsed) {
        this.parsed = parsed;
    }

    public void setOptionValue(Id id, Object value) {
        // A later call with the same name replaces the earlier value; a null value is kept as an
        // explicit override.
        values.put(id.getName(), value);
    }

    @Override
    public String getCommand() {
        return parsed == null ? null : parsed.getCommand();
    }

    @Override
    public List<Token> getTokens() {
        return parsed == null ? Collections.emptyList() : parsed.getTokens();
    }

    @Override
    public Map<String, Object> getOptions() {
        // A new map on each call, filled with the parsed options first and the overrides second,
        // so an override replaces a parsed value under the same key and changes to the map leave
        // this command unchanged.
        Map<String, Object> all = new HashMap<>();
        if (parsed != null) {
            all.putAll(parsed.getOptions());
        }
        all.putAll(values);
        return all;
    }

    @Override
    public String getRawOptionValue(Id optId) {
        // containsKey rather than a null check, so a null override hides the parsed raw value and
        // yields null.
        if (values.containsKey(optId.getName())) {
            Object v = values.get(optId.getName());
            return v == null ? null : v.toString();
        }
        return parsed == null ? null : parsed.getRawOptionValue(optId);
    }

    @Override
    public Map<String, Object> getParameters() {
        return parsed == null ? Collections.emptyMap() : parsed.getParameters();
    }

    @Override
    public Option<Object> getSelectedOption() {
        return parsed == null ? null : parsed.getSelectedOption();
    }

    @Override
    public Type getType() {
        return parsed == null ? null : parsed.getType();
    }

    @Override
    public String getPath() {
        return parsed == null ? null : parsed.getPath();
    }

    @Override
    public <T> T getGrammarValue() {
        return parsed == null ? null : parsed.getGrammarValue();
    }

    @Override
    public boolean isFlagSet(Id id) {
        if (values.containsKey(id.getName())) {
            // Only Boolean.TRUE counts as set; an override of the string "true" reads as not set.
            return Boolean.TRUE.equals(values.get(id.getName()));
        }
        if (parsed == null) {
            return false;
        }
        try {
            // An IllegalArgumentException from the wrapped command is read as the flag not being
            // set.
            return parsed.isFlagSet(id);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public boolean hasFlag(Id id) {
        // True for any overridden name, even one whose value is FALSE or not a Boolean.
        return values.containsKey(id.getName()) || (parsed != null && parsed.hasFlag(id));
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getOptionValue(Id id) {
        if (values.containsKey(id.getName())) {
            // Unchecked cast: the caller's T must match the stored value's type, or a
            // ClassCastException surfaces where the caller uses the result.
            return (T) values.get(id.getName());
        }
        if (parsed == null) {
            return null;
        }
        try {
            return parsed.getOptionValue(id);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public Boolean clearOptionValue(Id id) {
        // remove returns the old value, so an override stored as null counts as not cleared here;
        // the result is true if either layer cleared the option.
        boolean had = values.remove(id.getName()) != null;
        if (parsed != null) {
            Boolean cleared = parsed.clearOptionValue(id);
            return had || Boolean.TRUE.equals(cleared);
        }
        return had;
    }

    @Override
    public <T> T getParameterValue(Id id) {
        // Parameters are never overridden, only options, so this always reads from the wrapped
        // command.
        return parsed == null ? null : parsed.getParameterValue(id);
    }
}
