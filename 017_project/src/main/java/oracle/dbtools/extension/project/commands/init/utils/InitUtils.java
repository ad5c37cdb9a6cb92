/*
 * Lays out a new project on disk: checkDirectoriesAndFiles resolves a fixed tree under a root
 * (.dbtools with filters, dist, src/database and one lower-cased folder per schema), creates
 * whichever folders are missing, then writes starter files from bundled templates. The resolved
 * paths are kept in fields that later calls read, so checkDirectoriesAndFiles must run before the
 * template methods, which use projectRoot when building their messages. checkSchemas and
 * buildProjectRoot prepare the inputs: a schema list that falls back to the current connection's
 * schema, and a root resolved against the working directory.
 */
package oracle.dbtools.extension.project.commands.init.utils;

import java.io.IOException;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.Map;

import lombok.Getter;

import oracle.dbtools.extension.project.commands.init.InitMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.util.Pair;

import org.apache.commons.io.FileUtils;

public class InitUtils {
	
	/**
	 * These paths are set by checkDirectoriesAndFiles and stay null until then, so
	 * projectRoot.getParent() in the template methods needs that call to have run first.
	 */
	@Getter Path projectRoot;
	@Getter Path cfgRoot;
	@Getter Path filterRoot;
	@Getter Path distRoot;
	@Getter Path srcRoot;
	@Getter Path dbRoot;
	@Getter Path rootReadme;
	Path projectConfig;
	Path sqlFormat;
	Path ddlFilters;
	Path dmlFilters;
	Path gitIgnore;
	
	public void checkDirectoriesAndFiles(Path root, LinkedList<String> schemas) throws CreateFileException, IOException {
		
		LinkedList<Path> dirs = new LinkedList<>();
		
		// Directories are queued parent first, and only those missing at this moment are queued.
		projectRoot = Paths.get(root.toString());
		if(!projectRoot.toFile().exists()) dirs.add(projectRoot);
		cfgRoot = Paths.get(projectRoot.toString(),".dbtools");
		if(!cfgRoot.toFile().exists()) dirs.add(cfgRoot);
		filterRoot = Paths.get(cfgRoot.toString(),"filters");
		if(!filterRoot.toFile().exists()) dirs.add(filterRoot);
		distRoot = Paths.get(projectRoot.toString(),"dist");
		if(!distRoot.toFile().exists()) dirs.add(distRoot);
		srcRoot = Paths.get(projectRoot.toString(),"src");
		if(!srcRoot.toFile().exists()) dirs.add(srcRoot);
		dbRoot = Paths.get(srcRoot.toString(),"database");
		if(!dbRoot.toFile().exists()) dirs.add(dbRoot);
		
		if (schemas != null) {
			for(String schema: schemas){
				// Schema names are lower-cased, so "HR" and "hr" both map to src/database/hr; both
				// entries are queued, but createDirs creates the folder once because it checks
				// existence again.
				Path schemaDir = Paths.get(dbRoot.toString(),schema.toLowerCase());
				if(!schemaDir.toFile().exists()) dirs.add(schemaDir);
			}
		}
		
		createDirs(dirs);
		
		// Runs after createDirs because createFiles writes only into directories that already
		// exist.
		createFiles(schemas);
		
	}
	
	private void createDirs(LinkedList<Path> dirs) throws IOException {
		for(Path dir: dirs) {
			// Checked again because an earlier entry in the list may have created this path, as
			// with a repeated schema.
			if(!dir.toFile().exists()) {
				if(projectRoot.toString().equalsIgnoreCase(dir.toString())) {
					GeneralMessages.createDirMsg(projectRoot.toFile().getName());
				} else {
					// The root itself is reported by its own name, other folders relative to the
					// root's parent, so /work/demo/src/database prints as demo/src/database.
					GeneralMessages.createDirMsg(projectRoot.getParent().relativize(dir).toString());
				}
				FileUtils.forceMkdir(dir.toFile());
			}
		}
	}
	
	/**
	 * Returns the given list unchanged when it has entries; a null or empty list becomes a
	 * one-element list holding the current connection's schema, or an empty list when no
	 * connection is set. A SQLException while reading the schema is turned into
	 * ProjectSettingsException.
	 */
	public LinkedList<String> checkSchemas(LinkedList<String> schemas) throws ProjectSettingsException {
		if (schemas == null || schemas.isEmpty()){
			if(ProjectConfig.getCurrentContext().getCurrentConnection() != null) {
				try {
					String schema = ProjectConfig.getCurrentContext().getCurrentConnection().getSchema();
					schemas = new LinkedList<>();
					schemas.add(schema);
				} catch (SQLException e) {
					throw new ProjectSettingsException(InitMessages.getString("NO_SCHEMA"));
				}
			} else {
				schemas = new LinkedList<>();
			}
		}
		return schemas;
	}
	
	/**
	 * The format and filter files are written with no open options, while .gitignore and README.md
	 * go through the append variant, so existing content is kept and the template text is added
	 * after it. Each guard skips a file whose directory does not exist.
	 */
	private void createFiles(LinkedList<String> schemas) throws CreateFileException, IOException {
		
		// Create root files:
		
		// Hidden .dbtools dir with files
		if (cfgRoot != null && cfgRoot.toFile().exists()) {
			sqlFormat = createFileUsingTemplate(cfgRoot, "project.sqlformat.xml", "export/format/project.sqlformat.xml").getKey();
		}
		if (filterRoot != null && filterRoot.toFile().exists()) {
			dmlFilters = createFileUsingTemplate(filterRoot, "dml.filters", "export/filters/dml.filters").getKey();
		}
		if (filterRoot != null && filterRoot.toFile().exists()) {
			ddlFilters = createFileUsingTemplate(filterRoot, "ddl.filters", "export/filters/ddl.filters").getKey();
		}
				
		if (projectRoot != null && projectRoot.toFile().exists()) {
			gitIgnore = createOrAppendToFileUsingTemplate(projectRoot, ".gitignore", "oracle/dbtools/extension/project/commands/init/templates/gitIgnore.tmpl").getKey();
			rootReadme = createOrAppendToFileUsingTemplate(projectRoot, "README.md", "oracle/dbtools/extension/project/commands/init/templates/ProjectReadme.md.tmpl").getKey();
		}
		
	}
	
	//Create file, appending to its content if it exists:
	public Pair<Path, String> createOrAppendToFileUsingTemplate(Path directory, String fileName, String template) throws CreateFileException {
		// CREATE with APPEND makes the file when it is absent and otherwise adds the template text
		// at its end.
		return createFileUsingTemplate(directory, fileName, template, null, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
	}
	
	public Pair<Path, String> createOrAppendToFileUsingTemplate(Path directory, String fileName, String template, Map<String,String> replaceStrings) throws CreateFileException {
		return createFileUsingTemplate(directory, fileName, template, replaceStrings, StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
	}
	
	//Create file with no replacements and no explicit open options:
	public Pair<Path, String> createFileUsingTemplate(Path directory, String fileName, String template) throws CreateFileException {
		return createFileUsingTemplate(directory, fileName, template, null);
	}
	
	/**
	 * Reads the template from resources, applies replaceStrings (null means none) and passes the
	 * options on to ProjectFileUtils, returning its pair, whose key the callers store as the file
	 * path. The create message appears only when the file does not exist yet; an IOException is
	 * written to debug output and rethrown as CreateFileException.
	 */
	public Pair<Path, String> createFileUsingTemplate(Path directory, String fileName, String template, Map<String,String> replaceStrings, OpenOption...options) throws CreateFileException {
		Path file = Paths.get(directory.toString(), fileName);
		if(!file.toFile().exists()) 
			GeneralMessages.createFileMsg(projectRoot.getParent().relativize(file).toString());
		try {
			return ProjectFileUtils.createFileWithContent(file, ProjectFileUtils.getResourcesFileContent(Paths.get(template)), replaceStrings, options);
		} catch (IOException e) {
			GeneralMessages.debugException(e);
			throw new CreateFileException("Error creating file " + projectRoot.relativize(file) +" at "+ file +": "+ e.getMessage());
		}
	}

	/**
	 * A relative dirStr is resolved against the working directory, an absolute one is used as is,
	 * and a null or empty one means the working directory itself; makeRoot then appends
	 * projectName. With working directory /home/u, dirStr work and name demo, the result is
	 * /home/u/work/demo.
	 */
	public Path buildProjectRoot(String projectName, String dirStr, boolean makeRoot) throws IOException {
		Path root;
		
		if (dirStr != null && !dirStr.isEmpty()) {
			Path dirPath = Paths.get(dirStr);
			// if root dir is absolute it can only the project root, otherwise project root will be current dir+name:
			if (!dirPath.isAbsolute()) {			
				root = Paths.get(ProjectConfig.getCWD(),dirPath.toString());
			} else {
				root = Paths.get(dirPath.toString());
			}
		} else {
			root = Paths.get(ProjectConfig.getCWD());
		}
		
		if (makeRoot) {
			//append project name to root folder
			root = Paths.get(root.toString(), projectName);
		}
		
		return root;
		
	}

}
