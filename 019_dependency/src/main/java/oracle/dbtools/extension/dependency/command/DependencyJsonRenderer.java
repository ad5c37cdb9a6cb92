package oracle.dbtools.extension.dependency.command;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;

import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/** JSON rendering of the dependency graph. */
final class DependencyJsonRenderer {
    /** The class only exposes static methods. */
    private DependencyJsonRenderer() {
    }

    /** Writes a single JsonObject with root and dependencies to the context writer. */
    static void write(ScriptRunnerContext ctx, DependencyObject root, String direction,
            List<DependencyRow> rows) {
        ctx.writeln(render(root, direction, rows));
    }

    /** Builds the JSON model from resolved rows, without SQLcl output context. */
    static String render(DependencyObject root, String direction, List<DependencyRow> rows) {
        JsonArrayBuilder dependencies = Json.createArrayBuilder();
        for (DependencyRow row : rows) {
            JsonObjectBuilder dependency = Json.createObjectBuilder()
                    .add("depth", row.depth())
                    .add("parent", object(row.parent()))
                    .add("object", object(row.object()))
                    .add("dependencyType", row.dependencyType())
                    .add("cycle", row.cycle());
            // The key is always written, either with a value or as an explicit JSON null, so every
            // dependency object has the same shape.
            if (row.referencedLinkName() == null) {
                dependency.addNull("referencedLinkName");
            } else {
                dependency.add("referencedLinkName", row.referencedLinkName());
            }
            dependencies.add(dependency);
        }

        return Json.createObjectBuilder()
                .add("direction", direction.toUpperCase(Locale.ROOT))
                .add("root", object(root))
                .add("dependencies", dependencies)
                .build()
                .toString();
    }

    /** Small object model used on both sides of each dependency edge. */
    private static JsonObject object(DependencyObject object) {
        // The Jakarta JSON builder rejects null values, so owner, name and type must all be
        // non-null.
        return Json.createObjectBuilder()
                .add("owner", object.owner())
                .add("name", object.name())
                .add("type", object.type())
                .build();
    }
}
