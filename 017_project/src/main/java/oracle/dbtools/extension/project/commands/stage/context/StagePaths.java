/*
 * Builds, from a project root and a branch name, every directory, changelog file and template
 * location a stage run uses, choosing SQL or XML variants through isSqlStage at the moment builder
 * is called. The static builder derives a fixed tree: dist holds env, utils and releases; releases
 * holds apex, ords and next; next holds changes and code; and the branch folder sits under
 * changes. Most of these levels also get a _custom subfolder. The caller finishes with build(),
 * and getDestPath later picks the code or branch folder for each object written.
 */
package oracle.dbtools.extension.project.commands.stage.context;

import static oracle.dbtools.extension.project.commands.stage.StageHelpers.isReleaseIsolation;
import static oracle.dbtools.extension.project.commands.stage.StageHelpers.isSqlStage;

import java.nio.file.Path;
import java.nio.file.Paths;

import lombok.Builder;
import lombok.NonNull;
import lombok.Value;
import lombok.val;

/**
 * Lombok makes every field private and final with getters, and toBuilder lets a caller copy an
 * instance and override single paths.
 */
@Value
@Builder(toBuilder = true)
public class StagePaths {
    /**
     * Lombok checks this field and branchName for null when the builder's build() runs, throwing
     * NullPointerException instead of creating an instance.
     */
    @NonNull
    Path root;
    @NonNull
    String branchName;

    /**
     * These fields have no null check; the static builder fills each one, except that both
     * undefine paths stay null outside SQL stage mode.
     */
    Path distRoot;
    Path envRoot;
    Path releaseRoot;
    Path utilRoot;
    Path nextRoot;
    Path apexRoot;
    Path ordsRoot;
    Path codeRoot;
    Path changeRoot;
    Path srcRoot;
    Path dbSrcRoot;
    Path branchRoot;
    
    Path customMainRoot;
    Path customReleaseRoot;
    Path customBranchRoot;
    Path customCodeRoot;
    
    Path mainChangeLog;
    Path releaseChangeLog;
    Path stageChangeLog;
    Path codeChangeLog;
    Path apexChangeLog;
    Path ordsChangeLog;
    
    /**
     * The template locations are relative paths that are never resolved against root, unlike the
     * changelog fields above.
     */
    Path mainChangeLogResource;
    Path releaseChangeLogResource;
    Path stageChangeLogResource;
    Path codeChangeLogResource;
    Path apexChangeLogResource;
    Path ordsChangeLogResource;
    
    Path customChangeLogResource;
    
    Path preCheckSqlResource;
    Path installSqlResource;
    Path compileSqlResource;
    Path defaultPropertiesResource;
    Path undefineDefaultPropertiesResource;
    
    /**
     * installSql and the two utility scripts live under dist, while defaultProperties and
     * undefineDefaultProperties are bare relative file names.
     */
    Path installSql;
    Path preCheckSql;
    Path compileSql;
    Path defaultProperties;
    Path undefineDefaultProperties;

    /**
     * Returns the builder rather than a finished object, so a caller can override any derived path
     * before calling build().
     */
    public static StagePathsBuilder builder(@NonNull Path root, @NonNull String branchName) {
        // dist and src
        val distRoot = root.resolve("dist");
        // The src folder is stored as srcRoot; only its database child is derived further.
        val src = root.resolve("src");
        val envRoot   = distRoot.resolve("env");
        val dbSrcRoot = src.resolve("database");
        val utilRoot  = distRoot.resolve("utils");
        val releaseRoot = distRoot.resolve("releases");
        val apexRoot = releaseRoot.resolve("apex");
        val ordsRoot = releaseRoot.resolve("ords");
        val nextRoot = releaseRoot.resolve("next");
        val changeRoot  = nextRoot.resolve("changes");
        val codeRoot = nextRoot.resolve("code");
        // The branch folder is lower-cased, so root /p with branch "Feature1" gives
        // /p/dist/releases/next/changes/feature1.
        val branchRoot = changeRoot.resolve(branchName.toLowerCase());
        // _custom
        val customMainRoot = releaseRoot.resolve("_custom");
        val customReleaseRoot = nextRoot.resolve("_custom");
        val customBranchRoot = branchRoot.resolve("_custom");
        val customCodeRoot = codeRoot.resolve("_custom");

        return new StagePathsBuilder()
                        .root(root)
                        .branchName(branchName)


                        .distRoot(distRoot)
                        .envRoot(envRoot)
                        .releaseRoot(releaseRoot)
                        .utilRoot(utilRoot)
                        .nextRoot(nextRoot)
                        .apexRoot(apexRoot)
                        .ordsRoot(ordsRoot)
                        .codeRoot(codeRoot)
                        .changeRoot(changeRoot)
                        .srcRoot(src)
                        .dbSrcRoot(dbSrcRoot)

                        .branchRoot(branchRoot)


                        .customMainRoot(customMainRoot)
                        .customReleaseRoot(customReleaseRoot)
                        .customBranchRoot(customBranchRoot)
                        .customCodeRoot(customCodeRoot)


                        .mainChangeLog(releaseRoot.resolve(getLogName("main.changelog.xml")))
                        .releaseChangeLog(nextRoot.resolve(getLogName("release.changelog.xml")))
                        .stageChangeLog(branchRoot.resolve(getLogName("stage.changelog.xml")))
                        .codeChangeLog(codeRoot.resolve(getLogName("code.changelog.xml")))
                        .apexChangeLog(apexRoot.resolve(getLogName("apex.changelog.xml")))
                        .ordsChangeLog(ordsRoot.resolve(getLogName("ords.changelog.xml")))

                        .mainChangeLogResource(Paths.get(getLogName("oracle/dbtools/extension/project/commands/stage/templates/xml/main.changelog.tmpl")))
                        .releaseChangeLogResource(Paths.get(getLogName(isSqlStage() ? "oracle/dbtools/extension/project/commands/stage/templates/sql/release.changelog.tmpl" : "oracle/dbtools/extension/project/commands/stage/templates/xml/release.changelog.tmpl")))
                        .codeChangeLogResource(Paths.get(getLogName("oracle/dbtools/extension/project/commands/stage/templates/xml/code.changelog.tmpl")))
                        .stageChangeLogResource(Paths.get(getLogName("oracle/dbtools/extension/project/commands/stage/templates/xml/stage.changelog.tmpl")))
                        .apexChangeLogResource(Paths.get(getLogName("oracle/dbtools/extension/project/commands/stage/templates/xml/apex.changelog.tmpl")))
                        .ordsChangeLogResource(Paths.get(getLogName("oracle/dbtools/extension/project/commands/stage/templates/xml/ords.changelog.tmpl")))


                        .customChangeLogResource(Paths.get(getLogName("oracle/dbtools/extension/project/commands/stage/templates/xml/add_custom_sql.tmpl")))


                        .compileSqlResource(Paths.get("oracle/dbtools/extension/project/commands/stage/templates/sql/compile-invalid.sql.tmpl"))
                        .preCheckSqlResource(Paths.get("oracle/dbtools/extension/project/commands/stage/templates/sql/pre-checks.sql.tmpl"))
                        .installSqlResource(isSqlStage() ? Paths.get("oracle/dbtools/extension/project/commands/stage/templates/sql/install_sql.tmpl") : Paths.get("oracle/dbtools/extension/project/commands/stage/templates/xml/install_sql.tmpl"))
                        .defaultPropertiesResource(isSqlStage() ? Paths.get("oracle/dbtools/extension/project/commands/init/templates/defaultPropertiesSql.tmpl") : Paths.get("oracle/dbtools/extension/project/commands/init/templates/defaultPropertiesLiquibase.tmpl"))
                        .undefineDefaultPropertiesResource(
                                    isSqlStage() ? Paths.get("oracle/dbtools/extension/project/commands/init/templates/undefineDefaultPropertiesSql.tmpl") : null
                                )


                        .installSql(Paths.get(distRoot.resolve(getLogName("install.sql")).toString()))
                        .preCheckSql(Paths.get(utilRoot.resolve(getLogName("prechecks.sql")).toString()))
                        .compileSql(Paths.get(utilRoot.resolve(getLogName("recompile.sql")).toString()))
                        .defaultProperties(isSqlStage() ? Paths.get("defaultProperties.sql") : Paths.get("default.properties"))
                        .undefineDefaultProperties(isSqlStage() ? Paths.get("undefineDefaultProperties.sql") : null)

                        ;
    }

    /**
     * In SQL mode every "xml" substring is replaced, so "main.changelog.xml" becomes
     * "main.changelog.sql" and the template path ".../templates/xml/main.changelog.tmpl" becomes
     * ".../templates/sql/main.changelog.tmpl"; names such as "install.sql" pass through unchanged.
     */
    private static String getLogName(String logName) {
        return isSqlStage() ? logName.replace("xml", "sql") : logName;
    }

    // with release isolation, soft objects that are not deleted go to the code folder, everything else to the branch folder
    public Path getDestPath(boolean isSoftObject, String entryAction) {
        // The literal comes first, so a null entryAction is treated as not DELETE and does not
        // throw.
        if (isReleaseIsolation() && isSoftObject && !"DELETE".equals(entryAction)) {
            // Only soft objects that are not being deleted reach this branch, and only while
            // release isolation is on.
            return codeRoot;
        } else {
            // Deletes, non-soft objects and everything written without release isolation go to the
            // lower-cased branch folder.
            return branchRoot;
        }
    }


}
