// Stand-in for the maker's data type library: one argument or attribute of a stored type
// (name, nesting level and its type attributes).
package oracle.dbtools.raptor.datatypes.metadata;

import java.util.Map;

import oracle.dbtools.raptor.datatypes.NamedValue;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

public class ArgMetadata extends NamedValue<Map<TypeMetadata.Attribute, Object>> {

    public static final class Identifier {
        private final int level;
        private final int position;

        public Identifier(int level, int position) {
            this.level = level;
            this.position = position;
        }

        public int getLevel() {
            return level;
        }

        public int getPosition() {
            return position;
        }
    }

    private final Identifier identifier;

    public ArgMetadata(Identifier identifier, String name, Map<TypeMetadata.Attribute, Object> attributes) {
        super(name, attributes);
        this.identifier = identifier;
    }

    public Identifier getIdentifier() {
        return identifier;
    }
}
