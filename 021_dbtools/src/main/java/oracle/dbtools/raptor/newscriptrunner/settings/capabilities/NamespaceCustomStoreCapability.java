package oracle.dbtools.raptor.newscriptrunner.settings.capabilities;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.Namespace;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;

/**
 * Custom STORE payload renderer for a namespace.
 *
 * <p>Use this when the namespace needs to contribute profile lines that are not plain generic SET commands.
 * This is the right hook for setting handlers that persist more than one command or need custom syntax.</p>
 *
 * <p>Ordering and ownership are intentional:</p>
 * <ul>
 *   <li>namespaces are asked to render store lines in namespace list order</li>
 *   <li>this hook can emit both namespace-custom lines and the namespace's ordinary replayable settings lines</li>
 *   <li>settings with a {@link PersistMode#NONE @Persist(mode = NONE)} belong to this custom lifecycle too,
 *       but only when this capability is implemented</li>
 *   <li>settings with {@link PersistMode#REPLAY_SETTING @Persist(mode = REPLAY_SETTING)} or the default behavior
 *       are still handled by the framework and are exported after the namespace-custom lines</li>
 *   <li>namespaces should not attempt to suppress generic exports through the returned list</li>
 * </ul>
 *
 * <p>Migration guidance:</p>
 * <ul>
 *   <li>use {@code REPLAY_SETTING} for SQLcl-style value persistence when the setting can be replayed directly
 *       from its current value</li>
 *   <li>use {@code REPLAY_EVENT} when document-style commands such as timing, file, or sqlformat should be
 *       recorded as an event payload for a single-index replay command</li>
 *   <li>use {@link PersistMode#NONE @Persist(mode = NONE)} only for settings that will be exported by this capability</li>
 * </ul>
 *
 * <p>Pattern-based matchers are supported for both persistence mode declarations and for the custom-lifecycle-owner
 * behavior of {@code @Persist(mode = NONE)}, so namespace-local handlers such as {@code SET JSON<option>} can suppress
 * generic persistence and render their own store lines from the runtime values.</p>
 */
public interface NamespaceCustomStoreCapability extends NamespaceCapability {
    /**
     * Returned lines are emitted before the framework's generic replay lines; leaving a line out
     * does not suppress the generic export of a setting.
     */
    List<String> render(Settings settings, ScriptRunnerContext ctx, Namespace namespace);
}
