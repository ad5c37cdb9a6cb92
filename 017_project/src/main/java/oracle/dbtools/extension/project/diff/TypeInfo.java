/*
 * Builds a summary of a parsed object type and its alter type statements for diffing. The
 * constructor evaluates the typeDiff.arbori rule program against the parse, and the handlers
 * record the type name, fields, methods, alter statements, and the fields and methods those alters
 * add or drop. Method filtering only sees entries already recorded in the alter maps, so what ends
 * up in methods depends on the order in which the handlers are called. The lookup helpers match
 * nodes by their source text or by method name.
 */
package oracle.dbtools.extension.project.diff;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import oracle.arbori.util.IO;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

public class TypeInfo {
    Parsed target;
    String name = null;
    List<ParseNode> methods = new LinkedList<>();
    List<ParseNode> fields = new LinkedList<>();
    /**
     * TreeMap keys use ParseNode's natural ordering; each value is the alter statement node for
     * the field key.
     */
    Map<ParseNode, ParseNode> fieldsInAlters = new TreeMap<>();
    Map<ParseNode, ParseNode> addedMethodsInAlters = new TreeMap<>();
    Map<ParseNode, ParseNode> droppedMethodsInAlters = new TreeMap<>();
    List<ParseNode> extraAlters = new LinkedList<>();

    public TypeInfo(final Parsed parsed) throws Exception {
        target = parsed;
        String prg = IO.readFile (TypeInfo.class, "typeDiff.arbori");
        Program program = new SqlProgram(prg);
        program.eval(target, new Object() {
            public void typeName (Parsed target, Map<String, ParseNode> tuple) {
                if (name == null) {
                    name = tuple.get("node").content (target.getSrc ());
                } else {
                    // Every match after the first adds a dot segment, so two matches a and b give
                    // the name a.b.
                    name += "." + tuple.get("node").content (target.getSrc ());
                }
            }
            public void fields (Parsed target, Map<String, ParseNode> tuple) {
                fields.add(tuple.get("field"));
            }
            public void fieldsInAlters (Parsed target, Map<String, ParseNode> tuple) {
                ParseNode alter = tuple.get("alter^^");
                // When the "alter^^" node is not itself an alter_type node, the node one level
                // higher is stored instead.
                if (!alter.contains("alter_type")) {
                    alter = alter.parent ();
                }
                fieldsInAlters.put (tuple.get ("field"), alter);
            }
            public void addedMethodsInAlters (Parsed target, Map<String, ParseNode> tuple) {
                ParseNode alter = tuple.get("alter");
                // Removes the statement from extraAlters only if it was already recorded there.
                extraAlters.remove(alter);
                addedMethodsInAlters.put (tuple.get ("method"), alter);
            }
            public void droppedMethodsInAlters (Parsed target, Map<String, ParseNode> tuple) {
                ParseNode alter = tuple.get("alter");
                extraAlters.remove(alter);
                ParseNode method = tuple.get ("method");
                // A drop is not recorded when an added method with the same name is already in
                // addedMethodsInAlters.
                if (findMethod (methodName (method), addedMethodsInAlters.keySet()) == null) {
                    droppedMethodsInAlters.put (method, alter);
                }
            }

            public void allMethods (Parsed target, Map<String, ParseNode> tuple) {
                ParseNode method = tuple.get ("method");
                // Methods whose names already appear among the added or dropped alter methods stay
                // out of methods.
                if (findMethod (methodName (method), addedMethodsInAlters.keySet()) == null &&
                        findMethod (methodName (method), droppedMethodsInAlters.keySet()) == null) {
                    methods.add(tuple.get ("method"));
                }
            }
            public void extraAlters (Parsed target, Map<String, ParseNode> tuple) {
                extraAlters.add (tuple.get ("node"));
            }
        });
    }
    
    ParseNode findInAlters (String field) {
        return findInAlters (field, fieldsInAlters);
    }
    
    /**
     * Returns the first key whose text LexerToken.equals matches content; the map values are not
     * used.
     */
    ParseNode findInAlters (String content, Map<ParseNode, ParseNode> where) {
        for (ParseNode n : where.keySet()) {
            if (LexerToken.equals (target.content(n), content)) {
                return n;
            }
        }
        return null;
    }
    
    ParseNode findInFields (String field) {
        for (ParseNode n : fields) {
            if (LexerToken.equals (target.content(n), field)) {
                return n;
            }
        }
        return null;
    }
    
    /**
     * Takes the text of the first decl_id node found among the descendants; returns null when
     * there is none.
     */
    String methodName (ParseNode node) {
        for (ParseNode desc : node.descendants ()) {
            if (desc.contains("decl_id")) {
                return desc.content(target.getSrc());
            }
        }
        return null;
    }
    
    ParseNode findMethod (String name, Collection<ParseNode> candidates) {
        for (ParseNode node : candidates) {
            // Names are compared without regard to case.
            if (methodName (node).equalsIgnoreCase(name)) {
                return node;
            }
        }
        return null;
    }
}
