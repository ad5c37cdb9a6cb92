/*
 * Checks the staged changelog tree for any file included more than once by the same changelog,
 * reading three levels in turn: dist/releases/main.changelog, each changelog it includes, and each
 * changelog those include. doTest drives the run, and checkDuplicateEntries reads one file and
 * returns its repeated includes. The static fields carry the include pattern, the top-level path,
 * the per-level duplicate maps, the last read error and the overall error flag between calls.
 * After every checkDuplicateEntries call, doTest must read and clear issueReadingFileMessage,
 * because a later call only sets it again when reading fails. The message builders set
 * changelogError when they report duplicates, so they must run before the flag is read at the end.
 */
package oracle.dbtools.extension.project.core.verify.services.stage;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class StageDuplicateEntries implements VerifyServiceInterface{

	/**
	 * Matches a SQL include line: optional leading blanks, then @@, @ or START followed by blanks,
	 * and captures the next run of characters that are neither blanks nor double quotes as the
	 * included path. Since matches() is used, the whole line must fit the pattern, so the path has
	 * to be the last thing on the line.
	 */
	private final static Pattern INCLUDE_PATTERN_SQL = Pattern.compile("^\\s*(?:(?:@@|@)|START\\s+)([^\"\\s]+)");
	/**
	 * Captures the file attribute of an include element; the leading and trailing .* let the
	 * element sit anywhere on the line, but the attributes must appear in this order, with
	 * relativeToChangelogFile set to true.
	 */
	private final static Pattern INCLUDE_PATTERN_XML = Pattern.compile(".*<include file=\"([^\"]*)\" relativeToChangelogFile=\"true\"/>.*");
	/**
	 * Chosen in doTest by stage format and read by checkDuplicateEntries, so it must be set before
	 * any file is read.
	 */
	private static Pattern usedPattern = INCLUDE_PATTERN_SQL;
	
	private static Path initialFilePath;
	private static String issueReadingFileMessage = "";

	/**
	 * Keyed by included path relative to the working directory; each value is the number of extra
	 * occurrences, so 1 means the path appears twice.
	 */
	private static HashMap<Path, Integer> mainChangelogDuplicateEntries;
	/**
	 * This map and the stage map below are keyed by the including changelog's path relative to the
	 * working directory, and only changelogs with at least one duplicate get an entry.
	 */
	private static HashMap<Path, HashMap<Path, Integer>> releaseChangelogsDuplicateEntries;
	private static HashMap<Path, HashMap<Path, Integer>> stageChangelogsDuplicateEntries;
	
	/**
	 * Set when a file cannot be read or when any level reports duplicates; it decides whether
	 * doTest ends with ERROR and false or with INFO and true.
	 */
	private static boolean changelogError = false;

	private enum ChangelogType {
	     RELEASE, STAGE
	}


	@Override
	public String getName() {
		return "StageDuplicateEntries";
	}


	@Override
	public String getGroup() {
		return "Stage";
	}


	@Override
	public boolean doTest(HashMap<String, Object> params) {
		// Every static field is reset here, because values left by a previous run would otherwise
		// leak into this run's messages and result.
		initialFilePath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/main.changelog.sql");
		issueReadingFileMessage = "";
		mainChangelogDuplicateEntries = new HashMap<Path, Integer>();
		List<Path> mainChangelogIncludedFilesPaths = new ArrayList<Path>();
		releaseChangelogsDuplicateEntries = new HashMap<Path, HashMap<Path, Integer>>();
		List<Path> releaseChangelogsIncludedFilesPaths = new ArrayList<Path>();
		stageChangelogsDuplicateEntries = new HashMap<Path, HashMap<Path, Integer>>();
		changelogError = false;
		
		StringBuilder message = new StringBuilder();
		
		String stageGeneratedFormat = (String) ProjectSettings.getConfigValue("stage.generatedFormat");
		// The SQL stage format reads main.changelog.sql with the @/START pattern; any other format
		// reads main.changelog.xml with the include-element pattern.
		if (StageHelpers.isSqlStage()) {
			initialFilePath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/main.changelog.sql");
			usedPattern = INCLUDE_PATTERN_SQL;
		} else {
			initialFilePath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext()), "dist/releases/main.changelog.xml");
			usedPattern = INCLUDE_PATTERN_XML;
		}

		message.append(VerifyMessages.format("DUPLICATEENTRIES_GENERATED_FORMAT", stageGeneratedFormat));
		
		// --------------- Handles dist/releases/main.changelog ---------------
			
		// Checks duplicates for main.changelog and populates mainChangelogDuplicateEntries and mainChangelogIncludedFilesPaths
		mainChangelogDuplicateEntries = checkDuplicateEntries(initialFilePath, mainChangelogIncludedFilesPaths);
	
		message.append("\n");
		// A read failure replaces the top-level report, so getMainChangelogMessage is skipped; the
		// failure has already set changelogError.
		if (!issueReadingFileMessage.isEmpty()) {
			message.append(issueReadingFileMessage);
			issueReadingFileMessage = "";
		} else {
			message.append(getMainChangelogMessage());
		}

        // --------------- Handles dist/releases/<release>/main.changelog ---------------
		
		// Checks duplicates for previously collected release changelogs and populates releaseChangelogsIncludedFilesPaths
		for (Path releasePath : mainChangelogIncludedFilesPaths) {
			// Each release changelog gets its own fresh list, so repeats are counted only within
			// one file; the same path included by two different release changelogs is not a
			// duplicate.
			List<Path> currentReleasePathIncludedFilesPaths = new ArrayList<Path>();
			HashMap<Path, Integer> duplicateEntries = checkDuplicateEntries(releasePath, currentReleasePathIncludedFilesPaths);
			if (!duplicateEntries.isEmpty()) {
				releaseChangelogsDuplicateEntries.put(Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(releasePath), duplicateEntries);
			}
			// Stage paths from all releases are gathered into one list without removing repeats,
			// so a stage changelog included by two releases is read twice and its map entry is
			// replaced by the second result.
			releaseChangelogsIncludedFilesPaths.addAll(currentReleasePathIncludedFilesPaths);
			
			// The read error is appended and cleared after each file, so every unreadable release
			// changelog gets its own line, in reading order.
			if (!issueReadingFileMessage.isEmpty()) {
				message.append("\n");
				message.append(issueReadingFileMessage);
				issueReadingFileMessage = "";
			}
		}
		
		message.append("\n");
		message.append(getReleaseOrStageChangelogMessage(ChangelogType.RELEASE));
		
		// --------------- Handles dist/releases/<release>/<stage>/main.changelog ---------------
		
		// Checks duplicates for previously collected stage changelogs
		for (Path stagePath : releaseChangelogsIncludedFilesPaths) {
			// This list is dropped after the call, so includes found in stage changelogs are
			// checked for repeats but not followed to a further level.
			List<Path> currentStagePathIncludedFilesPaths = new ArrayList<Path>();
			HashMap<Path, Integer> duplicateEntries = checkDuplicateEntries(stagePath, currentStagePathIncludedFilesPaths);
			if (!duplicateEntries.isEmpty()) {
				stageChangelogsDuplicateEntries.put(Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(stagePath), duplicateEntries);
			}
			
			if (!issueReadingFileMessage.isEmpty()) {
				message.append("\n");
				message.append(issueReadingFileMessage);
				issueReadingFileMessage = "";
			}
		}

		message.append("\n");
		message.append(getReleaseOrStageChangelogMessage(ChangelogType.STAGE));

		if (changelogError) {
			addMessage(MessageLevel.ERROR, message.toString());
			return false;
		} else {
			addMessage(MessageLevel.INFO, message.toString());
			return true;
		}
	}
	
	
	// This method reads the includes of the given changelog and populates changelogIncludedFilesPaths.
	// changelogIncludedFilesPaths will contain deduplicated absolute paths.
	private HashMap<Path, Integer> checkDuplicateEntries(Path includingFilePath, List<Path> changelogIncludedFilesPaths) {
		HashMap<Path, Integer> changelogDuplicateEntries = new HashMap<Path, Integer>();
		// Making the path absolute and normalized lets includes resolve from its real parent
		// folder and lets equal files compare equal as Path values.
		Path absoluteNormalizedPath = includingFilePath.toAbsolutePath().normalize();
		
        try (BufferedReader reader = Files.newBufferedReader(absoluteNormalizedPath)) {
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher matcher = usedPattern.matcher(line);
                if (matcher.matches()) {
                    String includedRelativePathStr = matcher.group(1);
                    Path currentDir = absoluteNormalizedPath.getParent();
                    // Each include is resolved against the folder of the file that contains it and
                    // then normalized, so next/a.sql and next/../next/a.sql count as one file.
                    // Example: with the including file at /p/dist/releases/main.changelog.sql, the
                    // include next/release.changelog.sql becomes
                    // /p/dist/releases/next/release.changelog.sql.
                    Path includedAbsolutePath = currentDir.resolve(includedRelativePathStr).normalize();
                    // The caller's list doubles as the record of paths already seen in this file;
                    // the first occurrence is added to it, and only later ones are counted.
                    if (changelogIncludedFilesPaths.contains(includedAbsolutePath)) {
                    	// Duplicate found which is added to changelogDuplicateEntries.
                    	Path currentPath = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(includedAbsolutePath);
                    	if (changelogDuplicateEntries.containsKey(currentPath)) {
                    		// Counts extra occurrences: a path listed three times is added to the
                    		// list on the first, stored as 1 on the second and raised to 2 on the
                    		// third.
                    		changelogDuplicateEntries.put(currentPath, changelogDuplicateEntries.get(currentPath) + 1);
                    	} else {
                    		changelogDuplicateEntries.put(currentPath, 1);
                    	}
                    } else {
                    	// Collected absolute path not seen in changelogIncludedFilesPaths yet, so is added.
                        changelogIncludedFilesPaths.add(includedAbsolutePath);
                    }
                }
            }
        } catch (IOException e) {
        	// Paths matched before the failure stay in the caller's list and are still read at the
        	// next level; the returned map holds only the duplicates counted so far.
        	changelogError = true;
        	issueReadingFileMessage = VerifyMessages.format("DUPLICATEENTRIES_ISSUE_READING_FILE", Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(absoluteNormalizedPath).toString());
        }
        return changelogDuplicateEntries;
	}
	
	// This method returns the message related to dist/releases/main.changelog duplicate entries.
	private static String getMainChangelogMessage() {
		// initialFilePath is absolute, built from the working directory, so relativizing it gives
		// the dist/releases path shown to the user.
		Path includingFilePathRelative = Paths.get(FileUtils.getCWD(ScriptRunnerContext.getCurrentContext())).relativize(initialFilePath);
		if (mainChangelogDuplicateEntries.isEmpty()) {
			// No duplicates in dist/releases/main.changelog.
			return VerifyMessages.format("DUPLICATEENTRIES_CHANGELOG_OK", includingFilePathRelative.toString());
		} else {
			// Reporting duplicates here is what marks the run as failed for the top-level file;
			// counting alone does not set the flag.
			changelogError = true;
			// dist/releases/main.changelog has duplicates.
			return getDuplicatesMessage(includingFilePathRelative, mainChangelogDuplicateEntries);
		}
	}
	
	// This method returns the message related to dist/releases/<release>/main.changelog or dist/releases/<release>/<stage>/main.changelog (according to changelogType) duplicate entries.
	private static String getReleaseOrStageChangelogMessage(ChangelogType changelogType) {
		switch (changelogType) {
			case RELEASE:
				if (releaseChangelogsDuplicateEntries.isEmpty()) {
					// No duplicates in dist/releases/<release>/main.changelog.
					return VerifyMessages.format("DUPLICATEENTRIES_CHANGELOG_OK", VerifyMessages.getString("DUPLICATEENTRIES_RELEASECHANGELOG"));
				} else {
					// dist/releases/<release>/main.changelog have duplicates.
					return appendDuplicateMessage(releaseChangelogsDuplicateEntries);
				}
			case STAGE:
				if (stageChangelogsDuplicateEntries.isEmpty()) {
					// No duplicates in dist/releases/<release>/<stage>/main.changelog.
					return VerifyMessages.format("DUPLICATEENTRIES_CHANGELOG_OK", VerifyMessages.getString("DUPLICATEENTRIES_STAGECHANGELOG"));
				} else {
					// dist/releases/<release>/<stage>/main.changelog have duplicates.
					return appendDuplicateMessage(stageChangelogsDuplicateEntries);
				}
		}
		// Reached only if a ChangelogType value has no case above.
		return "Code error: all ChangelogType cases should be covered.";
	}
	
	// This method returns an aggregate message listing the duplicates of every release or stage changelog.
	private static String appendDuplicateMessage(HashMap<Path, HashMap<Path, Integer>> changelogsDuplicateEntries) {
		// Called only with a non-empty map, so reaching this method means at least one changelog
		// at that level has duplicates.
		changelogError = true;
		StringBuilder message = new StringBuilder();
		int counter = 0;
		// HashMap iteration order is unspecified, so changelogs may be listed in any order; the
		// counter only puts a newline between blocks, not before the first one.
		for (Map.Entry<Path, HashMap<Path, Integer>> entry : changelogsDuplicateEntries.entrySet()) {
            Path includingPath = entry.getKey();
            HashMap<Path, Integer> includedScripts = entry.getValue();
            
            if (counter != 0) {
            	message.append("\n");
            }
            message.append(getDuplicatesMessage(includingPath, includedScripts));
            counter++;
        }
		return message.toString();
	}
	
	// This method returns the actual message for a changelog with duplicate entries.
	private static String getDuplicatesMessage(Path includingFilePathRelative, HashMap<Path, Integer> duplicateEntries) {
		// A map with a single path uses the singular message. The stored count, not count plus
		// one, is what DUPLICATEENTRIES_TIMES is formatted with; for example, a path seen three
		// times passes 2.
		if (duplicateEntries.size() == 1) {
			// One duplicate in includingFilePathRelative changelog.
			Path path = duplicateEntries.keySet().iterator().next();
			Integer pathCount = duplicateEntries.values().iterator().next();
			// A count of 1 means exactly one repeat, so no times suffix is added.
			if(pathCount == 1) {
				// Path is present twice in includingFilePathRelative changelog.
				return VerifyMessages.format("DUPLICATEENTRIES_CHANGELOG_DUPLICATE", includingFilePathRelative.toString(), "\t" + path.toString());
			} else {
				// Path is present pathCount + 1 times in includingFilePathRelative changelog.
				String countMessage = VerifyMessages.format("DUPLICATEENTRIES_TIMES", pathCount);
				return VerifyMessages.format("DUPLICATEENTRIES_CHANGELOG_DUPLICATE", includingFilePathRelative.toString(), "\t" + path.toString() + " " + countMessage);
			}
		} else {
			// Multiple duplicates in includingFilePathRelative changelog.
			StringBuilder duplicateEntriesList = new StringBuilder();
			int counter = 0;
			for (Map.Entry<Path, Integer> entry : duplicateEntries.entrySet()) {
				if (counter != 0) {
					duplicateEntriesList.append("\n");
				}
				Path currentPath = entry.getKey();
				Integer currentCount = entry.getValue();
				if (currentCount == 1) {
					// Current path is present twice in includingFilePathRelative changelog.
					duplicateEntriesList.append("\t").append(currentPath.toString());
				} else {
					// Current path is present currentCount + 1 times in includingFilePathRelative changelog.
					String countMessage = VerifyMessages.format("DUPLICATEENTRIES_TIMES", currentCount);
					duplicateEntriesList.append("\t").append(currentPath.toString()).append(" ").append(countMessage);
				}
				counter++;
			}
			// The size passed is the number of distinct duplicated paths, not the total of their
			// repeat counts.
			return VerifyMessages.format("DUPLICATEENTRIES_CHANGELOG_DUPLICATES", includingFilePathRelative.toString(), duplicateEntries.size(), duplicateEntriesList);
		}
	}
}
