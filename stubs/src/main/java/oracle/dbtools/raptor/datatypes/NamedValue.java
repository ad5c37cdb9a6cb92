// Stand-in for the maker's data type library: a value with a name.
package oracle.dbtools.raptor.datatypes;

public class NamedValue<T> {

    private final String name;
    private T value;

    public NamedValue(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public T getValue() {
        return value;
    }

    public void setValue(T value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return name + "=" + value;
    }
}
