/*
 * Holds the resource keys for the AQ command's help text and gives static lookups over one shared
 * bundle. Each constant holds the exact key string. Callers pass a constant to getString, get,
 * format or getInteger, and all four forward to one instance built when the class loads. Keys come
 * in families: a command key such as CREATE_QUEUE with a matching _EX key, and _SH keys for single
 * options. When one option name appears in several places, a hyphenated segment in the key keeps
 * the entries apart, so the field name and its key text can differ.
 */
package oracle.dbtools.sqlcl.commands.aq;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Only adds key constants and static entry points; the lookup itself is done by the getStringImpl,
 * formatImpl and getIntegerImpl methods it inherits.
 */
public class Help extends MessagesBase {


    /**
     * Pairs with CREATE_EQ_EXCEPTION_QUEUE further down. The constants follow no order, so search
     * by name when adding or renaming a pair.
     */
    public static final String CREATE_EQ_EXCEPTION_QUEUE_EX = "CREATE_EQ_EXCEPTION_QUEUE_EX";
    
    /**
     * The key text "MODE-SUB_SH" has a hyphen where the field name has an underscore, because a
     * Java identifier cannot hold a hyphen. Building the key from the field name would give
     * "MODE_SUB_SH", a different key, so always pass the constant. Related keys are MODE-ENQ_SH,
     * MODE-DEQ_SH and OUT_MODE_SH.
     */
    public static final String MODE_SUB_SH = "MODE-SUB_SH";
    
    public static final String WAIT_SH = "WAIT_SH";
    
    public static final String TRANSFORMATION_SH = "TRANSFORMATION_SH";
    
    public static final String OUT_ENQUEUE_TIME_SH = "OUT_ENQUEUE_TIME_SH";
    
    public static final String SENDER_ID_SH = "SENDER_ID_SH";
    
    public static final String ALTER_QUEUE = "ALTER_QUEUE";
    
    public static final String FORCE_SH = "FORCE_SH";
    
    public static final String STOP_QUEUE = "STOP_QUEUE";
    
    public static final String DROP_TRANSACTIONAL_EVENT_QUEUE = "DROP_TRANSACTIONAL_EVENT_QUEUE";
    
    public static final String REMOVE_SUBSCRIBER = "REMOVE_SUBSCRIBER";
    
    public static final String ENQUE_EX = "ENQUE_EX";
    
    /**
     * One of three separate transformation keys, with TRANSFORMATION_SH and TRANSFORMATION-DEQ_SH.
     * Each is looked up on its own, so changing one text leaves the other two as they are.
     */
    public static final String TRANSFORMATION_ENQ_SH = "TRANSFORMATION-ENQ_SH";
    
    public static final String OUT_DELAY_SH = "OUT_DELAY_SH";
    
    public static final String CONSUMER_NAME_SH = "CONSUMER_NAME_SH";
    
    /**
     * Paired with AQ_EX below, in the same command and _EX pattern as the subcommand keys.
     */
    public static final String AQ = "AQ";
    
    public static final String OUT_EXPIRATION_SH = "OUT_EXPIRATION_SH";
    
    public static final String DEQUEUE_MODE_SH = "DEQUEUE_MODE_SH";
    
    public static final String NO_ENQUEUE_SH = "NO_ENQUEUE_SH";
    
    public static final String CORRELATION_ENQ_SH = "CORRELATION-ENQ_SH";
    
    public static final String DROP_QUEUE = "DROP_QUEUE";
    
    public static final String DEQUE_EX = "DEQUE_EX";
    
    public static final String CREATE_EXCEPTION_QUEUE = "CREATE_EXCEPTION_QUEUE";
    
    /**
     * Example of the naming gap: field PAYLOAD_TYPE_SH holds "PAYLOAD_TYPE_SH", PAYLOAD_TYPE_Q_SH
     * holds "PAYLOAD-TYPE-Q_SH", and this field holds "PAYLOAD-TYPE-QT_SH". These are three
     * distinct bundle keys, and renaming a field never changes the key it holds.
     */
    public static final String PAYLOAD_TYPE_QT_SH = "PAYLOAD-TYPE-QT_SH";
    
    public static final String CORRELATION_DEQ_SH = "CORRELATION-DEQ_SH";
    
    public static final String OUT_ATTEMPTS_SH = "OUT_ATTEMPTS_SH";
    
    public static final String SECONDARY_INSTANCE_SH = "SECONDARY_INSTANCE_SH";
    
    public static final String MULTIPLE_CONSUMERS_SH = "MULTIPLE_CONSUMERS_SH";
    
    public static final String CREATE_QUEUE_TABLE_EX = "CREATE_QUEUE_TABLE_EX";
    
    public static final String STORAGE_CLAUSE_SH = "STORAGE_CLAUSE_SH";
    
    public static final String ADD_SUBSCRIBER_EX = "ADD_SUBSCRIBER_EX";
    
    /**
     * Spelled DEQUE, like ENQUE, to match the AQOptions symbols that AQCommand dispatches on; the
     * bundle key must keep that exact spelling.
     */
    public static final String DEQUE = "DEQUE";
    
    public static final String SHARDED_QUEUE_NAME_SH = "SHARDED_QUEUE_NAME_SH";
    
    public static final String OUT_SENDER_ID_SH = "OUT_SENDER_ID_SH";
    
    public static final String OUT_PRIORITY_SH = "OUT_PRIORITY_SH";
    
    public static final String RULE_SH = "RULE_SH";
    
    public static final String CREATE_QUEUE_TABLE = "CREATE_QUEUE_TABLE";
    
    public static final String CREATE_TRANSACTIONAL_EVENT_QUEUE_EX = "CREATE_TRANSACTIONAL_EVENT_QUEUE_EX";
    
    public static final String SUBSCRIBER_PROTOCOL_SH = "SUBSCRIBER_PROTOCOL_SH";
    
    public static final String ALTER_SHARDED_QUEUE_EX = "ALTER_SHARDED_QUEUE_EX";
    
    public static final String PAYLOAD_TYPE_Q_SH = "PAYLOAD-TYPE-Q_SH";
    
    public static final String CONDITION_SH = "CONDITION_SH";
    
    public static final String TRANSFORMATION_DEQ_SH = "TRANSFORMATION-DEQ_SH";
    
    public static final String DROP_SHARDED_QUEUE = "DROP_SHARDED_QUEUE";
    
    public static final String MODE_ENQ_SH = "MODE-ENQ_SH";
    
    public static final String REMOVE_SUBSCRIBER_EX = "REMOVE_SUBSCRIBER_EX";
    
    public static final String CREATE_SHARDED_QUEUE_EX = "CREATE_SHARDED_QUEUE_EX";
    
    public static final String ALTER_SUBSCRIBER = "ALTER_SUBSCRIBER";
    
    public static final String REPLICATION_MODE_SH = "REPLICATION_MODE_SH";
    
    public static final String CREATE_SHARDED_QUEUE = "CREATE_SHARDED_QUEUE";
    
    public static final String ALTER_SHARDED_QUEUE = "ALTER_SHARDED_QUEUE";
    
    public static final String CREATE_QUEUE = "CREATE_QUEUE";
    
    public static final String ALTER_TRANSACTIONAL_EVENT_QUEUE = "ALTER_TRANSACTIONAL_EVENT_QUEUE";
    
    /**
     * Kept apart from OUT-MESSAGE-ID-ENQ_SH only by the segment before _SH, so the dequeue and
     * enqueue texts for the same output value can differ.
     */
    public static final String OUT_MESSAGE_ID_DEQ_SH = "OUT-MESSAGE-ID-DEQ_SH";
    
    public static final String NO_WAIT_SH = "NO_WAIT_SH";
    
    public static final String ADD_SUBSCRIBER = "ADD_SUBSCRIBER";
    
    public static final String OUT_MODE_SH = "OUT_MODE_SH";
    
    public static final String TYPE_SH = "TYPE_SH";
    
    public static final String TEQ_QUEUE_NAME_SH = "TEQ_QUEUE_NAME_SH";
    
    public static final String CREATE_TRANSACTIONAL_EVENT_QUEUE = "CREATE_TRANSACTIONAL_EVENT_QUEUE";
    
    public static final String AQ_EX = "AQ_EX";
    
    public static final String EXPIRATION_SH = "EXPIRATION_SH";
    
    public static final String VISIBILITY_DEQ_SH = "VISIBILITY-DEQ_SH";
    
    public static final String FILENAME_DEQ_SH = "FILENAME-DEQ_SH";
    
    public static final String CACHE_HINT_SH = "CACHE_HINT_SH";
    
    public static final String DROP_QUEUE_TABLE_EX = "DROP_QUEUE_TABLE_EX";
    
    public static final String ALTER_TRANSACTIONAL_EVENT_QUEUE_EX = "ALTER_TRANSACTIONAL_EVENT_QUEUE_EX";
    
    public static final String DROP_QUEUE_TABLE = "DROP_QUEUE_TABLE";
    
    public static final String ALTER_QUEUE_EX = "ALTER_QUEUE_EX";
    
    public static final String MODE_DEQ_SH = "MODE-DEQ_SH";
    
    public static final String RETRY_DELAY_SH = "RETRY_DELAY_SH";
    
    public static final String ENQUE = "ENQUE";
    
    public static final String OUT_STATE_SH = "OUT_STATE_SH";
    
    public static final String SORT_LIST_SH = "SORT_LIST_SH";
    
    public static final String STOP_QUEUE_EX = "STOP_QUEUE_EX";
    
    public static final String START_QUEUE = "START_QUEUE";
    
    public static final String ALTER_QUEUE_TABLE_EX = "ALTER_QUEUE_TABLE_EX";
    
    public static final String TABLE_NAME_SH = "TABLE_NAME_SH";
    
    public static final String OUT_CORRELATION_SH = "OUT_CORRELATION_SH";
    
    public static final String PAYLOAD_TYPE_SH = "PAYLOAD_TYPE_SH";
    
    public static final String RETENTION_TIME_SH = "RETENTION_TIME_SH";
    
    public static final String SUBSCRIBER_ADDRESS_SH = "SUBSCRIBER_ADDRESS_SH";
    
    public static final String CREATE_EQ_EXCEPTION_QUEUE = "CREATE_EQ_EXCEPTION_QUEUE";
    
    public static final String MESSAGE_ID_SH = "MESSAGE_ID_SH";
    
    public static final String PRIORITY_SH = "PRIORITY_SH";
    
    public static final String PAYLOAD_DEQ_SH = "PAYLOAD-DEQ_SH";
    
    public static final String RETENTION_TYPE_SH = "RETENTION_TYPE_SH";
    
    public static final String DROP_QUEUE_EX = "DROP_QUEUE_EX";
    
    public static final String SECURE_SH = "SECURE_SH";
    
    public static final String OUT_EXCEPTION_QUEUE_SH = "OUT_EXCEPTION_QUEUE_SH";
    
    public static final String QUEUE_NAME_SH = "QUEUE_NAME_SH";
    
    public static final String QUEUE_TO_QUEUE_SH = "QUEUE_TO_QUEUE_SH";
    
    public static final String ALTER_SUBSCRIBER_EX = "ALTER_SUBSCRIBER_EX";
    
    /**
     * Joins NAME_SH and NAME-QT_SH as separate keys for a name option. A lookup with one never
     * falls back to another.
     */
    public static final String NAME_SUB_SH = "NAME-SUB_SH";
    
    public static final String DEQUEUE_SH = "DEQUEUE_SH";
    
    public static final String PAYLOAD_ENQ_SH = "PAYLOAD-ENQ_SH";
    
    public static final String COMMENT_SH = "COMMENT_SH";
    
    public static final String OUT_MESSAGE_ID_ENQ_SH = "OUT-MESSAGE-ID-ENQ_SH";
    
    public static final String DROP_SHARDED_QUEUE_EX = "DROP_SHARDED_QUEUE_EX";
    
    public static final String DROP_TRANSACTIONAL_EVENT_QUEUE_EX = "DROP_TRANSACTIONAL_EVENT_QUEUE_EX";
    
    public static final String SORT_LIST_QT_SH = "SORT-LIST-QT_SH";
    
    public static final String NAME_QT_SH = "NAME-QT_SH";
    
    public static final String ALTER_QUEUE_TABLE = "ALTER_QUEUE_TABLE";
    
    public static final String START_QUEUE_EX = "START_QUEUE_EX";
    
    public static final String EXCEPTION_QUEUE_SH = "EXCEPTION_QUEUE_SH";
    
    public static final String MAX_RETRIES_SH = "MAX_RETRIES_SH";
    
    public static final String CREATE_EXCEPTION_QUEUE_EX = "CREATE_EXCEPTION_QUEUE_EX";
    
    public static final String NAME_SH = "NAME_SH";
    
    public static final String NO_DEQUEUE_SH = "NO_DEQUEUE_SH";
    
    public static final String DEQUEUE_WAIT_SH = "DEQUEUE_WAIT_SH";
    
    public static final String NAVIGATION_SH = "NAVIGATION_SH";
    
    public static final String ENQUEUE_SH = "ENQUEUE_SH";
    
    public static final String PRIMARY_INSTANCE_SH = "PRIMARY_INSTANCE_SH";
    
    public static final String VISIBILITY_ENQ_SH = "VISIBILITY-ENQ_SH";
    
    public static final String FILENAME_ENQ_SH = "FILENAME-ENQ_SH";
    
    public static final String CREATE_QUEUE_EX = "CREATE_QUEUE_EX";
    
    public static final String DELAY_SH = "DELAY_SH";
    
    /**
     * Equals this class's fully qualified name. A ResourceBundle base name maps to a resource path
     * in this package, so moving the class means changing this string as well.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.sqlcl.commands.aq.Help";

    /**
     * Created during class initialisation, before any static lookup can run. Every static method
     * uses this one object, so there is a single MessagesBase per class.
     */
    private static final Help INSTANCE = new Help();

    /**
     * Private so that INSTANCE stays the only instance. It passes Help's own class loader, so the
     * bundle is looked up through the loader that loaded this class.
     */
    private Help() {
        super(BUNDLE_NAME, Help.class.getClassLoader());
    }

    /**
     * Get management message list.
     * 
     * @return ResourceBundle
     */
    public static ResourceBundle getBundle() {
        // Gives the caller the whole bundle, for example to go through its keys, instead of one
        // string.
        return INSTANCE.getResourceBundle();
    }

    /**
     * Get string of management message, containing the placeholders.
     * 
     * @param key the key of the message
     * @return String of message
     */
    public static String getString(String key) {
        // The key must match the bundle text exactly: getString(MODE_SUB_SH) looks up
        // "MODE-SUB_SH", not "MODE_SUB_SH".
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Get string of management message, containing the placeholders.
     * 
     * @param key the key of the message
     * @return String of message
     */
    public static String get(String key) {
        // Only an alias; it gives the same result as getString for the same key.
        return getString(key);
    }

    /**
     * Get formatted string of management messages, placeholders filled.
     * 
     * @param key the key of the message
     * @param arguments the replacement arguments
     * @see String#format(String, Object...)
     * @return Formated string. Placeholders filled from arguments.
     */
    public static String format(String key, Object... arguments) {
        // Passes the argument array on unchanged; filling the placeholders is left entirely to the
        // inherited formatImpl.
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Get management message as an integer
     * 
     * @param key the key of the message
     * @return Message value as an integer
     */
    public static Integer getInteger(String key) {
        // Returns the boxed Integer from getIntegerImpl unchanged. A caller that unboxes it into
        // an int would throw if it were null, so check it first where the key may be absent.
        return INSTANCE.getIntegerImpl(key);
    }

}
