package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;

public interface Property<T> extends NamedObject {

	@Override
	default String getName() {
		// Default name is toString() in upper case, so enum-style properties give their constant
		// name.
		return this.toString().toUpperCase();
	}

	default boolean isFlag() {
		return false;
	}
	
	/**
	 * NONE by default, which loadFromArgs takes to mean the property is never set from args.
	 */
	default SetType getSetType() {
		return SetType.NONE;
	}
	
	default List<Property<?>> getOptions() {
		return Collections.emptyList();
	}

	default List<SemanticCompleter> getCompleters() {
		return Collections.emptyList();
	}
	
	// All properties are basically a string, but the type may indicate more meaningful 
	// semantics as to what kind of string value is expected 
	T createValue(ScriptRunnerContext runnerContext, RawPropertyValues rawValues, Consumer<String> errorConsumer); 

	default boolean isRedacted() {
		return false;
	}

	/**
	 * Indicates the empty string parses as null.
	 */
	default boolean matchesNull() {
		return false;
	}

	/**
	 * Null by default, so a property with no value of its own starts out unset in a new context.
	 */
	default T getInitialValue() {
		return null;
	}

	default T getValue(PropertyValues properties) {
		return properties.getValueOf(this);
	}

	default String asString(PropertyValues properties) {
		Object value = getValue(properties);
		// An unset value shows as an empty string, never "null".
		return value != null ? value.toString() : "";
	}

}
