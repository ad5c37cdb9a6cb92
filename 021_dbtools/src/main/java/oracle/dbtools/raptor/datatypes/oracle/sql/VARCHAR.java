package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.CallableStatement;
import java.sql.Types;

import oracle.dbtools.raptor.datatypes.BindContext;
import oracle.dbtools.raptor.datatypes.BindingStrategy;
import oracle.dbtools.raptor.datatypes.DataBinding;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.ValueType;
import oracle.dbtools.raptor.datatypes.strategies.callablestatement.CallableBindingVARCHAR;
import oracle.dbtools.raptor.datatypes.strategies.preparedstatement.PrepareBindingVARCHAR;

/**
 * Provides Oracle SQL ```VARCHAR``` type binding support.
 */
public class VARCHAR extends CharacterDatum {

  /**
   * Constructs a new VARCHAR instance.
   * 
   * @param dataTypeContext the data type context
   * @param typeMetadata    the type metadata
   */
  protected VARCHAR(DataTypeContext dataTypeContext, TypeMetadata typeMetadata) {
    super(dataTypeContext, typeMetadata);
  }

  /**
   * Returns an appropriate binding strategy for the bind context and bind.
   * 
   * @param <P>         The binding type
   * @param bindContext the bind context
   * @param bind        the binding
   * @return a callable binding for callable statements, otherwise a prepared binding
   */
  @Override
  public <P extends DataBinding> BindingStrategy getBind(BindContext bindContext, P bind) {
    // The check uses the effective statement class, so any CallableStatement subtype also takes
    // the callable path; every other statement class, not only PreparedStatement, falls through to
    // the prepared binding.
    if (CallableStatement.class.isAssignableFrom(bindContext.getEffectiveStatementClass())) {
      // A new strategy is built on every call, so nothing is shared between binds.
      return new CallableBindingVARCHAR<P>(bindContext, bind);
    } else {
      return new PrepareBindingVARCHAR<P>(bindContext, bind);
    }
  }

  /**
   * Returns the custom SQL data type based on the {@link ValueType}
   * 
   * @param valueType the value type
   * @return the custom SQL data type
   */
  @Override
  protected int customSqlDataType(ValueType valueType) {
    switch (valueType) {
      // Only DATUM values are pinned to Types.VARCHAR here; every other value type keeps whatever
      // the CharacterDatum mapping returns.
      case DATUM:
        return Types.VARCHAR;
      default:
        return super.customSqlDataType(valueType);
    }
  }
}
