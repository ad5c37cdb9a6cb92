/*
 * Declares the command-line shape of the schema-info command: its long option names, short forms
 * taken from SchemaInfoOptions, defaults and allowed values. The defaults for level (BRIEF),
 * format (TABLE) and filter ("%") match the fallbacks SchemaInfoService applies to null request
 * fields. Schema, objects-list and readiness-session have no default, and debug and verbose are
 * value-less flags.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Option;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;

/**
 * This holder cannot be instantiated and is used only through its static commandType method.
 */
final class SchemaInfoType {
	private SchemaInfoType() {
	}

	static Type commandType() {
		Option<String> schema = Factory.option(SchemaInfoOptions.SCHEMA)
				.name("schema")
				.abbrevs(SchemaInfoOptions.SCHEMA.getShortName())
				.build();

		Option<String> level = Factory.option(SchemaInfoOptions.LEVEL)
				.name("level")
				.abbrevs(SchemaInfoOptions.LEVEL.getShortName())
				.defaultValue(SchemaInfoLevel.BRIEF.name())
				.transformer(new StringEnum(SchemaInfoLevel.BRIEF.name(),
						SchemaInfoLevel.DETAILED.name(),
						SchemaInfoLevel.OVERVIEW.name(),
						SchemaInfoLevel.TABLE_DETAILS.name()))
				.build();

		Option<String> objectsList = Factory.option(SchemaInfoOptions.OBJECTS_LIST)
				.name("objects-list")
				.abbrevs(SchemaInfoOptions.OBJECTS_LIST.getShortName())
				.build();

		Option<String> filter = Factory.option(SchemaInfoOptions.FILTER)
				.name("filter")
				.abbrevs(SchemaInfoOptions.FILTER.getShortName())
				.defaultValue("%")
				.build();

		Option<String> format = Factory.option(SchemaInfoOptions.FORMAT)
				.name("format")
				.abbrevs(SchemaInfoOptions.FORMAT.getShortName())
				.defaultValue(SchemaInfoFormat.TABLE.name())
				.transformer(new StringEnum(SchemaInfoFormat.TABLE.name(), SchemaInfoFormat.CSV.name()))
				.build();

		Option<String> readinessSession = Factory.option(SchemaInfoOptions.READINESS_SESSION)
				.name("readiness-session")
				.abbrevs(SchemaInfoOptions.READINESS_SESSION.getShortName())
				.build();

		Option<Boolean> debug = Factory.option(SchemaInfoOptions.DEBUG)
				.flag()
				.name("debug")
				.abbrevs(SchemaInfoOptions.DEBUG.getShortName())
				.build();

		Option<Boolean> verbose = Factory.option(SchemaInfoOptions.VERBOSE)
				.flag()
				.name("verbose")
				.abbrevs(SchemaInfoOptions.VERBOSE.getShortName())
				.build();

		// The root type is named "schema-info" and registers all eight options built above.
		return Factory.type(SchemaInfoOptions.SCHEMA_INFO)
				.name("schema-info")
				.abbrevs(SchemaInfoOptions.SCHEMA_INFO.getShortName())
				.add(schema)
				.add(level)
				.add(objectsList)
				.add(filter)
				.add(format)
				.add(readinessSession)
				.add(debug)
				.add(verbose)
				.build();
	}
}
