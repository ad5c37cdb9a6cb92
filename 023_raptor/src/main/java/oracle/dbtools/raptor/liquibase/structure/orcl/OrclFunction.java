/*
 * Liquibase database object for a stored function that keeps its name, schema and source text in
 * the inherited attribute map under the keys name, schema and functionDefinition. Each setter
 * returns this, so calls can be chained.
 */
package oracle.dbtools.raptor.liquibase.structure.orcl;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class OrclFunction extends AbstractDatabaseObject
{

	  /**
	   * Returns null, so the function reports no containing objects.
	   */
	  public DatabaseObject[] getContainingObjects()
	  {
	    return null;
	  }
	  public OrclFunction() {
	  }

	  @Override
	  public String getName() {
	    return getAttribute("name", String.class);
	  }

	  @Override
	  public OrclFunction setName(String name) {
	    this.setAttribute("name", name);
	    return this;
	  }

	  public String getSource() {
	    return getAttribute("functionDefinition", String.class);
	  }

	  public OrclFunction setSource(String functionDefinition) {
	    this.setAttribute("functionDefinition", functionDefinition);
	    return this;
	  }

	  /**
	   * Schema and source only count when both sides have them: a null on either side skips that
	   * check. A function with no source therefore equals one that has source if their names
	   * match, ignoring case.
	   */
	  @Override
	  public boolean equals(Object o) {
	    if (this == o)
	      return true;

	    if ((null == o) || (getClass() != o.getClass())) {
	      return false;
	    }

	    OrclFunction function = (OrclFunction) o;

	    if ((null != getSchema()) && (null != function.getSchema())) {
	      boolean schemasEqual = getSchema().equals(function.getSchema());

	      if (!schemasEqual) {
	        return false;
	      }
	    }

	    if ((null != getSource()) && (null != function.getSource())) {
	      boolean sourceEqual = getSource().equals(function.getSource());

	      if (!sourceEqual) {
	        return false;
	      }
	    }

	    return (null != getName()) ? getName().equalsIgnoreCase(function.getName()) : (null == function.getName());
	  }

	  /**
	   * Upper-casing the name gives the same hash to names that equals treats as equal, for
	   * example "f1" and "F1"; schema and source are left out because equals may skip them.
	   */
	  @Override
	  public int hashCode() {
	    return (null != getName()) ? getName().toUpperCase().hashCode() : 0;
	  }

	  @Override
	  public String toString() {
	    return getName();
	  }
	  @Override
	  public Schema getSchema() {
	    return getAttribute("schema", Schema.class);
	  }

	  public OrclFunction setSchema(Schema schema) {
	    this.setAttribute("schema", schema);
	    return this;
	  }
	  
}
