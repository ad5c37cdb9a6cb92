// Stand-in for the maker's data type library: how a marshalled value body is encoded.
package oracle.dbtools.raptor.datatypes;

public enum EncodeAs {
    TEXT, JSON
}
