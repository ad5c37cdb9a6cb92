package oracle.dbtools.extension.project.core.settings;

import java.util.List;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One node of the built-in settings tree read from projectDefaultSettings.json: a name, a type, a
 * default value (kept as text), whether it is public ("Y"/"N"), a description, the allowed values
 * (comma-separated text, empty for any) and the child nodes of an OBJECT.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Settings {

	private String name;
	private SettingTypes type;
	/**
	 * Text whatever the type, e.g. a numeric default stays a string such as "10".
	 */
	private String defaultVal;
	private String pub;
	private String description;
	private String allowedVal;
	/**
	 * Null when the JSON node has no children member.
	 */
	private List<Settings> children;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SettingTypes getType() {
		return type;
	}

	public void setType(SettingTypes type) {
		this.type = type;
	}

	public String getDefaultVal() {
		return defaultVal;
	}

	public void setDefaultVal(String defaultVal) {
		this.defaultVal = defaultVal;
	}

	public String getPub() {
		return pub;
	}

	public void setPub(String pub) {
		this.pub = pub;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getAllowedVal() {
		return allowedVal;
	}

	public void setAllowedVal(String allowedVal) {
		this.allowedVal = allowedVal;
	}

	public List<Settings> getChildren() {
		return children;
	}

	public void setChildren(List<Settings> children) {
		this.children = children;
	}

	@Override
	public String toString() {
		// Children are left out; a node without a default prints as name=null.
		return name + "=" + defaultVal;
	}
}
