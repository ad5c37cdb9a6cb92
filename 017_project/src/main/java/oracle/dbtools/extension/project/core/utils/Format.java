/*
 * Holds one shared SQL formatter in a static field that init sets up or clears and that format and
 * format_ read, so init must run before formatting has any effect. init needs a current project
 * root, checks the export.format.enable setting, creates the formatter once and loads its options
 * from .dbtools/project.sqlformat.xml under that root. Any failure in init is reported or silently
 * absorbed, and it leaves the field null. When the field is null, format_ returns its input
 * unchanged. format returns the input text whenever formatting throws.
 */
package oracle.dbtools.extension.project.core.utils;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Path;
import java.util.Map;

import oracle.dbtools.app.Persist2XML;
import oracle.dbtools.extension.project.commands.export.ExportMessages;
import oracle.dbtools.extension.project.commands.export.Report;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.parser.plsql.SyntaxError;

public class Format {
    /**
     * Null means formatting is off. It is shared by all callers and is replaced or cleared on
     * every init call.
     */
    private static oracle.dbtools.app.Format format = null;
    
    public static String format(String s) {
        String res="";
        try {
            res = Format.format_(s);
        }catch(SyntaxError se) {
            Report.debug(ProjectConfig.getCurrentContext(),"Format failed "+se.getMessage());
            res = s;
        } catch(Exception e) {
            Report.warning(ProjectConfig.getCurrentContext(),e);
            res = s;
        }
        return res;
    }
    
    public static String format_(String s) throws Exception{
        if (format==null) {
            return s;
        }
        return format.format(s);
    }
    
    public static void init(boolean isVerifyCommand) throws Exception {
        // This message also serves as a marker, letting the AssertionError catch tell its own "no
        // project" case apart from other assertion failures.
        String emsg = ExportMessages.getString("EXPORT_PROJECT_NOT_IDENTIFIED");    //$NON-NLS-1$
        try {
            Path path = ProjectConfig.getCurrentWorkingProjectRoot();
            if (path==null) {
                // Thrown only to reach the catch below. There, because the message equals emsg,
                // nothing is reported and formatting is disabled.
                throw new AssertionError(emsg);
            }
            if (! ProjectSettings.getSettingAsBoolean("export.format.enable")) { //$NON-NLS-1$
                format = null;
                return;
            }

            // An existing formatter is reused across init calls, and its options are overwritten
            // from the file below.
            if (format==null) {
                format = new oracle.dbtools.app.Format();
            }
            String projectPath = ProjectConfig.getCurrentWorkingProjectRoot() != null ? ProjectConfig.getCurrentWorkingProjectRoot().toString() : ""; //$NON-NLS-1$
            if (projectPath.isEmpty()) {
                return;
            }
            // For example, a root of /work/proj becomes /work/proj/, so the file built next is
            // /work/proj//.dbtools/project.sqlformat.xml on Unix.
            if (!projectPath.endsWith("/")) { //$NON-NLS-1$
                projectPath = projectPath + "/"; //$NON-NLS-1$
            }
            File f = new File(projectPath + File.separator + ".dbtools" + File.separator + "project.sqlformat.xml"); //$NON-NLS-1$ //$NON-NLS-2$
            if (f.exists()) {
                try (FileInputStream fis = new FileInputStream(f)) {
                    Map<String,Object> options = Persist2XML.read(fis);
                    // Options are verified before they are applied. If verification throws,
                    // setOptions is skipped and the Throwable catch clears the formatter.
                    format.verifyOptions(options,isVerifyCommand);
                    format.setOptions(options);
                }
            } else {
                Report.error(ProjectConfig.getCurrentContext(),"project.sqlformat.xml not found"); //$NON-NLS-1$
                format=null;
            }
            return;
        }catch(AssertionError e) {
            if (!emsg.equals(e.getMessage())) {
                //only log non-emsg error
                Report.error(ProjectConfig.getCurrentContext(),e.getMessage());
            }
            format=null;
            return;
        }catch(Throwable e) {
            Report.error(ProjectConfig.getCurrentContext(),e.getMessage());
            format=null;
            return;
        }
    }
}
