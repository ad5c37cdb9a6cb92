/*
 * Defines the command-line grammar of the object storage command as one static tree that is built
 * once and shared. The Symbol values name every command word and option. Each Abbrev constant's
 * name, taken from toString, becomes an option's short form. The Option fields are built first,
 * then reused inside COMMAND_TYPE. The tree has a SET branch with two required parameters and an
 * OBJECT branch holding GET, PUT, LIST and DELETE, and commandType hands that same instance to
 * callers.
 */
package oracle.dbtools.net.commands.objectstorage;

import static oracle.dbtools.net.commands.objectstorage.ObjectStorageOptions.Abbrev.*;
import static oracle.dbtools.net.commands.objectstorage.ObjectStorageOptions.Symbol.*;

import oracle.dbtools.core.oci.objectstorage.ObjectDetails;
import oracle.dbtools.net.commands.completers.BooleanCompleter;
import oracle.dbtools.net.commands.completers.ObjectStorageFieldsCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;

public class ObjectStorageOptions {
    /**
     * Each constant is both an option or command word and a help key, and the two methods below
     * change its separators for those two uses.
     */
    public enum Symbol implements Id {
        AVOID_ETAG_MATCH,
        BUCKET_NAME,
        CACHE_CONTROL,
        CHECKSUM_ALGORITHM,
        CHECKSUM_CONTENT,
        CLIENT_REQUEST_ID,
        CONTENT_DISPOSITION,
        CONTENT_ENCODING,
        CONTENT_LANGUAGE,
        CONTENT_LENGTH,
        CONTENT_MD5,
        CONTENT_TYPE,
        DELETE,
        ETAG,
        FILE,
        GET,
        GLOBAL_OPTION,
        LIST,
        NAMESPACE,
        OBJECT,
        OBJECT_NAME,
        OBJECTSTORAGE,
        OVERWRITE,
        PUT,
        SET,
        STORAGE_TIER,
        VALUE,
        START,
        END,
        LIMIT,
        PREFIX,
        ALL,
        FIELDS;

        /**
         * Turns every underscore in the inherited name into a hyphen, so a name such as
         * "bucket_name" would become "bucket-name".
         */
        public String getName() {
          return Id.super.getName().replace("_", "-");
        }

        /**
         * Reverses the getName mapping for help lookups: hyphens become underscores, so
         * "bucket-name" maps back to "bucket_name".
         */
        public String getHelpId() {
            return Id.super.getHelpId().replace("-", "_");
        }
    }

    /**
     * The constant name itself is the abbreviation text, because each option below passes the
     * constant's toString to abbrevs.
     */
    public enum Abbrev {
        aem,
        bn,
        ca,
        cc,
        cd,
        ce,
        cid,
        cl,
        cln,
        cm,
        ct,
        csa,
        csc,
        et,
        f,
        ns,
        obs,
        on,
        ow,
        st
    }

    /**
     * Holds the hyphenated names of the two options that SET accepts as its GLOBAL_OPTION. It must
     * stay declared above COMMAND_TYPE: static fields initialise in textual order, and otherwise
     * the StringEnum would receive null.
     */
    private static final String[] globals = new String[] { Symbol.NAMESPACE.getName(), Symbol.BUCKET_NAME.getName() };

    private static final Option <String> AVOID_ETAG_O =
            Factory.option(AVOID_ETAG_MATCH).abbrevs(aem.toString()).build();
    private static final Option <String> BUCKET_NAME_O =
            Factory.option(BUCKET_NAME).abbrevs(bn.toString()).build();
    private static final Option <String> CACHE_CONTROL_O =
            Factory.option(CACHE_CONTROL).abbrevs(cc.toString()).build();
    /**
     * The StringEnum transformer is given exactly three checksum algorithm names, taken from the
     * ObjectDetails enum's toString.
     */
    private static final Option <String> CHECKSUM_ALGORITHM_O =
            Factory.option(CHECKSUM_ALGORITHM).abbrevs(csa.toString()).transformer(
                    new StringEnum(ObjectDetails.ChecksumAlgorithm.CRC32C.toString(),
                            ObjectDetails.ChecksumAlgorithm.SHA256.toString(),
                            ObjectDetails.ChecksumAlgorithm.SHA384.toString()))
                .build();
    private static final Option <String> CHECKSUM_CONTENT_O =
            Factory.option(CHECKSUM_CONTENT).abbrevs(csc.toString()).build();
    private static final Option <String> CLIENT_REQUEST_ID_O =
            Factory.option(CLIENT_REQUEST_ID).abbrevs(cid.toString()).build();
    private static final Option <String> CONTENT_DISPOSITION_O =
            Factory.option(CONTENT_DISPOSITION).abbrevs(cd.toString()).build();
    private static final Option <String> CONTENT_ENCODING_O =
            Factory.option(CONTENT_ENCODING).abbrevs(ce.toString()).build();
    private static final Option <String> CONTENT_LANGUAGE_O =
            Factory.option(CONTENT_LANGUAGE).abbrevs(cl.toString()).build();
    private static final Option <String> CONTENT_LENGTH_O =
            Factory.option(CONTENT_LENGTH).abbrevs(cln.toString()).build();
    private static final Option <String> CONTENT_MD5_O =
            Factory.option(CONTENT_MD5).abbrevs(cm.toString()).build();
    private static final Option <String> CONTENT_TYPE_O =
            Factory.option(CONTENT_TYPE).abbrevs(ct.toString()).build();
    private static final Option <String> ETAG_O =
            Factory.option(ETAG).abbrevs(et.toString()).build();
    /**
     * Marked required, and shared by GET and PUT, so both subcommands demand a file.
     */
    private static final Option <String> FILE_O =
            Factory.option(FILE).abbrevs(f.toString()).required().build();
    private static final Option <String> NAMESPACE_O =
            Factory.option(NAMESPACE).abbrevs(ns.toString()).build();
    /**
     * This is the required twin of OBJECT_NAME_O. It has the same symbol and abbreviation and
     * differs only in required(). GET and DELETE use this one, while PUT takes the optional form.
     */
    private static final Option <String> OBJECT_NAME_REQ_O =
            Factory.option(OBJECT_NAME).abbrevs(on.toString()).required().build();
    private static final Option <String> OBJECT_NAME_O =
            Factory.option(OBJECT_NAME).abbrevs(on.toString()).build();
    /**
     * Typed as Boolean with a default of TRUE. A PUT that omits this option still gets the value
     * true.
     */
    private static final Option <Boolean> OVERWRITE_O =
            Factory.option(OVERWRITE).abbrevs(ow.toString()).dataType(Boolean.class).defaultValue(Boolean.TRUE).build();
    /**
     * The StringEnum is given three storage tier names taken from ObjectDetails.StorageTier.
     */
    private static final Option <String> STORAGE_TIER_O =
            Factory.option(STORAGE_TIER).abbrevs(st.toString()).transformer(
                    new StringEnum(ObjectDetails.StorageTier.Standard.toString(),
                            ObjectDetails.StorageTier.InfrequentAccess.toString(),
                            ObjectDetails.StorageTier.Archive.toString()))
                   .build();
    /**
     * START, END and PREFIX, like FIELDS, LIMIT and ALL below, are built without abbrevs, so they
     * have no short form.
     */
    private static final Option <String> START_O =
            Factory.option(START).build();
    private static final Option <String> END_O =
            Factory.option(END).build();
    private static final Option <String> PREFIX_O =
            Factory.option(PREFIX).build();
    private static final Option <String> FIELDS_O =
            Factory.option(FIELDS).completer(new ObjectStorageFieldsCompleter()).build();
    /**
     * Declared with dataType Integer, so LIMIT is typed as a number rather than left as a string.
     */
    private static final Option <Integer> LIMIT_O =
            Factory.option(LIMIT).dataType(Integer.class).build();
    /**
     * Defaults to FALSE, unlike OVERWRITE_O, and attaches a BooleanCompleter.
     */
    private static final Option <Boolean> ALL_O =
            Factory.option(ALL).dataType(Boolean.class).defaultValue(Boolean.FALSE).completer(new BooleanCompleter()).build();

    /**
     * Option objects are shared between branches. For example, NAMESPACE_O and BUCKET_NAME_O are
     * added to all four OBJECT subcommands, and CLIENT_REQUEST_ID_O is added to GET, PUT and LIST.
     * SET uses positional parameters rather than options: GLOBAL_OPTION first, then VALUE, both
     * required.
     */
    private static final Type COMMAND_TYPE =
        Factory.type(OBJECTSTORAGE).base().abbrevs(obs.toString())
            .add(Factory.type(SET)
                .add(Factory.parameter(GLOBAL_OPTION).required().transformer(new StringEnum(globals)).build())
                .add(Factory.parameter(VALUE).required().build())
                .build()
            )
            .add(Factory.type(OBJECT)
                .add(Factory.type(GET)
                    .add(NAMESPACE_O)
                    .add(BUCKET_NAME_O)
                    .add(OBJECT_NAME_REQ_O)
                    .add(FILE_O)
                    .add(ETAG_O)
                    .add(AVOID_ETAG_O)
                    .add(CLIENT_REQUEST_ID_O)
                    .build()
                )
                .add(Factory.type(PUT)
                    .add(NAMESPACE_O)
                    .add(BUCKET_NAME_O)
                    .add(FILE_O)
                    .add(CACHE_CONTROL_O)
                    .add(CHECKSUM_ALGORITHM_O)
                    .add(CHECKSUM_CONTENT_O)
                    .add(CLIENT_REQUEST_ID_O)
                    .add(CONTENT_DISPOSITION_O)
                    .add(CONTENT_ENCODING_O)
                    .add(CONTENT_LANGUAGE_O)
                    .add(CONTENT_MD5_O)
                    .add(CONTENT_TYPE_O)
                    .add(ETAG_O)
                    .add(OBJECT_NAME_O)
                    .add(OVERWRITE_O)
                    .add(STORAGE_TIER_O)
                    .build()
                )
                .add(Factory.type(LIST)
                    .add(NAMESPACE_O)
                    .add(BUCKET_NAME_O)
                    .add(START_O)
                    .add(END_O)
                    .add(PREFIX_O)
                    .add(FIELDS_O)
                    .add(LIMIT_O)
                    .add(ALL_O)
                    .add(CLIENT_REQUEST_ID_O)
                    .build()
                )
                .add(Factory.type(DELETE)
                    .add(NAMESPACE_O)
                    .add(BUCKET_NAME_O)
                    .add(ETAG_O)
                    .add(OBJECT_NAME_REQ_O)
                    .build()
                )
                .build()
            )
            .build();

    /**
     * Returns the single prebuilt tree on every call, so any change a caller makes to it would be
     * seen by all other callers.
     */
    public static Type commandType() {
      return COMMAND_TYPE;
    }
}
