/*
 * Builds the parser Type tree for the "cs" command: a CLOUDSTORAGE root with delete, get, put,
 * peek and list subcommands assembled from the CloudStorageOptions constants. Each subcommand
 * accepts the uri option. Delete, get and peek take the required object parameter, and put takes
 * the required file parameter. Get also takes a directory, put takes a qualifier and a directory,
 * and peek takes position and size. List declares a chooseOne group over the compartment, bucket
 * and object flags, along with an optional target.
 */
package oracle.dbtools.net.commands.cloudstorage;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;

public class CloudStorageType {

	/**
	 * Ids for the root and its subcommands; each trailing note gives the abbreviation wired in
	 * below.
	 */
	public static enum Commands implements Id {
		CLOUDSTORAGE,////-------------------- cs    go into cs mode
		DELETE,	// --------------------------- d    then delete
		GET,   // ---------------------------- g    then get
		PUT,   // ---------------------------- pt   put
		PEEK,  // ---------------------------- pk   peek
		LIST,  // ---------------------------- l    list
	}

	/**
	 * Builds a new tree on every call. In list, the chooseOne group holds only references by id to
	 * the three flags, and the flags themselves are added by the adds that follow it.
	 */
	public static Type commandType() {
    return Factory.type(CloudStorageType.Commands.CLOUDSTORAGE)
        .abbrevs("cs")
        .add(
            Factory.type(CloudStorageType.Commands.DELETE)
                .abbrevs(CloudStorageOptions.DELETE_S)
                .add(CloudStorageOptions.URI_0)
                .add(CloudStorageOptions.OBJECT_P)
                .build())
        .add(
            Factory.type(CloudStorageType.Commands.GET)
                .abbrevs(CloudStorageOptions.GET_S)
                .add(CloudStorageOptions.DBDIRECTORY_0)
                .add(CloudStorageOptions.URI_0)
                .add(CloudStorageOptions.OBJECT_P)
                .build())
        .add(
            Factory.type(CloudStorageType.Commands.PUT)
                .abbrevs(CloudStorageOptions.PUT_S)
                .add(CloudStorageOptions.QUALIFIER_0)
                .add(CloudStorageOptions.DBDIRECTORY_0)
                .add(CloudStorageOptions.URI_0)
                .add(CloudStorageOptions.FILE_P)
                .build())
        .add(
            Factory.type(CloudStorageType.Commands.PEEK)
                .abbrevs(CloudStorageOptions.PEEK_S)
                .add(CloudStorageOptions.POSITION_0)
                .add(CloudStorageOptions.SIZE_0)
                .add(CloudStorageOptions.URI_0)
                .add(CloudStorageOptions.OBJECT_P)
                .build())
        .add(
            Factory.type(CloudStorageType.Commands.LIST)
                .abbrevs(CloudStorageOptions.LIST_S)
                .add(
                    Factory.chooseOne(
                            Factory.ref(CloudStorageOptions.Options.COMPARTMENT),
                            Factory.ref(CloudStorageOptions.Options.BUCKET),
                            Factory.ref(CloudStorageOptions.Options.OBJECT))
                        .build())
                .add(CloudStorageOptions.COMPARTMENT_0)
                .add(CloudStorageOptions.BUCKET_0)
                .add(CloudStorageOptions.OBJECT_0)
                .add(CloudStorageOptions.URI_0)
                .add(CloudStorageOptions.LIST_TARGET_P)
                .build())
        .build();

	}
}
