/**
 * Open module that registers the background, jobs and wait commands as SQLCLService providers and
 * a jobs status bar component; being open, all its packages allow deep reflection.
 */
open module oracle.dbtools.extension.jobs {
    requires com.google.common;
    requires oracle.dbtools.sqlcl;
    requires oracle.dbtools.common;
    requires org.jline.terminal;
    requires oracle.dbtools.common.core;
    requires java.sql;
    provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.extension.jobs.JobsCommand, oracle.dbtools.extension.jobs.Wait4Command, oracle.dbtools.extension.jobs.BackgroundCommand;
provides oracle.dbtools.raptor.console.StatusBarComponent with oracle.dbtools.extension.jobs.JobsComponent;
}
