package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Map;

/**
 * Definition of a command: its name, synonyms, the grammar after the name, its attributes and
 * nested types.
 */
public interface Type extends NamedItem, AttributeContainer {

    /** Returns type id. */
    public Id getId();

    /** Returns synonyms. */
    public Synonyms getSynonyms();
    
    /** Returns true if this is base type. */
    public boolean isBase();

    /** Returns grammar rule that manages tokens immediately after name. */
    public Grammar<?> getGrammar();

    /** Returns nested types. */
    public List<Type> getNestedTypes();

	/** Metadata of mutex elements */
	public Map<String, ContainerObjectsBuilder.MutexGroupMetadata> getMutexGroupsMetadata();

}
