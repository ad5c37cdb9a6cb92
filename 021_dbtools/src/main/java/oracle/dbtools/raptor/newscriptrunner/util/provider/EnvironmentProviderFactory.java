package oracle.dbtools.raptor.newscriptrunner.util.provider;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Makes the {@link Environment} service of a context, backed by that context.
 */
public class EnvironmentProviderFactory implements ProviderFactory<Environment> {

    @Override
    public Class<Environment> getType() {
        return Environment.class;
    }

    @Override
    public ProviderFactory.Role getRole() {
        return ProviderFactory.Role.SERVICE;
    }

    /**
     * A container made outside any context has no environment.
     */
    @Override
    public Environment create(ProviderFactory.CreateContext context) {
        ScriptRunnerContext ctx = context.getScriptRunnerContext();
        // Returns null rather than throwing, so users of this service must allow for a missing
        // environment.
        return ctx == null ? null : new EnvironmentProvider(ctx);
    }
}
