/*
 * Loads and saves the tree of connection folders as a JSON file, folders.json, inside a
 * connection_folders directory under the system home folder. create() reads the file once through
 * load and keeps the resulting root Folder for getRootFolder, while persist writes whichever
 * Folder it is given back to the same path. Both directions convert through FolderProxy, so the
 * file has the proxy's shape rather than Folder's own. Every IOException is rewrapped as a
 * FolderSerializationException.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect.save;

import com.fasterxml.jackson.jr.ob.JSON;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.connections.ConnectionsResources;
import oracle.dbtools.core.connections.folder.Folder;
import oracle.dbtools.core.connections.folder.FolderSerializationException;
import oracle.dbtools.core.connections.storage.ConnectionReference;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.core.io.file.HomeFolder;

class FolderSerializer {
	private static final String CONNECTION_FOLDERS ="connection_folders";					
	private static final String JSON_FILE = "folders.json";
	
	/**
	 * Resolved once, when the class is initialised, so a later change of home folder is not seen
	 * here.
	 */
	private static final Path CONNECTION_FOLDERS_DIRECTORY = Paths.get(HomeFolder.ofSystem().path().toString(), CONNECTION_FOLDERS);
    private static final Path CONNECTION_FOLDERS_PATH = CONNECTION_FOLDERS_DIRECTORY.resolve(JSON_FILE);
	
    /**
     * Snapshot taken at construction; persist neither reads nor updates it, so after a save
     * getRootFolder still returns the tree loaded at creation.
     */
    private final Folder rootFolder;

    private FolderSerializer(Path connectionsFolderPath) throws FolderSerializationException {
        this(load(connectionsFolderPath));
    }

    private FolderSerializer(Folder rootFolder) {
        this.rootFolder = rootFolder;
    }
    
   
    public static FolderSerializer create() {
    	return new FolderSerializer(CONNECTION_FOLDERS_PATH);
    }
    
    private static Folder load(Path folderPath) {
        try {
            // A missing or zero-byte file counts as first use: instead of failing, a root folder
            // is built holding the identifier of every connection in connection storage, in the
            // order the storage lists its directories.
            if(!Files.exists(folderPath) || Files.size(folderPath) == 0L) {
   
                return Folder.builder(null)
                        .connections(ConnectionStorage.instance().listConnectionDirectories().stream()
                                .map(ConnectionStorage.instance()::loadConnectionReference)
                                .map(ConnectionReference::getConnectionIdentifier)
                                .collect(Collectors.toUnmodifiableList()))
                        .build();            	
            };
            
            // Reached only for an existing, non-empty file, so the caller gets a localized
            // permission message instead of a bare IOException from readString.
            if(!Files.isReadable(folderPath)) {
                throw new FolderSerializationException(ConnectionsResources.format("READ_PERMISSION_DENIED", folderPath));
            }

            return deserialize(Files.readString(folderPath));
        } catch (IOException e) {
            throw new FolderSerializationException(e);
        }
    }

    public void persist(Folder rootFolder) throws FolderSerializationException {
        try {
    		
        	 // The file is created before the writability check because Files.isWritable returns
        	 // false for a path that does not exist, which would reject every first save.
        	 if (!Files.exists(CONNECTION_FOLDERS_PATH)) {
                 Files.createDirectories(CONNECTION_FOLDERS_DIRECTORY);
                 Files.createFile(CONNECTION_FOLDERS_PATH);
              } 
        		
            if(!Files.isWritable(CONNECTION_FOLDERS_PATH)) {
                throw new FolderSerializationException(ConnectionsResources.format("WRITE_PERMISSION_DENIED", CONNECTION_FOLDERS_PATH));
            }

            // Files.write with no open options truncates existing content, so each save replaces
            // the whole tree.
            Files.write(CONNECTION_FOLDERS_PATH, serialize(rootFolder).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FolderSerializationException(e);
        }
    }
    
    public Folder getRootFolder() throws FolderSerializationException {
        return rootFolder;
    }
    
    private String serialize(Folder root) throws FolderSerializationException {
        try {
            return JSON.builder()
                        .enable(JSON.Feature.PRESERVE_FIELD_ORDERING)
                        .disable(JSON.Feature.WRITE_NULL_PROPERTIES)
                        .build()
                        .asString(FolderProxy.fromFolder(root));
        } catch (IOException e) {
            throw new FolderSerializationException(e);
        }
    }

    private static Folder deserialize(String json) throws FolderSerializationException {
        try {
            return JSON.builder().build()
                    .beanFrom(FolderProxy.class, json)
                    .toFolder();
        } catch (IOException e) {
            throw new FolderSerializationException(e);
        }
    }  

   

}
