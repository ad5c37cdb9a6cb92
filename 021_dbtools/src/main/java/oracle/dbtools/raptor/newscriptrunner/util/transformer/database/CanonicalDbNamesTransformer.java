/*
 * Turns a comma-separated list of database object names into a list of canonical names. Each name
 * is split at its first dot into an optional owner and an object. Each part goes through
 * DbObjNames.handleMixedCase on its own, and the two are joined again with a single dot. Entries
 * keep their input order.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.database;

import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

import oracle.arbori.util.DbObjNames;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.PrimitiveTransformers;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.TypedList;

public class CanonicalDbNamesTransformer extends TypedList<String> 
{
    public CanonicalDbNamesTransformer(final Transformer<String, String> elementTransformer)
    {
        super(elementTransformer);
    }

    public CanonicalDbNamesTransformer()
    {
        super(PrimitiveTransformers.get(String.class));
    }
    
    @Override
    public List<String> transform(final String rawValue,
                                       final TransformContext context,
                                       final Environment environment)
    {
        // Null input yields null, not an empty list.
        if (rawValue == null)
        {
            return null;
        }
        
        List<String> ret = new LinkedList<>();
        
        // StringTokenizer drops empty fields, so "a,,b" gives two names; a field of only spaces
        // still trims to an empty entry.
        StringTokenizer st = new StringTokenizer(rawValue, ",");
                
        while (st.hasMoreTokens())
        { 
            String object = st.nextToken().trim();
            
            int pos = object.indexOf('.');
            String owner = null;
            
            // Only a dot after at least one character splits, so ".t" is handled as one name;
            // "a.b.c" gives owner a and object b.c.
            if (0 < pos)
            {
                owner = object.substring(0, pos);
                object = object.substring(pos + 1);
                
                owner = DbObjNames.handleMixedCase(owner);
            }

            object = DbObjNames.handleMixedCase(object);
            
            if (owner != null)
            {
                object = owner + "." + object;                
            }
            
            ret.add(object);
        }
                                
        return ret;
    }

}
