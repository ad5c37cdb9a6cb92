/*
 * Writes options, given as pairs, maps or collections of them, as XML elements wrapped in an
 * options element, and reads such a file back. Reading lexes and parses the text, then evaluates
 * the Arbori program persist2xml.prg with this instance as the callback. The values method turns
 * each attribute/value text into a Boolean, Integer, Format enum constant or String and stores it
 * in parameters, which read returns.
 */
package oracle.dbtools.app;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.util.Pair;
import oracle.dbtools.util.Service;

/** 
 * Save/restore of options from XML file.
 */
public class Persist2XML extends XML2Table {
	
	/**
	 * Round-trip demo: it writes a String, an Integer, a Boolean, an enum and two path strings to
	 * /temp/persist.xml, then prints the map read back.
	 */
	public static void main(String[] args) throws Exception {
		HashMap tmp = new HashMap<>();
		tmp.put("A", "a");
		tmp.put("B", 11);
		tmp.put("C", true);
		tmp.put("D", Format.Case.InitCap);
		tmp.put("E", "C:\\temp\\format.prg");
		tmp.put("F", "/temp/format.prg");
		URL file = Paths.get("/temp", "persist.xml").toUri().toURL();
		write(file, tmp);
		System.out.println(read(file));
	}
		
	public Persist2XML() throws IOException {
		// The program text is loaded as a resource relative to XML2Table, so an IOException
		// surfaces here if it is missing.
		super(Service.readFile(XML2Table.class, currentDir + "persist2xml.prg"));
	}

	/** Save 
	 * 
	 * @param url target file
	 * @param what options (pairs, maps or collections of them)
	 * @throws IOException
	 */
	public static void write(URL url, Object what) throws IOException {
		// The URL is turned into a file path through URI, so it must name a file the default file
		// system can open.
		FileOutputStream fos = new FileOutputStream(Paths.get(URI.create(url.toString())).toFile());
		String xml = "<options>" + dumpXML(what) + "</options>"; 
		fos.write(xml.getBytes());
		fos.close();
	}
	
	public static String dumpXML(Object what) {
		if (what instanceof Pair) {
	        Pair pair = (Pair)what;
	        return "<" + pair.first().toString() + ">" + pair.second().toString() + "</" + pair.first().toString() + ">" + '\n';
		} else if (what instanceof Map) {
	        Map map = (Map)what;
	        StringBuilder ret = new StringBuilder();
			for (Object key : map.keySet()) {
	        	Object value = map.get(key);
	        	// For example Format.Case.InitCap is written as its canonical class name, a dot
	        	// and InitCap, which is the qualified form that decodeEnum matches first when
	        	// reading.
	        	if (value instanceof Enum) { // enums are written with their qualified class name
	        		Class enumClass = value.getClass();
	        		value = enumClass.getCanonicalName() + '.' + value;
	        	}
				ret.append("<" + key.toString() + ">" + value.toString() + "</" + key.toString() + ">" + '\n');
			}
			return ret.toString();
		} else if (what instanceof Object) {
			StringBuilder ret = new StringBuilder();
			for (Object elem : (Collection)what)
				ret.append(dumpXML(elem));
			return ret.toString();
		} else
			throw new AssertionError("what instanceof " + what.getClass().getName());
	}
	
	public static Map<String, Object> read(URL url) throws Exception {
		FileInputStream fis = new FileInputStream(Paths.get(URI.create(url.toString())).toFile());	
		return read(fis);
	}

	/** Load options from XML file.

	@param fis XML input stream
	@return options
	@throws Exception
	 */
	public static Map<String, Object> read(FileInputStream fis) throws Exception {
		// The input is read in 4096-byte chunks, and each chunk is decoded with the platform
		// default charset, the same one that write uses for encoding.
		byte[] bytes = new byte[4096];
		StringBuffer tmp = new StringBuffer();
		BufferedInputStream bin = new BufferedInputStream(fis);
		for (int bytesRead = bin.read(bytes,0,bytes.length); bytesRead!=-1; bytesRead = bin.read(bytes,0,bytes.length))
			tmp.append(new String(bytes, 0, bytesRead));

		// parse the XML
		Persist2XML xmlProgram = new Persist2XML();
		String input = tmp.toString();
		xmlProgram.run(input, null, xmlProgram);
		return xmlProgram.parameters;
	}

	public Map<String, MaterializedPredicate> run(String input, List<LexerToken> src, Object callback) throws Exception {
        // Without a token list, the input is lexed here before being parsed with the XML grammar.
        if (src == null)
            src = Lexer.parse(input);
        Parsed target = new Parsed(input, src, xmlParser(), (String) null);
	    if (debug)
		target.getRoot().printTree();

	// evaluate
	Map<String, MaterializedPredicate> predicateVectors = eval(target, callback);

	return predicateVectors;
	}

	/*
	 * Simulates callbacks from Arbori.
	 * 
	 */
	HashMap<String, Object> parameters = new HashMap<>();
	
	/**
	 * Tuples delivered through this callback are ignored.
	 */
	void tupleNodes(Parsed target, Map<String, ParseNode> tuple) {}

	/** Record an attribute as a parameter.<br>
	 * For example<br>
	 * &lt;option_tag&gt;&lt;attribute&gt;something&lt;/attribute&gt;&lt;value&gt;xyz&lt;/value&gt;&lt;/option_tag&gt;<br>
	 * sets the parameter something to xyz.<br>
	 * Differentiates between types String, int, bool and Enum.
	 * 
	 * @param target parsed tree
	 * @param tuple nodes
	 */	
	void values(Parsed target, Map<String, ParseNode> tuple) {
		ParseNode node = tuple.get("value");
		// The value spans from the first token's start to the last token's end, so whitespace
		// between its tokens is kept.
		String value = target.getInput().substring(target.getSrc().get(node.from).begin, target.getSrc().get(node.to - 1).end);
		Object obj = value;
        // Later checks overwrite earlier ones: "true" becomes a Boolean, "11" an Integer, and a
        // name matching an enum constant becomes that constant. Text matching nothing, such as a
        // path, stays a String. If an unqualified name exists in several enums, the last one
        // checked (FlowControl) wins.
        if (value.equalsIgnoreCase("false"))
        	obj = false;
        if (value.equalsIgnoreCase("true"))
        	obj = true;
		try {
			obj = Integer.parseInt(value);
		} catch (NumberFormatException e) {				
		}
       	Object tmp = decodeEnum(Format.Case.class, Format.Case.values(), value);
       	if (tmp != null)
       		obj = tmp;	
       	tmp = decodeEnum(Format.InlineComments.class, Format.InlineComments.values(), value);
       	if (tmp != null)
       		obj = tmp;	
       	tmp = decodeEnum(Format.Breaks.class, Format.Breaks.values(), value);
       	if (tmp != null)
       		obj = tmp;	
       	tmp = decodeEnum(Format.BreaksX2.class, Format.BreaksX2.values(), value);
       	if (tmp != null)
       		obj = tmp;	
       	tmp = decodeEnum(Format.Space.class, Format.Space.values(), value);
       	if (tmp != null)
       		obj = tmp;	
       	tmp = decodeEnum(Format.FlowControl.class, Format.FlowControl.values(), value);
       	if (tmp != null)
       		obj = tmp;	

        // The key is the first token of the attribute node, and a repeated attribute overwrites
        // the earlier value.
        parameters.put(target.getSrc().get(tuple.get("attribute").from).content, obj);
	}
	
    /**
     * All qualified names are tried before any unqualified one, with case-sensitive comparison;
     * the result is null when nothing matches.
     */
    private Object decodeEnum(Class c, Object[] values, String cmp) {
    	for (Object o : values)
    		if (cmp.equals((c.getCanonicalName() + '.' + o).toString()))
    			return o;
    	// unqualified enum names
    	for (Object o : values)
    		if (cmp.equals(o.toString()))
    			return o;
    	return null;
    }
}
