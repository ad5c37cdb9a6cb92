/*
 * Declares the command-line grammar for an advanced-queue command: the Symbol enum supplies
 * identifiers, the static Option fields are built through the Factory builder with abbreviations,
 * data types, transformers, defaults and required markers, and getCommandType groups those options
 * under one child Type per subcommand beneath an AQ root. Several symbols have more than one
 * Option, differing only in help id, accepted range, default or whether the option is required, so
 * the same option name can behave differently under different subcommands. getCommandType is
 * static, so by the time it can run, class initialization has already built every Option field it
 * adds. payloadTypes maps payload type names to small integer codes.
 */
package oracle.dbtools.sqlcl.commands.aq;

import java.util.HashMap;

import oracle.dbtools.raptor.newscriptrunner.util.completer.FileCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.IntRange;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.ToUpperCase;

/**
 * Only static members are declared, so the class is used as a holder of shared constants and the
 * command grammar rather than being instantiated for state.
 */
public class AQOptions {
	/**
	 * Long and short forms of the command name, kept side by side so both spellings come from one
	 * place.
	 */
	public static final String ADVANCED_QUEUE = "advanced-queue";
	public static final String ADVANCED_QUEUE_S = "aq";
	
	public static final String AQSENDER = "aq$_sender";
	public static final String NULL = "NULL";
	/**
	 * A fresh Object is equal only to itself, so this sentinel can be told apart by identity from
	 * null, from the "NULL" text above and from any parsed value.
	 */
	public static final Object NULL_OBJECT = new Object();

	/**
	 * Used as the default for the comment, storage clause and subscriber address options, so those
	 * options yield an empty string rather than no value when omitted.
	 */
	public static final String EMPTY_STRING = "";
	
	public static final String RAW = "raw";
	/**
	 * The integer codes 0, 1 and 2 pair with the names above and are what payloadTypes returns for
	 * each name.
	 */
	public static final Integer RAW_MAPPING = 0;
	public static final String BINARY = "binary";
	public static final Integer BINARY_MAPPING = 1;
	public static final String JSON = "json";
	public static final Integer JSON_MAPPING = 2;
	
	/**
	 * Built as an anonymous HashMap subclass with an instance initializer, so the three entries
	 * are in place as soon as the field is assigned; the keys are the lowercase constants, so a
	 * lookup with uppercase text such as "JSON" finds nothing unless it is lowercased first.
	 */
	public static final HashMap<String, Integer> payloadTypes = new HashMap<String, Integer>() {
		// The anonymous subclass inherits Serializable from HashMap, so it declares its own
		// serialVersionUID.
		private static final long serialVersionUID = 1L;
	{
		put(RAW, RAW_MAPPING);
		put(BINARY, BINARY_MAPPING);
		put(JSON, JSON_MAPPING);
	}};
	
	/* aq commands */
	public static final String CREATE_QUEUE_TABLE_S = "createqt";
	/**
	 * These short command names are repeated as string literals in getCommandType rather than
	 * referenced there, so a change to one of them has to be made in both places.
	 */
	public static final String ALTER_QUEUE_TABLE_S = "alterqt";
	public static final String DROP_QUEUE_TABLE_S = "dropqt";
	public static final String CREATE_QUEUE_S = "createq";
	public static final String ALTER_QUEUE_S = "alterq";
	public static final String DROP_QUEUE_S = "dropq";
	public static final String CREATE_SHARDED_QUEUE_S = "createsq";
	public static final String CREATE_EXCEPTION_QUEUE_S = "createeq";
	public static final String ALTER_SHARDED_QUEUE_S = "altersq";
	public static final String DROP_SHARDED_QUEUE_S = "dropsq";
	public static final String START_QUEUE_S = "startq";
	public static final String STOP_QUEUE_S = "stopq";
	public static final String ADD_SUBSCRIBER_S = "addsub";
	public static final String ALTER_SUBSCRIBER_S = "altersub";
	public static final String REMOVE_SUBSCRIBER_S = "removesub";
	public static final String CREATE_TRANSACTIONAL_EVENT_QUEUE_S = "createteq";
	public static final String ALTER_TRANSACTIONAL_EVENT_QUEUE_S = "alterteq";
	public static final String DROP_TRANSACTIONAL_EVENT_QUEUE_S = "dropteq";
	public static final String CREATE_EQ_EXCEPTION_QUEUE_S = "createeqeq";
	public static final String ENQUE_S = "enq";
	public static final String DEQUE_S = "deq";
	public static final String CACHE_HINT_S = "cache";
	
	/**
	 * Every option and subcommand registered below is keyed by one of these constants; the
	 * constants before the options marker name subcommands and the ones after it name options.
	 */
	public enum Symbol implements Id {
		/**
		 * Root symbol of the tree; getCommandType marks it as the base type and hangs every
		 * subcommand under it.
		 */
		AQ,
		CREATE_QUEUE_TABLE,
		ALTER_QUEUE_TABLE,
		DROP_QUEUE_TABLE,
		CREATE_QUEUE,
		ALTER_QUEUE,
		DROP_QUEUE,
		CREATE_SHARDED_QUEUE,
		CREATE_EXCEPTION_QUEUE,
		ALTER_SHARDED_QUEUE,
		DROP_SHARDED_QUEUE,
		START_QUEUE,
		STOP_QUEUE,
		ADD_SUBSCRIBER,
		ALTER_SUBSCRIBER,
		REMOVE_SUBSCRIBER,
		CREATE_TRANSACTIONAL_EVENT_QUEUE,
		ALTER_TRANSACTIONAL_EVENT_QUEUE,
		DROP_TRANSACTIONAL_EVENT_QUEUE,
		CREATE_EQ_EXCEPTION_QUEUE,
		ENQUE,
		DEQUE,
		
		// options
		CACHE_HINT,
		/**
		 * Each option symbol here is reused by every Option variant of the same name, so
		 * CORRELATION, for example, backs both the enqueue and dequeue correlation options.
		 */
		COMMENT,
		CONDITION,
		CONSUMER_NAME,
		CORRELATION,
		DELAY,
		NO_DEQUEUE,
		YES_DEQUEUE,
		DEQUEUE_MODE,
		DEQUEUE_WAIT,
		NO_ENQUEUE,
		YES_ENQUEUE,
		EXCEPTION_QUEUE,
		EXPIRATION,
		FILENAME,
		FORCE,
		MAX_RETRIES,
		MESSAGE_ID,
		MODE,
		MULTIPLE_CONSUMERS,
		NAME,
		NAVIGATION,
		OUT_ATTEMPTS,
		OUT_CORRELATION,
		OUT_DELAY,
		OUT_ENQUEUE_TIME,
		OUT_EXCEPTION_QUEUE,
		OUT_EXPIRATION,
		OUT_MESSAGE_ID,
		OUT_MODE,
		OUT_ORIGINAL_MESSAGE_ID,
		OUT_PRIORITY,
		OUT_SENDER_ID,
		OUT_STATE,
		PAYLOAD,
		PAYLOAD_TYPE,
		PRIMARY_INSTANCE,
		PRIORITY,
		QUEUE_NAME,
		QUEUE_TO_QUEUE,
		REPLICATION_MODE,
		RETENTION_TIME,
		RETENTION_TYPE,
		RETRY_DELAY,
		RULE,
		SECONDARY_INSTANCE,
		SECURE,
		SENDER_ID,
		SHARDED_QUEUE_NAME,
		SORT_LIST,
		STORAGE_CLAUSE,
		SUBSCRIBER_ADDRESS,
		SUBSCRIBER_PROTOCOL,
		TABLE_NAME,
		TEQ_QUEUE_NAME,
		TRANSFORMATION,
		TYPE,
		VISIBILITY,
		NO_WAIT,
		;

		@Override
		public String getName() {
			// Whatever default name Id produces, every underscore becomes a hyphen, so a default
			// of OUT_MESSAGE_ID comes out as OUT-MESSAGE-ID; the pattern is a single literal
			// underscore, so no other characters change.
			return Id.super.getName().replaceAll("_", "-");
		}
	}
	
	/* aq options */
	public static Option<Integer> CACHE_HINT_O = Factory
			.option(Symbol.CACHE_HINT)
			.dataType(Integer.class)
			.abbrevs(CACHE_HINT_S)
			.transformer(new IntRange(1, 3))
			.defaultValue(1).build();
	/**
	 * Each option below follows the same pattern: a short abbreviation constant followed by one or
	 * more Option fields that use it.
	 */
	public static final String COMMENT_S = "c";
	/**
	 * Defaults to EMPTY_STRING, so an omitted comment yields empty text rather than no value.
	 */
	public static Option<String> COMMENT_O = Factory
			.option(Symbol.COMMENT)
			.abbrevs(COMMENT_S)
			.defaultValue(EMPTY_STRING).build();
	/**
	 * Has neither a default nor a required marker, so an omitted condition is simply absent.
	 */
	public static final String CONDITION_S = "con";
	public static Option<String> CONDITION_O = Factory
			.option(Symbol.CONDITION)
			.abbrevs(CONDITION_S).build();
	public static final String CONSUMER_NAME_S = "cons";
	public static Option<String> CONSUMER_NAME_O = Factory
			.option(Symbol.CONSUMER_NAME)
			.abbrevs(CONSUMER_NAME_S).build();
	/**
	 * The enqueue and dequeue variants share the symbol and abbreviation and differ only in help
	 * id, so each subcommand shows its own help text for the same option name.
	 */
	public static final String CORRELATION_S = "corr";
	public static Option<String> CORRELATION_ENQ_O = Factory
			.option(Symbol.CORRELATION)
			.abbrevs(CORRELATION_S)
			.helpId("correlation-enq").build();
	public static Option<String> CORRELATION_DEQ_O = Factory
			.option(Symbol.CORRELATION)
			.abbrevs(CORRELATION_S)
			.helpId("correlation-deq").build();
	public static final String DELAY_S = "del";
	/**
	 * Integer with default 0 and no transformer, so no range is enforced on the value.
	 */
	public static Option<Integer> DELAY_O = Factory
			.option(Symbol.DELAY)
			.dataType(Integer.class)
			.abbrevs(DELAY_S)
			.defaultValue(0).build();
	public static final String NO_DEQUEUE_S = "no-deq";
	/**
	 * A flag whose default is Boolean.FALSE.
	 */
	public static Option<String> NO_DEQUEUE_O = Factory
			.option(Symbol.NO_DEQUEUE)
			.flag()
			.abbrevs(NO_DEQUEUE_S)
			.defaultValue(Boolean.FALSE).build();
	public static final String YES_DEQUEUE_S = "yes-deq";
	/**
	 * Unlike the other flags here, this one defaults to Boolean.TRUE; startq and stopq take this
	 * option and the matching enqueue flag.
	 */
	public static Option<String> YES_DEQUEUE_O = Factory
			.option(Symbol.YES_DEQUEUE)
			.flag()
			.abbrevs(YES_DEQUEUE_S)
			.defaultValue(Boolean.TRUE).build();
	public static final String DEQUEUE_MODE_S = "dm";
	/**
	 * Integer restricted by IntRange with bounds 1 and 4; the default 3 lies between them.
	 */
	public static Option<Integer> DEQUEUE_MODE_O =  Factory
			.option(Symbol.DEQUEUE_MODE)
			.dataType(Integer.class)
			.abbrevs(DEQUEUE_MODE_S)
			.transformer(new IntRange(1, 4))
			.defaultValue(3).build();
	public static final String DEQUEUE_WAIT_S = "dw";
	/**
	 * The lower bound -1 is also the default, so an omitted wait yields -1, and any value up to
	 * Integer.MAX_VALUE passes the range check.
	 */
	public static Option<Integer> DEQUEUE_WAIT_O = Factory.option(Symbol.DEQUEUE_WAIT)
			.dataType(Integer.class).abbrevs(DEQUEUE_WAIT_S)
			.transformer(new IntRange(-1, Integer.MAX_VALUE)).defaultValue(-1).build();
	public static final String NO_ENQUEUE_S = "no-enq";
	public static Option<String> NO_ENQUEUE_O = Factory
			.option(Symbol.NO_ENQUEUE)
			.flag()
			.abbrevs(NO_ENQUEUE_S)
			.defaultValue(Boolean.FALSE).build();
	public static final String YES_ENQUEUE_S = "yes-enq";
	public static Option<String> YES_ENQUEUE_O = Factory
			.option(Symbol.YES_ENQUEUE)
			.flag()
			.abbrevs(YES_ENQUEUE_S)
			.defaultValue(Boolean.TRUE).build();
	public static final String EXCEPTION_QUEUE_S = "eq";
	/**
	 * Free-text option with no default, accepted only by the enqueue subcommand.
	 */
	public static Option<String> EXCEPTION_QUEUE_O = Factory
			.option(Symbol.EXCEPTION_QUEUE)
			.abbrevs(EXCEPTION_QUEUE_S).build();
	public static final String EXPIRATION_S = "exp";
	/**
	 * Same shape as the dequeue wait: bounds -1 and Integer.MAX_VALUE, with the lower bound as the
	 * default.
	 */
	public static Option<Integer> EXPIRATION_O = Factory
			.option(Symbol.EXPIRATION)
			.dataType(Integer.class)
			.abbrevs(EXPIRATION_S)
			.transformer(new IntRange(-1, Integer.MAX_VALUE))
			.defaultValue(-1).build();
	public static final String FILENAME_S = "file";
	/**
	 * Both filename variants attach a FileCompleter so the value can be completed as a file path;
	 * they differ only in help id.
	 */
	public static Option<String> FILENAME_ENQ_O = Factory
			.option(Symbol.FILENAME)
			.abbrevs(FILENAME_S)
			.completer(new FileCompleter())
			.helpId("filename-enq").build();
	public static Option<String> FILENAME_DEQ_O = Factory
			.option(Symbol.FILENAME)
			.abbrevs(FILENAME_S)
			.completer(new FileCompleter())
			.helpId("filename-deq").build();
	public static final String FORCE_S = "f";
	/**
	 * Unlike the dequeue and enqueue flags, this one is typed Option<Boolean>; it defaults to
	 * false and is shared by the three drop subcommands that take it.
	 */
	public static Option<Boolean> FORCE_O = Factory
			.option(Symbol.FORCE)
			.flag()
			.abbrevs(FORCE_S)
			.defaultValue(Boolean.FALSE).build();
	public static final String MAX_RETRIES_S = "max";
	/**
	 * Default 5 with no range transformer, so any integer is passed on.
	 */
	public static Option<Integer> MAX_RETRIES_O = Factory
			.option(Symbol.MAX_RETRIES)
			.dataType(Integer.class)
			.abbrevs(MAX_RETRIES_S)
			.defaultValue(5).build();
	public static final String MESSAGE_ID_S = "msgid";
	public static Option<String> MESSAGE_ID_O = Factory
			.option(Symbol.MESSAGE_ID)
			.abbrevs(MESSAGE_ID_S).build();
	public static final String MODE_S = "m";
	/**
	 * Three mode variants share the "m" abbreviation: enqueue and dequeue use bounds 1 and 2,
	 * while the subscriber variant widens the upper bound to 3; each defaults to 1.
	 */
	public static Option<Integer> MODE_ENQ_O = Factory
			.option(Symbol.MODE)
			.dataType(Integer.class)
			.abbrevs(MODE_S)
			.helpId("mode-enq")
			.transformer(new IntRange(1, 2))
			.defaultValue(1).build();
	public static Option<Integer> MODE_DEQ_O = Factory
			.option(Symbol.MODE)
			.dataType(Integer.class)
			.abbrevs(MODE_S)
			.helpId("mode-deq")
			.transformer(new IntRange(1, 2))
			.defaultValue(1).build();
	public static Option<Integer> MODE_SUB_O = Factory
			.option(Symbol.MODE)
			.dataType(Integer.class)
			.abbrevs(MODE_S)
			.helpId("mode-sub")
			.transformer(new IntRange(1, 3))
			.defaultValue(1).build();
	public static final String MULTIPLE_CONSUMERS_S = "mul";
	public static Option<Boolean> MULTIPLE_CONSUMERS_O = Factory
			.option(Symbol.MULTIPLE_CONSUMERS)
			.flag()
			.abbrevs(MULTIPLE_CONSUMERS_S)
			.defaultValue(Boolean.FALSE).build();
	public static final String NAME_S = "n";
	/**
	 * The only optional name variant; createeq and createeqeq use it because each of them requires
	 * a different queue option instead.
	 */
	public static Option<String> NAME_O = Factory
			.option(Symbol.NAME)
			.abbrevs(NAME_S).build();
	/**
	 * Same symbol and abbreviation as NAME_O but marked required; most queue subcommands use this
	 * one.
	 */
	public static Option<String> NAME_OR = Factory
			.option(Symbol.NAME)
			.required()
			.abbrevs(NAME_S).build();
	/**
	 * Required like NAME_OR, with a help id of its own, used by the three queue-table subcommands.
	 */
	public static Option<String> NAME_QT_O = Factory
			.option(Symbol.NAME)
			.required().helpId("name-qt")
			.abbrevs(NAME_S).build();
	/**
	 * Required name with its own help id, used by the three subscriber subcommands.
	 */
	public static Option<String> NAME_SUB_O = Factory
			.option(Symbol.NAME)
			.required().helpId("name-sub")
			.abbrevs(NAME_S).build();
	public static final String NAVIGATION_S = "nav";
	/**
	 * Bounds 1 and 3 with the upper bound as the default.
	 */
	public static Option<Integer> NAVIGATION_O = Factory
			.option(Symbol.NAVIGATION)
			.dataType(Integer.class)
			.abbrevs(NAVIGATION_S)
			.transformer(new IntRange(1, 3))
			.defaultValue(3).build();
	public static final String OUT_ATTEMPTS_S = "out-att";
	/**
	 * Every out option from here on is an untyped string with no default, transformer or required
	 * marker; the dequeue subcommand registers the out options it accepts.
	 */
	public static Option<String> OUT_ATTEMPTS_O = Factory
            .option(Symbol.OUT_ATTEMPTS)
            .abbrevs(OUT_ATTEMPTS_S).build();
	public static final String OUT_CORRELATION_S = "out-corr";
	public static Option<String> OUT_CORRELATION_O = Factory
            .option(Symbol.OUT_CORRELATION)
            .abbrevs(OUT_CORRELATION_S).build();
	public static final String OUT_DELAY_S = "out-del";
	public static Option<String> OUT_DELAY_O = Factory
            .option(Symbol.OUT_DELAY)
            .abbrevs(OUT_DELAY_S).build();
	public static final String OUT_ENQUEUE_TIME_S = "out-eqt";
	public static Option<String> OUT_ENQUEUE_TIME_O = Factory
            .option(Symbol.OUT_ENQUEUE_TIME)
            .abbrevs(OUT_ENQUEUE_TIME_S).build();
	public static final String OUT_EXCEPTION_QUEUE_S = "out-exc";
	public static Option<String> OUT_EXCEPTION_QUEUE_O = Factory
            .option(Symbol.OUT_EXCEPTION_QUEUE)
            .abbrevs(OUT_EXCEPTION_QUEUE_S).build();
	public static final String OUT_EXPIRATION_S = "out-exp";
	public static Option<String> OUT_EXPIRATION_O = Factory
            .option(Symbol.OUT_EXPIRATION)
            .abbrevs(OUT_EXPIRATION_S).build();
	public static final String OUT_MESSAGE_ID_S = "out-msgid";
	/**
	 * The enqueue and dequeue variants share symbol and abbreviation and differ only in help id.
	 */
	public static Option<String> OUT_MESSAGE_ID_ENQ_O = Factory
            .option(Symbol.OUT_MESSAGE_ID)
            .abbrevs(OUT_MESSAGE_ID_S)
            .helpId("out-message-id-enq").build();
	public static Option<String> OUT_MESSAGE_ID_DEQ_O = Factory
            .option(Symbol.OUT_MESSAGE_ID)
            .abbrevs(OUT_MESSAGE_ID_S)
            .helpId("out-message-id-deq").build();
	public static final String OUT_MODE_S = "out-m";
	public static Option<String> OUT_MODE_O = Factory
            .option(Symbol.OUT_MODE)
            .abbrevs(OUT_MODE_S).build();
	public static final String OUT_ORIGINAL_MESSAGE_ID_S = "out-original-msgid";
	public static Option<String> OUT_ORIGINAL_MESSAGE_ID_O = Factory
            .option(Symbol.OUT_ORIGINAL_MESSAGE_ID)
            .abbrevs(OUT_ORIGINAL_MESSAGE_ID_S).build();
	public static final String OUT_PRIORITY_S = "out-pri";
	public static Option<String> OUT_PRIORITY_O = Factory
            .option(Symbol.OUT_PRIORITY)
            .abbrevs(OUT_PRIORITY_S).build();
	public static final String OUT_SENDER_ID_S = "out-sid";
	public static Option<String> OUT_SENDER_ID_O = Factory
            .option(Symbol.OUT_SENDER_ID)
            .abbrevs(OUT_SENDER_ID_S).build();
	public static final String OUT_STATE_S = "out-st";
	public static Option<String> OUT_STATE_O = Factory
            .option(Symbol.OUT_STATE)
            .abbrevs(OUT_STATE_S).build();
	public static final String PAYLOAD_S = "p";
	/**
	 * The payload text options for enqueue and dequeue differ only in help id; each of those
	 * subcommands also takes a filename option.
	 */
	public static Option<String> PAYLOAD_ENQ_O = Factory
			.option(Symbol.PAYLOAD)
			.abbrevs(PAYLOAD_S)
			.helpId("payload-enq").build();
	public static Option<String> PAYLOAD_DEQ_O = Factory
	        .option(Symbol.PAYLOAD)
	        .abbrevs(PAYLOAD_S)
	        .helpId("payload-deq").build();
	public static final String PAYLOAD_TYPE_S = "pt";
	/**
	 * Restricted by a StringEnum to RAW, BINARY or JSON, default JSON; these are uppercase, while
	 * the payloadTypes keys are lowercase.
	 */
	public static Option<String> PAYLOAD_TYPE_O = Factory
			.option(Symbol.PAYLOAD_TYPE)
			.abbrevs(PAYLOAD_TYPE_S)
			.transformer(new StringEnum(false, "RAW", "BINARY", "JSON"))
			.defaultValue("JSON").build();
	/**
	 * No enumeration here, only upper-casing, so any text is accepted; for example "json" becomes
	 * "JSON", which also matches the default.
	 */
	public static Option<String> PAYLOAD_TYPE_QT_O = Factory
			.option(Symbol.PAYLOAD_TYPE)
			.abbrevs(PAYLOAD_TYPE_S)
			.helpId("payload-type-qt")
			.transformer(new ToUpperCase())
			.defaultValue("JSON").build();
	/**
	 * Same as the queue-table variant except the default is "JMS"; the sharded and transactional
	 * event queue create subcommands use this one.
	 */
	public static Option<String> PAYLOAD_TYPE_Q_O = Factory
			.option(Symbol.PAYLOAD_TYPE)
			.abbrevs(PAYLOAD_TYPE_S)
			.helpId("payload-type-q")
			.transformer(new ToUpperCase())
			.defaultValue("JMS").build();
	public static final String PRIMARY_INSTANCE_S = "primary";
	/**
	 * Primary and secondary instance both default to 0 and have no range transformer.
	 */
	public static Option<Integer> PRIMARY_INSTANCE_O = Factory
			.option(Symbol.PRIMARY_INSTANCE)
			.dataType(Integer.class)
			.abbrevs(PRIMARY_INSTANCE_S)
			.defaultValue(0).build();
	public static final String PRIORITY_S = "pri";
	/**
	 * Default 1 with no range enforced.
	 */
	public static Option<Integer> PRIORITY_O = Factory
			.option(Symbol.PRIORITY)
			.dataType(Integer.class)
			.abbrevs(PRIORITY_S)
			.defaultValue(1).build();
	public static final String QUEUE_NAME_S = "queue";
	/**
	 * Required, and shared by all three subscriber subcommands.
	 */
	public static Option<String> QUEUE_NAME_O = Factory
			.option(Symbol.QUEUE_NAME)
			.required().abbrevs(QUEUE_NAME_S).build();
	public static final String QUEUE_TO_QUEUE_S = "q2q";
	/**
	 * A Boolean flag defaulting to false, accepted only by addsub.
	 */
	public static Option<Boolean> QUEUE_TO_QUEUE_O = Factory
			.option(Symbol.QUEUE_TO_QUEUE)
			.flag()
			.abbrevs(QUEUE_TO_QUEUE_S)
			.defaultValue(Boolean.FALSE).build();
	public static final String REPLICATION_MODE_S = "repl";
	/**
	 * Bounds 0 and 1, default 0; shared by the queue-table, sharded and transactional event queue
	 * create and alter subcommands.
	 */
	public static Option<Integer> REPLICATION_MODE_O = Factory
			.option(Symbol.REPLICATION_MODE)
			.dataType(Integer.class)
			.abbrevs(REPLICATION_MODE_S)
			.transformer(new IntRange(0, 1))
			.defaultValue(0).build();
	public static final String RETENTION_TIME_S = "rtime";
	/**
	 * Lower bound -1, but unlike the wait and expiration options the default is 0.
	 */
	public static Option<Integer> RETENTION_TIME_O = Factory
			.option(Symbol.RETENTION_TIME)
			.dataType(Integer.class)
			.abbrevs(RETENTION_TIME_S)
			.transformer(new IntRange(-1, Integer.MAX_VALUE))
			.defaultValue(0).build();
	public static final String RETENTION_TYPE_S = "rtype";
	/**
	 * Both IntRange bounds are 0, so the range leaves room only for the default value 0.
	 */
	public static Option<Integer> RETENTION_TYPE_O = Factory
			.option(Symbol.RETENTION_TYPE)
			.dataType(Integer.class)
			.abbrevs(RETENTION_TYPE_S)
			.transformer(new IntRange(0, 0))
			.defaultValue(0).build();
	public static final String RETRY_DELAY_S = "retry";
	/**
	 * Default 0 with no range transformer.
	 */
	public static Option<Integer> RETRY_DELAY_O = Factory
			.option(Symbol.RETRY_DELAY)
			.dataType(Integer.class)
			.abbrevs(RETRY_DELAY_S)
			.defaultValue(0).build();
	public static final String RULE_S = "r";
	/**
	 * Free-text rule with no default, used by addsub and altersub.
	 */
	public static Option<String> RULE_O = Factory
			.option(Symbol.RULE)
			.abbrevs(RULE_S).build();
	public static final String SECONDARY_INSTANCE_S = "secondary";
	public static Option<Integer> SECONDARY_INSTANCE_O = Factory
			.option(Symbol.SECONDARY_INSTANCE)
			.dataType(Integer.class)
			.abbrevs(SECONDARY_INSTANCE_S)
			.defaultValue(0).build();
	public static final String SECURE_S = "sec";
	/**
	 * Boolean flag defaulting to false, accepted only when creating a queue table.
	 */
	public static Option<Boolean> SECURE_O = Factory
			.option(Symbol.SECURE)
			.flag()
			.abbrevs(SECURE_S)
			.defaultValue(Boolean.FALSE).build();
	public static final String SENDER_ID_S = "sid";
	/**
	 * Optional string, accepted only by the enqueue subcommand.
	 */
	public static Option<String> SENDER_ID_O = Factory
			.option(Symbol.SENDER_ID)
			.abbrevs(SENDER_ID_S).build();
	public static final String SHARDED_QUEUE_NAME_S = "sharded";
	/**
	 * Required, so createeq cannot be parsed without it even though its own name option is
	 * optional.
	 */
	public static Option<String> SHARDED_QUEUE_NAME_O = Factory
			.option(Symbol.SHARDED_QUEUE_NAME)
			.required()
			.abbrevs(SHARDED_QUEUE_NAME_S).build();
	public static final String SORT_LIST_S = "sort";
	/**
	 * Each accepted value is the whole comma-separated list, so "PRIORITY,ENQ_TIME" is matched as
	 * one token and a reordered list such as "ENQ_TIME,PRIORITY" is not among the choices here.
	 */
	public static Option<String> SORT_LIST_O = Factory
			.option(Symbol.SORT_LIST)
			.abbrevs(SORT_LIST_S)
			.transformer(new StringEnum("ENQ_TIME","PRIORITY,ENQ_TIME"))
			.defaultValue("PRIORITY,ENQ_TIME").build();
	/**
	 * The queue-table variant accepts six whole-list values and defaults to "ENQ_TIME" instead of
	 * "PRIORITY,ENQ_TIME".
	 */
	public static Option<String> SORT_LIST_QT_O = Factory
			.option(Symbol.SORT_LIST)
			.abbrevs(SORT_LIST_S)
			.helpId("sort-list-qt")
			.transformer(new StringEnum("ENQ_TIME","ENQ_TIME,PRIORITY","PRIORITY","PRIORITY,ENQ_TIME","PRIORITY,COMMIT_TIME","COMMIT_TIME"))
			.defaultValue("ENQ_TIME").build();
	public static final String STORAGE_CLAUSE_S = "sto";
	/**
	 * Defaults to the empty string, and supplied text is upper-cased as a whole.
	 */
	public static Option<String> STORAGE_CLAUSE_O = Factory
			.option(Symbol.STORAGE_CLAUSE)
			.abbrevs(STORAGE_CLAUSE_S)
			.defaultValue(EMPTY_STRING)
			.transformer(new ToUpperCase()).build();
	public static final String SUBSCRIBER_ADDRESS_S = "sa";
	/**
	 * Defaults to the empty string; the protocol option beside it defaults to 0 with no range.
	 */
	public static Option<String> SUBSCRIBER_ADDRESS_O = Factory
			.option(Symbol.SUBSCRIBER_ADDRESS)
			.abbrevs(SUBSCRIBER_ADDRESS_S)
			.defaultValue(EMPTY_STRING).build();
	public static final String SUBSCRIBER_PROTOCOL_S = "sp";
	public static Option<Integer> SUBSCRIBER_PROTOCOL_O = Factory
			.option(Symbol.SUBSCRIBER_PROTOCOL)
			.dataType(Integer.class)
			.abbrevs(SUBSCRIBER_PROTOCOL_S)
			.defaultValue(0).build();
	public static final String TABLE_NAME_S = "tab";
	/**
	 * Required, and used only by createq.
	 */
	public static Option<String> TABLE_NAME_O = Factory
			.option(Symbol.TABLE_NAME)
			.required()
			.abbrevs(TABLE_NAME_S).build();
	public static final String TEQ_QUEUE_NAME_S = "teq";
	/**
	 * Required, and used only by createeqeq, alongside the optional name.
	 */
	public static Option<String> TEQ_QUEUE_NAME_O = Factory
			.option(Symbol.TEQ_QUEUE_NAME)
			.required()
			.abbrevs(TEQ_QUEUE_NAME_S).build();
	public static final String TRANSFORMATION_S = "trans";
	/**
	 * The plain variant serves addsub and altersub; the enqueue and dequeue variants below differ
	 * only in help id.
	 */
	public static Option<String> TRANSFORMATION_O = Factory
			.option(Symbol.TRANSFORMATION)
			.abbrevs(TRANSFORMATION_S).build();
	public static Option<String> TRANSFORMATION_ENQ_O = Factory
			.option(Symbol.TRANSFORMATION)
			.abbrevs(TRANSFORMATION_S)
			.helpId("transformation-enq").build();
	public static Option<String> TRANSFORMATION_DEQ_O = Factory
			.option(Symbol.TRANSFORMATION)
			.abbrevs(TRANSFORMATION_S)
			.helpId("transformation-deq").build();
	public static final String TYPE_S = "t";
	/**
	 * Bounds 0 and 1, default 0; shared by createq and the sharded and transactional event queue
	 * create and alter subcommands.
	 */
	public static Option<Integer> TYPE_O = Factory
			.option(Symbol.TYPE)
			.dataType(Integer.class)
			.abbrevs(TYPE_S)
			.transformer(new IntRange(0, 1))
			.defaultValue(0).build();
	public static final String VISIBILITY_S = "vis";
	/**
	 * Both visibility variants use bounds 1 and 2 with the upper bound 2 as the default, and
	 * differ only in help id.
	 */
	public static Option<Integer> VISIBILITY_ENQ_O = Factory
			.option(Symbol.VISIBILITY)
			.dataType(Integer.class)
			.abbrevs(VISIBILITY_S)
			.helpId("visibility-enq")
			.transformer(new IntRange(1, 2))
			.defaultValue(2).build();
	public static Option<Integer> VISIBILITY_DEQ_O = Factory
			.option(Symbol.VISIBILITY)
			.dataType(Integer.class)
			.abbrevs(VISIBILITY_S)
			.helpId("visibility-deq")
			.transformer(new IntRange(1, 2))
			.defaultValue(2).build();
	public static final String NO_WAIT_S = "no-w";
	/**
	 * String-typed flag with default false, accepted only by stopq.
	 */
	public static Option<String> NO_WAIT_O = Factory
			.option(Symbol.NO_WAIT)
			.abbrevs(NO_WAIT_S)
			.flag()
			.defaultValue(Boolean.FALSE).build();
	
	/*
	 * type hierarchy for AQ command
	 */
	public static Type getCommandType() {
		// Builds a new Type tree on every call from the shared static Option instances, so one
		// Option object such as NAME_OR or COMMENT_O appears under many subcommands; each child
		// Type gets its symbol, a literal abbreviation matching the short command constant, its
		// option list, and is finished with build() before being added, and the root is built
		// last.
		return Factory
				.type(Symbol.AQ).base()
				.add(Factory.type(Symbol.CREATE_QUEUE_TABLE).abbrevs("createqt")
						.add(NAME_QT_O)
						.add(PAYLOAD_TYPE_QT_O)
						.add(STORAGE_CLAUSE_O)
						.add(SORT_LIST_QT_O)
						.add(MULTIPLE_CONSUMERS_O)
						.add(COMMENT_O)
						.add(PRIMARY_INSTANCE_O)
						.add(SECONDARY_INSTANCE_O)
						.add(SECURE_O)
						.add(REPLICATION_MODE_O)
						.build())
				.add(Factory.type(Symbol.ALTER_QUEUE_TABLE).abbrevs("alterqt")
						.add(NAME_QT_O)
						.add(COMMENT_O)
						.add(PRIMARY_INSTANCE_O)
						.add(SECONDARY_INSTANCE_O)
						.add(REPLICATION_MODE_O)
						.build())
				.add(Factory.type(Symbol.DROP_QUEUE_TABLE).abbrevs("dropqt")
						.add(NAME_QT_O)
						.add(FORCE_O)
						.build())
				.add(Factory.type(Symbol.CREATE_QUEUE).abbrevs("createq")
						.add(NAME_OR)
						.add(TABLE_NAME_O)
						.add(TYPE_O)
						.add(MAX_RETRIES_O)
						.add(RETRY_DELAY_O)
						.add(RETENTION_TIME_O)
						.add(COMMENT_O)
						.build())
				.add(Factory.type(Symbol.ALTER_QUEUE).abbrevs("alterq")
						.add(NAME_OR)
						.add(MAX_RETRIES_O)
						.add(RETRY_DELAY_O)
						.add(RETENTION_TIME_O)
						.add(COMMENT_O)
						.build())
				.add(Factory.type(Symbol.DROP_QUEUE).abbrevs("dropq")
						.add(NAME_OR)
						.build())
				.add(Factory.type(Symbol.CREATE_SHARDED_QUEUE).abbrevs("createsq")
						.add(TYPE_O)
						.add(RETRY_DELAY_O)
						.add(RETENTION_TIME_O)
						.add(SORT_LIST_O)
						.add(CACHE_HINT_O)
						.add(RETENTION_TYPE_O)
						.add(NAME_OR)
						.add(STORAGE_CLAUSE_O)
						.add(MULTIPLE_CONSUMERS_O)
						.add(MAX_RETRIES_O)
						.add(COMMENT_O)
						.add(PAYLOAD_TYPE_Q_O)
						.add(REPLICATION_MODE_O)
						.build())
				.add(Factory.type(Symbol.CREATE_EXCEPTION_QUEUE).abbrevs("createeq")
						.add(NAME_O)
						.add(SHARDED_QUEUE_NAME_O)
						.build())
				.add(Factory.type(Symbol.ALTER_SHARDED_QUEUE).abbrevs("altersq")
						.add(TYPE_O)
						.add(RETRY_DELAY_O)
						.add(RETENTION_TIME_O)
						.add(SORT_LIST_O)
						.add(CACHE_HINT_O)
						.add(RETENTION_TYPE_O)
						.add(NAME_OR)
						.add(MAX_RETRIES_O)
						.add(COMMENT_O)
						.add(REPLICATION_MODE_O)
						.build())
				.add(Factory.type(Symbol.DROP_SHARDED_QUEUE).abbrevs("dropsq")
						.add(NAME_OR)
						.add(FORCE_O)
						.build())
				.add(Factory.type(Symbol.START_QUEUE).abbrevs("startq")
						.add(NAME_OR)
						.add(YES_ENQUEUE_O)
						.add(YES_DEQUEUE_O)
						.build())
				.add(Factory.type(Symbol.STOP_QUEUE).abbrevs("stopq")
						.add(NAME_OR)
						.add(YES_ENQUEUE_O)
						.add(YES_DEQUEUE_O)
						.add(NO_WAIT_O)
						.build())
				.add(Factory.type(Symbol.ADD_SUBSCRIBER).abbrevs("addsub")
						.add(QUEUE_NAME_O)
						.add(NAME_SUB_O)
						.add(SUBSCRIBER_ADDRESS_O)
						.add(SUBSCRIBER_PROTOCOL_O)
						.add(RULE_O)
						.add(TRANSFORMATION_O)
						.add(QUEUE_TO_QUEUE_O)
						.add(MODE_SUB_O)
						.build())
				.add(Factory.type(Symbol.ALTER_SUBSCRIBER).abbrevs("altersub")
						.add(QUEUE_NAME_O)
						.add(NAME_SUB_O)
						.add(SUBSCRIBER_ADDRESS_O)
						.add(SUBSCRIBER_PROTOCOL_O)
						.add(RULE_O)
						.add(TRANSFORMATION_O)
						.build())
				.add(Factory.type(Symbol.REMOVE_SUBSCRIBER).abbrevs("removesub")
						.add(QUEUE_NAME_O)
						.add(NAME_SUB_O)
						.add(SUBSCRIBER_ADDRESS_O)
						.add(SUBSCRIBER_PROTOCOL_O)
						.build())
				.add(Factory.type(Symbol.CREATE_TRANSACTIONAL_EVENT_QUEUE).abbrevs("createteq")
						.add(TYPE_O)
						.add(RETRY_DELAY_O)
						.add(RETENTION_TIME_O)
						.add(SORT_LIST_O)
						.add(CACHE_HINT_O)
						.add(RETENTION_TYPE_O)
						.add(NAME_OR)
						.add(STORAGE_CLAUSE_O)
						.add(MULTIPLE_CONSUMERS_O)
						.add(MAX_RETRIES_O)
						.add(COMMENT_O)
						.add(PAYLOAD_TYPE_Q_O)
						.add(REPLICATION_MODE_O)
						.build())
				.add(Factory.type(Symbol.ALTER_TRANSACTIONAL_EVENT_QUEUE).abbrevs("alterteq")
						.add(TYPE_O)
						.add(RETRY_DELAY_O)
						.add(RETENTION_TIME_O)
						.add(SORT_LIST_O)
						.add(CACHE_HINT_O)
						.add(RETENTION_TYPE_O)
						.add(NAME_OR)
						.add(MAX_RETRIES_O)
						.add(COMMENT_O)
						.add(REPLICATION_MODE_O)
						.build())
				.add(Factory.type(Symbol.DROP_TRANSACTIONAL_EVENT_QUEUE).abbrevs("dropteq")
						.add(NAME_OR)
						.add(FORCE_O)
						.build())
				.add(Factory.type(Symbol.CREATE_EQ_EXCEPTION_QUEUE).abbrevs("createeqeq")
						.add(NAME_O)
						.add(TEQ_QUEUE_NAME_O)
						.build())
				.add(Factory.type(Symbol.ENQUE).abbrevs("enq")
						.add(VISIBILITY_ENQ_O)
						.add(TRANSFORMATION_ENQ_O)
						.add(MODE_ENQ_O)
						.add(PRIORITY_O)
						.add(DELAY_O)
						.add(EXPIRATION_O)
						.add(CORRELATION_ENQ_O)
						.add(EXCEPTION_QUEUE_O)
						.add(NAME_OR)
						.add(PAYLOAD_ENQ_O)
						.add(FILENAME_ENQ_O)
						.add(PAYLOAD_TYPE_O)
						.add(SENDER_ID_O)
						.add(OUT_MESSAGE_ID_ENQ_O)
						.build())
				.add(Factory.type(Symbol.DEQUE).abbrevs("deq")
						.add(CONSUMER_NAME_O)
						.add(DEQUEUE_MODE_O)
						.add(NAVIGATION_O)
						.add(VISIBILITY_DEQ_O)
						.add(DEQUEUE_WAIT_O)
						.add(CORRELATION_DEQ_O)
						.add(CONDITION_O)
						.add(TRANSFORMATION_DEQ_O)
						.add(MODE_DEQ_O)
						.add(MESSAGE_ID_O)
						.add(NAME_OR)
						.add(PAYLOAD_DEQ_O)
						.add(FILENAME_DEQ_O)
						.add(PAYLOAD_TYPE_O)
						.add(OUT_MESSAGE_ID_ENQ_O)
						.add(OUT_PRIORITY_O)
						.add(OUT_DELAY_O)
						.add(OUT_EXPIRATION_O)
						.add(OUT_CORRELATION_O)
						.add(OUT_ATTEMPTS_O)
						.add(OUT_EXCEPTION_QUEUE_O)
						.add(OUT_ENQUEUE_TIME_O)
						.add(OUT_STATE_O)
						.add(OUT_SENDER_ID_O)
						.add(OUT_MODE_O)
						.build())
				.build();
	}
}
