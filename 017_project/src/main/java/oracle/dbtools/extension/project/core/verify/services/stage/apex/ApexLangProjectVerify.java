/*
 * For projects in APEXlang mode, checks every application discovered under src/database. For each
 * one it checks that a metadata file exists, that the source passes path validation and compiles
 * with a transpiler chosen by the source's MMD version, and that the staged copy under
 * dist/releases/apex/<alias>/<alias> has the same directory hash as the source. doTest combines
 * the per-application results without short-circuiting, so each application is checked and
 * reported even after an earlier one fails. verifyApplication records problems and keeps going,
 * except when the staged directory is missing, where it returns before hashing. The success
 * message appears only when every application passes.
 */
package oracle.dbtools.extension.project.core.verify.services.stage.apex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.apexlang.core.APEXLangCompilationResult;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangMmdVersionResolver;
import oracle.dbtools.extension.apex.core.apexlang.APEXLangTranspiler;
import oracle.dbtools.extension.apex.utility.APEXLangUtils;
import oracle.dbtools.extension.project.core.apex.ProjectApexLangSupport;
import oracle.dbtools.extension.project.core.config.ProjectConfig;

public class ApexLangProjectVerify extends CommonApexProcessing {

    @Override
    public String getName() {
        return "ApexLangProjectVerify";
    }

    @Override
    public String getGroup() {
        return "StageApex";
    }

    @Override
    public boolean doTest(HashMap<String, Object> params) {
        // Outside APEXlang mode this check passes with an INFO message, mirroring how
        // ApexInSrcMatchesDist skips itself inside that mode.
        if (!ProjectApexLangSupport.isApexLangMode()) {
            addMessage(MessageLevel.INFO, "APEXlang project mode is disabled.");
            return true;
        }
        try {
            // Paths here come from the project root, not from the script runner's working
            // directory used by the legacy SQL checks.
            Path projectRoot = ProjectConfig.getCurrentWorkingProjectRoot();
            Path dbSourceRoot = projectRoot.resolve("src").resolve("database");
            List<ProjectApexLangSupport.ApexLangApplication> applications = ProjectApexLangSupport.discoverApplications(dbSourceRoot);
            if (applications.isEmpty()) {
                addMessage(MessageLevel.INFO, "No APEXlang applications found in source.");
                return true;
            }
            boolean valid = true;
            for (ProjectApexLangSupport.ApexLangApplication application : applications) {
                // "&=" always evaluates its right side, so verifyApplication runs for every
                // application whatever the earlier results.
                valid &= verifyApplication(projectRoot, application);
            }
            if (valid) {
                addMessage(MessageLevel.INFO, "APEXlang source and staged payloads match.");
            }
            return valid;
        } catch (Exception e) {
            // Any exception escaping verifyApplication lands here, for example from directory
            // hashing. That ends the loop, so later applications go unchecked.
            addMessage(MessageLevel.ERROR, e.getMessage(), "exception", e);
            return false;
        }
    }

    private boolean verifyApplication(Path projectRoot, ProjectApexLangSupport.ApexLangApplication application) throws Exception {
        boolean valid = true;
        Path metadata = ProjectApexLangSupport.metadataPath(application.sourcePath());
        // A missing metadata file is recorded, but the source and staged checks still run.
        if (!Files.exists(metadata)) {
            addMessage(MessageLevel.ERROR, "Missing APEXlang metadata file.", "file", projectRoot.relativize(metadata));
            valid = false;
        }
        // Validation and compilation share one try, so a validation failure skips compilation and
        // both kinds of failure are reported against the source path.
        try {
            APEXLangUtils.validateApexLangSourcePath(application.sourcePath());
            valid &= verifySourceCompiles(projectRoot, application);
        } catch (Exception e) {
            addMessage(MessageLevel.ERROR, e.getMessage(), "file", projectRoot.relativize(application.sourcePath()));
            valid = false;
        }
        // Both path segments use the lowercased alias; for example, alias "Sales" maps to
        // dist/releases/apex/sales/sales.
        Path stagedApplication = projectRoot.resolve("dist").resolve("releases").resolve("apex").resolve(application.alias().toLowerCase()).resolve(application.alias().toLowerCase());
        if (!Files.isDirectory(stagedApplication)) {
            addMessage(MessageLevel.ERROR, "Missing staged APEXlang payload.", "file", projectRoot.relativize(stagedApplication));
            // Returning early skips the hash comparison, since there is no staged directory to
            // hash.
            return false;
        }
        String sourceHash = ProjectApexLangSupport.directoryHash(application.sourcePath());
        String stagedHash = ProjectApexLangSupport.directoryHash(stagedApplication);
        // Any byte-level difference between source and staged trees shows up as differing hashes.
        // The message points at the source path only.
        if (!sourceHash.equals(stagedHash)) {
            addMessage(MessageLevel.ERROR, "APEXlang source and staged payload hashes differ.", "file", projectRoot.relativize(application.sourcePath()));
            valid = false;
        }
        return valid;
    }

    private boolean verifySourceCompiles(Path projectRoot, ProjectApexLangSupport.ApexLangApplication application) throws Exception {
        // The compiler version is resolved from the MMD version found in the source. A resolver
        // warning is only reported and does not stop compilation.
        String foundMmdVersion = APEXLangUtils.findMmdVersion(application.sourcePath(), null);
        APEXLangMmdVersionResolver.ResolvedCompilerVersion resolvedCompilerVersion = new APEXLangMmdVersionResolver().resolveCompilerVersion(foundMmdVersion);
        if (resolvedCompilerVersion.hasWarning()) {
            addMessage(MessageLevel.WARN, resolvedCompilerVersion.getWarningMessage());
        }
        APEXLangTranspiler transpiler = new APEXLangTranspiler(resolvedCompilerVersion.getMmdVersion());
        APEXLangCompilationResult result = transpiler.transpile(application.sourcePath(), Map.of());
        // Compilation errors fail the application, while warnings are reported and still count as
        // success.
        if (result.getErrors().length != 0) {
            addMessage(MessageLevel.ERROR, transpiler.formatErrors(result.getErrors()), "file", projectRoot.relativize(application.sourcePath()));
            return false;
        }
        if (result.getWarnings().length != 0) {
            addMessage(MessageLevel.WARN, transpiler.formatWarnings(result.getWarnings()), "file", projectRoot.relativize(application.sourcePath()));
        }
        return true;
    }
}
