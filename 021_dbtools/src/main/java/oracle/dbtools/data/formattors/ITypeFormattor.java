package oracle.dbtools.data.formattors;

import java.sql.Connection;
import java.util.Locale;

import oracle.dbtools.data.model.Column;

/**
 * Handles one family of column types for a load: the column's DDL, a value as a SQL literal,
 * and a value as the Java object to bind.
 */
public interface ITypeFormattor {

    /** Locale used to read numbers and dates of the data. */
    void setLocale(Locale locale);

    /** The connection the data goes to (for its NLS settings). */
    void setConnection(Connection connection);

    /** The column as it appears in CREATE TABLE, e.g. {@code "NAME" VARCHAR2(20) NOT NULL}. */
    String formatColumn(Column col);

    /** The value as a SQL literal, or NULL. */
    String formatData(Object data, Column c);

    /** The value to bind for the column: a String, or an object of {@link #getSqlType(String)}. */
    Object formatDataForJava(Object data, Column c) throws Exception;

    /** The java.sql.Types code to bind values of the type with. */
    int getSqlType(String type);
}
