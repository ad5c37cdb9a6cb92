-- Local variables and parameters of PL/SQL units, with every mention of them in the unit.
-- Member names (after a dot) are not mentions.
"var entry in scope": [scope) plsql_unit & [decl) decl_id & scope < decl
      & [entry) identifier & scope < entry & ?entry = ?decl
      & ! ([dot) '.' & dot+1 = entry)
;
