package oracle.dbtools.raptor.newscriptrunner.util.parser;

import java.util.List;
import java.util.Map;

import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;

/**
 * Parsed command.
 */
public interface ParsedCommand {

    /** Returns the command string. */
    public String getCommand();

    
    /** Returns all tokens into which reader was divided. */
    public List<Token> getTokens();
    
    /** All default options */
    public Map<String,Object> getOptions();
    
    /** returns the raw value of the option
     * @param optId - option id
     */
    public String getRawOptionValue(Id optId);
    
    /** All default parameters */
    public Map<String,Object> getParameters();

    /** Returns the parsed option (just its ID, without the associated value). */
    public Option<Object> getSelectedOption();

    /** Returns the parsed type. */
    public Type getType();

    /**
     * Returns the path associated with the parsed command.
     */
    public String getPath();
    
    /** Returns object created by grammar during parsing of the command. */
    public <T> T getGrammarValue();

    public boolean isFlagSet(Id id);

    public boolean hasFlag(Id id);

    public <T> T getOptionValue(Id id);

    public Boolean clearOptionValue(Id id);

    public <T> T getParameterValue(Id id);

    /**
     * Renders flags, then options, then parameters, each under its own header. A null type yields
     * an empty string, while a type with no options still gets all three headers.
     */
    default String getFormattedValues(){
    	StringBuilder sb=new StringBuilder();
    	Type type=getType();
    	String HEADER="FLAGS:\n";
    	if (type==null){
    		return "";
    	}
    	List<Option<?>> ops = type.getOptions();
    	sb.append(HEADER);
    	if (ops!=null){
	    	for (Option<?> o: ops) {
	    		// Null entries are skipped, and non-flag options are left for the OPTIONS section.
	    		if (o==null || !o.isFlag())continue;
				Object x = getOptionValue(o.getId());
				sb.append(o.getName()+" : "+x+"\n");
	    	}
    	}
    	HEADER="\nOPTIONS:\n";
    	sb.append(HEADER);
	    if (ops!=null){
	    	for (Option<?> o: ops) {
	    		if (o==null || o.isFlag())continue;
				Object x = getOptionValue(o.getId());
				sb.append(o.getName()+" : "+x+"\n");
	    	}
    	}
	    // Parameters are listed even when the options list is null, since the header and loop do
	    // not depend on it.
	    List<Parameter<?>> ps = type.getParameters();
	    	HEADER="\nPARAMETERS:\n";
	    	sb.append(HEADER);
		    if (ps!=null){
		    	for (Parameter<?> p: ps) {
		    		if (p==null )continue;
					Object x = getParameterValue(p.getId());
					sb.append(p.getName()+" : "+x+"\n");
		    	}
	    	}
	    return sb.toString();
    }
}
