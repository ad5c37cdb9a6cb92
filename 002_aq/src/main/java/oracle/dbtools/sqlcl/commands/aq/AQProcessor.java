/*
 * Runs Advanced Queuing commands against the database by turning a parsed command's options into
 * positional binds for SQL text looked up by id in the aqQueries.xml resource. collectParams first
 * copies every option value into the context parameter store under AQ_PARAMS, and
 * getParameter/containsParameter then read typed values back from that store, so collectParams
 * must run before any of them in an operation. The admin operations hand their query and binds to
 * DBUtil and turn its recorded failure into an AQException. enqueue and dequeue instead prepare an
 * OracleCallableStatement while holding the connection lock, register out parameters after the
 * input binds, and send the results to the console, a file or session bind variables.
 */
package oracle.dbtools.sqlcl.commands.aq;

import jakarta.json.Json;
import jakarta.json.JsonReader;
import jakarta.json.JsonStructure;
import jakarta.json.stream.JsonParsingException;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.dbtools.common.utils.MetaResource;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.Messages;
import oracle.dbtools.raptor.newscriptrunner.parameterparser.exception.InvalidParameterException;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.query.Bind;
import oracle.dbtools.raptor.query.Query;
import oracle.dbtools.raptor.query.QueryXMLSupport;
import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.OracleType;
import oracle.sql.RAW;
import oracle.sql.json.OracleJsonValue;

/**
 * Holds no instance state; the state it shares across calls lives in the model's context, namely
 * the parameter store written under AQ_PARAMS and the variable map that out-values are written
 * back into.
 */
public class AQProcessor {
    
    /**
     * Namespace key in the context parameter store; collectParams writes each option under it by
     * lowercased name, and getValue reads the option back from it.
     */
    final static String AQ_PARAMS = "sqlcl.aq.params";
    /**
     * Fully qualified wrapper class names, kept as strings for comparison against type names.
     */
    final static String STRING_TYPE = String.class.getName () ;
    final static String INTEGER_TYPE = Integer.class.getName () ;
    final static String BOOLEAN_TYPE = Boolean.class.getName () ;
    
    /**
     * Binds the list positionally starting at index 1, so the list order must match the
     * placeholder order in the prepared call; enqueue and dequeue register their out parameters
     * right after the last index used here.
     */
    private static void bind (OracleCallableStatement statement, List<Object> binds) throws SQLException {
        int bindIdx = 1;
        for (Object bind : binds) {
            // The NULL_OBJECT sentinel and the empty string are both bound as VARCHAR NULL, so an
            // option given as "" reaches the database as NULL rather than as an empty string.
            if (bind == AQOptions.NULL_OBJECT || (bind instanceof String && ((String) bind).equals(""))) {
                statement.setNull (bindIdx, Types.VARCHAR);
            } else if (bind instanceof String) {
                statement.setString (bindIdx, (String) bind);
            } else if (bind instanceof Integer) {
                statement.setInt (bindIdx, (Integer) bind);
            } else if(bind instanceof JsonStructure) {
                // Parsed JSON payloads are bound with the driver's native JSON type rather than as
                // text.
                statement.setObject (bindIdx, (JsonStructure)bind, OracleType.JSON);
            } else {
                // Covers values the branches above don't match, such as Boolean option values and
                // the null message id slot that dequeue adds.
                statement.setObject (bindIdx, bind);
            }
            bindIdx++;
        }
    }

    /**
     * Appends the payload as the next bind: under JSON mapping the text is parsed first, so
     * malformed JSON throws JsonParsingException (unchecked) before any statement is prepared; any
     * other payload type is bound as the raw string.
     */
    private static void bindPayload (String payload, List<Object> binds, int payloadType) {
        if (payloadType == AQOptions.JSON_MAPPING.intValue()) {
            binds.add (getJSON (payload));
        } else {
            binds.add (payload);
        }
    }

    /**
     * Passing null as the filter makes every option of the command type a bind.
     */
    private static List<Object> collectParams (AQModel model) throws InvalidParameterException{
        return collectParams (model, null) ;
    }

    /**
     * For each option the command type declares, stores the command's raw value under the
     * lowercased option name and, if the option passes the filter, appends its typed value read
     * back through getParameter. Bind order follows getOptions(), not the filter list, so
     * reordering the filter changes nothing while reordering the declared options shifts every
     * placeholder. The store write happens for all options, filtered or not, which is what later
     * containsParameter calls in enqueue and dequeue depend on.
     */
    private static List<Object> collectParams (AQModel model, List<Option<?>> addToBinds) throws InvalidParameterException {
        List<Object> binds = new ArrayList<>() ;
        for (Option<?> option : model.getCommand().getType().getOptions()) {
            model.getContext().getParameterInstance().putParameter (AQ_PARAMS, option.getName().toLowerCase(), model.getCommand().getOptionValue (option.getId())) ;        
            if (addToBinds == null || addToBinds.contains ( option)) {
                binds.add (getParameter (model, option)) ;
            }
        }
        return binds ;
    }

    /**
     * An option counts as present when its typed value read back from the store is non-null.
     */
    private static boolean containsParameter (AQModel model, Option<?> parameter) throws InvalidParameterException {
        return getParameter (model, parameter) != null ;
    }

    /**
     * DBUtil reports a failure through getLastException rather than by throwing, so the check
     * after execute is what turns a database error into an AQException carrying the same message.
     */
    private static void executeQuery (AQModel model, String query, List<Object> binds) throws AQException {
        final DBUtil dBUtil = DBUtil.getInstance (model.getConnection ());
        dBUtil.execute (query, binds) ;
        var e = dBUtil.getLastException();
        if (e != null) {
           throw new AQException (null, String.format (e.getMessage()))  ;   
        }
    }

    /**
     * Reads the whole text as a single JSON object or array; the try-with-resources closes the
     * reader whether or not parsing fails.
     */
    private static JsonStructure getJSON (String payload) throws JsonParsingException {
        try (JsonReader jsonReader = Json.createReader(new StringReader(payload))) {
            return jsonReader.read();
        }
    }

    /**
     * Options declared as String but defaulting to "TRUE" are read back as Boolean; every other
     * option uses its declared data type, and types getValue does not handle give null.
     */
    private static Object getParameter (AQModel model, Option param) throws InvalidParameterException {
        if (isBooleanAsString(param)) {
            return getValue (model, Boolean.class, param.getName ().toLowerCase ()) ;
        }
        return getValue (model, param.getDataType (), param.getName().toLowerCase()) ;
    }

    /**
     * Both conditions are needed: a String option with any other default, or a non-String option
     * defaulting to "TRUE", is read with its declared type.
     */
    private static boolean isBooleanAsString (Option<?> param) {
        return param.getDataType() == String.class && "TRUE".equals(param.getDefaultValue()) ;
    }
    
    /**
     * Must run after executeUpdate and with the same payloadType passed to
     * registerPayloadParameter for this position, since the getter used here has to match the
     * registered out type: JSON is read as OracleJsonValue and printed through toString, and any
     * other type is read as RAW and converted with stringValue.
     */
    private static void getPayload (AQModel model, OracleCallableStatement statement, int position, int payloadType) throws SQLException, InvalidParameterException, IOException {
        if (payloadType == AQOptions.JSON_MAPPING.intValue()) {
            OracleJsonValue deqPayload = statement.getObject (position, OracleJsonValue.class) ;
            writePayload (model, deqPayload.toString());
        } else {
            RAW deqPayload = statement.getRAW (position) ;
            writePayload (model, deqPayload.stringValue()) ;
        }
    }
    
    /**
     * Loads the aqQueries.xml resource through this class's loader on each call and resolves the
     * id against the connection; an id the resource doesn't define gives null instead of an
     * exception.
     */
    private static String getQuery(String id, Connection conn) {
        QueryXMLSupport xml=QueryXMLSupport.getQueryXMLSupport(new MetaResource(AQProcessor.class.getClassLoader(),"oracle/dbtools/sqlcl/commands/aq/aqQueries.xml"));
        Query q = xml.getQuery(id, conn);
        return (q == null) ? null : q.getSql();
    }
  
    /**
     * Dispatches on the declared type to the matching getter of the parameter store; a null type
     * or any type other than String, Integer or Boolean returns null, which containsParameter
     * reports as absent.
     */
    private static Object getValue(AQModel model, Class<?> paramType, String paramName) throws InvalidParameterException {
        if (null !=  paramType) {
            if (paramType == String.class) {
                return model.getContext().getParameterInstance().getParameterAsString (AQ_PARAMS, paramName) ;
            }else if (paramType == Integer.class) {
                return model.getContext().getParameterInstance().getParameterAsInt (AQ_PARAMS, paramName) ;
            }else if (paramType == Boolean.class) {
                return model.getContext().getParameterInstance().getParameterAsBoolean (AQ_PARAMS, paramName) ;
            }
        }
        return null ;
    }

    /**
     * The out type registered here decides which getter getPayload may use at the same position,
     * so the two methods must branch on payloadType the same way.
     */
    private static void registerPayloadParameter (OracleCallableStatement statement, int position, int payloadType) throws SQLException{
        if (payloadType == AQOptions.JSON_MAPPING.intValue()) {
            statement.registerOutParameter (position, OracleType.JSON) ;
        } else {
            statement.registerOutParameter (position, OracleType.RAW) ;
        }
    }

    /**
     * PAYLOAD is checked first, so it prints the payload to standard output even when FILENAME is
     * also set; with only FILENAME the file is created or overwritten in full, and with neither
     * nothing is written.
     */
    private static void writePayload (AQModel model, String payload) throws InvalidParameterException, IOException {
        if (containsParameter (model, AQOptions.PAYLOAD_DEQ_O)) {
            System.out.println ("Payload : " + payload) ;
        } else if (containsParameter (model, AQOptions.FILENAME_DEQ_O)) {
            String fileName = (String) getParameter (model, AQOptions.FILENAME_DEQ_O) ;
            final Path filepath = Path.of(fileName);
            Files.writeString (filepath, payload, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING) ; 
        }
    }

    
    // AQ FUNCTIONS
    public static void addSubscriber (AQModel model) throws  InvalidParameterException, AQException {
        // Looks up "addsub" and binds every declared option in declaration order; the admin
        // operations below follow the same pattern with their own query ids.
        String query = getQuery("addsub",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }

    /**
     * Passes collectParams inline; the bind order is still the command type's declared option
     * order.
     */
    public static void alterQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("alterq",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }
    public static void alterQueueTable (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("alterqt",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }
    public static void alterShardedQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("altersq",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }
    public static void alterSubscriber (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("altersub",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }
    public static void alterTransactionalEventQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("alterteq",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }

    /**
     * Shares the create pattern with createExceptionQueue but resolves the separate "createeqeq"
     * query text.
     */
    public static void createEQExceptionQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("createeqeq",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }
    public static void createExceptionQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("createeq",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }
    public static void createQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("createq",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }
    /**
     * An unknown query id yields null query text, which is passed on to DBUtil unchanged.
     */
    public static void createQueueTable (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("createqt",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }
    public static void createShardedQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("createsq",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }
    public static void createTransactionalEventQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("createteq",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }

    /**
     * The input binds are the filtered options in declared order, then the message id slot, then
     * the queue name, followed by thirteen out parameters. If all nine listed options belong to
     * the command type, the list holds 11 entries, so the payload is out parameter 12, the message
     * id 13 and the mode 24.
     */
    public static void dequeue (AQModel model) throws InvalidParameterException, IOException, AQException {
        String query = getQuery("deq",model.getConnection()) ;
        List<Object> binds = collectParams (model, 
                                            Arrays.asList (AQOptions. CONSUMER_NAME_O,
                AQOptions. DEQUEUE_MODE_O,
                AQOptions. NAVIGATION_O,
                AQOptions. VISIBILITY_DEQ_O,
                AQOptions. DEQUEUE_WAIT_O,
                AQOptions. CORRELATION_DEQ_O,
                AQOptions. CONDITION_O,
                AQOptions. TRANSFORMATION_DEQ_O,
                AQOptions. MODE_DEQ_O)) ;
        // Exactly one payload target is required: neither gives MISSING_COMPULSORY and both give
        // MUTUAL_EXCLUSION, so writePayload later sees exactly one of them set.
        if (!containsParameter (model, AQOptions.PAYLOAD_DEQ_O) && !containsParameter (model, AQOptions.FILENAME_DEQ_O)) {
            throw new AQException (null, String.format(Messages.getString("AQEXP.MISSING_COMPULSORY"),AQOptions.Symbol.PAYLOAD.getName()+" OR " + AQOptions.Symbol.FILENAME.getName())) ;
        } else if (containsParameter (model, AQOptions.PAYLOAD_DEQ_O) && containsParameter (model, AQOptions.FILENAME_DEQ_O)) {
            throw new AQException (null, String.format (Messages.getString("AQEXP.MUTUAL_EXCLUSION"), AQOptions.Symbol.PAYLOAD.getName()+" OR " + AQOptions.Symbol.FILENAME.getName())) ;
        }
        // A value beginning with ':' names a session bind variable, looked up in upper case, so
        // ":msgid" reads variable MSGID and fails with INVALID_BIND if it is not defined; any
        // other value is bound as literal text.
        if (containsParameter (model, AQOptions.MESSAGE_ID_O)) {
            String messageIdBind = (String) getParameter (model, AQOptions.MESSAGE_ID_O) ;
            if (messageIdBind.length() > 0 && messageIdBind.charAt (0) == ':') {
                messageIdBind = messageIdBind.substring (1) ;
                if (!model.getContext().getVarMap().containsKey (messageIdBind.toUpperCase ())) {
                    throw new AQException (null, String.format(Messages.getString("AQEXP.INVALID_BIND"), messageIdBind.toUpperCase())) ;    
                }
                Bind msgIdBind = model.getContext().getVarMap().get (messageIdBind.toUpperCase ()) ;
                // Binds the variable's current value, so the variable must already hold the id
                // before the command runs.
                binds.add (msgIdBind.getValue ()) ;
            } else {
                binds.add (messageIdBind) ;
            }
        } else {
            // Keeps the positional slot even when no message id is given, so the queue name and
            // every out parameter stay at fixed offsets.
            binds.add (null) ;
        }
        // The queue name is left out of the filter above and appended here so that it follows the
        // message id.
        binds.add (getParameter (model, AQOptions.NAME_OR)) ;
        // The payload type defaults to JSON mapping; a given type is matched in lowercase, so
        // "Json" and "JSON" resolve alike, and an unknown name is reported in uppercase as
        // INVALID_PAYLOAD.
        Integer payloadType = AQOptions.JSON_MAPPING ;
        if (containsParameter (model, AQOptions.PAYLOAD_TYPE_O)) {
            String payloadTy = (String) getParameter (model, AQOptions.PAYLOAD_TYPE_O) ;
            if (!AQOptions.payloadTypes.containsKey (payloadTy.toLowerCase ())) {
                throw new AQException (null, String.format(Messages.getString("AQEXP.INVALID_PAYLOAD"), payloadTy.toUpperCase())) ;
            }
            payloadType = AQOptions.payloadTypes.get (payloadTy.toLowerCase ()) ;
        }
        OracleCallableStatement dequeueStatement = null ;
        // When the lock is not obtained, nothing is prepared or executed and the method returns
        // without an error.
        if ( LockManager.lock (model.getConnection())) {
            try {
                dequeueStatement = (OracleCallableStatement)model.getConnection().prepareCall(query) ;
                bind (dequeueStatement, binds) ;
                // Every out index is computed from binds.size(), so adding or removing an input
                // bind above shifts all thirteen out positions, and they must still match the
                // parameter order of the "deq" query text.
                registerPayloadParameter (dequeueStatement, binds.size() + 1, payloadType) ;
                dequeueStatement.registerOutParameter(binds.size() + 2, OracleType.RAW) ; //message id
                dequeueStatement.registerOutParameter(binds.size() + 3, OracleType.NUMBER) ; //priority
                dequeueStatement.registerOutParameter(binds.size() + 4, OracleType.NUMBER) ; //delay
                dequeueStatement.registerOutParameter(binds.size() + 5, OracleType.NUMBER) ; //expiration
                dequeueStatement.registerOutParameter(binds.size() + 6, OracleType.VARCHAR2) ; //correlation
                dequeueStatement.registerOutParameter(binds.size() + 7, OracleType.NUMBER) ; //attempts
                dequeueStatement.registerOutParameter(binds.size() + 8, OracleType.VARCHAR2) ; //exception queue
                dequeueStatement.registerOutParameter(binds.size() + 9, OracleType.DATE) ; //enqueue time
                dequeueStatement.registerOutParameter(binds.size() + 10, OracleType.NUMBER) ; //state
                dequeueStatement.registerOutParameter(binds.size() + 11, OracleType.VARCHAR2) ;//sender id
                dequeueStatement.registerOutParameter(binds.size() + 12, OracleType.RAW) ; // original message id
                dequeueStatement.registerOutParameter(binds.size() + 13, OracleType.NUMBER) ; //mode
                
                // Out values are readable only after execution, so every getter below comes after
                // this call.
                dequeueStatement.executeUpdate() ;
                getPayload (model, dequeueStatement, binds.size() + 1, payloadType) ;
                // Each out option follows the same pattern: a value naming an existing session
                // variable (a leading ':' is stripped and the name is upper-cased) receives the
                // result as text and is put back into the variable map; otherwise the result is
                // printed with a label.
                if (containsParameter (model, AQOptions.OUT_MESSAGE_ID_DEQ_O)) {
                    RAW msg_id = dequeueStatement.getRAW (binds.size() + 2) ;
                    String messageIdBind = (String) getParameter (model, AQOptions.OUT_MESSAGE_ID_DEQ_O) ;
                    if (messageIdBind == null) {
                        System.out.println ("Message ID : " + msg_id.stringValue ()) ;
                    } else {
                        if (messageIdBind.charAt (0) == ':') {
                            messageIdBind = messageIdBind.substring (1) ;    
                        }
                        if (model.getContext().getVarMap().containsKey (messageIdBind.toUpperCase ())) {
                            Bind msgIdBind = model.getContext().getVarMap().get (messageIdBind.toUpperCase ()) ;
                            msgIdBind.setValue (msg_id.stringValue ()) ;
                            // Puts the same Bind object back under the upper-cased name after
                            // updating it in place.
                            model.getContext().getVarMap().put (messageIdBind.toUpperCase (), msgIdBind) ;
                        } else {
                            System.out.println ("Message ID : " + msg_id.stringValue ()) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_PRIORITY_O)) {
                    // JDBC getInt returns 0 for SQL NULL, so a NULL priority is printed or stored
                    // as "0" rather than as null.
                    Integer out_priority = dequeueStatement.getInt (binds.size() + 3) ;
                    String priorityBind = (String) getParameter (model, AQOptions.OUT_PRIORITY_O) ;
                    if (priorityBind == null) {
                        System.out.println ("Priority : " + out_priority.toString ()) ;
                    } else {
                        if (priorityBind.charAt (0) == ':') {
                            priorityBind = priorityBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (priorityBind.toUpperCase ())) {
                            Bind pBind = model.getContext().getVarMap().get (priorityBind.toUpperCase ()) ;
                            pBind.setValue (out_priority.toString ()) ;
                            model.getContext().getVarMap().put (priorityBind.toUpperCase (), pBind) ;
                        } else {
                            System.out.println ("Priority : " + out_priority.toString ()) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_DELAY_O)) {
                    Integer out_delay = dequeueStatement.getInt (binds.size() + 4) ;
                    String delayBind = (String) getParameter (model, AQOptions.OUT_DELAY_O) ;
                    if (delayBind == null) {
                        System.out.println ("Delay : " + out_delay.toString ()) ;
                    } else {
                        if (delayBind.charAt (0) == ':') {
                            delayBind = delayBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (delayBind.toUpperCase ())) {
                            Bind dBind = model.getContext().getVarMap().get (delayBind.toUpperCase ()) ;
                            dBind.setValue (out_delay.toString ()) ;
                            model.getContext().getVarMap().put (delayBind.toUpperCase (), dBind) ;
                        } else {
                            System.out.println ("Delay : " + out_delay.toString ()) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_EXPIRATION_O)) {
                    Integer out_expiration = dequeueStatement.getInt (binds.size() + 5) ;
                    String expBind = (String) getParameter (model, AQOptions.OUT_EXPIRATION_O) ;
                    if (expBind == null) {
                        System.out.println ("Expiration : " + out_expiration.toString ()) ;
                    } else {
                        if (expBind.charAt (0) == ':') {
                            expBind = expBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (expBind.toUpperCase ())) {
                            Bind eBind = model.getContext().getVarMap().get (expBind.toUpperCase ()) ;
                            eBind.setValue (out_expiration.toString ()) ;
                            model.getContext().getVarMap().put (expBind.toUpperCase (), eBind) ;
                        } else {
                            System.out.println ("Expiration : " + out_expiration.toString ()) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_CORRELATION_O)) {
                    // getString returns null for SQL NULL, so this prints "Correlation : null" or
                    // stores a null value in the variable.
                    String out_correlation = dequeueStatement.getString(binds.size() + 6) ;
                    String corrBind = (String) getParameter (model, AQOptions.OUT_CORRELATION_O) ;
                    if (corrBind == null) {
                        System.out.println ("Correlation : " + out_correlation) ;
                    } else {
                        if (corrBind.charAt (0) == ':') {
                            corrBind = corrBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (corrBind.toUpperCase ())) {
                            Bind cBind = model.getContext().getVarMap().get (corrBind.toUpperCase ()) ;
                            cBind.setValue (out_correlation) ;
                            model.getContext().getVarMap().put (corrBind.toUpperCase (), cBind) ;
                        } else {
                            System.out.println ("Correlation : " + out_correlation) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_ATTEMPTS_O)) {
                    Integer out_attempts = dequeueStatement.getInt (binds.size() + 7) ;
                    String attBind = (String) getParameter (model, AQOptions.OUT_ATTEMPTS_O) ;
                    if (attBind == null) {
                        System.out.println ("Attempts : " + out_attempts.toString ()) ;
                    } else {
                        if (attBind.charAt (0) == ':') {
                            attBind = attBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (attBind.toUpperCase ())) {
                            Bind aBind = model.getContext().getVarMap().get (attBind.toUpperCase ()) ;
                            aBind.setValue (out_attempts.toString ()) ;
                            model.getContext().getVarMap().put (attBind.toUpperCase (), aBind) ;
                        } else {
                            System.out.println ("Attempts : " + out_attempts.toString ()) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_EXCEPTION_QUEUE_O)) {
                    String out_eq = dequeueStatement.getString (binds.size() + 8) ;
                    String eqBind = (String) getParameter (model, AQOptions.OUT_EXCEPTION_QUEUE_O) ;
                    if (eqBind == null) {
                        System.out.println ("Exception Queue : " + out_eq) ;
                    } else {
                        if (eqBind.charAt (0) == ':') {
                            eqBind = eqBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (eqBind.toUpperCase ())) {
                            Bind eBind = model.getContext().getVarMap().get (eqBind.toUpperCase ()) ;
                            eBind.setValue (out_eq) ;
                            model.getContext().getVarMap().put (eqBind.toUpperCase (), eBind) ;
                        } else {
                            System.out.println ("Exception Queue : " + out_eq) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_ENQUEUE_TIME_O)) {
                    // java.sql.Date.toString gives the yyyy-mm-dd form, so only the date part of
                    // the enqueue time is printed or stored.
                    String out_eq_time = dequeueStatement.getDate (binds.size() + 9).toString () ;
                    String eqdBind = (String) getParameter (model, AQOptions.OUT_ENQUEUE_TIME_O) ;
                    if (eqdBind == null) {
                        System.out.println ("Enqueue Time : " + out_eq_time) ;
                    } else {
                        if (eqdBind.charAt (0) == ':') {
                            eqdBind = eqdBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (eqdBind.toUpperCase ())) {
                            Bind etBind = model.getContext().getVarMap().get (eqdBind.toUpperCase ()) ;
                            etBind.setValue (out_eq_time) ;
                            model.getContext().getVarMap().put (eqdBind.toUpperCase (), etBind) ;
                        } else {
                            System.out.println ("Enqueue Time : " + out_eq_time) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_STATE_O)) {
                    Integer out_state = dequeueStatement.getInt (binds.size() + 10) ;
                    String stBind = (String) getParameter (model, AQOptions.OUT_STATE_O) ;
                    if (stBind == null) {
                        System.out.println ("State : " + out_state.toString ()) ;
                    } else {
                        if (stBind.charAt (0) == ':') {
                            stBind = stBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (stBind.toUpperCase ())) {
                            Bind sBind = model.getContext().getVarMap().get (stBind.toUpperCase ()) ;
                            sBind.setValue (out_state.toString ()) ;
                            model.getContext().getVarMap().put (stBind.toUpperCase (), sBind) ;
                        } else {
                            System.out.println ("State : " + out_state.toString ()) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_SENDER_ID_O)) {
                    String out_sender = dequeueStatement.getString (binds.size() + 11) ;
                    String srBind = (String) getParameter (model, AQOptions.OUT_SENDER_ID_O) ;
                    if (srBind == null) {
                        System.out.println ("Sender ID : " + out_sender) ;
                    } else {
                        if (srBind.charAt (0) == ':') {
                            srBind = srBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (srBind.toUpperCase ())) {
                            Bind sBind = model.getContext().getVarMap().get (srBind.toUpperCase ()) ;
                            sBind.setValue (out_sender) ;
                            model.getContext().getVarMap().put (srBind.toUpperCase (), sBind) ;
                        } else {
                            System.out.println ("Sender ID : " + out_sender) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_ORIGINAL_MESSAGE_ID_O)) {
                    // The original message id can be NULL, so every use below guards against null
                    // and prints or stores null instead of calling stringValue.
                    RAW msg_id = dequeueStatement.getRAW (binds.size() + 12) == null ? null : dequeueStatement.getRAW (binds.size() + 12) ;
                    String messageIdBind = (String) getParameter (model, AQOptions.OUT_ORIGINAL_MESSAGE_ID_O) ;
                    if (messageIdBind == null) {
                        System.out.println ("Original Message ID : " + (msg_id == null ? null : msg_id.stringValue ())) ;
                    } else {
                        if (messageIdBind.charAt (0) == ':') {
                            messageIdBind = messageIdBind.substring (1) ;    
                        }
                        if (model.getContext().getVarMap().containsKey (messageIdBind.toUpperCase ())) {
                            Bind msgIdBind = model.getContext().getVarMap().get (messageIdBind.toUpperCase ()) ;
                            msgIdBind.setValue (msg_id == null ? null : msg_id.stringValue ()) ;
                            model.getContext().getVarMap().put (messageIdBind.toUpperCase (), msgIdBind) ;
                        } else {
                            System.out.println ("Original Message ID : " + (msg_id == null ? null : msg_id.stringValue ())) ;
                        }
                    }
                }
                if (containsParameter (model, AQOptions.OUT_MODE_O)) {
                    Integer out_mode = dequeueStatement.getInt (binds.size() + 13) ;
                    String modeBind = (String) getParameter (model, AQOptions.OUT_MODE_O) ;
                    if (modeBind == null) {
                        System.out.println ("Mode : " + out_mode.toString ()) ;
                    } else {
                        if (modeBind.charAt (0) == ':') {
                            modeBind = modeBind.substring (1) ;
                        }
                        if (model.getContext().getVarMap().containsKey (modeBind.toUpperCase ())) {
                            Bind mBind = model.getContext().getVarMap().get (modeBind.toUpperCase ()) ;
                            mBind.setValue (out_mode.toString ()) ;
                            model.getContext().getVarMap().put (modeBind.toUpperCase (), mBind) ;
                        } else {
                            System.out.println ("Mode : " + out_mode.toString ()) ;
                        }
                    }
                }
            } catch(SQLException ex) {
                // Driver errors from prepare, bind, execute or the out getters reach the caller as
                // AQException carrying the driver's message.
                throw new AQException (null, String.format (ex.getMessage())) ;
            } finally {
                // The statement is closed before the connection lock is released, and both run
                // whether or not the dequeue succeeded.
                if (dequeueStatement != null) {
                    try {
                        dequeueStatement.close() ;
                    } catch(SQLException e) {
                        throw new AQException (null, String.format (e.getMessage())) ;
                    }
                }
                LockManager.unlock (model.getConnection()) ;
            }
        }
    }

    /**
     * Uses the same pattern as the other admin operations, with the "dropq" query.
     */
    public static void dropQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("dropq",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }
    
    public static void dropQueueTable (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("dropqt",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }

    public static void dropShardedQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("dropsq",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }
    
    public static void dropTransactionalEventQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("dropteq",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }

    /**
     * The input binds are the filtered options in declared order with the payload appended last,
     * followed by a single RAW out parameter for the new message id. The queue name is part of the
     * filter here, so it sits wherever NAME_OR falls in the declared option order rather than at a
     * fixed slot.
     */
    public static void enqueue (AQModel model) throws InvalidParameterException, IOException, JsonParsingException, AQException {
        List<Object> binds = collectParams (model,Arrays.asList (AQOptions.VISIBILITY_ENQ_O,
                                                                 AQOptions.TRANSFORMATION_ENQ_O,
                                                                 AQOptions.MODE_ENQ_O,
                                                                 AQOptions.PRIORITY_O,
                                                                 AQOptions.DELAY_O,
                                                                 AQOptions.EXPIRATION_O,
                                                                 AQOptions.CORRELATION_ENQ_O,
                                                                 AQOptions.EXCEPTION_QUEUE_O,
                                                                 AQOptions.NAME_OR)) ;
        // Same exactly-one rule as in dequeue, checked against the enqueue versions of the PAYLOAD
        // and FILENAME options.
        if (!containsParameter (model, AQOptions.PAYLOAD_ENQ_O) && !containsParameter (model, AQOptions.FILENAME_ENQ_O)) {
            throw new AQException (null, String.format(Messages.getString("AQEXP.MISSING_COMPULSORY"),AQOptions.Symbol.PAYLOAD.getName()+" OR " + AQOptions.Symbol.FILENAME.getName())) ;
        } else if (containsParameter (model, AQOptions.PAYLOAD_ENQ_O) && containsParameter (model, AQOptions.FILENAME_ENQ_O)) {
            throw new AQException (null, String.format (Messages.getString("AQEXP.MUTUAL_EXCLUSION"), AQOptions.Symbol.PAYLOAD.getName()+" OR " + AQOptions.Symbol.FILENAME.getName())) ;
        }
        // isSenderPresent and senderVal carry the sender from the subscriber step into the text of
        // the enqueue query.
        boolean isSenderPresent = false ;
        Object senderVal = null ;
        Integer payloadType = AQOptions.JSON_MAPPING ;
        // When a sender id is given, the "addsubenq" query runs first through DBUtil with the
        // sender substituted into two %s slots of its text and bound once; a failure there raises
        // AQException before any enqueue happens.
        if (containsParameter (model, AQOptions.SENDER_ID_O)) {
            String senderQuery = getQuery("addsubenq",model.getConnection()) ;
            List<Object> senderBinds = new ArrayList<>() ;
            senderVal = getParameter (model, AQOptions.SENDER_ID_O) ;
            senderBinds.add (senderVal) ;
            senderQuery = String.format (senderQuery, (String) senderVal, (String) senderVal) ;
            executeQuery (model, senderQuery, senderBinds) ;
            isSenderPresent = true ;
        }
        String query = getQuery("enq",model.getConnection()) ;
        if (isSenderPresent) {
            // The "enq" text has one %s slot: with sender "APP1" it receives aq$_senderAPP1, and
            // without a sender it receives the literal NULL.
            query = String.format (query, "aq$_sender" + (String) senderVal) ;
        } else {
            query = String.format (query, "NULL") ;
        }
        // Same payload type lookup as in dequeue: lowercase match, with JSON mapping kept when the
        // option is absent.
        if (containsParameter (model, AQOptions.PAYLOAD_TYPE_O)) {
            String payloadTy = (String) getParameter (model, AQOptions.PAYLOAD_TYPE_O) ;
            if (!AQOptions.payloadTypes.containsKey (payloadTy.toLowerCase ())) {
                throw new AQException (null, String.format(Messages.getString("AQEXP.INVALID_PAYLOAD"), payloadTy.toUpperCase())) ;
            }
            payloadType = AQOptions.payloadTypes.get (payloadTy.toLowerCase ()) ;
        }
        // The payload must be appended after collectParams, because the enqueue query expects it
        // as the last input bind just before the message id out parameter.
        if (containsParameter (model, AQOptions.PAYLOAD_ENQ_O)) {
            String payload = (String) getParameter (model, AQOptions.PAYLOAD_ENQ_O) ;
            bindPayload (payload, binds, payloadType) ;  
        } else if (containsParameter (model, AQOptions.FILENAME_ENQ_O)) {
            String fileName = (String) getParameter (model, AQOptions.FILENAME_ENQ_O) ;
            File file = new File (fileName) ;
            // A missing file is reported with its name in uppercase; Files.readString then reads
            // the whole file as UTF-8, and a read failure surfaces as IOException.
            if (!file.exists()) {
                throw new AQException (null, String.format(Messages.getString("AQEXP.INVALID_FILE"), fileName.toUpperCase())) ;
            }
            
            final Path filepath = Path.of(fileName);
            String payload = Files.readString (filepath) ;
            bindPayload (payload, binds, payloadType) ;
        }
        OracleCallableStatement enqueueStatement = null ;
        // As in dequeue, if the lock is not obtained, the enqueue is skipped without any error.
        if ( LockManager.lock (model.getConnection())) {
            try {
                enqueueStatement = (OracleCallableStatement)model.getConnection().prepareCall(query) ;
                bind (enqueueStatement, binds) ;
                enqueueStatement.registerOutParameter(binds.size() + 1, OracleType.RAW) ; //message id
                enqueueStatement.executeUpdate() ;
                // The new message id is always read after execution, but it is printed or stored
                // only when the OUT message id option is present.
                RAW msg_id = enqueueStatement.getRAW (binds.size() + 1) ;
                if (containsParameter (model, AQOptions.OUT_MESSAGE_ID_ENQ_O)) {
                    String messageIdBind = (String) getParameter (model, AQOptions.OUT_MESSAGE_ID_ENQ_O) ;
                    if (messageIdBind == null) {
                        System.out.println ("Message ID : " + msg_id.stringValue ()) ;
                    } else {
                        if (messageIdBind.charAt (0) == ':') {
                            messageIdBind = messageIdBind.substring (1) ;    
                        }
                        // A named session variable receives the id in place of printing it; a name
                        // that isn't defined in the variable map falls back to printing.
                        if (model.getContext().getVarMap().containsKey (messageIdBind.toUpperCase ())) {
                            Bind msgIdBind = model.getContext().getVarMap().get (messageIdBind.toUpperCase ()) ;
                            msgIdBind.setValue (msg_id.stringValue ()) ;
                            model.getContext().getVarMap().put (messageIdBind.toUpperCase (), msgIdBind) ;
                        } else {
                            System.out.println ("Message ID : " + msg_id.stringValue ()) ;
                        }
                    }
                }
            } catch(SQLException e) {
                throw new AQException (null, String.format (e.getMessage())) ;
            } finally {
                // The statement is closed before the lock is released, and both run in finally
                // whether or not the enqueue succeeded.
                if (enqueueStatement != null) {
                    try {
                        enqueueStatement.close() ;
                    } catch(SQLException e) {
                        throw new AQException (null, String.format (e.getMessage())) ;
                    }
                }
                LockManager.unlock (model.getConnection()) ;
            }
        }
    }

    /**
     * Removes a subscriber through the "removesub" query, binding every declared option like the
     * other admin operations.
     */
    public static void removeSubscriber (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("removesub",model.getConnection()) ;
        executeQuery (model, query, collectParams (model)) ;
    }

    /**
     * Starting and stopping differ only in the query id they resolve, "startq" or "stopq".
     */
    public static void startQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("startq",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }

    public static void stopQueue (AQModel model) throws InvalidParameterException, AQException {
        String query = getQuery("stopq",model.getConnection()) ;
        List<Object> binds = collectParams (model) ;
        executeQuery (model, query, binds) ;
    }
}
