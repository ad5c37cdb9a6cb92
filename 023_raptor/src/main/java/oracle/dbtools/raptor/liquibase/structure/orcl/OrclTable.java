/*
 * Liquibase database object for a table whose name, schema and source are kept in the attribute
 * map, with an extra sxml text held in a plain field. Its containing objects come from parsing the
 * source for referenced types, and each one is wrapped as another OrclTable in the same schema.
 */
package oracle.dbtools.raptor.liquibase.structure.orcl;

import java.util.ArrayList;
import java.util.List;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

import lombok.Getter;

import oracle.dbtools.app.SqlRecognizer;

public class OrclTable extends AbstractDatabaseObject
{
  public OrclTable() {
  }

  /**
   * Goes through the setters so that schema and name land in the attribute map that equals,
   * hashCode and the getters read.
   */
  public OrclTable(Schema schema, String objectName) {
    setSchema(schema);
    setName(objectName);
  }

  /**
   * A null schema or source on either side skips that comparison, so the match then rests on a
   * case-insensitive name comparison; for example, two tables named EMP and emp with one source
   * missing are equal.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;

    if ((null == o) || (getClass() != o.getClass())) {
      return false;
    }

    OrclTable table = (OrclTable) o;

    if ((null != getSchema()) && (null != table.getSchema())) {
      boolean schemasEqual = getSchema().equals(table.getSchema());

      if (!schemasEqual) {
        return false;
      }
    }

    if ((null != getSource()) && (null != table.getSource())) {
      boolean sourceEqual = getSource().equals(table.getSource());

      if (!sourceEqual) {
        return false;
      }
    }

    return (null != getName()) ? getName().equalsIgnoreCase(table.getName()) : (null == table.getName());
  }

  /**
   * SqlRecognizer reads the source text, and every referenced type name it returns becomes an
   * OrclTable with this table's schema. A source that references no types gives an empty array.
   */
  public DatabaseObject[] getContainingObjects() {
    // Each type referenced by the source becomes a dependency in the same schema
    ArrayList<DatabaseObject> depList = new ArrayList<DatabaseObject>();

    SqlRecognizer recognizer = new SqlRecognizer(getSource());

    List<String> deps = recognizer.getReferencedTypes();

    for (String dep : deps) {
      depList.add(new OrclTable(getSchema(), dep));
    }

    return depList.toArray(new DatabaseObject[]{});
  }

  @Override
  public String getName() {
    return getAttribute("name", String.class);
  }

  @Override
  public OrclTable setName(String name) {
    this.setAttribute("name", name);
    return this;
  }

  @Override
  public Schema getSchema() {
    return getAttribute("schema", Schema.class);
  }

  public OrclTable setSchema(Schema schema) {
    this.setAttribute("schema", schema);
    return this;
  }

  public String getSource() {
    return getAttribute("source", String.class);
  }

  public OrclTable setSource(String source) {
    this.setAttribute("source", source);
    return this;
  }
  
  /**
   * sxml is a plain field rather than an attribute, so equals, hashCode and the attribute-based
   * getters ignore it.
   */
  @Getter String sxml;
  
  public OrclTable setSxml(String sxml){
    this.sxml = sxml;
    return this;
  }
  
  /**
   * Upper-casing the name keeps equal tables on one hash, because equals compares names ignoring
   * case.
   */
  @Override
  public int hashCode() {
    return (null != getName()) ? getName().toUpperCase().hashCode() : 0;
  }

  @Override
  public String toString() {
    return getName();
  }
}
