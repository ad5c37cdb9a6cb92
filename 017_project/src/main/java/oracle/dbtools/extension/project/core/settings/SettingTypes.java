/*
 * Kinds of setting value, used to convert and write setting values.
 */
package oracle.dbtools.extension.project.core.settings;

public enum SettingTypes {
	OBJECT,
	BOOLEAN,
	STRING,
	ARRAY,
	INTEGER;
}
