package oracle.dbtools.extension.project.diff;

import java.util.LinkedList;
import java.util.List;

import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.plsql.ParsedSql;

/**
 * Builds ALTER TYPE statements that turn the first type's source into the second's.
 */
public class TypeDiff extends ObjectDiff {
    TypeInfo ty1 = null;
    TypeInfo ty2 = null;
    public TypeDiff(ParsedSql parsed1, ParsedSql parsed2) throws Exception {
        super(parsed1, parsed2);
        ty1 = new TypeInfo(parsed1);
        ty2 = new TypeInfo(parsed2);
    }

    @Override
    public String alters () {
        String ret = "";
        String alterPrefix = "alter type " + ty1.name + "\n";
        List<ParseNode> modified = new LinkedList<>(); // fields and methods
        List<ParseNode> added = new LinkedList<>(); // fields
        fields:
        for (ParseNode node2 : ty2.fields) {
            for (ParseNode node1 : ty1.fields) {
                // A field counts as modified when its first token (the attribute name) matches but
                // the full text does not, and as added when no old field shares that name.
                if (lexMatches(node1, parsed1, node2, parsed2)) {
                    continue fields;
                }
                List<LexerToken> src1 = parsed1.getSrc().subList(node1.from, node1.to);
                List<LexerToken> src2 = parsed2.getSrc().subList(node2.from, node2.to);
                if (!src1.get(0).content.equals(src2.get(0).content)) {
                    // Different field
                    continue;
                }
                // Field modified
                modified.add(node2);
                continue fields;
            }
            // No parallel to this field in old source
            added.add(node2);
        }
// Produces:
//alter type myAddrObj_type
//  add attribute (o number, p number) cascade;
//
//alter type myAddrObj_type
//  modify attribute (o varchar2(30)) cascade;
        String content = "";
        int i = 0;
        for (ParseNode n : added) {
            // If adding that attribute is listed in a later alter, don't do anything now
            if (ty1.findInAlters (ty2.target.content(n)) != null) {
                continue;
            }
            if (i++ != 0) {
                content += ",";
            }
            content += ty2.target.content(n);
        }
        if (0 < content.length()) {
            ret += alterPrefix +
                   "add ATTRIBUTE (" + content + ") cascade;\n";
        }
        content = "";
        i = 0;
        for (ParseNode n : modified) {
            // If modifying that attribute is listed in a later alter, don't do anything now
            if (ty1.findInAlters (ty2.target.content(n)) != null) {
                continue;
            }
            if (i++ != 0) {
                content += ",";
            }
            content += ty2.target.content(n);
        }
        if (0 < content.length()) {
            ret += alterPrefix + 
                    "modify ATTRIBUTE (" + content + ") cascade;\n";
        }
        content = "";
        i = 0;
        
        // Look at methods
        List<ParseNode> methods = newClauses (ty1.methods, ty2.methods);
        for (ParseNode n : methods) {
            String ty2content = ty2.target.content(n);
            // If this modification or addition is listed in a later alter, don't do anything now
            if (ty1.findInAlters (ty2content, ty1.addedMethodsInAlters) != null) {
                continue;
            }
            
            if (i++ != 0) {
                content += ",";
            }
            // Each changed or new method is added back; any old method with the same name is first
            // dropped in a separate statement emitted before this combined add.
            content +=
                 "add " + ty2content;
            ParseNode dNode = null;
            for (ParseNode n1 : ty1.methods) {
                if (ty1.methodName(n1).equals(ty2.methodName(n))) {
                    dNode = n1;
                    break;
                }
            }
            if (dNode != null) {
                String drop = ty1.target.content(dNode);
                ParseNode callSpecs = null;
                // A method with a call specification is dropped by its signature only, e.g.
                // MEMBER PROCEDURE findOwner RETURN MDSYS.RDF_TERM IS  LANGUAGE JAVA NAME 'oracle.spatial.rdf.server.management.SemanticObject.findOwner() return java.lang.String';
                for (ParseNode n1 : dNode.descendants()) {
                    // Keeps the last matching descendant, so the drop text runs up to the token
                    // just before the call specification.
                    if (n1.contains("call_specification")) {
                        callSpecs = n1;
                    }
                }
                if (callSpecs != null) {
                    drop = ty1.target.getInput().substring(
                            ty1.target.getSrc().get(dNode.from).begin, 
                            ty1.target.getSrc().get(callSpecs.from-1).begin);
                }
                ret += alterPrefix + "drop " + drop + " cascade;\n";
            }
        }
        if (0 < content.length()) {
            ret += alterPrefix +
                    content + " cascade;\n";
        }
        List<ParseNode> clauses = newClauses (ty1.extraAlters, ty2.extraAlters);
        l7:
        for (ParseNode n : clauses) {
            for (ParseNode field : ty2.fieldsInAlters.keySet()) {
                ParseNode alter = ty2.fieldsInAlters.get(field);
                if (alter.equals(n)) {
                    // Skips an alter that adds a field the first type already declares, which
                    // would otherwise fail.
                    if (ty1.findInFields(ty2.target.content(field)) != null) {
                        continue l7; // Field already existing, no need to add it
                    }
                }
            }
            String s = ty2.target.content(n);
            s = prefixObjectName (s, n);
            ret += s + ";\n";
        }
        return ret;
    }
    
    /**
     * Inserts the schema of the first type's name before the type name in an ALTER TYPE clause,
     * e.g. "alter type t" becomes "alter type s.t" when the name is "s.t".
     */
    protected String prefixObjectName (String ddl, ParseNode node) {
        if (!node.contains("alt_ty_stmts")) {
            return ddl;
        }
        int pos = ty1.name.indexOf(".");
        if (pos < 0) {
            return ddl;
        }
        String owner = ty1.name.substring(0, pos);
        String name = ty1.name.substring(pos+1);
        // Searches only after the "alter type" prefix; the text is left as is when the name is not found.
        int insertPos = ddl.indexOf(name, "alter type".length());
        if (insertPos < 0) {
            return ddl;
        }
        ddl = ddl.substring(0, insertPos) + owner + "." + ddl.substring(insertPos);
        return ddl;
    }
}
