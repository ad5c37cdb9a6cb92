// Stand-in for the maker's driver RAW value type (bytes; text form is upper-case hex).
package oracle.sql;

public class RAW extends Datum {

    private final byte[] bytes;

    public RAW(byte[] bytes) {
        this.bytes = bytes == null ? new byte[0] : bytes.clone();
    }

    public byte[] getBytes() {
        return bytes.clone();
    }

    @Override
    public Object toJdbc() {
        return getBytes();
    }

    @Override
    public String stringValue() {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xf, 16)))
                    .append(Character.toUpperCase(Character.forDigit(b & 0xf, 16)));
        }
        return sb.toString();
    }
}
