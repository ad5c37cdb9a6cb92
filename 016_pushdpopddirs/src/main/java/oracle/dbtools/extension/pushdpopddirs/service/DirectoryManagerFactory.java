/*
 * Registers the directory stack with the script runner's provider container as a SERVICE of type
 * DirectoryManager; each create call builds a new DirectoryManagerProvider whose stack starts
 * empty.
 */
package oracle.dbtools.extension.pushdpopddirs.service;

import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

public class DirectoryManagerFactory implements ProviderFactory<DirectoryManager> {

    @Override
    public Class<DirectoryManager> getType() {
        return DirectoryManager.class;
    }

    @Override
    public ProviderFactory.Role getRole() {
        return ProviderFactory.Role.SERVICE;
    }

    @Override
    public DirectoryManager create(ProviderFactory.CreateContext context) {
        return new DirectoryManagerProvider();    
    }

}
