package oracle.dbtools.raptor.newscriptrunner;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** ddl on the database stand-in: DDL computed by its DBMS_METADATA.GET_DDL under the session's transform parameters. */
class DdlMetadataTest {

    @TempDir
    static Path dir;

    @Test
    void ddlOfTablesViewIndexAndSequence() throws Exception {
        System.setProperty("dbtools.home", dir.resolve("home").toString());
        System.setProperty("dbtools.db.dir", dir.resolve("db").toString());
        String lines = "create table dept (deptno number(2) primary key, dname varchar2(14) not null);\n"
                + "create table emp (empno number(4) primary key, sal number(7,2) check (sal > 0),"
                + " deptno number(2) constraint emp_dept_fk references dept(deptno));\n"
                + "create view emp_v as select empno from emp;\ncreate index emp_ix on emp (sal desc);\n"
                + "create sequence emp_seq start with 100;\n"
                + "ddl emp\nddl emp_v\nddl emp_ix\nddl emp_seq\nddl nosuch\n"
                + "select set(@DBMS_METADATA_SQLTERMINATOR, true) a, set(@DBMS_METADATA_EMIT_SCHEMA, false) b,"
                + " set(@DBMS_METADATA_REF_CONSTRAINTS, false) c from dual;\nddl emp\n";
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        Main.run(new ByteArrayInputStream(lines.getBytes(StandardCharsets.UTF_8)), buf, "scott/tiger@//localhost:1521/ddl");
        String out = buf.toString(StandardCharsets.UTF_8);
        assertTrue(out.contains("CREATE TABLE \"SCOTT\".\"EMP\" \n   (\t\"EMPNO\" NUMBER(4,0) NOT NULL, \n\t\"SAL\" NUMBER(7,2)"), out);
        assertTrue(out.contains(" FOREIGN KEY (\"DEPTNO\")\n\t  REFERENCES \"SCOTT\".\"DEPT\" (\"DEPTNO\")"), out);
        assertTrue(out.contains("CREATE OR REPLACE FORCE VIEW \"SCOTT\".\"EMP_V\" (\"EMPNO\") AS"), out);
        assertTrue(out.contains("CREATE INDEX \"SCOTT\".\"EMP_IX\" ON \"SCOTT\".\"EMP\" (\"SAL\" DESC)"), out);
        assertTrue(out.contains("CREATE SEQUENCE \"SCOTT\".\"EMP_SEQ\" MINVALUE 1 MAXVALUE 9223372036854775807 INCREMENT BY 1 START WITH 100"), out);
        assertTrue(out.contains("Object SCOTT.NOSUCH not found."), out);
        // no schema, a terminator and no foreign key under the session's transform parameters
        assertTrue(out.contains("CREATE TABLE \"EMP\" "), out);
        assertTrue(out.matches("(?s).*PRIMARY KEY \\(\"EMPNO\"\\)\n   \\);.*"), out);
        assertFalse(out.contains("DECFLOAT") || out.contains("CHARACTER VARYING"), out);
    }
}
