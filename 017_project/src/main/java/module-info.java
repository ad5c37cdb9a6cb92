/* packages "export.filters", "export.format", "oracle.dbtools.extension.project.commands", "oracle.dbtools.extension.project.commands.Interfaces", "oracle.dbtools.extension.project.commands.config", "oracle.dbtools.extension.project.commands.config.subcommand", "oracle.dbtools.extension.project.commands.deploy", "oracle.dbtools.extension.project.commands.export", "oracle.dbtools.extension.project.commands.export.scheduler", "oracle.dbtools.extension.project.commands.export.scheduler.exporters.chain", "oracle.dbtools.extension.project.commands.export.scheduler.exporters.job", "oracle.dbtools.extension.project.commands.export.scheduler.exporters.job_class", "oracle.dbtools.extension.project.commands.export.scheduler.exporters.program", "oracle.dbtools.extension.project.commands.export.scheduler.exporters.schedule", "oracle.dbtools.extension.project.commands.export.scheduler.exporters.scheduler_group", "oracle.dbtools.extension.project.commands.export.scheduler.utils", "oracle.dbtools.extension.project.commands.export.templates", "oracle.dbtools.extension.project.commands.genartifact", "oracle.dbtools.extension.project.commands.handler", "oracle.dbtools.extension.project.commands.init", "oracle.dbtools.extension.project.commands.init.templates", "oracle.dbtools.extension.project.commands.init.utils", "oracle.dbtools.extension.project.commands.release", "oracle.dbtools.extension.project.commands.release.application", "oracle.dbtools.extension.project.commands.show", "oracle.dbtools.extension.project.commands.stage", "oracle.dbtools.extension.project.commands.stage.application", "oracle.dbtools.extension.project.commands.stage.context", "oracle.dbtools.extension.project.commands.stage.generators", "oracle.dbtools.extension.project.commands.stage.objectclasses", "oracle.dbtools.extension.project.commands.stage.services", "oracle.dbtools.extension.project.commands.stage.sorters", "oracle.dbtools.extension.project.commands.stage.subcommands", "oracle.dbtools.extension.project.commands.stage.templates.apex", "oracle.dbtools.extension.project.commands.stage.templates.sql", "oracle.dbtools.extension.project.commands.stage.templates.xml", "oracle.dbtools.extension.project.commands.stage.transforms", "oracle.dbtools.extension.project.commands.verify", "oracle.dbtools.extension.project.commands.verify.subcommands", "oracle.dbtools.extension.project.core.apex", "oracle.dbtools.extension.project.core.completers", "oracle.dbtools.extension.project.core.config", "oracle.dbtools.extension.project.core.console.statusbar", "oracle.dbtools.extension.project.core.exceptions", "oracle.dbtools.extension.project.core.messages", "oracle.dbtools.extension.project.core.settings", "oracle.dbtools.extension.project.core.spi", "oracle.dbtools.extension.project.core.utils", "oracle.dbtools.extension.project.core.verify", "oracle.dbtools.extension.project.core.verify.interfaces", "oracle.dbtools.extension.project.core.verify.services.example", "oracle.dbtools.extension.project.core.verify.services.export", "oracle.dbtools.extension.project.core.verify.services.init", "oracle.dbtools.extension.project.core.verify.services.project", "oracle.dbtools.extension.project.core.verify.services.settings", "oracle.dbtools.extension.project.core.verify.services.stage", "oracle.dbtools.extension.project.core.verify.services.stage.apex", "oracle.dbtools.extension.project.diff", "oracle.dbtools.extension.project.diff.dml", "oracle.dbtools.extension.project.diff.scheduler", "oracle.dbtools.extension.project.diff.scheduler.generators", "oracle.dbtools.extension.project.diff.scheduler.generators.chain", "oracle.dbtools.extension.project.diff.scheduler.generators.job", "oracle.dbtools.extension.project.diff.scheduler.generators.job_class", "oracle.dbtools.extension.project.diff.scheduler.generators.program", "oracle.dbtools.extension.project.diff.scheduler.generators.schedule", "oracle.dbtools.extension.project.diff.scheduler.generators.scheduler_group" */
open module oracle.dbtools.extension.project {

	// Reading java.sql transitively means any module that reads this one also reads java.sql, so
	// JDBC types in the exported APIs resolve for consumers without their own requires clause.
	requires transitive  java.sql;
	requires java.xml;
	requires java.scripting;
    requires com.github.wnameless.json.flattener;
    requires org.apache.commons.compress;
    requires org.apache.commons.lang3;
    requires org.apache.commons.io;
	// JGit is re-exported to readers of this module in the same transitive way as java.sql.
	requires transitive org.eclipse.jgit;
    requires com.fasterxml.jackson.databind;
    requires com.google.common;
	// A static requires makes Lombok mandatory at compile time and optional at run time, so the
	// runtime module graph need not contain it.
	requires static lombok;
	// Both dbtools common modules are re-exported, so consumers of this module can use their types
	// without declaring them.
	requires transitive oracle.dbtools.common;
	requires transitive oracle.dbtools.common.core;
	requires oracle.dbtools.common.arbori;
	requires oracle.dbtools.extension.liquibase;
	requires oracle.dbtools.extension.apex;
	requires oracle.dbtools.apexlang.compiler;
	requires oracle.dbtools.sqlcl;
	requires org.jline.terminal;

	// This is the Oracle JDBC driver module, read directly as well as through java.sql.
	requires com.oracle.database.jdbc;
	// Reading jdk.unsupported gives this module access to the internal packages that module
	// exports, such as sun.misc.
	requires jdk.unsupported;
	requires jdk.jfr;
	
	// These six exports are unqualified, so any module can compile against their public types;
	// other packages stay hidden at compile time, though the open module still allows deep
	// reflection on all of them at run time.
	exports oracle.dbtools.extension.project.commands.deploy;
	exports oracle.dbtools.extension.project.commands.stage.objectclasses;
	exports oracle.dbtools.extension.project.core.exceptions;
	exports oracle.dbtools.extension.project.core.spi;
	exports oracle.dbtools.extension.project.core.utils;
	exports oracle.dbtools.extension.project.core.settings;

	
	// for diff.
	exports oracle.dbtools.extension.project.commands.export to oracle.dbtools.extension.diff;
	// Qualified exports like this one and the one above it let only the named module compile
	// against these packages; no other module gets access at compile time.
	exports oracle.dbtools.extension.project.commands.init.utils to oracle.dbtools.extension.diff;
	exports oracle.dbtools.extension.project.commands.stage to oracle.dbtools.extension.diff;
	exports oracle.dbtools.extension.project.core.config to oracle.dbtools.extension.diff;
	
    // A named module must declare uses before calling ServiceLoader for a service type, otherwise
    // the lookup throws ServiceConfigurationError.
    uses oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
    
    // The interface lives in core.spi, which is exported without qualification, so other modules
    // can supply their own implementations for this lookup.
    uses oracle.dbtools.extension.project.core.spi.ProjectMetadataInitializer;
		
    // Registers ProjectExtension so a ServiceLoader for MultiCommandSQLCLService can find it; the
    // class must have a public no-argument constructor or a public static provider method.
    provides oracle.dbtools.extension.MultiCommandSQLCLService
    		with oracle.dbtools.extension.project.commands.handler.ProjectExtension;

    // These eighteen classes form the verify checks this module supplies to its own
    // VerifyServiceInterface lookup; a new check in this module stays invisible to ServiceLoader
    // until it is added to this list.
    provides oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface
    		with oracle.dbtools.extension.project.core.verify.services.stage.VerifySnapshotService,
    			 oracle.dbtools.extension.project.core.verify.services.project.SqlClVersionService,
    			 oracle.dbtools.extension.project.core.verify.services.init.ProjectName,
    			 oracle.dbtools.extension.project.core.verify.services.stage.StageChangeLogComplete,
    			 oracle.dbtools.extension.project.core.verify.services.stage.StageChangelogFilesValid,
    			 oracle.dbtools.extension.project.core.verify.services.settings.NonPublicSettings,
    			 oracle.dbtools.extension.project.core.verify.services.stage.StageDuplicateEntries,
    			 oracle.dbtools.extension.project.core.verify.services.stage.StageSoftObjectIsolation,
    			 oracle.dbtools.extension.project.core.verify.services.stage.apex.ApexChangelogComplete,
    			 oracle.dbtools.extension.project.core.verify.services.stage.apex.ApexChangeLogFilesValid,
    			 oracle.dbtools.extension.project.core.verify.services.stage.apex.ApexInSrcMatchesDist,
    			 oracle.dbtools.extension.project.core.verify.services.stage.apex.ApexLangProjectVerify,
    			 oracle.dbtools.extension.project.core.verify.services.stage.StageSourceDiff,
    			 oracle.dbtools.extension.project.core.verify.services.stage.StageSoftObjectIsolationSprintChange,
    			 oracle.dbtools.extension.project.core.verify.services.export.ExportFormatterRules,
    			 oracle.dbtools.extension.project.core.verify.services.init.InitConfigFilesChanges,
    			 oracle.dbtools.extension.project.core.verify.services.export.ExportValidateFilters,
    			 oracle.dbtools.extension.project.core.verify.services.project.SubstituteSchemasService;

    // Adds ProjectComponent as a StatusBarComponent provider, found by whichever module loads that
    // service.
    provides oracle.dbtools.raptor.console.StatusBarComponent with oracle.dbtools.extension.project.core.console.statusbar.ProjectComponent;    
}
