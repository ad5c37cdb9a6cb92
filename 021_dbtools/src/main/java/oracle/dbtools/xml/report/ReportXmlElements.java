package oracle.dbtools.xml.report;

/**
 * Marks the classes that wrap elements of a report XML file (displays, folders, displays'
 * items) and names the elements and attributes they read.
 */
public interface ReportXmlElements {
	/**
	 * The values are the literal element and attribute names. Changing one stops existing report
	 * files from being read under that name.
	 */
	String DISPLAYS = "displays"; //$NON-NLS-1$
	String FOLDER = "folder"; //$NON-NLS-1$
	String DISPLAY = "display"; //$NON-NLS-1$
	String ITEM = "item"; //$NON-NLS-1$
	String NAME = "name"; //$NON-NLS-1$
	String DESCRIPTION = "description"; //$NON-NLS-1$
	String TOOLTIP = "tooltip"; //$NON-NLS-1$
	String DRILLCLASS = "drillclass"; //$NON-NLS-1$
	String ID = "id"; //$NON-NLS-1$
	String TYPE = "type"; //$NON-NLS-1$
	String STYLE = "style"; //$NON-NLS-1$
	String ENABLE = "enable"; //$NON-NLS-1$
}
