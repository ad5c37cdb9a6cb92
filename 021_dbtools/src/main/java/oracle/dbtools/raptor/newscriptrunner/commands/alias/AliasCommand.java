/*
 * Implements the ALIAS command, which defines, lists, searches, describes, drops, saves and loads
 * named queries kept in the shared Aliases singleton. createType declares the command's subtypes,
 * options and a grammar for the bare form, and handleEvent dispatches on the parsed type id to one
 * handler per subtype. Every handler and the completion transformers read or change that same
 * Aliases store. getQuery picks the query variant that fits the current connection, and parseBinds
 * pulls bind variables out of a query's SQL so they can be stored with a new alias or attached
 * after a load.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.io.IOException;
import java.sql.Connection;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.ConnectionIdentifier;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptParser;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Parser;
import oracle.dbtools.raptor.query.Query;

public class AliasCommand extends ParsedCommandListener {
	

	@Override
    public String getDescription() {
        return Messages.getString("AliasDescription");
    }

	/**
	 * Ids that handleEvent and the handlers use to look up the parsed subtype, its parameters, its
	 * options and its flags.
	 */
	public enum Symbol implements Id {
		ALIAS,
		LIST,
		DETAILS,
		GROUPS,
		DROP,
		SAVE,
		LOAD,
		SEARCH,
		FILENAME,
		NAME,
		GROUP,
		SILENT,
		DESC,
		NULLDEFAULTS,
		QUERY,
		SEARCHSTRING
	};

	/**
	 * Names the single grammar rule that parses the bare ALIAS form into an AliasCmdVal.
	 */
	public enum GrammarSymbol implements Id {
		AliasCmdRule,
	}

	/**
	 * Builds a tree rooted at ALIAS with seven subtypes, each holding its own parameters. The
	 * root-level SILENT, NULLDEFAULTS, GROUP and DESC options only matter for the bare form. That
	 * form is parsed by the grammar as a choice: either NAME = QUERY, which becomes an AliasVal
	 * inside an AliasCmdVal, or a single LIST_GROUP word. Name and group arguments get completion
	 * transformers. The GROUP option uses groupNewCompletion, so it only suggests groups that
	 * belong to user-defined aliases.
	 */
	@Override
	protected Type createType() {
		return
				Factory.type(Symbol.ALIAS).
				// add ALIAS DETAILS with NAME argument
				add(Factory.type(Symbol.DETAILS).
						add(Factory.parameter(Symbol.NAME).required().
								transformer(this::nameCompletion).build()).
						build()).

				// add ALIAS DROP with NAME and SILENT flag arguments
				add(Factory.type(Symbol.DROP).
						add(Factory.option(Symbol.SILENT).flag().build()).
						add(Factory.parameter(Symbol.NAME).required().
								transformer(this::nameCompletion).build()).
						build()).

				// add ALIAS GROUPS
				add(Factory.type(Symbol.GROUPS).
						build()).

				// add LIST with GROUP argument
				add(Factory.type(Symbol.LIST).
						add(Factory.parameter(Symbol.GROUP).
								transformer(this::groupCompletion).
								build()).
						build()).

				// add ALIAS SEARCH
				add(Factory.type(Symbol.SEARCH).
						add(Factory.parameter(Symbol.SEARCHSTRING).required().build()).
						build()).

				// add ALIAS LOAD
				add(Factory.type(Symbol.LOAD).
						add(Factory.parameter(Symbol.FILENAME).build()).
						build()).

				// add ALIAS SAVE
				add(Factory.type(Symbol.SAVE).
						add(Factory.parameter(Symbol.FILENAME).build()).
						build()).

				// add SILENT flag
				add(Factory.option(Symbol.SILENT).flag().build()).

				// add NULLDEFAULTS flag
				add(Factory.option(Symbol.NULLDEFAULTS).flag().build()).

				// add GROUP description option
				add(Factory.option(Symbol.GROUP).
				        transformer(this::groupNewCompletion).
						helpId("GROUP_NEW").
						build()).

				// add DESCription
				add(Factory.option(Symbol.DESC).build()).

				// add parse rule to use grammar Symbol
				set(Factory.grammar().
				        dataType(AliasCmdVal.class).
						add(Factory.rule(GrammarSymbol.AliasCmdRule).
				                helpId().
								eq(Factory.choice(AliasCmdVal::new,
				                                  Factory.seq(AliasVal::new,
				                                              Factory.var("NAME").helpId("NAME_NEW"),
                                                              Factory.word("=").helpId(),
		                                                      Factory.literal("QUERY")),
						                          Factory.var("LIST_GROUP", this::groupCompletion).helpId("GROUP"))).
								build()).
								build()).
				build();
	}

	/**
	 * Rejoins the parts split on "=". The join is a tight "=" when the previous part ends with
	 * -GROUP or -DESC, and " = " in every other case. Trace for "alias -group=g x=select 1": the
	 * parts are "alias -group", "g x" and "select 1", and the result is "alias -group=g x = select
	 * 1". Text without "=" comes back unchanged. handleAlias later turns " = " back into "="
	 * inside the query text.
	 */
	@Override
	protected String adjustCmdSql(String cmdSql) {
		// clean-up from extra spaces that might have been added while grammar parse
		String[] parts = cmdSql.split("=");
		String result = null;
		String lastPart = null;
		for (String p : parts) {
			if (lastPart != null && (lastPart.toUpperCase().endsWith("-GROUP") || lastPart.toUpperCase().endsWith("-DESC"))) {
				result += "=";
			}
			else {
				if (result != null) {
					result += " = ";
				}
			}
			if (result == null) {
				result = p;
			}
			else {
				result += p;
			}
			lastPart = p;
		}
		return result;
	}

	@Override
	protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {

		// Outside those two products, the command only prints a message. It still returns true, so
		// the command counts as handled.
		if (!ctx.isProductNameSQLDeveloper() &&
			!ctx.isProductNameSQLcl()) {
			ctx.writeln(Messages.getString("AliasCommand.35"));
			return true;
		} 

		// The id is ALIAS itself for the bare form, or the id of whichever subtype matched.
		Id command = parsedCommand.getType().getId();

		if (command == Symbol.ALIAS) {
			String group = (String)parsedCommand.getOptionValue(Symbol.GROUP);
			String desc = (String)parsedCommand.getOptionValue(Symbol.DESC);
			boolean nulldefaults = parsedCommand.isFlagSet(Symbol.NULLDEFAULTS);
			boolean silent = parsedCommand.isFlagSet(Symbol.SILENT);
			AliasCmdVal aliasVal = (AliasCmdVal)parsedCommand.getGrammarValue();
			handleAlias(ctx, aliasVal, group, desc, nulldefaults, silent);
		}
		else if (command == Symbol.LIST) {
			String group = (String)parsedCommand.getParameterValue(Symbol.GROUP);
			handleList(ctx, group);
		}
		else if (command == Symbol.DETAILS) {
			String alias = (String)parsedCommand.getParameterValue(Symbol.NAME);
			handleDetails(conn, ctx, alias);
		}
		else if (command == Symbol.SEARCH) {
			String searchstring = (String)parsedCommand.getParameterValue(Symbol.SEARCHSTRING);
			handleSearch(conn, ctx, searchstring);
		}
		else if (command == Symbol.GROUPS) {
			handleGroups(ctx);
		}
		else if (command == Symbol.DROP) {
			String aliasName = (String)parsedCommand.getParameterValue(Symbol.NAME);
			boolean silent = parsedCommand.isFlagSet(Symbol.SILENT);
			handleDrop(ctx, aliasName, silent);
		}
		else if (command == Symbol.SAVE) {
			String alt = (String)parsedCommand.getParameterValue(Symbol.FILENAME);
			handleSave(ctx, alt);
		}
		else if (command == Symbol.LOAD) {
			String alt = (String)parsedCommand.getParameterValue(Symbol.FILENAME);
			handleLoad(conn, ctx, alt);
		}

		// Returns true on every path, including when no branch matches the id.
		return true;
	}

	/**
	 * Offers every alias whose name starts with the typed text, ignoring case. It returns the raw
	 * value unchanged, so it only adds suggestions and never rewrites the argument.
	 */
	private String nameCompletion(String rawValue, TransformContext context, Environment environment) {
		for (String alias : Aliases.getInstance().getAliases()) {
			if (alias.toUpperCase().startsWith(rawValue.toUpperCase())) {
				context.addCompletion(alias);
			}
		}
		return rawValue;
	}

	/**
	 * Collects each distinct, non-null group that starts with the typed prefix, ignoring case, and
	 * offers them in natural string order. Duplicates are removed by exact, case-sensitive
	 * comparison.
	 */
	private String groupCompletion(String rawValue, TransformContext context, Environment environment) {
		List<String> groups = new ArrayList<>();
		for (String alias : Aliases.getInstance().getAliases()) {
			Alias al = Aliases.getInstance().get(alias);
			if (al.getGroup() != null &&
				al.getGroup().toUpperCase().startsWith(rawValue.toUpperCase()) &&
				!groups.contains(al.getGroup())) {
				groups.add(al.getGroup());
			}
		}

		groups.sort(null);
		for (String group : groups) {
			context.addCompletion(group);
		}
		return rawValue;
	}

	/**
	 * Works like groupCompletion but skips predefined aliases, so only groups that hold
	 * user-defined aliases are suggested.
	 */
	private String groupNewCompletion(String rawValue, TransformContext context, Environment environment) {
		List<String> groups = new ArrayList<>();
		for (String alias : Aliases.getInstance().getAliases()) {
			Alias al = Aliases.getInstance().get(alias);
			if (!al.isPredefined() &&
				al.getGroup() != null &&
				al.getGroup().toUpperCase().startsWith(rawValue.toUpperCase()) &&
				!groups.contains(al.getGroup())) {
				groups.add(al.getGroup());
			}
		}

		groups.sort(null);
		for (String group : groups) {
			context.addCompletion(group);
		}
		return rawValue;
	}

    /**
     * Validates and stores a new alias, and prints each outcome unless silent is set. A payload
     * starting with ":" names a substitution variable, and the variable's value becomes the query.
     * Any other payload is used as literal SQL after one outer q-quote is stripped. Each rejection
     * prints a message and stores nothing.
     */
    private void handleAdd(ScriptRunnerContext ctx, String group, String alias, boolean nulldefaults, String payload,
                            String desc, boolean silent) {
        // The name ALIAS itself can never be defined as an alias.
        if ("ALIAS".equalsIgnoreCase(alias)) {
            if (!silent) {
                ctx.writeln(Messages.getString("AliasCommand.10"));
            }
        } else {
            String query = null;
            // Variable names are looked up uppercased. A bare ":", an unset variable or an empty
            // value all end here with a message.
            if (payload.startsWith(":")) {
                if (payload.length() > 1) {
                    payload = payload.substring(1);
                    Bind b = ctx.getVarMap().get(payload.toUpperCase());
                    if (b != null) {
                        query = b.getValue();
                    }
                }
                if (query == null || query.equals("")) {
                    if (!silent) {
                        ctx.writeln(Messages.getString("AliasCommand.16"));
                    }
                    return;
                }
            } else {
                // strip any q-quote syntax on the outside
                String payloadUpper = payload.toUpperCase();
                // Example "q'[select 1]'": the opening delimiter is "[", the payload must end with
                // the closing string that ScriptParser.getEndQuoteString pairs with it, followed
                // by "'". substring(3, length-2) then yields "select 1". The length check needs at
                // least six characters.
                if (payload.length() > 5
                    && payloadUpper.startsWith("Q'")
                    && payload.endsWith(ScriptParser.getEndQuoteString(payload.substring(2, 3)) + "'")) {
                    payload = payload.substring(3, payload.length() - 2);
                }
                else if (payload == null || payload.equals("")) {
                    if (!silent) {
                        ctx.writeln(Messages.getString("AliasCommand.20"));
                    }
                    return;
                }
                query = payload;
            }
            // check if alias is a predefined alias
            Alias existing = Aliases.getInstance().get(alias);
            if (existing != null && existing.isPredefined()) {
                if (!silent) {
                    ctx.writeln(MessageFormat.format(Messages.getString("AliasCommand.36"), alias));
                }
                return;
            }
            // check if group is a predefined group
            if (Alias.isPredefinedGroup(group)) {
                if (!silent) {
                    ctx.writeln(MessageFormat.format(Messages.getString("AliasCommand.37"), group));
                }
                return;
            }
            // Binds are parsed from the final query text, so a q-quoted payload is parsed without
            // its quoting.
            List<Bind> binds = parseBinds(ctx, query);
            Aliases.getInstance().add(alias, query, desc, nulldefaults, group, binds);
            if (!silent) {
                ctx.writeln(MessageFormat.format(Messages.getString("AliasCommand.38"), alias));
            }
        }
	}
	
	private void handleLoad(Connection conn, ScriptRunnerContext ctx, String alt) {
		// make sure we can read in a file or not
		if (ctx.getProperty("script.runner.jline") != null) {
			if (alt!=null && !alt.isBlank()) {
				if(!(alt.startsWith("http://") || alt.startsWith("https://") || alt.startsWith("ftp://"))) {
					alt = ctx.prependCD(alt);
				}
				ctx.writeln(Aliases.getInstance().load(ctx.prependCD(alt)));
			}
			else 
				ctx.writeln(Aliases.getInstance().load()); // use alias file location
			// fill in binds on loaded queries
			for (String alias : Aliases.getInstance().getAliases()) {
				Alias aliasObj = Aliases.getInstance().get(alias);
				Query query = getQuery(aliasObj, conn);
				if (query != null && query.getSql() != null && !aliasObj.isPredefined()) {
					if (Alias.isHostCommand(query.getSql()) &&
						query.getHostBinds() != null &&
						query.getHostBinds().size() == 0 && 
						query.getSql().matches(".*\\$\\{\\S+}.*")) {
						List<Bind> hostBinds = parseBinds(ctx, query.getSql());
						hostBinds.forEach(b -> query.addBind(b));
					}
					else if (query.getBinds() != null && query.getBinds().size() == 0 && query.getSql().contains(":")) {
						List<Bind> binds = parseBinds(ctx, query.getSql());
						binds.forEach(b -> query.addBind(b));
					}
				}
			}
		}
		else {
			ctx.writeln(Messages.getString("AliasCommand.30"));
		}		
	}

	/**
	 * Uses the same property gate and the same path rules as handleLoad. The message string
	 * returned by Aliases.save is written out as it is.
	 */
	private void handleSave(ScriptRunnerContext ctx, String alt) {
		// make sure we can read in a file or not
		if (ctx.getProperty("script.runner.jline") != null) {
			if (alt!=null && !alt.isBlank()) {
				if(!(alt.startsWith("http://") || alt.startsWith("https://") || alt.startsWith("ftp://"))) {
					alt = ctx.prependCD(alt);
				}
				ctx.writeln(Aliases.getInstance().save(alt));
			}
			else {
				ctx.writeln(Aliases.getInstance().save()); // use alias file location
			}
		}
		else {
			ctx.writeln(Messages.getString("AliasCommand.29"));
		}
	}
	
	/**
	 * Aliases.drop produces the message text itself, whether the name exists or not; SILENT only
	 * suppresses printing it.
	 */
	private void handleDrop(ScriptRunnerContext ctx, String aliasName, boolean silent) {
		String message = Aliases.getInstance().drop(aliasName);
		if (!silent) {
			ctx.writeln(message);
		}
	}
	
	/**
	 * Collects the distinct non-null groups in a HashSet, sorts them and prints them in columns.
	 * An IOException from printColumns is only printed as a stack trace.
	 */
	private void handleGroups(ScriptRunnerContext ctx) {
		ArrayList<String> aliases = Aliases.getInstance().getAliases();
		ArrayList<String> groups = new ArrayList<String>();
		// added GROUP's to groups without dups
		HashSet<String> dedup = new HashSet<String>();
		for (String alias: aliases) {
			Alias current = Aliases.getInstance().get(alias);
			if (current.getGroup()!=null && dedup.add(current.getGroup()))
				groups.add(current.getGroup());
		}
		
		// sort and print groups in columns 

		groups.sort(null);
		try {
			ctx.writeln(printColumns(groups, ctx));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The search text is uppercased and turned into a regex. Example: "emp*" becomes "EMP.*",
	 * which matches names starting with EMP, while "emp" becomes ".*EMP.*", which matches names
	 * containing it. Any other regex metacharacters in the text stay active.
	 */
	private void handleSearch(Connection conn, ScriptRunnerContext ctx, String searchstring) {
		String searchstring1 = searchstring.toUpperCase();
		// if we have a * replace with regexp, else we want all records
		if (searchstring1.contains("*"))
			searchstring1 = searchstring1.replace("*", ".*");
		else
			searchstring1 = ".*" + searchstring1 + ".*";
		ArrayList<String> aliases = Aliases.getInstance().getAliases();
		ArrayList<String> searchResult = new ArrayList<String>();
		// loop over the all aliases
		for (String alias: aliases) {
			Alias a = Aliases.getInstance().get(alias);
			// search alias name and description
			if (alias.toUpperCase().matches(searchstring1) || (a.getDesc() != null && a.getDesc().toUpperCase().matches(searchstring1))) {
				searchResult.add(alias);
			} else {
				Query query = getQuery(a, conn);
				if (query != null && query.getSql() != null && query.getSql().toUpperCase().matches("(?s)" + searchstring1)) {
					searchResult.add(alias);
				}
			}
		}

		// The not-found message quotes the search string as typed, not the regex built from it.
		if (searchResult.isEmpty()) {
			ctx.writeln(MessageFormat.format(Messages.getString("AliasCommand.39"), searchstring));
			return;
		}
		try {
			ctx.writeln(printColumns(searchResult, ctx));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Header example: name "tabs" with NULLDEFAULTS set, group "dict" and description "tables"
	 * gives "tabs NULLDEFAULTS dict - tables". A dash line of the same length frames it. Next come
	 * optional bind lines, then the dash line again, then the SQL and a blank line. Nothing is
	 * printed when the alias exists but has no query variant.
	 */
	private void handleDetails(Connection conn, ScriptRunnerContext ctx, String alias) {
		ArrayList<String> aliases = Aliases.getInstance().getAliases();
		if (aliases.contains(alias)) {
		    Alias withProperties = Aliases.getInstance().get(alias);
			String withProp = alias;
			if (withProperties.isNullDefaults())
				withProp = alias + " NULLDEFAULTS";
			String aliasdesc = withProp;
			String group = withProperties.getGroup();
			if (group != null && !group.isBlank()) {
			    aliasdesc += " " + group;
			}
		    String desc = withProperties.getDesc();
		    if (desc != null && !desc.isBlank()) {
		        aliasdesc += " - " + desc;
		    }
		    Query q = getQuery(withProperties, conn);
			if (q != null) {
				String line = new String(new char[aliasdesc.length()]).replace("\0", "-"); // repeat "-" aliasdesc.length() times
				String bindsDesc = "";
				List<Bind> binds = null;
				// Host-command binds are shown as "name ${tooltip}", and SQL binds as "name:
				// tooltip", matching each syntax.
				if (Alias.isHostCommand(q.getSql())) {
					binds = q.getHostBinds();
					if (binds != null && binds.size() > 0) {
						bindsDesc = line + "\n";
						for (Bind bind : binds) {
							bindsDesc += ("  " + bind.getName() + " ${" + bind.getTooltip() + "}\n");
						}
					}
				}
				else {
					binds = q.getBinds();
					if (binds != null && binds.size() > 0) {
						bindsDesc = line + "\n";
						for (Bind bind : binds) {
							bindsDesc += ("  " + bind.getName() + ": " + bind.getTooltip() + "\n");
						}
					}
				}
				ctx.write(MessageFormat.format( "{0}\n{1}{2}\n", aliasdesc, bindsDesc, line));
				ctx.write(q.getSql() + "\n\n");
			}
		    
		}
		else {
			ctx.writeln(MessageFormat.format(Messages.getString("AliasCommand.27"), alias));
		}
	}

	/**
	 * The group filter decides which aliases are returned. "ALL", matched ignoring case, returns
	 * every alias, predefined ones included. A named group matches aliases whose group is equal
	 * ignoring case. A null group returns only user-defined aliases. When nothing matches, the
	 * message for that case is printed here, so callers simply return on an empty list.
	 */
	private List<Alias> findAliases(ScriptRunnerContext ctx, String group) {
		List<Alias> result = new ArrayList<>();
		ArrayList<String> aliases = Aliases.getInstance().getAliases();
		for (String x: aliases) {
			Alias a =  Aliases.getInstance().get(x);
			if ("ALL".equalsIgnoreCase(group) ||
				(group != null && group.equalsIgnoreCase(a.getGroup())) ||
				(group == null && !a.isPredefined())) {
				result.add(a);
			}
		}
		if (result.isEmpty()) {
			if ("ALL".equalsIgnoreCase(group)) {
				ctx.writeln(Messages.getString("AliasCommand.40"));
			}
			else if (group != null) { 
				ctx.writeln(MessageFormat.format(Messages.getString("AliasCommand.42"), group));	
			}
			else {
				ctx.writeln(Messages.getString("AliasCommand.41"));
			}
		}
		return result;
	}

	/**
	 * Rows hold name, group and description and are sorted by group, then by name, with nulls
	 * before any value. i holds the longest name length and sets the padding width.
	 */
	private void handleList(ScriptRunnerContext ctx, String group) {
		List<Alias> aliases = findAliases(ctx, group);
		if (aliases.isEmpty()) {
			return;
		}
    	ArrayList<String[]> interrumSort = new ArrayList<String[]>();
		int i = 0;
		for (Alias a: aliases) {
			  String[] tosort = new String[3];
			  tosort[0] = a.getName();
			  tosort[1] = a.getGroup();
			  tosort[2] = a.getDesc();
		      interrumSort.add(tosort);
			  if (a.getName().length() > i)
				  i = a.getName().length();
		  }
		  interrumSort.sort(new Comparator<String[]>(){
		      
		        // "a".compareTo("b") is negative, so a null sorts before a non-null, and two nulls
		        // compare equal.
		        public int nullFirst(String o1, String o2){
		            if(o1 == null && o2 != null){
		                return  "a".compareTo("b");
		            }else if(o1 != null && o2 != null){
		                return o1.compareTo(o2);
		            }else if(o1 != null && o2 == null){
		                return "b".compareTo("a");
		            }
		            return 0;
		        }
		     
		        @Override
		        public int compare(String[] o1, String[] o2) {
		        	// use group and name for ordering
		            int compare = nullFirst(o1[1],o2[1]);
		            if(compare == 0){
		            	return nullFirst(o1[0],o2[0]);
		            	
		            }
		            return compare;
		        }
		      
		    });
		  
		  for (String[] sorted: interrumSort) {
			  String x = sorted[0];
			  String sortedGroup = sorted[1];
			  String desc = sorted[2];
			  // Names are padded to the longest name when it is under 30, otherwise to 30. Longer
			  // names are not cut. Example: with a longest name of 8, every name is padded to 8
			  // columns.
			  if (i < 30 && i > 0)
				  x = String.format("%1$-"+i+"s", x);
				else 
					x = String.format("%1$-" + 30 + "s", x);
			  String thisGroup = sortedGroup;
			  String toWrite = x;
			  String padGroup = thisGroup;
			  // Groups reuse the name width i, capped at 20. Rows without a group get no group
			  // column at all.
			  if (padGroup != null) {
				  if (i < 20)
					  padGroup = String.format("%1$-"+i+"s", padGroup);
				  else 
					  padGroup = String.format("%1$-" + 20 + "s", padGroup);
			  }
			  if (thisGroup != null) {
				  toWrite += " " + padGroup;
			  }
			  if (desc != null && desc.length() > 0) {
				  toWrite += " - " + desc;
			  }
			  toWrite += "\n";
			 
			  ctx.write(toWrite);

		  }
	}

	/**
	 * A grammar value with no listGroup is a definition. Turning " = " back into "=" restores the
	 * query text that adjustCmdSql spaced out. When the grammar value is null or holds a group
	 * word, the aliases of that group are listed, or the user-defined ones when there is no group.
	 */
	private void handleAlias(ScriptRunnerContext ctx, AliasCmdVal aliasCmdVal, String group, String desc, boolean nulldefaults, boolean silent) {
		if (aliasCmdVal != null && aliasCmdVal.listGroup == null) {
			String name = aliasCmdVal.alias.aliasName;
			String query = aliasCmdVal.alias.aliasQuery.replace(" = ", "=");
			handleAdd(ctx, group, name, nulldefaults, query, desc, silent);
		}
		else {
			handleListSimple(ctx, aliasCmdVal != null ? aliasCmdVal.listGroup : null);
		}
	}

	/**
	 * Prints only names, sorted and laid out in columns. Entries that are exactly a newline, a
	 * double newline or a single space are removed before printing.
	 */
	private void handleListSimple(ScriptRunnerContext ctx, String group) {
		List<Alias> aliases = findAliases(ctx, group);
		if (aliases.isEmpty()) {
			return;
		}
		List<String> depdupeCommands = new ArrayList<>();
		for (Alias a: aliases) {
		    depdupeCommands.add(a.getName());
		}
		Collections.sort(depdupeCommands);
		if (depdupeCommands != null && !depdupeCommands.isEmpty()) {
			depdupeCommands.remove("\n");
			depdupeCommands.remove("\n\n");
			depdupeCommands.remove(" ");
			
		}

		try {
			ctx.writeln(printColumns(depdupeCommands, ctx));
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Lays items out row by row in equal columns. The line width is 82, or the console width when
	 * running on the command line with a wider console. Each cell is the longest item plus 3
	 * characters. Example: a longest item of 12 gives cells of 15 and 82 / 15 = 5 columns per row.
	 * An empty or null collection yields "".
	 */
	private String printColumns(Collection<? extends CharSequence> items, ScriptRunnerContext ctx) throws IOException
    {
		StringBuilder s = new StringBuilder();
        if (items == null || items.isEmpty())
        {
            return "";
        }
        int width = 82;
    	if(ctx.isCommandLine() && ctx.getSQLPlusConsoleReader().getWidth() > width) {
    		width = ctx.getSQLPlusConsoleReader().getWidth();
    	}
        
        int maxWidth = 0;
        for (CharSequence item : items)
        {
            maxWidth = Math.max(maxWidth, item.length());
        }
        maxWidth = maxWidth + 3;
        
        StringBuilder buff = new StringBuilder();
        int cols = width / maxWidth;
        int col = 0;
        for (CharSequence item : items)
        {
            String name = item.toString();
            // When the row already holds cols items, the row is flushed with a newline and the
            // current item starts the next row.
            if (col < cols)
            {
                buff.append(name);
                for (int i = 0; i < maxWidth - item.length(); i++)
                {
                    buff.append(' ');
                }
                col++;
            }
            else
            {
                s.append(buff.toString()+"\n");
                buff.setLength(0);
                col = 0;
                buff.append(name);
                for (int i = 0; i < maxWidth - item.length(); i++)
                {
                    buff.append(' ');
                }
                col++;
            }
        }
        if (buff.length() > 0)
        {
        	s.append(buff.toString());
        }
        return s.toString();
    }


	/**
	 * Parses only the first command of the text with ScriptParser. Host commands are scanned for
	 * host binds and everything else for SQL binds. The internal SPECIALBINDFORALIASNULLS bind is
	 * dropped. On an IOException the list is returned as collected so far.
	 */
	private List<Bind> parseBinds(ScriptRunnerContext ctx, String query) {
		ScriptParser sp = new ScriptParser(query);
		sp.setScriptRunnerContext(ctx);
		List<Bind> binds = new ArrayList<Bind>();
		try {
			ISQLCommand icmd = sp.next();
			List<Bind> parserBinds = null;
			if (Alias.isHostCommand(icmd.getSql()))
				parserBinds = Parser.getInstance().getHostBinds(icmd.getSql(), false);
			else				
				parserBinds = Parser.getInstance().getBinds(icmd.getSql(), false);
			if (parserBinds != null) {
				for (Bind parserBind : parserBinds) {
					// ignore special bind
					if (!"SPECIALBINDFORALIASNULLS".equalsIgnoreCase(parserBind.getName())) {
						binds.add(parserBind);
					}
				}
			}
		}
		catch (IOException e) {
			; // ignore
		}
		return binds;
	}

	/**
	 * Aliases may hold no queries at all, and then null is returned. With a connection, the
	 * variant matching that connection's identifier is chosen. Without one, the variant chosen for
	 * new Version("8") is used.
	 */
	private Query getQuery(Alias aliasObj, Connection conn) {
		if (aliasObj.getQueries() == null) {
			return null; // queries can be null
		}
		if (conn != null) {
			ConnectionIdentifier connId = DefaultConnectionIdentifier.createIdentifier(conn);
			return aliasObj.getQueries().getQuery(connId);
		}
		else {
			return aliasObj.getQueries().getQuery(new Version("8"));
		}
	}

	/**
	 * Result of the grammar's choice. The node value is either an AliasVal for a definition or a
	 * String group word, so exactly one of the two fields is set.
	 */
	private static class AliasCmdVal {

		String listGroup;
		AliasVal alias;

		AliasCmdVal(Node node, TransformContext context, Environment environment) {
			Object obj = node.getValue();
			if (obj instanceof AliasVal) {
				alias = (AliasVal)node.getValue();
			}
			else {
				listGroup = (String)node.getValue();
			}
		}
	}

	/**
	 * Built from the NAME = QUERY sequence. Node 0 is the name and node 2 is the query text, while
	 * node 1, the "=" word, is skipped.
	 */
	private static class AliasVal {
		String aliasName;
		String aliasQuery;

		AliasVal(List<Node> nodes, TransformContext context, Environment environment) {
			aliasName = (String)nodes.get(0).getValue();
			aliasQuery = (String)nodes.get(2).getValue();
		}
	}
}
