package oracle.dbtools.common.ddl;

import java.io.PrintWriter;
import java.io.Writer;

/**
 * The shared state of DDL generation: the writer generated DDL goes to (standard output unless
 * set) and the DDL format in use (null until set, when the generators use their defaults).
 */
public final class DDLGenerator {
    /**
     * A single instance shared by all generators; every accessor locks on it.
     */
    private static final DDLGenerator INSTANCE = new DDLGenerator();

    private Writer writer;
    private DDLFormat formating;

    private DDLGenerator() {
    }

    public static DDLGenerator getInstance() {
        return INSTANCE;
    }

    public synchronized Writer getWriter() {
        // Created lazily over standard output with autoflush. Setting a null writer makes the next
        // call create one again.
        if (writer == null) {
            writer = new PrintWriter(System.out, true);
        }
        return writer;
    }

    public synchronized void setWriter(Writer writer) {
        this.writer = writer;
    }

    public synchronized DDLFormat getFormating() {
        return formating;
    }

    public synchronized void setFormating(DDLFormat formating) {
        this.formating = formating;
    }
}
