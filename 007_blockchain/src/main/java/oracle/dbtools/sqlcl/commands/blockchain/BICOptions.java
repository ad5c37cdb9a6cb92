/*
 * Declares, at class initialization, the option objects and the three command trees the parser is
 * built from: blockchainType, immutableType and certType. Each tree is a base type holding one
 * sub-type per sub-command, and each sub-type lists the Option objects it accepts. Options are
 * shared constants, so one object such as instance_id sits in several sub-types at once. The
 * Option fields must stay above the Type fields that use them, since Java rejects a static field
 * initializer that names a later field by its simple name. The private helpers sub and build only
 * copy their arguments into Factory builders and call build().
 */
package oracle.dbtools.sqlcl.commands.blockchain;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.parser.TypeBuilder;

/**
 * The grammar of the BLOCKCHAIN_TABLE (BL), IMMUTABLE_TABLE (IM) and CERTIFICATE commands: one
 * type per sub-command (named as BICParser dispatches on them) and the options each one reads.
 * Option fields whose names differ only by a suffix (_req, _23C, _user_chain, _sign) are variants
 * of one user-facing option: they share its Symbol and name and differ in being required or in
 * their default. Options a processor tests against "" default to ""; those it tests against
 * null (files to write, bind variables to fill, the row position) have no default.
 */
public class BICOptions {

    /** The oldest database release the commands accept (as BICModel.getDbVersion() forms it). */
    public static final Version MINIMUM_COMPATIBLE_VERSION = new Version("19.0"); //$NON-NLS-1$

    /** Marker bound as NULL, told apart from any real value by identity. */
    public static final Object NULL_OBJECT = new Object();

    /** The signature type used when -type is not given. */
    public static final String SIGNATURE_TYPE_DEFAULT = "USER"; //$NON-NLS-1$

    /**
     * Identifiers for both types and options. BLOCKCHAIN_TABLE to CERTIFICATE name the base types,
     * ADD_INTERVAL_PARTITIONING to LIST name sub-commands, and TABLE_NAME onward name options.
     * Implementing Id is what lets Factory.type and Factory.option accept these constants.
     */
    public enum Symbol implements Id {
        BLOCKCHAIN_TABLE,
        IMMUTABLE_TABLE,
        CERTIFICATE,
        /**
         * Sub-commands of the table commands. BLOCKCHAIN_TABLE accepts all thirteen from here to
         * VERIFY_USER_CHAINS; IMMUTABLE_TABLE accepts only ADD_INTERVAL_PARTITIONING,
         * DELETE_EXPIRED_ROWS and DESC.
         */
        ADD_INTERVAL_PARTITIONING,
        COUNTERSIGN_ROW,
        DELETE_EXPIRED_ROWS,
        DESC,
        GET_BYTES_FOR_ROW_HASH,
        GET_BYTES_FOR_ROW_SIGNATURE,
        GET_DIGEST,
        GET_SIGNED_DIGEST,
        SIGN_ROW,
        SIGN_ROW_WITH_COUNTERSIGNATURE,
        VERIFY_ROWS,
        VERIFY_TABLE,
        VERIFY_USER_CHAINS,
        /**
         * Sub-commands used only by certType.
         */
        ADD,
        ADD_COPY,
        DROP,
        LIST,
        /**
         * Option identifiers from here on. Where several Option fields carry the same constant, as
         * with TABLE_NAME, PDB_GUID, CERT_GUID or ROW_INDEX_FILE, no sub-type built below lists
         * more than one of them.
         */
        TABLE_NAME,
        SCHEMA,
        INSTANCE_ID,
        CHAIN_ID,
        SEQUENCE_ID,
        KEYCOL1_NAME,
        KEYCOL1_VALUE,
        KEYCOL2_NAME,
        KEYCOL2_VALUE,
        KEYCOL3_NAME,
        KEYCOL3_VALUE,
        PDB_GUID,
        USER_CHAIN,
        DATA_FORMAT,
        ROW_DATA_BYTES,
        ROW_DATA_FILE,
        ROW_HASH,
        SIGNATURE_TYPE,
        SIGNATURE,
        SIGNATURE_FILE,
        PRIVATE_KEY_FOR_SIGNATURE,
        WALLET_PATH,
        WALLET_PASSWORD,
        WALLET_PRIVATE_KEY_ALIAS,
        WALLET_PRIVATE_KEY_PASSWORD,
        WALLET_CERTIFICATE_ALIAS,
        CERT_GUID,
        CERT_FILE,
        USERNAME,
        ALGORITHM,
        DELEGATE,
        COUNTERSIGNATURE,
        COUNTERSIGNATURE_ALGORITHM,
        COUNTERSIGNATURE_CERT_GUID,
        COUNTERSIGNATURE_CONTENT_VERSION,
        COUNTERSIGNATURE_SIGNED_BYTES,
        COUNTERSIGNATURE_SIGNED_BYTES_FILE,
        DIGEST,
        DIGEST_ALGORITHM,
        DIGEST_BYTES,
        DIGEST_BYTES_FILE,
        DIGEST_FILE,
        /**
         * Carried by two separate options: digest_row_index_file for GET_DIGEST and
         * signed_row_index_file for GET_SIGNED_DIGEST.
         */
        ROW_INDEX_FILE,
        SIGNED_DIGEST,
        SIGNED_DIGEST_ALGORITHM,
        SIGNED_DIGEST_FILE,
        SIGNED_BYTES,
        SIGNED_BYTES_FILE,
        ROW_SELECTOR,
        ROW_SELECTOR_FILE,
        LOW_TIMESTAMP,
        HIGH_TIMESTAMP,
        BEFORE_TIMESTAMP,
        FIRST_HIGH_TIMESTAMP,
        INTERVAL_NUMBER,
        INTERVAL_FREQUENCY,
        BEGIN_BYTES_FILE,
        END_BYTES_FILE,
        /**
         * These two constants back options with no default. VERIFY_ROWS, VERIFY_TABLE and
         * VERIFY_USER_CHAINS take verified_rows_count; DELETE_EXPIRED_ROWS of either table kind
         * takes deleted_rows_count.
         */
        VERIFIED_ROWS_COUNT,
        DELETED_ROWS_COUNT,
        /**
         * The three SKIP_ constants back flag options defaulting to Boolean.FALSE. Each VERIFY_
         * sub-command takes one option for each of the three.
         */
        SKIP_USER_SIGNATURE,
        SKIP_DELEGATE_SIGNATURE,
        SKIP_COUNTERSIGNATURE;
    }

    /**
     * Two separate required table_name options with the same build. The blockchain one goes into
     * every blockchain sub-command except VERIFY_TABLE; the immutable one goes into all three
     * immutable sub-commands.
     */
    public static final Option<Object> tableName_blockchain_req = Factory.option(Symbol.TABLE_NAME).name("table_name").dataType(String.class).required().build();
    public static final Option<Object> tableName_immutable_req = Factory.option(Symbol.TABLE_NAME).name("table_name").dataType(String.class).required().build();
    public static final Option<Object> schema = Factory.option(Symbol.SCHEMA).name("schema").dataType(String.class).defaultValue("").build();
    /**
     * The row-locating options for instance, chain and sequence id and the first key column have
     * no default. The second and third key columns default to "". None of them is marked
     * required().
     */
    public static final Option<Object> instance_id = Factory.option(Symbol.INSTANCE_ID).name("instance_id").dataType(String.class).build();
    public static final Option<Object> chain_id = Factory.option(Symbol.CHAIN_ID).name("chain_id").dataType(String.class).build();
    public static final Option<Object> sequence_id = Factory.option(Symbol.SEQUENCE_ID).name("sequence_id").dataType(String.class).build();
    public static final Option<Object> keycol1_name = Factory.option(Symbol.KEYCOL1_NAME).name("keycol1_name").dataType(String.class).build();
    public static final Option<Object> keycol1_value = Factory.option(Symbol.KEYCOL1_VALUE).name("keycol1_value").dataType(String.class).build();
    public static final Option<Object> keycol2_name = Factory.option(Symbol.KEYCOL2_NAME).name("keycol2_name").dataType(String.class).defaultValue("").build();
    public static final Option<Object> keycol2_value = Factory.option(Symbol.KEYCOL2_VALUE).name("keycol2_value").dataType(String.class).defaultValue("").build();
    public static final Option<Object> keycol3_name = Factory.option(Symbol.KEYCOL3_NAME).name("keycol3_name").dataType(String.class).defaultValue("").build();
    public static final Option<Object> keycol3_value = Factory.option(Symbol.KEYCOL3_VALUE).name("keycol3_value").dataType(String.class).defaultValue("").build();
    /**
     * Same KEYCOL*_VALUE symbols and names as above, but defaulting to "" even for the first key
     * column. Only VERIFY_USER_CHAINS lists these three.
     */
    public static final Option<Object> keycol1_value_user_chain = Factory.option(Symbol.KEYCOL1_VALUE).name("keycol1_value").dataType(String.class).defaultValue("").build();
    public static final Option<Object> keycol2_value_user_chain = Factory.option(Symbol.KEYCOL2_VALUE).name("keycol2_value").dataType(String.class).defaultValue("").build();
    public static final Option<Object> keycol3_value_user_chain = Factory.option(Symbol.KEYCOL3_VALUE).name("keycol3_value").dataType(String.class).defaultValue("").build();
    public static final Option<Object> pdb_guid = Factory.option(Symbol.PDB_GUID).name("pdb_guid").dataType(String.class).defaultValue("").build();
    /**
     * pdb_guid_23C is built exactly like pdb_guid. VERIFY_USER_CHAINS takes it, while the hash,
     * signature-bytes, both sign sub-commands and VERIFY_ROWS take pdb_guid.
     */
    public static final Option<Object> pdb_guid_23C = Factory.option(Symbol.PDB_GUID).name("pdb_guid").dataType(String.class).defaultValue("").build();
    /**
     * Optional, with a "" default, in GET_BYTES_FOR_ROW_HASH. user_chain_verify is the required
     * form that VERIFY_USER_CHAINS lists.
     */
    public static final Option<Object> user_chain = Factory.option(Symbol.USER_CHAIN).name("user_chain").dataType(String.class).defaultValue("").build();
    public static final Option<Object> user_chain_verify = Factory.option(Symbol.USER_CHAIN).name("user_chain").dataType(String.class).required().build();
    /**
     * Defaults to the string "1" in the four sub-commands that list it: the hash, signature-bytes
     * and both sign sub-commands.
     */
    public static final Option<Object> data_format_hash = Factory.option(Symbol.DATA_FORMAT).name("data_format").dataType(String.class).defaultValue("1").build();
    /**
     * Defaults to "". It is listed by the hash, signature-bytes, both digest and both sign
     * sub-commands. row_data_file, which has no default, sits beside it in all of these except the
     * two sign ones.
     */
    public static final Option<Object> row_data_bytes = Factory.option(Symbol.ROW_DATA_BYTES).name("row_data_bytes").dataType(String.class).defaultValue("").build();
    public static final Option<Object> row_data_file = Factory.option(Symbol.ROW_DATA_FILE).name("row_data_file").dataType(String.class).build();
    /**
     * Offered only by SIGN_ROW and SIGN_ROW_WITH_COUNTERSIGNATURE.
     */
    public static final Option<Object> row_hash = Factory.option(Symbol.ROW_HASH).name("row_hash").dataType(String.class).defaultValue("").build();
    /**
     * Three identical -type options defaulting to SIGNATURE_TYPE_DEFAULT. signature_type serves
     * GET_BYTES_FOR_ROW_SIGNATURE, signature_type_sign serves SIGN_ROW, and
     * signature_type_sign_23C serves SIGN_ROW_WITH_COUNTERSIGNATURE. The user writes -type in
     * every case.
     */
    public static final Option<Object> signature_type = Factory.option(Symbol.SIGNATURE_TYPE).name("type").dataType(String.class).defaultValue(SIGNATURE_TYPE_DEFAULT).build();
    public static final Option<Object> signature_type_sign = Factory.option(Symbol.SIGNATURE_TYPE).name("type").dataType(String.class).defaultValue(SIGNATURE_TYPE_DEFAULT).build();
    public static final Option<Object> signature_type_sign_23C = Factory.option(Symbol.SIGNATURE_TYPE).name("type").dataType(String.class).defaultValue(SIGNATURE_TYPE_DEFAULT).build();
    /**
     * The signature, key and wallet inputs here all default to "" and appear in both sign
     * sub-commands. CERTIFICATE ADD also takes wallet_path and wallet_password.
     */
    public static final Option<Object> signature = Factory.option(Symbol.SIGNATURE).name("signature").dataType(String.class).defaultValue("").build();
    public static final Option<Object> signature_file = Factory.option(Symbol.SIGNATURE_FILE).name("signature_file").dataType(String.class).defaultValue("").build();
    public static final Option<Object> private_key_for_signature = Factory.option(Symbol.PRIVATE_KEY_FOR_SIGNATURE).name("private_key_for_signature").dataType(String.class).defaultValue("").build();
    public static final Option<Object> wallet_path = Factory.option(Symbol.WALLET_PATH).name("wallet_path").dataType(String.class).defaultValue("").build();
    public static final Option<Object> wallet_password = Factory.option(Symbol.WALLET_PASSWORD).name("wallet_password").dataType(String.class).defaultValue("").build();
    public static final Option<Object> wallet_private_key_alias = Factory.option(Symbol.WALLET_PRIVATE_KEY_ALIAS).name("wallet_private_key_alias").dataType(String.class).defaultValue("").build();
    public static final Option<Object> wallet_private_key_password = Factory.option(Symbol.WALLET_PRIVATE_KEY_PASSWORD).name("wallet_private_key_password").dataType(String.class).defaultValue("").build();
    /**
     * Listed only by CERTIFICATE ADD.
     */
    public static final Option<Object> wallet_certificate_alias = Factory.option(Symbol.WALLET_CERTIFICATE_ALIAS).name("wallet_certificate_alias").dataType(String.class).defaultValue("").build();
    /**
     * cert_guid and cert_file each come in an optional and a required form. CERTIFICATE ADD and
     * GET_SIGNED_DIGEST take the optional ones, ADD_COPY requires both, and DROP and the two sign
     * sub-commands require cert_guid.
     */
    public static final Option<Object> cert_guid = Factory.option(Symbol.CERT_GUID).name("cert_guid").dataType(String.class).build();
    public static final Option<Object> cert_guid_req = Factory.option(Symbol.CERT_GUID).name("cert_guid").dataType(String.class).required().build();
    public static final Option<Object> cert_file = Factory.option(Symbol.CERT_FILE).name("cert_file").dataType(String.class).build();
    public static final Option<Object> cert_file_req = Factory.option(Symbol.CERT_FILE).name("cert_file").dataType(String.class).required().build();
    /**
     * Defaults to "" and is listed only by ADD_COPY.
     */
    public static final Option<Object> username = Factory.option(Symbol.USERNAME).name("username").dataType(String.class).defaultValue("").build();
    /**
     * Required, with no default, in both sign sub-commands.
     */
    public static final Option<Object> algorithm_req = Factory.option(Symbol.ALGORITHM).name("algorithm").dataType(String.class).required().build();
    public static final Option<Object> delegate_flag = Factory.option(Symbol.DELEGATE).name("delegate").flag().defaultValue(Boolean.FALSE).build();
    /**
     * The six countersignature options appear together, in the same order, in COUNTERSIGN_ROW and
     * SIGN_ROW_WITH_COUNTERSIGNATURE. The algorithm and content version have fixed string
     * defaults, the signed bytes default to "", and the countersignature, its cert GUID and the
     * bytes file have no default.
     */
    public static final Option<Object> countersignature = Factory.option(Symbol.COUNTERSIGNATURE).name("countersignature").dataType(String.class).build();
    public static final Option<Object> countersignature_algo = Factory.option(Symbol.COUNTERSIGNATURE_ALGORITHM).name("countersignature_algorithm").dataType(String.class).defaultValue("RSA_SHA2_512").build();
    public static final Option<Object> countersignature_cert_guid = Factory.option(Symbol.COUNTERSIGNATURE_CERT_GUID).name("countersignature_cert_guid").dataType(String.class).build();
    public static final Option<Object> countersignature_content_version = Factory.option(Symbol.COUNTERSIGNATURE_CONTENT_VERSION).name("countersignature_content_version").dataType(String.class).defaultValue("CS_V1").build();
    public static final Option<Object> countersignature_signed_bytes = Factory.option(Symbol.COUNTERSIGNATURE_SIGNED_BYTES).name("countersignature_signed_bytes").dataType(String.class).defaultValue("").build();
    public static final Option<Object> countersign_bytes_file = Factory.option(Symbol.COUNTERSIGNATURE_SIGNED_BYTES_FILE).name("countersignature_signed_bytes_file").dataType(String.class).build();
    /**
     * Digest options of GET_DIGEST. digest_algorithm defaults to "SHA2_512" and digest_bytes to
     * ""; digest, digest_file and digest_bytes_file have no default.
     */
    public static final Option<Object> digest = Factory.option(Symbol.DIGEST).name("digest").dataType(String.class).build();
    public static final Option<Object> digest_algorithm = Factory.option(Symbol.DIGEST_ALGORITHM).name("digest_algorithm").dataType(String.class).defaultValue("SHA2_512").build();
    public static final Option<Object> digest_bytes = Factory.option(Symbol.DIGEST_BYTES).name("digest_bytes").dataType(String.class).defaultValue("").build();
    public static final Option<Object> digest_bytes_file = Factory.option(Symbol.DIGEST_BYTES_FILE).name("digest_bytes_file").dataType(String.class).build();
    public static final Option<Object> digest_file = Factory.option(Symbol.DIGEST_FILE).name("digest_file").dataType(String.class).build();
    public static final Option<Object> digest_row_index_file = Factory.option(Symbol.ROW_INDEX_FILE).name("row_index_file").dataType(String.class).build();
    /**
     * The GET_SIGNED_DIGEST counterparts of the digest options, listed there in the same order.
     * signed_digest_algorithm defaults to "RSA_SHA2_512", and that sub-command also takes the
     * optional cert_guid.
     */
    public static final Option<Object> signed_digest = Factory.option(Symbol.SIGNED_DIGEST).name("signed_digest").dataType(String.class).build();
    public static final Option<Object> signed_digest_algorithm = Factory.option(Symbol.SIGNED_DIGEST_ALGORITHM).name("signed_digest_algorithm").dataType(String.class).defaultValue("RSA_SHA2_512").build();
    public static final Option<Object> signed_digest_file = Factory.option(Symbol.SIGNED_DIGEST_FILE).name("signed_digest_file").dataType(String.class).build();
    public static final Option<Object> signed_bytes = Factory.option(Symbol.SIGNED_BYTES).name("signed_bytes").dataType(String.class).defaultValue("").build();
    public static final Option<Object> signed_bytes_file = Factory.option(Symbol.SIGNED_BYTES_FILE).name("signed_bytes_file").dataType(String.class).build();
    public static final Option<Object> signed_row_index_file = Factory.option(Symbol.ROW_INDEX_FILE).name("row_index_file").dataType(String.class).build();
    /**
     * The plain pair and the _23C pair are built identically, with no default. GET_SIGNED_DIGEST
     * lists the plain pair and GET_DIGEST the _23C pair.
     */
    public static final Option<Object> row_selector = Factory.option(Symbol.ROW_SELECTOR).name("row_selector").dataType(String.class).build();
    public static final Option<Object> row_selector_23C = Factory.option(Symbol.ROW_SELECTOR).name("row_selector").dataType(String.class).build();
    public static final Option<Object> row_selector_file = Factory.option(Symbol.ROW_SELECTOR_FILE).name("row_selector_file").dataType(String.class).build();
    public static final Option<Object> row_selector_file_23C = Factory.option(Symbol.ROW_SELECTOR_FILE).name("row_selector_file").dataType(String.class).build();
    /**
     * The timestamp bounds default to "". low_timestamp and high_timestamp serve VERIFY_ROWS and
     * VERIFY_USER_CHAINS, before_timestamp serves DELETE_EXPIRED_ROWS, and first_high_timestamp
     * serves ADD_INTERVAL_PARTITIONING of both table kinds.
     */
    public static final Option<Object> low_timestamp = Factory.option(Symbol.LOW_TIMESTAMP).name("low_timestamp").dataType(String.class).defaultValue("").build();
    public static final Option<Object> high_timestamp = Factory.option(Symbol.HIGH_TIMESTAMP).name("high_timestamp").dataType(String.class).defaultValue("").build();
    public static final Option<Object> beforeTimestamp = Factory.option(Symbol.BEFORE_TIMESTAMP).name("before_timestamp").dataType(String.class).defaultValue("").build();
    public static final Option<Object> first_high_timestamp_immutable = Factory.option(Symbol.FIRST_HIGH_TIMESTAMP).name("first_high_timestamp").dataType(String.class).defaultValue("").build();
    /**
     * Together with the table name, these are the required options of ADD_INTERVAL_PARTITIONING.
     * Both parse as strings, not numbers.
     */
    public static final Option<Object> interval_number = Factory.option(Symbol.INTERVAL_NUMBER).name("interval_number").dataType(String.class).required().build();
    public static final Option<Object> interval_frequency = Factory.option(Symbol.INTERVAL_FREQUENCY).name("interval_frequency").dataType(String.class).required().build();
    /**
     * No default; listed only by VERIFY_TABLE.
     */
    public static final Option<Object> begin_bytes_file = Factory.option(Symbol.BEGIN_BYTES_FILE).name("begin_bytes_file").dataType(String.class).build();
    public static final Option<Object> end_bytes_file = Factory.option(Symbol.END_BYTES_FILE).name("end_bytes_file").dataType(String.class).build();
    public static final Option<Object> verified_rows_count = Factory.option(Symbol.VERIFIED_ROWS_COUNT).name("verified_rows_count").dataType(String.class).build();
    public static final Option<Object> deleted_rows_count = Factory.option(Symbol.DELETED_ROWS_COUNT).name("deleted_rows_count").dataType(String.class).build();
    /**
     * Each skip flag has a plain and a _23C form with the same build. VERIFY_TABLE takes the plain
     * three and VERIFY_USER_CHAINS the _23C three. VERIFY_ROWS takes skip_user_signature_23C with
     * the plain delegate and countersignature flags.
     */
    public static final Option<Object> skip_user_signature = Factory.option(Symbol.SKIP_USER_SIGNATURE).name("skip_user_signature").flag().defaultValue(Boolean.FALSE).build();
    public static final Option<Object> skip_user_signature_23C = Factory.option(Symbol.SKIP_USER_SIGNATURE).name("skip_user_signature").flag().defaultValue(Boolean.FALSE).build();
    public static final Option<Object> skip_delegate_signature = Factory.option(Symbol.SKIP_DELEGATE_SIGNATURE).name("skip_delegate_signature").flag().defaultValue(Boolean.FALSE).build();
    public static final Option<Object> skip_delegate_signature_23C = Factory.option(Symbol.SKIP_DELEGATE_SIGNATURE).name("skip_delegate_signature").flag().defaultValue(Boolean.FALSE).build();
    public static final Option<Object> skip_countersignature = Factory.option(Symbol.SKIP_COUNTERSIGNATURE).name("skip_countersignature").flag().defaultValue(Boolean.FALSE).build();
    public static final Option<Object> skip_countersignature_23C = Factory.option(Symbol.SKIP_COUNTERSIGNATURE).name("skip_countersignature").flag().defaultValue(Boolean.FALSE).build();

    /**
     * Thirteen sub-types under BLOCKCHAIN_TABLE, which is registered with the abbreviation "bl".
     * SIGN_ROW_WITH_COUNTERSIGNATURE lists SIGN_ROW's options, with signature_type_sign_23C in
     * place of signature_type_sign, followed by the six countersignature options of
     * COUNTERSIGN_ROW. VERIFY_TABLE is the one sub-type without a table name.
     */
    public static final Type blockchainType = build(Factory.type(Symbol.BLOCKCHAIN_TABLE).base().abbrevs("bl"),
            sub(Symbol.ADD_INTERVAL_PARTITIONING, tableName_blockchain_req, interval_number, interval_frequency, first_high_timestamp_immutable),
            sub(Symbol.COUNTERSIGN_ROW, tableName_blockchain_req, instance_id, chain_id, sequence_id, keycol1_name, keycol1_value, keycol2_name, keycol2_value, keycol3_name, keycol3_value, countersignature_algo, countersignature_signed_bytes, countersign_bytes_file, countersignature, countersignature_cert_guid, countersignature_content_version),
            sub(Symbol.DELETE_EXPIRED_ROWS, tableName_blockchain_req, beforeTimestamp, deleted_rows_count),
            sub(Symbol.DESC, tableName_blockchain_req),
            sub(Symbol.GET_BYTES_FOR_ROW_HASH, tableName_blockchain_req, instance_id, chain_id, sequence_id, data_format_hash, row_data_bytes, keycol1_name, keycol1_value, keycol2_name, keycol2_value, keycol3_name, keycol3_value, pdb_guid, row_data_file, user_chain),
            sub(Symbol.GET_BYTES_FOR_ROW_SIGNATURE, tableName_blockchain_req, instance_id, chain_id, sequence_id, data_format_hash, row_data_bytes, keycol1_name, keycol1_value, keycol2_name, keycol2_value, keycol3_name, keycol3_value, pdb_guid, row_data_file, signature_type),
            sub(Symbol.GET_DIGEST, tableName_blockchain_req, row_selector_23C, row_selector_file_23C, digest_bytes, row_data_bytes, digest_bytes_file, digest, digest_file, row_data_file, digest_row_index_file, digest_algorithm),
            sub(Symbol.GET_SIGNED_DIGEST, tableName_blockchain_req, row_selector, row_selector_file, signed_bytes, row_data_bytes, signed_bytes_file, signed_digest, signed_digest_file, row_data_file, signed_row_index_file, cert_guid, signed_digest_algorithm),
            sub(Symbol.SIGN_ROW, tableName_blockchain_req, instance_id, chain_id, sequence_id, data_format_hash, row_data_bytes, keycol1_name, keycol1_value, keycol2_name, keycol2_value, keycol3_name, keycol3_value, pdb_guid, signature_type_sign, private_key_for_signature, wallet_path, wallet_private_key_alias, wallet_password, wallet_private_key_password, signature, signature_file, cert_guid_req, algorithm_req, row_hash),
            sub(Symbol.SIGN_ROW_WITH_COUNTERSIGNATURE, tableName_blockchain_req, instance_id, chain_id, sequence_id, data_format_hash, row_data_bytes, keycol1_name, keycol1_value, keycol2_name, keycol2_value, keycol3_name, keycol3_value, pdb_guid, signature_type_sign_23C, private_key_for_signature, wallet_path, wallet_private_key_alias, wallet_password, wallet_private_key_password, signature, signature_file, cert_guid_req, algorithm_req, row_hash, countersignature_algo, countersignature_signed_bytes, countersign_bytes_file, countersignature, countersignature_cert_guid, countersignature_content_version),
            sub(Symbol.VERIFY_ROWS, tableName_blockchain_req, low_timestamp, high_timestamp, instance_id, chain_id, verified_rows_count, skip_user_signature_23C, skip_delegate_signature, skip_countersignature, pdb_guid),
            sub(Symbol.VERIFY_TABLE, end_bytes_file, begin_bytes_file, verified_rows_count, skip_user_signature, skip_delegate_signature, skip_countersignature),
            sub(Symbol.VERIFY_USER_CHAINS, tableName_blockchain_req, user_chain_verify, verified_rows_count, keycol1_value_user_chain, keycol2_value_user_chain, keycol3_value_user_chain, low_timestamp, high_timestamp, skip_user_signature_23C, skip_delegate_signature_23C, skip_countersignature_23C, pdb_guid_23C));
    /**
     * Three sub-types, each with the same options as its BLOCKCHAIN_TABLE namesake except that it
     * uses tableName_immutable_req. The type is registered with the abbreviation "im".
     */
    public static final Type immutableType = build(Factory.type(Symbol.IMMUTABLE_TABLE).base().abbrevs("im"),
            sub(Symbol.ADD_INTERVAL_PARTITIONING, tableName_immutable_req, interval_number, interval_frequency, first_high_timestamp_immutable),
            sub(Symbol.DELETE_EXPIRED_ROWS, tableName_immutable_req, beforeTimestamp, deleted_rows_count),
            sub(Symbol.DESC, tableName_immutable_req));
    /**
     * No abbreviation is registered for CERTIFICATE. LIST is given no options, so sub receives an
     * empty array and builds a bare type.
     */
    public static final Type certType = build(Factory.type(Symbol.CERTIFICATE).base(),
            sub(Symbol.ADD, cert_file, wallet_path, wallet_certificate_alias, wallet_password, cert_guid),
            sub(Symbol.ADD_COPY, cert_file_req, cert_guid_req, username),
            sub(Symbol.DROP, cert_guid_req),
            sub(Symbol.LIST));

    /**
     * Builds one sub-command type, adding the options in argument order; an empty argument list
     * yields a type with no options.
     */
    private static Type sub(Symbol id, Option<?>... options) {
        TypeBuilder b = Factory.type(id);
        for (Option<?> o : options) {
            b.add(o);
        }
        return b.build();
    }

    /**
     * Takes a base builder already marked base() and given any abbreviations, adds each sub-type
     * in argument order, then builds the finished tree.
     */
    private static Type build(TypeBuilder base, Type... subs) {
        for (Type t : subs) {
            base.add(t);
        }
        return base.build();
    }
}
