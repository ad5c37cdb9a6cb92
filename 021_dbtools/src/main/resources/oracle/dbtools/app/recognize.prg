-- Fragments of SQL text that SqlRecognizer hands out; quoted names are outputs, the other rules
-- call back the SqlRecognizer methods of the same name.

innerTerm: [columnSelect) select_term & [s) subquery & s < columnSelect;
"columnSelect": [columnSelect) select_term & ! innerTerm;

"tableFrom": [tableFrom) table_name & [f) from_clause & f < tableFrom;

"predicateWhere": [predicateWhere) condition & [w) where_clause & predicateWhere^ = w;

"orderBy": [orderBy) order_by_item;

"groupBy": [groupBy) group_by_item;

"withClause": [withClause) with_clause;

"assignedBind": [assignedBind) identifier & [colon) ':' & assignedBind = colon+1
      & [into) 'INTO' & into << colon & [ret) 'RETURNING' & ret << into;

"return": [return) return_stmt;

"user": [user) user;

"role": [role) role;

-- the table name itself, without schema or database link
allTables: [tableFrom) identifier & [n) table_name & (n = tableFrom | tableFrom^ = n)
      & ! ([d) '.' & d = tableFrom+1)
      & ! ([at) '@' & at = tableFrom-1)
->;

objects: [object_name) object_name & object_type = object_name-1
->;

owners: [n) table_name & [owner) identifier & n < owner & [dot) '.' & dot = owner+1
->;

schemasInArguments: [value) string_literal & [p) paren & value^ = p & [f) function_call & p^ = f
->;

references: [type) function_name | [type) table_name | [type) datatype
->;

local_names: [object) decl_id
->;

global_names: [object) function_name | [object) table_name
->;

execute_immediate: [node) string_literal & [d) dynamic_sql & (d < node | d = node)
->;

database_names: [at) '@' & [name) identifier & name = at+1
->;
