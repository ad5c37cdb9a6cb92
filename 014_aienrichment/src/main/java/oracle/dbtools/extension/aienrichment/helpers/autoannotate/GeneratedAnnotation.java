/*
 * Immutable value that pairs a target name with the text generated for it;
 * GeneratedAnnotationParser sets the type to "TABLE" or "COLUMN".
 */
package oracle.dbtools.extension.aienrichment.helpers.autoannotate;

/** A single AI-generated annotation for a table or column. */
public final class GeneratedAnnotation {

    private final String type;
    private final String name;
    private final String generatedAnnotation;

    public GeneratedAnnotation(String type, String name, String generatedAnnotation) {
        this.type = type;
        this.name = name;
        this.generatedAnnotation = generatedAnnotation;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getGeneratedAnnotation() {
        return generatedAnnotation;
    }
}
