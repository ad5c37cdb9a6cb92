/*
 * Collects source file paths from one location and turns them into FileInfo objects, sorted
 * smallest file first, for transfer to a target. The total size and the FileInfo list are each
 * cached once computed, so paths added afterwards are not reflected in either.
 */
package oracle.dbtools.transfer.file;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import oracle.dbtools.transfer.location.Location;

public class FileSet {

    public FileSet() {
    }
    
    public FileSet(Location location, Collection<String> files) {
        // Field initializers run before this body, so paths already exists when add is called.
        setLocation(location);
        for (String file : files) {
            add(file);
        }
    }
    
    private List<Path> paths = new ArrayList<Path>();
    private Location location;
    private long totalSize;

    public void add(String path) {
        paths.add(Paths.get(path));
    }
    
    public List<Path> getPaths() {
        return paths;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public long getTotalSize() {
        // Zero means not yet summed, so a set whose files are all empty or missing is summed again
        // on every call.
        if (0 == totalSize) {
            for (Path path : getPaths()) {
                totalSize += path.toFile().length();
            }
        }
        return totalSize;
    }
    
    private static Comparator<FileInfo> fileInfoSizeComparator  =
        new Comparator<FileInfo>() {
            public int compare(FileInfo o1, FileInfo o2) {
                if (o1.getLength() < o2.getLength()) {
                    return -1;
                }
                else if (o1.getLength() > o2.getLength()) {
                    return 1;
                }
                return 0;
            }
        }
    ;

    private List<FileInfo> fileInfos = new ArrayList<FileInfo>();

    public List<FileInfo> getFileInfos(Location targetLocation, String targetDir) {

        /*
         * Built once; later calls return the cached list
         */
        if (this.fileInfos.isEmpty()) {
            for (Path path : getPaths()) {
                // The targetLocation and targetDir arguments are used only on this first build;
                // later calls ignore them.
                FileInfo fileInfo = new FileInfo(path, getLocation(), targetLocation, targetDir);
                fileInfos.add(fileInfo);
            }
            
            /*
             * Sort by size, smallest first
             */
            FileInfo[] array = fileInfos.toArray(new FileInfo[0]);
            // Sorts ascending by length; for example, files of 30, 5 and 12 bytes come out as 5,
            // 12, 30.
            Arrays.sort(array, fileInfoSizeComparator);
            fileInfos.clear();
            fileInfos.addAll(Arrays.asList(array));
        }
        return fileInfos;
    }

    public String asJson() {
        StringBuilder sb = new StringBuilder();
        sb.append('{').append("\"fileInfos\":[\n");
        String indent = "   ";
        boolean firstInfo = true;
        // Reads the cached list directly, so it yields an empty array until getFileInfos has run.
        for (FileInfo info : this.fileInfos) {
            // Only the first line of each entry after the first gets the leading comma; its other
            // lines get a space.
            char pfx = firstInfo ? ' ' : ',';
            String[] lines = info.asJson().split("\n");
            for (String line : lines) {
                sb.append(indent).append(pfx).append(line).append('\n');
                pfx = ' ';
            }
            firstInfo = false;
        }
        sb.append("]}");
        return sb.toString();
    }
}
