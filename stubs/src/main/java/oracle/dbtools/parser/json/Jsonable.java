// Stand-in for the parser library's JSON serialisation interface.
package oracle.dbtools.parser.json;

/** An object that writes itself as JSON text. */
public interface Jsonable {
    String toJson();
}
