// Stand-in for the maker's driver LOB open modes.
package oracle.jdbc;

public enum LargeObjectAccessMode {
    MODE_READONLY, MODE_READWRITE
}
