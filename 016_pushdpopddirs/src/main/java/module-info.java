/**
 * Declares the extension module, opened for reflection, registering a directory-manager provider
 * factory and the pushd, popd and dirs command service.
 */
open module oracle.dbtools.extension.dirs {
	requires java.sql;
	requires oracle.dbtools.common;
	requires oracle.dbtools.common.core;

	provides oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory
			with oracle.dbtools.extension.pushdpopddirs.service.DirectoryManagerFactory;

	provides oracle.dbtools.extension.MultiCommandSQLCLService
			with oracle.dbtools.extension.pushdpopddirs.PushPopDirsExtension;
}
