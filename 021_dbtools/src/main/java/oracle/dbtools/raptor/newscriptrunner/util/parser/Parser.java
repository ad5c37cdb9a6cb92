package oracle.dbtools.raptor.newscriptrunner.util.parser;

import static java.lang.String.join;
import static java.text.MessageFormat.format;
import static java.util.Collections.unmodifiableList;
import static java.util.Collections.unmodifiableMap;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.getString;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.BASE_COMMAND;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.FORMAT_ERROR;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.MISSING_OPTION_VALUE;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.MISSING_TOKEN;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.REQUIRED_OPTION;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.REQUIRED_PARAMETER;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.SYNTAX_ERROR;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.UNEXPECTED_TOKEN;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.UNRECOGNIZED_COMMAND;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.UNRECOGNIZED_OPTION;
import static oracle.dbtools.raptor.newscriptrunner.util.parser.Messages.Key.ZERO_LENGTH_OPTION;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Consumer;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ContainerObjectsBuilder.MutexGroupMetadata;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.SQLPLUSTokenizer;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Token;
import oracle.dbtools.raptor.newscriptrunner.util.tokenizer.Tokenizer;

/**
 * Parser for command-line and command language input.
 */
public class Parser {
    private final TypeContainer rootContainer;
    private final Tokenizer tokenizer;
    private final Environment environment;

    public Parser( Type type, Environment environment ) {
        this( type, new SQLPLUSTokenizer(), environment );
    }


    public Parser( Type type, Tokenizer tokenizer, Environment environment ) {
        this.tokenizer = tokenizer;
        this.environment = environment;
        StringBuilder errorBuff = new StringBuilder();
        // The single root type is wrapped in a synthetic "<root>" container so that command lookup
        // starts one level above it. All definition problems found while building the node tree
        // are collected in errorBuff and thrown together, so one bad definition fails
        // construction.
        this.rootContainer = new TypeContainer( "<root>", Collections.singletonList( type ), errorBuff );
        if ( errorBuff.length() > 0 ) {
            throw new IllegalArgumentException( errorBuff.toString() );
        }
    }

    /**
     * Parse the command string and return a parsed representation of the command.
     *
     * @param command       the command
     * @param errorConsumer parser error message consumer
     *
     * @return {@code Optional.of( ParsedCommand )} if the command can be parsed, {@code Optional.empty()} if there
     * are errors or if the command is empty or whitespace only. All messages are written to the provided
     * {@code errorConsumer}.
     *
     */
    public Optional<ParsedCommand> parse( String command, Consumer<String> errorConsumer ) {
        if ( command == null ) {
            throw new IllegalArgumentException( "command may not be null or empty" );
        }
        if ( errorConsumer == null ) {
            throw new IllegalArgumentException( "errorConsumer may not be null" );
        }

        // An empty command is never tokenized or parsed and produces no messages. Whitespace-only
        // input reaches the parser, which returns false when the tokenizer yields no tokens.
        if ( !command.isEmpty() ) {
            ParsedCommandImpl parsedCommand = new ParsedCommandImpl( command, errorConsumer, null );
            if ( parsedCommand.parse() ) {
                return Optional.of( parsedCommand );
            }
        }

        return Optional.empty();
    }

    /**
     * Return a collection of possible completions for the command command.
     *
     * @param command the command to complete
     *
     * @return a list of possible completions
     */
    public Collection<Completion> getCompletions( String command ) {
        if ( command == null ) {
            throw new IllegalArgumentException( "command may not be null or empty" );
        }

        List<Completion> result = new ArrayList<>();

        // Parse command. Add possible command, option and parameter completions. For some commands there
        // may also be a grammar parser for the remainder.

        List<String> errors = new ArrayList<>();

        List<CompletionItem> suggestions = new LinkedList<>();
        List<String> completions = new ArrayList<>();

        ParsedCommandImpl parsedCommand = null;
        String prefix = "";
        if ( !command.isEmpty() ) {
            // Parse errors are collected into a local list and discarded. During completion,
            // partial input is expected to be invalid, so those errors must not reach the caller.
            parsedCommand = new ParsedCommandImpl( command, errors::add, completions );
            // The prefix is taken from the raw token layout before parse() runs, so it does not
            // depend on how far parsing got.
            prefix = computeCompletionPrefix( parsedCommand.getTokens() );
            parsedCommand.parse();
            Map<String, Object> parmMap = parsedCommand.parameterValuesMap;
            int position = 0;
            // Suggestions from parameter completers are only looked up when the last token is not
            // hyphen-led. A trailing "-x" means an option is being typed, and option completions
            // come from parse() itself.
            if ( !parsedCommand.tokens.isEmpty()
                    && !parsedCommand.tokens.get( parsedCommand.tokens.size() - 1 ).getValue().startsWith( "-" ) ) {
                if ( command.endsWith( " " ) ) {
                    parsedCommandSuggestions( command, parmMap, position, parsedCommand, suggestions,
                            prefix );
                } else if ( command.endsWith( "/" ) ) {
                    // ends with "/" and no option value semantic completions
                    if ( parsedCommand.isCompletingOptionValue() ) {
                        // An option value ending in "/" gets no prefix. The replacement value is
                        // then the completion text alone.
                        prefix = "";
                    } else { // option with no value, check if this a path like entry such as sys/
                        parsedCommandSuggestions( command, parmMap, position, parsedCommand, suggestions,
                                prefix );
                        // This repeats the enclosing endsWith("/") test, so it is always true here
                        // and the prefix is always cleared on this branch.
                        if ( command.endsWith( "/" ) ) {
                            prefix = "";
                        }
                    }
                }
            }
        }

        // Semantic suggestions are appended after any completions that parse() already produced,
        // and both are emitted in that order.
        for ( CompletionItem ci : suggestions ) {
            completions.add( ci.entry );
        }

        for ( String completion : completions ) {
            // The replacement prepends the prefix of adjacent tokens. For example, prefix "a." and
            // completion "b" give the display value "b" and the replacement "a.b".
            result.add( new CompletionImpl( completion, prefix + completion ) );
        }

        return result;
    }

    private void parsedCommandSuggestions( String command, Map<String, Object> parmMap, int position, ParsedCommandImpl parsedCommand, List<CompletionItem> suggestions, String prefix ) {
        // With trailing whitespace, the next parameter to complete is the one after every
        // parameter that already holds a non-null value. Two filled parameters give position 2, so
        // the third parameter's completers are asked. Without trailing whitespace the position
        // stays 0.
        if ( command.endsWith( " " ) ) {
            for ( Map.Entry<String,Object> entry : parmMap.entrySet() ) {
                if(entry.getValue()!=null){
                    position++;
                }
            }
        }
        // suggest values for the next parameter that has no value yet
        if ( parsedCommand.typeNode != null && position < parsedCommand.typeNode.parameters.size() ) {
    
            List<SemanticCompleter> completers = parsedCommand.typeNode.parameters.get( position ).getSemanticCompleters();
            for ( SemanticCompleter completer : completers ) {
                suggestions.addAll( completer.complete( prefix, environment.getCtx(), parsedCommand.parameterValuesMap ) );
            }
        }
    }

    /**
     * Returns the text of the tokens that directly touch the last token, joined from their raw
     * values, with the last token itself left out. It returns "" when the line has trailing
     * whitespace. When the last token ends in "/", that whole token is the prefix. For example,
     * the touching tokens "a", ".", "b" give "a.", and a gap between tokens stops the scan.
     */
    private String computeCompletionPrefix( List<Token> tokens ) {
        if (tokens.isEmpty()) {
            return "";
        }

        Token lastToken = tokens.get( tokens.size() - 1 );
        // A last token that ends before the end of the line means trailing whitespace, so there is
        // nothing to extend.
        if ( lastToken.getEnd() < lastToken.getLine().length() ) {
            return "";
        }

        if ( lastToken.getValue().endsWith( "/" ) ) {
            return lastToken.getValue();
        }

        StringBuilder buff = new StringBuilder();
        Token token, nextToken = lastToken;
        for ( int t = tokens.size() - 2; t >= 0; t-- ) {
            token = tokens.get( t );
            // Adjacency means the end offset of one token equals the start offset of the next. The
            // first gap stops the walk backwards.
            if ( token.getEnd() != nextToken.getStart() ) {
                break;
            }
            buff.insert( 0, token.getRawValue() );
            nextToken = token;
        }
        return buff.toString();
    }

    private String idMapToString( Map<String, ?> idMap ) {
        // A TreeMap orders the ids so that toString output is stable whatever the order of the
        // source map.
        Map<String, ?> sortedIdMap = new TreeMap<>( idMap );
        StringBuilder sb = new StringBuilder();
        sb.append( "\n" );
        sb.append( "  [\n" );
        for ( String id : sortedIdMap.keySet() ) {
            Object value = sortedIdMap.get( id );
            sb.append( "    " ).append( id ).append( " -> " ).
                    append( value != null ? value.toString() : "" ).append( "\n" );
        }
        sb.append( "  ]" );
        return sb.toString();
    }

    private String objectToString( Object object ) {
        StringBuilder sb = new StringBuilder();
        sb.append( "\n" );
        sb.append( "  [\n" );
        if ( object != null ) {
            sb.append( "    " ).append( object );
        }
        sb.append( "\n  ]" );
        return sb.toString();
    }

    private void addDefinitionError( StringBuilder errorBuff, String message, Object... args ) {
        // Each definition error goes on its own line, so several errors can be reported in one
        // exception.
        errorBuff.append( MessageFormat.format( message, args ) ).append( "\n" );
    }

    /**
     * Mutual exclusivity enforcement logic
     *
     * @param optionValues map of processed option values
     * @param parameterValues map of processed parameter values
     * @param type the Type being parsed
     * @param errorConsumer consumer for error messages
     */
    private void enforceMutualExclusivity(Map<String, Object> optionValues, 
                                        Map<String, Object> parameterValues,
                                        Type type, 
                                        java.util.function.Consumer<String> errorConsumer) {
        
        // Build a map of which attributes are actually set
        Map<String, List<Id>> groupToSetAttributes = new HashMap<>();
        
        // Get all mutex groups from the type and build lookup by group name
        Map<String, MutexGroupMetadata> mutexGroups = type.getMutexGroupsMetadata();
        
        // First pass: collect which mutex attributes are actually set
        for (MutexGroupMetadata groupMetadata : mutexGroups.values()) {
            String groupName = groupMetadata.getGroupName();
            List<Id> setAttributes = new ArrayList<>();
            
            for (Id attributeId : groupMetadata.getAttributeIds()) {
                String attributeKey = attributeId.toString();
                // An attribute counts as set only when its key is present with a non-null value.
                // An option whose transformed value is null, or an unset parameter with no
                // default, does not count.
                boolean isAttributeSet = optionValues.containsKey(attributeKey) && optionValues.get(attributeKey) != null ||
                                       parameterValues.containsKey(attributeKey) && parameterValues.get(attributeKey) != null;
                
                if (isAttributeSet) {
                    setAttributes.add(attributeId);
                }
            }
            
            // Groups with nothing set are left out of the map. The second pass treats a missing
            // entry as a count of 0.
            if (!setAttributes.isEmpty()) {
                groupToSetAttributes.put(groupName, setAttributes);
            }
        }
        
        // Second pass: check for violations
        for (MutexGroupMetadata groupMetadata : mutexGroups.values()) {
            String groupName = groupMetadata.getGroupName();
            List<Id> setAttributes = groupToSetAttributes.get(groupName);
            int setCount = setAttributes != null ? setAttributes.size() : 0;
            
            // Check if more than one mutex attribute is set
            if (setCount > 1) {
                List<String> allGroupMembers = getAllGroupMemberNames(groupMetadata, type);
                List<String> setAttributeNames = setAttributes.stream()
                    .map(id -> getAttributeName(id, type))
                    .collect(java.util.stream.Collectors.toList());
                
                errorConsumer.accept(String.format(
                    "Mutually exclusive attributes detected: %s (group: %s). Only one of the following can be used: %s",
                    String.join(", ", setAttributeNames),
                    groupName,
                    String.join(", ", allGroupMembers)
                ));
            }
            
            // Check if required group has no members set
            if (groupMetadata.isRequired() && setCount == 0) {
                List<String> allGroupMembers = getAllGroupMemberNames(groupMetadata, type);
                errorConsumer.accept(String.format(
                    "At least one of the following must be provided: %s",
                    String.join(", ", allGroupMembers)
                ));
            }
        }
    }
    
    /**
     * Get all attribute names in a mutex group for error messages
     */
    private List<String> getAllGroupMemberNames(MutexGroupMetadata groupMetadata, Type type) {
        return groupMetadata.getAttributeIds().stream()
            .map(id -> getAttributeName(id, type))
            .collect(java.util.stream.Collectors.toList());
    }
    
    /**
     * Get a human-readable name for an attribute ID
     */
    private String getAttributeName(Id id, Type type) {
        // Try to find the attribute in options first
        for (Option<?> option : type.getOptions()) {
            if (option.getId().equals(id)) {
                return option.getName();
            }
        }
        
        // Then try parameters
        for (Parameter<?> parameter : type.getParameters()) {
            if (parameter.getId().equals(id)) {
                return parameter.getName();
            }
        }
        
        // Fall back to ID name
        return id.getName();
    }

    /**
     * Concrete completion implementation.
     */
    private static class CompletionImpl implements Completion {
        private final String displayValue;
        private final String replacementValue;

        CompletionImpl( String displayValue, String replacementValue ) {
            this.displayValue = displayValue;
            this.replacementValue = replacementValue;
        }

        @Override
        public String getDisplayValue() {
            return displayValue;
        }

        @Override
        public String getReplacementValue() {
            return replacementValue;
        }
    }

    /**
     * TokenBlob occurs from parsing the remaining tokens following an attribute indicator (either an option start
     * indicator or previous parameter). This will either be:
        *
     *     1. A single token
        *     2. A sequence of "adjacent" SYMBOL or LITERAL tokens
        *
     * Blob occurs when scanning for attributes and is used to handle the following types of content:
        *
     *     -e "select * from employees where department_id = 10"
        *         (LITERAL containing double quotes (")
        *
     *     - f/tmp/20211104-1.sql
        *         (SYMBOL tokens containing slash (/) for filename)
        *
     *     -sql1.txt
        *         (SYMBOL token containing period (.) for a filename with extension)
        *
     *     --help
        *         (SYMBOL tokens containing double hyphen (--)
        *
     * TokenBlob is also used to reconstitute parts of the original input string from Token objects in order to
     * assemble the input for parameter values and the grammar.
     */
    private static class TokenBlob {
        private final int nextTokenNo;
        private final String blobValue;
        private final String rawBlobValue;

        /**
         * Starting at startTokenNo, this joins every following token whose start equals the
         * previous token's end. For example, "-f/tmp/x.sql" split into "-f", "/tmp", "/x.sql" with
         * no gaps forms one blob, and the first token after a space ends it. The cooked value and
         * the raw value are built in parallel.
         */
        TokenBlob( List<Token> tokens, int startTokenNo ) {
            if ( startTokenNo < tokens.size() ) {
                Token token = tokens.get( startTokenNo );
                StringBuilder buff = new StringBuilder( token.getValue() );
                StringBuilder rawBuff = new StringBuilder( token.getRawValue() );

                int tokenNo;
                for ( tokenNo = startTokenNo + 1; tokenNo < tokens.size(); tokenNo++ ) {
                    int end = token.getEnd();
                    token = tokens.get( tokenNo );
                    if ( token.getStart() != end ) {
                        break;
                    }
                    buff.append( token.getValue() );
                    rawBuff.append( token.getRawValue() );
                }

                nextTokenNo = tokenNo;
                blobValue = buff.toString();
                rawBlobValue = rawBuff.toString();
            } else {
                // With the start index past the end, the blob is empty. Both values are null and
                // the next index is unchanged, so callers advance by 0.
                nextTokenNo = startTokenNo;
                blobValue = null;
                rawBlobValue = null;
            }
        }

        int getNextTokenNo() {
            return nextTokenNo;
        }

        String getBlobValue() {
            return blobValue;
        }

        String getRawBlobValue() {
            return rawBlobValue;
        }
    }

    /**
     * ParsedCommand implementation, including the parser.
     */
    private class ParsedCommandImpl implements ParsedCommand {
        private final String command;
        private final Consumer<String> errorConsumer;
        private final Collection<String> completions;

        private final Set<String> flagsSet = new HashSet<>();
        /**
         * Option and parameter values are keyed by id string, case-insensitively, so lookups match
         * however the id was cased.
         */
        private final Map<String, String> rawOptionValuesMap = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        private final Map<String, Object> transformedOptionValuesMap = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        private final Map<String, Object> parameterValuesMap = new TreeMap<>( String.CASE_INSENSITIVE_ORDER );
        private final List<Token> tokens;

        // suggestions
        private Option<Object> selectedOption;
        private boolean completingOptionValue;

        private Object grammarValue;
        private String path;
        private TypeNode typeNode;
        private boolean hasErrors;

        ParsedCommandImpl( String command, Consumer<String> errorConsumer, Collection<String> completions ) {
            this.command = command;
            this.errorConsumer = errorConsumer;
            this.completions = completions;
            // Tokenizer errors go to the same consumer as parser errors. The token list is
            // read-only because sublists of it are handed to the grammar.
            this.tokens = unmodifiableList( tokenizer.tokenize( command, environment.getLocale(), errorConsumer ) );
        }

        @Override
        public String getCommand() {
            return command;
        }

        @Override
        public List<Token> getTokens() { return tokens;}


        @Override
        @SuppressWarnings("unchecked")
        public Map<String, Object> getOptions() {
            return unmodifiableMap( transformedOptionValuesMap );
        }

        @Override
        public String getRawOptionValue( Id optionId ) {
            ensureOption( optionId );
            return rawOptionValuesMap.get( optionId.toString() );
        }

        @Override
        public Map<String, Object> getParameters() {
            return parameterValuesMap;
        }

        @Override
        public Option<Object> getSelectedOption() {
            return selectedOption;
        }

        boolean isCompletingOptionValue() {
            return completingOptionValue;
        }

        @Override
        public Type getType() {
            // typeNode is null when no command was recognised, so this and the other id lookups
            // depend on a successful command match.
            return typeNode.type;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public boolean isFlagSet( Id flagId ) {
            if ( hasFlag( flagId ) ) {
                // Membership in flagsSet is filled only for flags that appeared in the input. A
                // flag set through defaults or settings is still absent.
                return flagsSet.contains( flagId.toString() );
            }
            throw new IllegalArgumentException( "no such flag: " + flagId );
        }

        @Override
        public boolean hasFlag( Id flagId ) {
            Option<?> option = resolveOption( flagId );
            return option != null && option.isFlag();
        }

        @SuppressWarnings( "unchecked" )
        @Override
        public <T> T getOptionValue( Id optionId ) {
            ensureOption( optionId );
            return ( T ) transformedOptionValuesMap.get( optionId.toString() );
        }

        @Override
        public Boolean clearOptionValue( Id optionId ) {
            ensureOption( optionId );
            transformedOptionValuesMap.remove( optionId.toString() );
            rawOptionValuesMap.remove( optionId.toString() );
            return transformedOptionValuesMap.containsKey( optionId.toString() );
        }

        private void ensureOption( Id optionId ) {
            if ( resolveOption( optionId ) == null ) {
                throw new IllegalArgumentException( "no such option: " + optionId );
            }
        }

        private Option<?> resolveOption( Id optionId ) {
            if ( optionId == null ) {
                return null;
            }
            return typeNode.idToOptionMap.get( optionId.toString() );
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getParameterValue( Id parameterId ) {
            // Every parameter of the matched type gets an entry after parse, possibly with a null
            // value. An id missing from the map means the parameter does not exist.
            if ( parameterValuesMap.containsKey( parameterId.toString() ) ) {
                return ( T ) parameterValuesMap.get( parameterId.toString() );
            }
            throw new IllegalArgumentException( "no such parameter: " + parameterId );
        }

        @SuppressWarnings("unchecked")
        @Override
        public <T> T getGrammarValue() {
            return ( T ) grammarValue;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append( path );
            sb.append( "\nOptions:" ).append( idMapToString( transformedOptionValuesMap ) );
            sb.append( "\nParameters:" ).append( idMapToString( parameterValuesMap ) );
            sb.append( "\nGrammar:" ).append( objectToString( grammarValue ) );
            return sb.toString();
        }

        /**
         * Parse command and return result.
         *
         * @return true if the command could be parsed, otherwise false. Errors are written to errorConsumer.
         */
        private boolean parse() {
            int tokenNo = 0;
            // An empty token list, such as whitespace-only input, cannot name a command and is
            // reported as unparseable without a message.
            if ( tokens.isEmpty() ) {
                return false; // Shouldn't really get here
            }

            int numTokens = tokens.size();
            String line = tokens.get( numTokens - 1 ).getLine();
            int lineLength = line.length();
            // Every token carries the full line, so comparing the last token's end with the line
            // length shows whether the input ends in whitespace.
            boolean hasTrailingWhiteSpace = tokens.get( numTokens - 1 ).getEnd() < lineLength;

            // Parse commands
            List<String> pathNames = new ArrayList<>();
            TypeContainer container = rootContainer;
            Token token;
            TypeNode nestedTypeNode;
            boolean foundCommand = false;
            // This descends the type tree one SYMBOL token at a time, matching the upper-cased
            // token against the synonyms of the current container. It stops at the first
            // non-symbol token, the first unknown word, or the end of input, and typeNode keeps
            // the deepest match.
            while ( !foundCommand ) {
                token = tokens.get( tokenNo );

                // accept symbol token only
                if ( token.getType() == Token.Type.SYMBOL ) {
                    nestedTypeNode = container.typeMap.get( token.getValue().toUpperCase() );
                    if ( nestedTypeNode != null ) {
                        pathNames.add( nestedTypeNode.containerName );
                        typeNode = nestedTypeNode;
                        container = nestedTypeNode;
                        tokenNo++;
                        foundCommand = tokenNo >= tokens.size();
                    } else {
                        foundCommand = true;
                    }
                } else {
                    foundCommand = true;
                }
            }

            // When not even the first word matched, the error points at that token. It falls back
            // to "<eol>" when no token is left.
            if ( typeNode == null ) {
                reportSyntaxError( tokenNo < tokens.size() ? tokens.get( tokenNo ) : null, UNRECOGNIZED_COMMAND );
            } else {
                if ( completions != null ) {
                    // With trailing whitespace and every token consumed as a command word, all
                    // subcommands are offered.
                    if ( hasTrailingWhiteSpace ) { // complete all nested types
                        if ( tokenNo == numTokens ) {
                            for ( Type nestedType : typeNode.type.getNestedTypes() ) {
                                completions.add( nestedType.getName().toLowerCase() );
                            }
                        }
                    } else if ( tokenNo == numTokens ) { // complete this type
                        completions.add( typeNode.type.getName().toLowerCase() );
                    } else if ( tokenNo == numTokens - 1 ) { // partial nested type name completion
                        for ( Type nestedType : typeNode.type.getNestedTypes() ) {
                            if ( nestedType.getSynonyms().startsWith( tokens.get( tokenNo ).getValue() ) ) {
                                completions.add( nestedType.getName().toLowerCase() );
                            }
                        }
                    }
                }

                // A base type only groups subcommands, so naming it alone is an error even though
                // it matched.
                if ( typeNode.type.isBase() ) {
                    reportSyntaxError( tokenNo < tokens.size() ? tokens.get( tokenNo ) : null,
                            format( getString( BASE_COMMAND, environment.getLocale() ),
                                    join( " ", pathNames ).toLowerCase() ) );
                }
            }

            // Options, parameters and the grammar are processed only after a clean command match.
            // The mutual exclusivity check below still runs whenever a type matched.
            if ( !hasErrors ) {
                // The path is the upper-cased container names joined and ended by "/". For
                // example, commands "a b" give "A/B/".
                path = join( "/", pathNames ) + "/";

                rawOptionValuesMap.clear();
                transformedOptionValuesMap.clear();

                // Partial parameter and option values returned from parsing.
                // These values will be transformed into their final values.
                Map<String, Object> transformedOptionsMap = new HashMap<>();
                Map<String, Object> transformedParametersMap = new HashMap<>();

                int paramCount = 0;
                List<Token> remainderTokens = null;
                boolean lastTokenIsHyphen = false;
                boolean hasSemanticCompletions = false;
                Object transformedValue;
                completingOptionValue = false;

                while ( tokenNo < tokens.size() ) {
                    token = tokens.get( tokenNo++ );
                    String value = token.getValue();
                    if ( isOptionToken( token, value, paramCount ) ) {
                        if ( value.length() < 2 ) {
                            // A lone "-" is skipped. It is only remembered when it is the final
                            // token, which later drives option-name completion and the
                            // zero-length-option error.
                            lastTokenIsHyphen = tokenNo == tokens.size();
                            continue;
                        }

                        // Check option value
                        String rawItemName = value.substring( 1 );
                        // The option is looked up by upper-cased synonym, so "-Foo" and "-foo"
                        // resolve the same way.
                        Option<Object> option = typeNode.optionMap.get( rawItemName.toUpperCase() );
                        if ( option != null ) {
                            selectedOption = option;

                            // If this is the last token then add option as a completion value unless a
                            // mutually exclusive attribute is already set.
                            if ( completions != null && tokenNo == tokens.size() && !hasErrors && !hasTrailingWhiteSpace ) {
                                if (!isInMutexGroupWithSetAttribute(option.getId(), transformedOptionsMap, transformedParametersMap)) {
                                    completions.add( "-" + option.getName().toLowerCase() );
                                }
                            }

                            // Parse option value and transform to appropriate type
                            String rawValue;
                            String completionValue = null; // for chained semantic completions
                            Token firstOptionValueToken = null;
                            TokenBlob tokenBlob = null;
                            if ( option.isFlag() ) {
                                // A flag takes no value token. Its raw value is the literal
                                // "true", which is passed to the transformer.
                                rawValue = "true"; // Flag is set - value is true
                            } else {
                                if ( tokenNo < tokens.size() ) {
                                    Token trialToken = tokens.get( tokenNo );
                                    // A separating "=" or ":" is consumed so that "-o=x", "-o:x"
                                    // and "-o x" all read the same value.
                                    if ( "=".equals( trialToken.getValue() ) || ":".equals( trialToken.getValue() ) ) { // value skipped so this could be a colon or equals
                                        tokenNo++; // increment for 1st option token
                                        if ( tokenNo == tokens.size() && completions != null && !hasTrailingWhiteSpace ) {
                                            completions.add( trialToken.getValue() );
                                        }
                                    }

                                    // read option value - can be one or more (adjacent) tokens
                                    if ( tokenNo < tokens.size() ) {
                                        tokenBlob = new TokenBlob( tokens, tokenNo );
                                        firstOptionValueToken = tokens.get( tokenNo );
                                        tokenNo = tokenBlob.getNextTokenNo();
                                    }


                                    // A value token that is not a LITERAL and starts with "-" is
                                    // not taken as a value, so the option gets an empty raw value.
                                    // A quoted LITERAL may start with "-".
                                    if ( firstOptionValueToken != null && (firstOptionValueToken.getType() == Token.Type.LITERAL || !firstOptionValueToken.getValue().startsWith( "-" )) ) {
                                        rawValue = tokenBlob != null ? tokenBlob.getBlobValue() : null;
                                        completionValue = rawValue;
                                        if ( option.isMultiValue() ) {
                                            List<String> values = new ArrayList<>();
                                            values.add( rawValue );
                                            // Later space-separated blobs are gathered until a
                                            // known option or any non-literal hyphen token. They
                                            // are joined with commas, so "-o a b" becomes "a,b".
                                            while ( tokenNo < tokens.size() ) { // gather repeats up to the next option or parameter
                                                Token nextToken = tokens.get( tokenNo );
                                                String nextValue = nextToken.getValue();
                                                if ( (nextToken.getType() == Token.Type.SYMBOL &&
                                                        nextValue.startsWith( "-" ) && nextValue.length() > 1 && typeNode.optionMap.containsKey( nextValue.substring( 1 ).toUpperCase() )) ||
                                                        (nextToken.getType() != Token.Type.LITERAL && nextValue.startsWith( "-" )) ) {
                                                    break;
                                                }

                                                TokenBlob nextTokenBlob = new TokenBlob( tokens, tokenNo );
                                                values.add( nextTokenBlob.getBlobValue() );
                                                tokenNo = nextTokenBlob.getNextTokenNo();
                                                completionValue = nextTokenBlob.getBlobValue(); // for chained semantic completions
                                            }
                                            rawValue = join( ",", values );
                                        }
                                    } else {
                                        rawValue = "";
                                    }
                                } else {
                                    // Option at the very end: trailing whitespace yields "" so
                                    // that value completion runs, otherwise null so that only the
                                    // option name completes.
                                    rawValue = hasTrailingWhiteSpace ? "" : null;
                                }
                            }

                            // Reaching the end of input after a non-flag option means the user is
                            // typing its value. getCompletions reads this flag.
                            if ( completions != null && !option.isFlag() && tokenNo == tokens.size() ) {
                                completingOptionValue = true;
                            }

                            // Transform raw option value into option value
                            // While we're transformation the Option value we can add semantic completions for the option value.
                            transformedValue = null;
                            if ( rawValue != null ) {
                                // Transformer completions are kept only for the value at the end
                                // of input, either as an empty value after whitespace or as a
                                // partial value with no trailing space.
                                if ( completions != null && tokenNo == tokens.size() && !hasErrors &&
                                        (rawValue.isEmpty() && hasTrailingWhiteSpace || (!rawValue.isEmpty() && !hasTrailingWhiteSpace)) ) {
                                    transformedValue = transform( option, firstOptionValueToken, rawValue, true );
                                } else {
                                    transformedValue = transform( option, firstOptionValueToken, rawValue, false );
                                }
                            }

                            // Pick out any semantic completions for the Option value and add them to the completion list.
                            // NOTE: transformation stage will also create completions but only on the last token with a single null value.
                            // Only flags and empty values will get here with no transformation completions.
                            if ( completions != null && tokenNo == tokens.size() && (rawValue == null || !hasTrailingWhiteSpace || rawValue.isEmpty()) ) {
                                List<SemanticCompleter> completers = option.getSemanticCompleters();
                                List<CompletionItem> suggestions = new LinkedList<>();
                                for ( SemanticCompleter completer : completers ) {
                                    suggestions.addAll( completer.complete( completionValue, environment.getCtx(), transformedOptionsMap ) );
                                }

                                // Non-empty semantic suggestions replace everything collected
                                // earlier, including option names and transformer completions.
                                if ( 0 < suggestions.size() ) {  // override partial value in completions
                                    completions.clear();
                                }

                                for ( CompletionItem ci : suggestions ) {
                                    completions.add( ci.entry );
                                    hasSemanticCompletions = true;
                                }
                            }

                            // Sanity check the option value data.
                            if ( rawValue == null || rawValue.isEmpty() ) {
                                if ( !hasSemanticCompletions ) {
                                    reportSyntaxError( token, MISSING_OPTION_VALUE );
                                }
                            }

                            // The option is recorded even with a null transformed value. Its
                            // presence in the map is what marks it as given on the line.
                            transformedOptionsMap.put( option.getId().toString(), transformedValue );
                            if ( option.isFlag() ) {
                                rawOptionValuesMap.put( option.getId().toString(), null );
                            } else {
                                // The raw value keeps the blob's original text when one was read.
                                // Otherwise it falls back to the computed value, such as "" or a
                                // comma-joined list.
                                rawOptionValuesMap.put( option.getId().toString(), tokenBlob != null ?
                                        tokenBlob.getRawBlobValue() : rawValue );
                            }
                        } else {
                            // An unknown option at the end of input offers every option whose
                            // synonyms start with the typed text. It is still reported as
                            // unrecognised.
                            if ( completions != null && tokenNo == tokens.size() && !hasErrors && !hasTrailingWhiteSpace ) {
                                // Unmatched option. Complete on all options beginning with the partial option name
                                String anyOptionName = value.substring( 1 );
                                for ( Option anyOption : typeNode.options ) {
                                    if ( anyOption.getSynonyms().startsWith( anyOptionName ) ) {
                                        completions.add( "-" + anyOption.getName().toLowerCase() );
                                    }
                                }
                            }
                            reportSyntaxError( token, UNRECOGNIZED_OPTION );
                        }
                    } else { // Process parameter token
                        // tokenNo has already moved past this token, so the blob starts at tokenNo
                        // - 1. Parameters are filled strictly in declaration order.
                        if ( typeNode.parameters.size() > paramCount ) {
                            // Check next parameter
                            Parameter<Object> parameter = typeNode.parameters.get( paramCount++ );
                            TokenBlob tokenBlob = new TokenBlob( tokens, tokenNo - 1 );
                            String rawValue = tokenBlob.getBlobValue();
                            tokenNo = tokenBlob.getNextTokenNo();
                            // Transform to parameter value
                            if ( completions != null && tokenNo == tokens.size() && !hasErrors && !hasTrailingWhiteSpace ) {
                                transformedValue = transform( parameter, token, rawValue, true );
                            } else {
                                transformedValue = transform( parameter, token, rawValue, false );
                            }

                            transformedParametersMap.put( parameter.getId().toString(), transformedValue );
                        } else if ( typeNode.grammar != null ) {
                            remainderTokens = tokens.subList( tokenNo - 1, tokens.size() );
                            tokenNo = tokens.size(); // final token - also ends loop
                        } else { // Unexpected token
                            reportSyntaxError( token, UNEXPECTED_TOKEN );
                        }
                    }
                }

                // Assign default values or values from settings to options and parameters that are not present in user input.
                Object value;
                for ( Option option : typeNode.options ) {
                    String optionId = option.getId().toString();
                    if ( transformedOptionsMap.containsKey( optionId ) ) {
                        value = transformedOptionsMap.get( optionId );
                        if ( option.isFlag() ) {
                            flagsSet.add( optionId );
                        }
                    } else {
                        String optionName = option.getName();
                        // Absent option names are offered only with no errors and no semantic
                        // suggestions. This happens either after trailing whitespace before any
                        // grammar remainder, or after a final lone "-". Members of a mutex group
                        // that already has a set member are skipped.
                        if ( completions != null && !hasErrors && !hasSemanticCompletions ) {
                            if ( hasTrailingWhiteSpace ) {
                                // Complete on all options not already present in command-line up to remainder tokens.
                                if ( remainderTokens == null && !lastTokenIsHyphen ) {
                                    if (!isInMutexGroupWithSetAttribute(option.getId(), transformedOptionsMap, transformedParametersMap)) {
                                        completions.add( "-" + optionName.toLowerCase() );
                                    }
                                }
                            } else if ( lastTokenIsHyphen ) {
                                if (!isInMutexGroupWithSetAttribute(option.getId(), transformedOptionsMap, transformedParametersMap)) {
                                    completions.add( "-" + optionName.toLowerCase() );
                                }
                            }
                        }

                        // Options not on the line take the settings or default value, and their
                        // raw value is stored as null.
                        value = getValueFromSettingsOrDefault( option );
                        rawOptionValuesMap.put( optionId, null );
                    }
                    // A transformer, default or settings value of the wrong class fails with an
                    // exception rather than a user error.
                    if ( value != null && !option.getDataType().isAssignableFrom( value.getClass() ) ) {
                        throw new IllegalArgumentException( "transformed value has type that is inconsistent with the type of option with name " + option.getName() );
                    }
                    transformedOptionValuesMap.put( optionId, value );
                }

                // If hyphen present and we are not completing on options then error.
                if ( lastTokenIsHyphen ) {
                    reportSyntaxError( tokens.get( tokens.size() - 1 ), ZERO_LENGTH_OPTION );
                }

                // Assign default values or values from settings to parameters that are not present in user input
                Parameter<?> firstUnspecifiedParameter = null;
                for ( Parameter<?> parameter : typeNode.parameters ) {
                    String parameterId = parameter.getId().toString();
                    if ( transformedParametersMap.containsKey( parameterId ) ) {
                        value = transformedParametersMap.get( parameterId );
                    } else {
                        // The first parameter missing from the input is kept because it is the
                        // next one the user would type.
                        if ( firstUnspecifiedParameter == null ) {
                            firstUnspecifiedParameter = parameter;
                        }
                        value = getValueFromSettingsOrDefault( parameter );
                    }

                    if ( value != null && !parameter.getDataType().isAssignableFrom( value.getClass() ) ) {
                        throw new IllegalArgumentException( "transformed value has type that is inconsistent with the type of parameter with name " + parameter.getName() );
                    }

                    parameterValuesMap.put( parameterId, value );
                }

                // If there is at least one parameter missing in command-line and there is trailing white space add transform completions.
                // If present this completion is the next unspecified parameter.
                if ( firstUnspecifiedParameter != null && completions != null && !hasErrors && remainderTokens == null && hasTrailingWhiteSpace ) {
                    firstUnspecifiedParameter.getTransformer().transform( "", new TransformContextImpl( null, completions::add ), environment );
                }

                // Check that all required options and parameters have been detected and that no blank options are present.
                // Check if option value is in settings file or its value is inherited if attribute alias is configured.
                for ( Option option : typeNode.options ) {
                    String optionId = option.getId().toString();
                    // The settings key is the first path segment plus the separator and the option
                    // name. A required option given neither on the line nor in command or global
                    // settings is an error.
                    String settingPath = path.split( "/" )[0] + SettingPath.separator() + option.getName();
                    Object commandLevelValue = environment.getCtx().getProperty( settingPath ); // gets value from setting file when set
                    Object globalValue = environment.getCtx().getProperty( option.getName() ); // gets value from global util if option inherited from global settings
                    if ( option.isRequired() && !transformedOptionsMap.containsKey( optionId ) && commandLevelValue == null && globalValue == null) {
                        reportSemanticError( REQUIRED_OPTION, option.getName() );
                    }
                }

                // Check if parameter value is in settings file or its value is inherited if attribute alias is configured.
                for ( Parameter<?> parameter : typeNode.parameters ) {
                    String parameterId = parameter.getId().toString();
                    String settingPath = path.split( "/" )[0] + SettingPath.separator() + parameter.getName();
                    Object commandLevelValue = environment.getCtx().getProperty( settingPath );  // gets value from setting file when set
                    Object globalValue = environment.getCtx().getProperty(parameter.getName()); // gets value from global util if parameter inherited from global settings
                    if ( parameter.isRequired() &&
                            (!transformedParametersMap.containsKey( parameterId ) && commandLevelValue == null && globalValue == null) ) {
                        reportSemanticError( REQUIRED_PARAMETER, parameter.getName() );
                    }
                }

                // Parse remainder data and store final representation.
                // tokens that remain when grammar is used to parse them
                if ( typeNode.grammar != null ) {
                    // The grammar is used only when every parameter was given on the line.
                    // Otherwise a required grammar is reported as missing.
                    if ( firstUnspecifiedParameter == null ) {
                        if ( remainderTokens != null ) {
                            // After earlier errors the grammar still parses for its value, but its
                            // completions are dropped.
                            if ( !hasErrors ) {
                                value = parseGrammar( typeNode.grammar, remainderTokens, this::reportError,
                                        this::addCompletion );
                            } else {
                                // ignore parser completions
                                value = parseGrammar( typeNode.grammar, remainderTokens, this::reportError, completion -> {
                                } );
                            }
                        } else {
                            // add completions without reporting any error.
                            if ( hasTrailingWhiteSpace && !hasErrors ) {
                                // With nothing left to parse, the grammar is run on an empty list
                                // to collect the completions for its first token. Its errors are
                                // ignored.
                                parseGrammar( typeNode.grammar, Collections.EMPTY_LIST, error -> {
                                }, this::addCompletion );
                            }

                            value = typeNode.grammar.getDefaultValue();
                            if ( typeNode.grammar.isRequired() ) {
                                reportSemanticError( MISSING_TOKEN, typeNode.type.getName() );
                            }
                        }
                        if ( value != null && !typeNode.grammar.getDataType().isAssignableFrom( value.getClass() ) ) {
                            throw new IllegalArgumentException( "transformed value has type '" + value.getClass().getSimpleName() + " ' inconsistent with the grammar type '" + typeNode.grammar.getDataType().getSimpleName() );
                        }
                        grammarValue = value;
                    } else {
                        if ( typeNode.grammar.isRequired() ) {
                            reportSemanticError( MISSING_TOKEN, typeNode.type.getName() );
                        }
                    }
                }
            }

            // Enforce mutual exclusivity rules
            if (typeNode != null) {
                // The check runs on the merged maps, which include defaults and settings values.
                // It also runs when earlier errors occurred, so its messages can add to those.
                enforceMutualExclusivity(transformedOptionValuesMap, parameterValuesMap, typeNode.type, this::reportError);
            }

            return !hasErrors;
        }

        /**
         * Return the value of an option or parameter from settings file of the default value when the value is not present in the command-line.
         *
         * @param attribute option or parameter
         *
         * @return value to be assigned to an option or parameter when their value is not resolved by the default parsing and transformation logic.
         */
        private Object getValueFromSettingsOrDefault( Attribute<?> attribute ) {
            String attributeName = attribute.getName();
            // A name that contains the settings separator is taken as already qualified, so
            // settings are skipped and only the default applies.
            if ( attributeName.contains( SettingPath.separator() ) ) {
                // fully qualified path. Always use default value instead of settings value.
                return attribute.getDefaultValue();
            }
            // Lookup order is the command-level setting, then the global setting with the bare
            // name, then the attribute default.
            String commandNameSpacePath = path.split( "/" )[0] + SettingPath.separator() + attributeName;
            Object commandValue = environment.getCtx().getProperty( commandNameSpacePath );
            if ( commandValue == null ) {
                Object globalValue = environment.getCtx().getProperty( attributeName );
                if ( globalValue == null ) {
                    return attribute.getDefaultValue();
                } else {
                    return globalValue;
                }
            } else {
                return commandValue;
            }
        }

        /*
           Return true if token is an option token and false if it has the properties of a parameter.
         */
        private boolean isOptionToken( Token token, String value, int paramCount ) {
            // A hyphen-led SYMBOL is an option, unless the type has no options and a positional
            // parameter is still open. In that case a value such as "-5" fills the parameter
            // instead.
            boolean positionalParameterRemains = typeNode.parameters.size() > paramCount;
            // An option token is a SYMBOL token that begins with hyphen (-), unless positional parameter slots
            // remain and the type has no options.
            return (token.getType() == Token.Type.SYMBOL && value.startsWith( "-" ) &&
                    ((!positionalParameterRemains || !typeNode.optionMap.isEmpty()))
            );
        }

        /*
           Parse the remainder using the grammar
         */
        private Object parseGrammar( Grammar grammar, List<Token> tokens, Consumer<String> errorConsumer,
                                     Consumer<String> completionConsumer ) {
            Object value = null;
            Node node = grammar.parse( tokens, environment );
            // On a match, the value is taken from the parse tree's first child. On failure, the
            // parse error and each semantic error are reported. Completions are forwarded in both
            // cases.
            if ( node.isMatched() ) {
                value = node.getFirstChild().getValue();
            } else {
                errorConsumer.accept( node.getParseError().getMessage() );
                for ( SemanticError semanticError : node.getSemanticErrors() ) {
                    errorConsumer.accept( semanticError.getMessage() );
                }
            }
            for ( String completion : node.getCompletions() ) {
                completionConsumer.accept( completion );
            }
            return value;
        }

        /*
         * Transform the option or parameter string within the given Attribute and return the transformed value.
         * Transformation error messages are written to the errorConsumer and transformation completions are added to
         * the completions when supplied.
         */
        private Object transform( Attribute<?> attribute, Token token, String rawValue, boolean keepCompletions ) {
            List<String> errors = new ArrayList<>();
            // The transformer gets a context that collects errors locally and completions only
            // when requested. All errors become one formatted message with the raw value, offset
            // and syntax.
            Object value = attribute.getTransformer().transform( rawValue,
                    new TransformContextImpl( errors::add, keepCompletions ? completions::add : null ),
                    environment );

            // Invalid data format.
            if ( !errors.isEmpty() ) {
                String detailMessage = "  " + String.join( "\n  ", errors );
                reportError( MessageFormat.format(
                        getString( FORMAT_ERROR, environment.getLocale() ),
                        rawValue, token != null ? token.getStart() : command.length(),
                        attribute.getSyntax().get(), detailMessage ) );
            }

            return value;
        }

        /*
         * Report a semantic error to the error consumer.
         */
        private void reportSemanticError( Messages.Key cause, Object... args ) {
            reportError( MessageFormat.format( getString( cause, environment.getLocale() ), args ) );
        }

        /*
         * Report a syntax error to the error consumer.
         */
        private void reportSyntaxError( Token token, Messages.Key cause ) {
            reportSyntaxError( token, getString( cause, environment.getLocale() ) );
        }

        /*
         * Report a syntax error to the error consumer.
         */
        private void reportSyntaxError( Token token, String message ) {
            reportError( MessageFormat.format(
                    getString( SYNTAX_ERROR, environment.getLocale() ),
                    token != null ? token.getRawValue() : "<eol>", token != null ? token.getStart() : command.length(), message ) );
        }

        private void reportError( String message ) {
            errorConsumer.accept( message );
            // Every reported error marks the parse as failed. Several completion paths check
            // hasErrors and stop offering suggestions after the first error.
            hasErrors = true;
        }

        private void addCompletion( String completion ) {
            if ( completions != null ) {
                completions.add( completion );
            }
        }

        /**
         * Check if a candidate attribute ID is in a mutex group with any currently set attribute.
         * This is used during completion to avoid suggesting attributes that would violate mutual exclusivity.
         * 
         * @param candidateId the attribute ID to check
         * @param optionValues currently processed option values
         * @param parameterValues currently processed parameter values
         * @return true if the candidate is in a mutex group with any set attribute
         */
        private boolean isInMutexGroupWithSetAttribute(Id candidateId, 
                                                      Map<String, Object> optionValues, 
                                                      Map<String, Object> parameterValues) {
            
            // Get mutex groups from the type and check each one
            Map<String, MutexGroupMetadata> mutexGroups = typeNode.type.getMutexGroupsMetadata();
            for (MutexGroupMetadata mutexGroup : mutexGroups.values()) {
                // Check if candidate is in this mutex group
                if (!mutexGroup.getAttributeIds().contains(candidateId)) {
                    continue;
                }
                
                // Check if any other attribute in this group is already set
                for (Id attributeId : mutexGroup.getAttributeIds()) {
                    if (attributeId.equals(candidateId)) {
                        continue; // Skip the candidate itself
                    }
                    
                    String attributeKey = attributeId.toString();
                    boolean isAttributeSet = optionValues.containsKey(attributeKey) && optionValues.get(attributeKey) != null ||
                                           parameterValues.containsKey(attributeKey) && parameterValues.get(attributeKey) != null;
                    
                    if (isAttributeSet) {
                        return true; // Found a set attribute in the same mutex group
                    }
                }
            }
            
            return false;
        }
    }

    /**
     * A container of TypeNode objects.
     * This is implemented as map of names and type nodes. Synonyms are represented by multiple entries.
     */
    private class TypeContainer {
        String containerName;
        Map<String, TypeNode> typeMap = new HashMap<>();

        TypeContainer( String containerName, List<Type> types, StringBuilder errorBuff ) {
            this.containerName = containerName.toUpperCase();
            for ( Type type : types ) {
                TypeNode nestedTypeNode = new TypeNode( type, errorBuff );
                // Types are keyed by each synonym, so one node may appear under several keys. A
                // repeated synonym within one container is a definition error, and the later node
                // wins.
                for ( String synonym : type.getSynonyms().get() ) {
                    if ( typeMap.put( synonym, nestedTypeNode ) != null ) {
                        addDefinitionError( errorBuff, "duplicate type synonym for {0}: {1}", containerName, synonym );
                    }
                }
            }
        }
    }

    /**
     * A container of nested types. Used during parsing of a Type.
     */
    private class TypeNode extends TypeContainer {
        Type type;
        Grammar<?> grammar;

        Map<String, Option> optionMap = new HashMap<>();
        Map<String, Option> idToOptionMap = new HashMap<>();
        List<Option> options = new ArrayList<>();
        List<Parameter> parameters = new ArrayList<>();

        TypeNode( Type type, StringBuilder errorBuff ) {
            // Building a node recursively builds nodes for all nested types through the superclass
            // constructor, so definition errors anywhere in the tree land in the same buffer.
            super( type.getName(), type.getNestedTypes(), errorBuff );

            this.type = type;
            // A base type must have subcommands and may not declare options or parameters of its
            // own.
            if ( type.isBase() ) {
                if ( type.getNestedTypes().isEmpty() ) {
                    addDefinitionError( errorBuff, "leaf type may not be base: {0}", type.getName() );
                }

                if ( !type.getOptions().isEmpty() || !type.getParameters().isEmpty() ) {
                    addDefinitionError( errorBuff, "base type may not contain either options or attributes: {0}",
                            type.getName() );
                }
            }

            // Process options
            Set<String> attributeSynonymSet = new HashSet<>();
            for ( Option option : type.getOptions() ) {
                // A required attribute may not also have a default, because the default would
                // always hide its absence.
                if ( option.isRequired() && option.getDefaultValue() != null ) {
                    addDefinitionError( errorBuff,
                            "required option may not have a default value: {0}", option.getName() );
                }

                idToOptionMap.put( option.getId().toString(), option );
                for ( String synonym : option.getSynonyms().get() ) {
                    // Option synonyms and parameter names share one namespace per type. A clash is
                    // a definition error.
                    if ( !attributeSynonymSet.add( synonym ) ) {
                        addDefinitionError( errorBuff, "duplicate attribute synonym ''{0}'' in type ''{1}''",
                                synonym, type.getName() );
                    }
                    // Option synonyms are stored as returned, while lookups upper-case the typed
                    // name. Matching therefore depends on the synonyms being upper case.
                    optionMap.put( synonym, option );
                }
                options.add( option );
            }

            // Process remainder
            grammar = type.getGrammar();

            // Process parameters
            int paramCount = type.getParameters().size();

            // Check that no required parameters follow optional parameters.
            boolean optionalParam = false;
            for ( int p = 0; p < paramCount; p++ ) {
                Parameter parameter = type.getParameters().get( p );

                if ( parameter.isRequired() && parameter.getDefaultValue() != null ) {
                    addDefinitionError( errorBuff,
                            "required parameter may not have a default value: {0}", parameter.getName() );
                }
                String parameterName = parameter.getName().toUpperCase();
                // The parameter name is checked upper-cased against the shared synonym set.
                if ( !attributeSynonymSet.add( parameterName ) ) {
                    addDefinitionError( errorBuff, "duplicate attribute synonym ''{0}'' in type ''{1}''",
                            parameterName, type.getName() );
                }

                // Once an optional parameter appears, every later parameter must be optional.
                // Otherwise positional filling could not leave one out.
                if ( optionalParam ) {
                    if ( parameter.isRequired() ) {
                        addDefinitionError( errorBuff, "parameters following an optional parameter must also be optional: ''{0}'' in type ''{1}''",
                                parameter.getName(), type.getName() );
                    }
                } else if ( !parameter.isRequired() ) {
                    optionalParam = true;
                }

                parameters.add( parameter );
            }

            // remainder must be optional when there are optional parameters
            if ( optionalParam && grammar != null && grammar.isRequired() ) {
                addDefinitionError( errorBuff, "remainder must be optional is there are optional parameters: in type ''{0}''", type.getName() );
            }
        }
    }
}
