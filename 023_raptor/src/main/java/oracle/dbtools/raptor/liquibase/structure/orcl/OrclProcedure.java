/*
 * Liquibase database object for a stored procedure that keeps its name, schema and source text in
 * the inherited attribute map under the keys name, schema and procedureDefinition. Each setter
 * returns this, so calls can be chained.
 */
package oracle.dbtools.raptor.liquibase.structure.orcl;

import liquibase.structure.AbstractDatabaseObject;
import liquibase.structure.DatabaseObject;
import liquibase.structure.core.Schema;

public class OrclProcedure extends AbstractDatabaseObject
{
	  /**
	   * Returns null, so the procedure reports no containing objects.
	   */
	  public DatabaseObject[] getContainingObjects()
	  {
	    return null;
	  }
	  public OrclProcedure() {
	  }

	  @Override
	  public String getName() {
	    return getAttribute("name", String.class);
	  }

	  @Override
	  public OrclProcedure setName(String name) {
	    this.setAttribute("name", name);
	    return this;
	  }

	  public String getSource() {
	    return getAttribute("procedureDefinition", String.class);
	  }

	  public OrclProcedure setSource(String procedureDefinition) {
	    this.setAttribute("procedureDefinition", procedureDefinition);
	    return this;
	  }

	  /**
	   * Schema and source are compared only when both objects have them, since a null on either
	   * side skips that check. The final result then rests on the names, compared ignoring case,
	   * and two null names are equal.
	   */
	  @Override
	  public boolean equals(Object o) {
	    if (this == o)
	      return true;

	    if ((null == o) || (getClass() != o.getClass())) {
	      return false;
	    }

	    OrclProcedure procedure = (OrclProcedure) o;

	    if ((null != getSchema()) && (null != procedure.getSchema())) {
	      boolean schemasEqual = getSchema().equals(procedure.getSchema());

	      if (!schemasEqual) {
	        return false;
	      }
	    }

	    if ((null != getSource()) && (null != procedure.getSource())) {
	      boolean sourceEqual = getSource().equals(procedure.getSource());

	      if (!sourceEqual) {
	        return false;
	      }
	    }

	    return (null != getName()) ? getName().equalsIgnoreCase(procedure.getName()) : (null == procedure.getName());
	  }

	  /**
	   * Upper-casing the name keeps the hash in step with the case-insensitive name match in
	   * equals; schema and source are left out because equals may skip them.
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

	  public OrclProcedure setSchema(Schema schema) {
	    this.setAttribute("schema", schema);
	    return this;
	  }
	  
}
