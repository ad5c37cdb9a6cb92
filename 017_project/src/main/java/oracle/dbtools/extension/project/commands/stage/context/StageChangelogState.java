package oracle.dbtools.extension.project.commands.stage.context;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.util.Pair;

/**
 * The StageChangelogState class represents a stateful container for managing the state
 * of various changelog files related to the project's stage operations.
 * <p>
 * This class holds references to multiple changelog file paths and their corresponding
 * content, facilitating the organization management of changelogs. It also tracks
 * changes to the changelogs during different phases of processing or execution.
 * <p>
 * The class provides methods to retrieve the list of active changelogs and interact
 * with the different changelog types managed by the stage process.
 * <p>
 * Thread safety is achieved using synchronization on the getter and setter methods, and
 * the `getActiveLogs` method ensures the returned list is immutable.
 */
public class StageChangelogState {

    private String mainCLog;

    private String relCLog;

    private String stageCLog;

    private String codeCLog;

    private String apexCLog;

    private String ordsCLog;

    private final StagePaths paths;


    /**
     * The paths reference is kept as given and is the only field not guarded by the lock, since it
     * never changes after construction.
     */
    public StageChangelogState(StagePaths paths) {
        this.paths = paths;
    }

    public synchronized String getMainCLog() {
        return mainCLog;
    }

    public synchronized void setMainCLog(String mainCLog) {
        this.mainCLog = mainCLog;
    }

    public synchronized String getRelCLog() {
        return relCLog;
    }

    public synchronized void setRelCLog(String relCLog) {
        this.relCLog = relCLog;
    }

    public synchronized String getStageCLog() {
        return stageCLog;
    }

    public synchronized void setStageCLog(String stageCLog) {
        this.stageCLog = stageCLog;
    }

    public synchronized String getCodeCLog() {
        return codeCLog;
    }

    public synchronized void setCodeCLog(String codeCLog) {
        this.codeCLog = codeCLog;
    }

    public synchronized String getApexCLog() {
        return apexCLog;
    }

    public synchronized void setApexCLog(String apexCLog) {
        this.apexCLog = apexCLog;
    }

    public synchronized String getOrdsCLog() {
        return ordsCLog;
    }

    public synchronized void setOrdsCLog(String ordsCLog) {
        this.ordsCLog = ordsCLog;
    }

    public StagePaths getPaths() {
        return paths;
    }

    // ---- Convenience ----
    public synchronized List<Pair<Path, String>> getActiveLogs(StagePaths paths) {
        final ArrayList<Pair<Path, String>> logs = new ArrayList<>();

        if (mainCLog != null && !mainCLog.isEmpty())
            logs.add(new Pair<>(paths.getMainChangeLog(), mainCLog));

        if (relCLog != null && !relCLog.isEmpty())
            logs.add(new Pair<>(paths.getReleaseChangeLog(), relCLog));

        if (stageCLog != null && !stageCLog.isEmpty())
            logs.add(new Pair<>(paths.getStageChangeLog(), stageCLog));

        if (codeCLog != null && !codeCLog.isEmpty())
            logs.add(new Pair<>(paths.getCodeChangeLog(), codeCLog));

        if (apexCLog != null && !apexCLog.isEmpty())
            logs.add(new Pair<>(paths.getApexChangeLog(), apexCLog));

        if (ordsCLog != null && !ordsCLog.isEmpty())
            logs.add(new Pair<>(paths.getOrdsChangeLog(), ordsCLog));

        // The wrapper blocks callers from adding or removing entries, and the backing list is
        // local, so later setter calls never alter a list already returned.
        return Collections.unmodifiableList(logs);
    }
}
