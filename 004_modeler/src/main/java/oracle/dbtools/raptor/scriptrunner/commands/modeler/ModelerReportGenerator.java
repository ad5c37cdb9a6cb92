/*
 * Builds HTML reports of a data-modeler design from command-line style arguments. The constructor
 * reads the named arguments and creates the output folder. generateReport then picks the logical,
 * relational or domains generator from the report type. Each generator loads the design and
 * resolves optional standard, custom and configuration templates by name. It fills a shared
 * parameter map, picks an object list and passes both to CLIReportsGenerator, which writes
 * <filename>.html under the output path. After a successful report the stylesheets and images are
 * copied beside the page, and failures are written to the script runner context instead of being
 * thrown.
 */
package oracle.dbtools.raptor.scriptrunner.commands.modeler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import oracle.dbtools.crest.model.TypeSubstitution;
import oracle.dbtools.crest.model.design.ContainerWithKeyObject;
import oracle.dbtools.crest.model.design.Design;
import oracle.dbtools.crest.model.design.DesignObject;
import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Domain;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.logical.Entity;
import oracle.dbtools.crest.model.design.logical.EntityView;
import oracle.dbtools.crest.model.design.logical.LogicalDesign;
import oracle.dbtools.crest.model.design.logical.Relation;
import oracle.dbtools.crest.model.design.relational.FKContainer;
import oracle.dbtools.crest.model.design.relational.FKIndexAssociation;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;
import oracle.dbtools.crest.model.design.relational.Table;
import oracle.dbtools.crest.model.design.relational.TableView;
import oracle.dbtools.crest.model.metadata.XMLTransformationManager;
import oracle.dbtools.crest.model.placeholder.DesignPartViewPlaceHolder;
import oracle.dbtools.crest.swingui.ContainerView;
import oracle.dbtools.crest.swingui.DesignPartView;
import oracle.dbtools.crest.swingui.TopView;
import oracle.dbtools.crest.swingui.logical.DPVLogical;
import oracle.dbtools.crest.swingui.logical.TVEntity;
import oracle.dbtools.crest.swingui.relational.DPVRelational;
import oracle.dbtools.crest.swingui.search.SearchResultObject;
import oracle.dbtools.crest.swingui.wizards.reports.CLIReportsGenerator;
import oracle.dbtools.crest.swingui.wizards.reports.CustomReportTemplate;
import oracle.dbtools.crest.swingui.wizards.reports.CustomReportTemplatesPersistence;
import oracle.dbtools.crest.swingui.wizards.reports.SearchResultsReports;
import oracle.dbtools.crest.swingui.wizards.reports.StandardReportConfiguration;
import oracle.dbtools.crest.swingui.wizards.reports.StandardReportConfigurationsPersistence;
import oracle.dbtools.crest.swingui.wizards.reports.StandardReportTemplate;
import oracle.dbtools.crest.swingui.wizards.reports.StandardReportTemplatesPersistence;
import oracle.dbtools.crest.util.dmweb.DiagramToSVG;
import oracle.dbtools.crest.util.logging.Logger;
import oracle.dbtools.crest.util.string.ToStringComparator;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * API exposed to generate reports for
 * Oracle SQL Developer Data Modeler.
 *
 */
public class ModelerReportGenerator extends AbstractModelerGenerator {
	/**
	 * Report kind from -TYPE; generateReport compares it case-insensitively against seven names,
	 * and the model generators use it again to choose which objects to draw and list.
	 */
	private String reportType = null;
	/**
	 * Base name of the report; the generators append .html to it, and it is also handed to the
	 * report generator under the reportCustomFilenName key.
	 */
	private String reportFileName = null;
	/**
	 * Folder that receives the report and its css and img subfolders; the constructor creates it
	 * when it does not exist.
	 */
	private String outputPath = null;
	/**
	 * Caption from -TITLE; when it is null the first generator run derives a title and stores it
	 * here, so later runs on the same instance reuse that title.
	 */
	private String reportTitle = null;

	/**
	 * Name of a persisted standard template; in the model reports it is consulted only when no
	 * custom template was requested.
	 */
	private String standardReportTemplate = null;
	/**
	 * Name of a persisted custom template; when set, it wins over the standard template and
	 * changes how the object list is built.
	 */
	private String customReportTemplate = null;
	/**
	 * Name of a persisted report configuration; it narrows the listed objects and selects which
	 * subviews go into the subviews map.
	 */
	private String reportConfTemplate = null;
	/**
	 * Company name for the report; it is written into the design settings only when given.
	 */
	private String reportCompanyName = null;

	/**
	 * Private and set only here, so the diagram preparation in the logical and relational reports
	 * runs on every report.
	 */
	private boolean createDiagram = true;

	/**
	 * Orders each subview's object list in getSubViewsMap by the objects' toString values.
	 */
	private ToStringComparator toStringComparator = new ToStringComparator ();

	/**
	 * C-tor
	 *
	 * @param ctx
	 * @param arguments
	 */
	public ModelerReportGenerator(ScriptRunnerContext ctx, Map<String,String> arguments) {
		// Every argument missing from the map leaves its field null, and the later null checks
		// treat that as "not requested".
		super(ctx, arguments);
		reportType = arguments.get("-TYPE");
		reportFileName = arguments.get("-FILENAME");
		outputPath = arguments.get("-OUTPUTPATH");
		reportTitle = arguments.get("-TITLE");
		standardReportTemplate = arguments.get("-STANDARDTEMPLATE");
		customReportTemplate = arguments.get("-CUSTOMTEMPLATE");
		reportConfTemplate = arguments.get("-REPORTCONFTEMPLATE");
		reportCompanyName = arguments.get("-COMPANYNAME");
		// new File rejects a null path, so -OUTPUTPATH must be present; any exception thrown by
		// mkdirs, such as a SecurityException, is written to the error writer and construction
		// still completes.
		File op = new File(outputPath);
		if (!op.exists()) {
			try {
				op.mkdirs();
			} catch (Exception e) {
				ctx.getErrWriter().write(e.getLocalizedMessage());
			}
		}
	}


	/**
	 * Generate the report
	 *
	 */
	public void generateReport() {
		// Holds the keys common to all three report kinds; each generator adds the caption, the
		// template and its own per-type keys. cssFiles names the two stylesheets that
		// copyResourceFiles later writes under css.
		HashMap<String, Object> extraParams = new HashMap<String, Object>();
		extraParams.put("out_format", "HTML");
		extraParams.put("reports_path", outputPath);
		extraParams.put("reportCustomFilenName", reportFileName);
		extraParams.put("cssFiles", "css/osddm_main.css css/osddm_tree.css");
		extraParams.put("show", false);
		extraParams.put("pattern", "");

		// Dispatch ignores case: "-TYPE tables" matches "Tables" and goes to the relational
		// report. A null or unknown type falls through to UNSUPPORTED_REPORT_TYPE and no file is
		// written.
		if ("EntitiesAndViews".equalsIgnoreCase(reportType) ||
			"Entities".equalsIgnoreCase(reportType) ||
			"EntityViews".equalsIgnoreCase(reportType)) {
			//logical model report
			generateLogicalModelReport(extraParams);
		} else if ("TablesAndViews".equalsIgnoreCase(reportType) ||
			"Tables".equalsIgnoreCase(reportType) ||
			"TableViews".equalsIgnoreCase(reportType)) {
			//relational model report
			generateRelationalModelReport(extraParams);
		} else if ("Domains".equalsIgnoreCase(reportType)) {
			//domains report
			generateDomainsReport(extraParams);
		} else {
			ctx.write(Messages.getString("UNSUPPORTED_REPORT_TYPE"));
		}
	}


	/**
	 * Generate a report for Logical Model
	 *
	 * @param extraParams
	 */
	public void generateLogicalModelReport(HashMap<String, Object> extraParams) {
		// The template lookups run inside this try, so an IllegalArgumentException for an unknown
		// template name is reported as MODELER_GENERIC_ERROR with the lookup's message.
		try {
			//load designFileName
			Design design = openDesign(designFileName, null, false);
			LogicalDesign logicalModel = design.getLogicalDesign();
			if (reportTitle == null) {
				// Example: design "HR", logical model "Logical" and type "Entities" give
				// "HR:Logical Entities Report".
				reportTitle = design.getName() + ":" + logicalModel.getName() + " " + reportType + " Report";
			}
			extraParams.put("reportCaption", reportTitle);
			StandardReportConfiguration srct = getReportConfigurationTemplate();
			// The configuration must belong to this design or to this logical model, with IDs
			// compared ignoring case; otherwise a message is written and the method returns before
			// any file is created.
			if (srct != null && !srct.getDesignID().equalsIgnoreCase(design.getDesignID()) && !srct.getDesignID().equalsIgnoreCase(logicalModel.getObjectID())) {
				//wrong template
				ctx.write(MessageFormat.format(Messages.getString("REPORT_CONF_TEMPLATE_NOT_FOR_LOGICAL_MODEL"), reportConfTemplate));
			    return;
			}
			// A custom template takes precedence; the standard template is only looked up when no
			// custom one was named.
			CustomReportTemplate crt = getCustomReportTemplate();
			if (crt != null) {
				// The template is accepted only when its class name starts with the logical model
				// package; a relational template is rejected here.
				if (!crt.getClazz().getName().startsWith("oracle.dbtools.crest.model.design.logical")) {
					//wrong template
					ctx.write(MessageFormat.format(Messages.getString("CUSTOM_TEMPLATE_NOT_FOR_LOGICAL_MODEL"), customReportTemplate));
				    return;
				}
				extraParams.put("custom_report_template", crt);
			} else {
				StandardReportTemplate srt = getStandardReportTemplate();
				if (srt != null) {
					if (!srt.getClazz().getName().startsWith("oracle.dbtools.crest.model.design.logical")) {
						//wrong template
						ctx.write(MessageFormat.format(Messages.getString("STANDARD_TEMPLATE_NOT_FOR_LOGICAL_MODEL"), standardReportTemplate));
					    return;
					}
				} else {
					//the default one
					srt = new StandardReportTemplate(" ", null, "0", true);
					srt.setUseDescriptionInfo(true);
					srt.setUseQuantitativeInfo(true);
					srt.setUseEntityAttributes(true);
					srt.setUseEntityAttributesComments(true);
					srt.setUseEntityConstraints(true);
					srt.setUseEntityIdentifiers(true);
					srt.setUseEntityRelationships(true);
				}
				extraParams.put("report_template", srt);
			}
			//create the output file
			File outputFile = new File(outputPath, reportFileName + ".html");
			FileOutputStream fou = new FileOutputStream(outputFile);
			// The finally block flushes and closes the stream even when report generation throws;
			// the exception still reaches the outer catch.
			try {
				CLIReportsGenerator rg = new CLIReportsGenerator();
				// These settings change the loaded design: the table of contents goes into the
				// same file and view reports include their select statements.
				design.getSettings().setGenerateHTMLReportTOCInSeparateFile(false);
				design.getSettings().setIncludeSelectStatementInViewReport(true);
				if (reportCompanyName != null) {
					design.getSettings().setReportsCompanyName(reportCompanyName);
				}
				//add the objects to the DPV
				DPVLogical dpv = null;
				// Order matters: image IDs are initialised, the main view is filled with top
				// views, loadMainDPV runs, and only then is the subviews map built. Without a
				// configuration the map is empty.
				if (createDiagram) {
					//init the images IDs
					DiagramToSVG.initNumIDs(logicalModel);
					dpv = (DPVLogical)logicalModel.getMainView();
					// For any logical type exactly one of the three flags is true, because each
					// compares reportType to a different name.
					addLogicalObjectsToDPV(logicalModel, dpv, "EntitiesAndViews".equalsIgnoreCase(reportType), "Entities".equalsIgnoreCase(reportType), "EntityViews".equalsIgnoreCase(reportType));
					XMLTransformationManager.getInstance().loadMainDPV(logicalModel);
					//subviews map
					if (srct != null) {
						extraParams.put("subviews", getSubViewsMap(logicalModel, srct));
					} else {
						extraParams.put("subviews", new HashMap<DesignPartViewPlaceHolder, List<DesignObject>>());
					}
				}
				// With a custom template, objects are wrapped as SearchResultObject tagged with
				// SearchResultsReports. Otherwise the raw objects are passed with Entity,
				// EntityView, or Label for the combined type.
				List list = new ArrayList();
				Class clazz = null;
				if ("Entities".equalsIgnoreCase(reportType)) {
					extraParams.put("addTables", true);
					extraParams.put("addViews", false);
					if (crt != null) {
						clazz = SearchResultsReports.class;
						//create a list of search results
						List temp = new ArrayList();
						logicalModel.getEntitySet().addAllElementsTo(temp);
						if (srct != null) {
							// Filtering keeps only objects named in the configuration, in the
							// configuration's ID order rather than model order.
							temp = getDesignObjectsForObjectsIDs(temp, srct.getObjects());
						}
						Iterator objIt = temp.iterator();
						while (objIt.hasNext()) {
							Object obj = objIt.next();
							SearchResultObject sro = new SearchResultObject(obj, clazz, "", "", "", "");
							list.add(sro);
						}
					} else {
						clazz = Entity.class;
						// addAllElementsTo fills the list in place; only a configuration replaces
						// it with a new filtered list.
						logicalModel.getEntitySet().addAllElementsTo(list);
						if (srct != null) {
							list = getDesignObjectsForObjectsIDs(list, srct.getObjects());
						}
					}
				} else if ("EntityViews".equalsIgnoreCase(reportType)) {
					extraParams.put("addViews", true);
					extraParams.put("addTables", false);
					if (crt != null) {
						clazz = SearchResultsReports.class;
						//create a list of search results
						List temp = new ArrayList();
						logicalModel.getEntityViewSet().addAllElementsTo(temp);
						if (srct != null) {
							temp = getDesignObjectsForObjectsIDs(temp, srct.getObjects());
						}
						Iterator objIt = temp.iterator();
						while (objIt.hasNext()) {
							Object obj = objIt.next();
							SearchResultObject sro = new SearchResultObject(obj, clazz, "", "", "", "");
							list.add(sro);
						}
					} else {
						clazz = EntityView.class;
						logicalModel.getEntityViewSet().addAllElementsTo(list);
						if (srct != null) {
							list = getDesignObjectsForObjectsIDs(list, srct.getObjects());
						}
					}
				} else if ("EntitiesAndViews".equalsIgnoreCase(reportType)) {
					extraParams.put("addViews", true);
					extraParams.put("addTables", true);
					if (crt != null) {
						clazz = SearchResultsReports.class;
						//create a list of search results
						List temp = new ArrayList();
						logicalModel.getEntitySet().addAllElementsTo(temp);
						// Entities are added before entity views, so both go through the same
						// configuration filter.
						logicalModel.getEntityViewSet().addAllElementsTo(temp);
						if (srct != null) {
							temp = getDesignObjectsForObjectsIDs(temp, srct.getObjects());
						}
						Iterator objIt = temp.iterator();
						while (objIt.hasNext()) {
							Object obj = objIt.next();
							SearchResultObject sro = new SearchResultObject(obj, clazz, "", "", "", "");
							list.add(sro);
						}
					} else {
						clazz = Label.class;
						logicalModel.getEntitySet().addAllElementsTo(list);
						logicalModel.getEntityViewSet().addAllElementsTo(list);
						if (srct != null) {
							list = getDesignObjectsForObjectsIDs(list, srct.getObjects());
						}
					}
				}
				// The last argument is true only when no custom template is in use.
				rg.createReport(clazz, logicalModel, list, extraParams, fou, dpv, crt == null);
				// Resources are copied only after createReport returns, since an exception skips
				// straight to the finally and catch.
				copyResourceFiles();
			} finally {
				fou.flush();
				fou.close();
			}
		} catch (Exception e) {
			ctx.write(MessageFormat.format(Messages.getString("MODELER_GENERIC_ERROR"), e.getMessage()));
		}
	}


	/**
	 * Generate a report for Relational Model
	 *
	 * @param extraParams
	 */
	public void generateRelationalModelReport(HashMap<String, Object> extraParams) {
		try {
			//load designFileName
			RelationalDesign relModel = loadRelationalModel(designFileName, relModelName);
			if (relModel != null) {
				if (reportTitle == null) {
					// Example: design "HR", relational model "Rel" and type "Tables" give "HR:Rel
					// Tables Report".
					reportTitle = relModel.getDesign().getName() + ":" + relModel.getName() + " " + reportType + " Report";
				}
				extraParams.put("reportCaption", reportTitle);
				StandardReportConfiguration srct = getReportConfigurationTemplate();
				// Same ownership check as the logical report, but against the relational model's
				// own object ID.
				if (srct != null && !srct.getDesignID().equalsIgnoreCase(relModel.getDesign().getDesignID()) && !srct.getDesignID().equalsIgnoreCase(relModel.getObjectID())) {
					//wrong template
					ctx.write(MessageFormat.format(Messages.getString("REPORT_CONF_TEMPLATE_NOT_FOR_RELATIONAL_MODEL"), reportConfTemplate));
				    return;
				}
				CustomReportTemplate crt = getCustomReportTemplate();
				if (crt != null) {
					// Only templates whose class lives in the relational model package pass,
					// mirroring the logical check.
					if (!crt.getClazz().getName().startsWith("oracle.dbtools.crest.model.design.relational")) {
						//wrong template
						ctx.write(MessageFormat.format(Messages.getString("CUSTOM_TEMPLATE_NOT_FOR_RELATIONAL_MODEL"), customReportTemplate));
					    return;
					}
					extraParams.put("custom_report_template", crt);
				} else {
					StandardReportTemplate srt = getStandardReportTemplate();
					if (srt != null) {
						if (!srt.getClazz().getName().startsWith("oracle.dbtools.crest.model.design.relational")) {
							//wrong template
							ctx.write(MessageFormat.format(Messages.getString("STANDARD_TEMPLATE_NOT_FOR_RELATIONAL_MODEL"), standardReportTemplate));
						    return;
						}
					} else {
						//the default one
						srt = new StandardReportTemplate(" ", null, "0", true);
						srt.setUseDescriptionInfo(true);
						srt.setUseQuantitativeInfo(true);
						srt.setUseTableColumns(true);
						srt.setUseTableColumnsComments(true);
						srt.setUseTableConstraints(true);
						srt.setUseTableFKReferredFrom(true);
						srt.setUseTableFKReferringTo(true);
						srt.setUseTableIndexes(true);
					}
					extraParams.put("report_template", srt);
				}
				//create the output file
				File outputFile = new File(outputPath, reportFileName + ".html");
				FileOutputStream fou = new FileOutputStream(outputFile);
				try {
					CLIReportsGenerator rg = new CLIReportsGenerator();
					relModel.getDesign().getSettings().setGenerateHTMLReportTOCInSeparateFile(false);
					relModel.getDesign().getSettings().setIncludeSelectStatementInViewReport(true);
					if (reportCompanyName != null) {
						relModel.getDesign().getSettings().setReportsCompanyName(reportCompanyName);
					}
					//add the objects to the DPV
					DPVRelational dpv = null;
					if (createDiagram) {
						//init the images IDs
						DiagramToSVG.initNumIDs(relModel);
						dpv = (DPVRelational)relModel.getMainView();
						// Exactly one flag is true for any relational type; TablesAndViews sets
						// the all flag.
						addObjectsToDPV(relModel, dpv, "TablesAndViews".equalsIgnoreCase(reportType), "Tables".equalsIgnoreCase(reportType), "TableViews".equalsIgnoreCase(reportType));
						XMLTransformationManager.getInstance().loadMainDPV(relModel);
						//subviews map
						if (srct != null) {
							extraParams.put("subviews", getSubViewsMap(relModel, srct));
						} else {
							extraParams.put("subviews", new HashMap<DesignPartViewPlaceHolder, List<DesignObject>>());
						}
					}
					// The list is built as in the logical report, with Table, TableView or Label
					// as the class when no custom template is used.
					List list = new ArrayList();
					Class clazz = null;
					if ("Tables".equalsIgnoreCase(reportType)) {
						extraParams.put("addTables", true);
						extraParams.put("addViews", false);
						if (crt != null) {
							clazz = SearchResultsReports.class;
							//create a list of search results
							List temp = new ArrayList();
							relModel.getTableSet().addAllElementsTo(temp);
							if (srct != null) {
								temp = getDesignObjectsForObjectsIDs(temp, srct.getObjects());
							}
							Iterator objIt = temp.iterator();
							while (objIt.hasNext()) {
								Object obj = objIt.next();
								SearchResultObject sro = new SearchResultObject(obj, clazz, "", "", "", "");
								list.add(sro);
							}
						} else {
							clazz = Table.class;
							relModel.getTableSet().addAllElementsTo(list);
							if (srct != null) {
								list = getDesignObjectsForObjectsIDs(list, srct.getObjects());
							}
						}
					} else if ("TableViews".equalsIgnoreCase(reportType)) {
						extraParams.put("addViews", true);
						extraParams.put("addTables", false);
						if (crt != null) {
							clazz = SearchResultsReports.class;
							//create a list of search results
							List temp = new ArrayList();
							relModel.getTableViewSet().addAllElementsTo(temp);
							if (srct != null) {
								temp = getDesignObjectsForObjectsIDs(temp, srct.getObjects());
							}
							Iterator objIt = temp.iterator();
							while (objIt.hasNext()) {
								Object obj = objIt.next();
								SearchResultObject sro = new SearchResultObject(obj, clazz, "", "", "", "");
								list.add(sro);
							}
						} else {
							clazz = TableView.class;
							relModel.getTableViewSet().addAllElementsTo(list);
							if (srct != null) {
								list = getDesignObjectsForObjectsIDs(list, srct.getObjects());
							}
						}
					} else if ("TablesAndViews".equalsIgnoreCase(reportType)) {
						extraParams.put("addViews", true);
						extraParams.put("addTables", true);
						if (crt != null) {
							clazz = SearchResultsReports.class;
							//create a list of search results
							List temp = new ArrayList();
							relModel.getTableSet().addAllElementsTo(temp);
							// Tables come before views when both are listed.
							relModel.getTableViewSet().addAllElementsTo(temp);
							if (srct != null) {
								temp = getDesignObjectsForObjectsIDs(temp, srct.getObjects());
							}

							Iterator objIt = temp.iterator();
							while (objIt.hasNext()) {
								Object obj = objIt.next();
								SearchResultObject sro = new SearchResultObject(obj, clazz, "", "", "", "");
								list.add(sro);
							}
						} else {
							clazz = Label.class;
							relModel.getTableSet().addAllElementsTo(list);
							relModel.getTableViewSet().addAllElementsTo(list);
							if (srct != null) {
								list = getDesignObjectsForObjectsIDs(list, srct.getObjects());
							}
						}
					}
					// Unlike the logical report, the last argument is always true here, even when
					// a custom template was chosen.
					rg.createReport(clazz, relModel, list, extraParams, fou, dpv, true);
					copyResourceFiles();
				} finally {
					fou.flush();
					fou.close();
				}
			} else {
				ctx.write(Messages.getString("RELATIONAL_MODEL_NOT_EXISTS"));
			}
		} catch (Exception e) {
			ctx.write(MessageFormat.format(Messages.getString("MODELER_GENERIC_ERROR"), e.getMessage()));
		}
	}


	/**
	 * Generate a report for Domains
	 *
	 * @param extraParams
	 */
	public void generateDomainsReport(HashMap<String, Object> extraParams) {
		try {
			//load designFileName
			Design design = openDesign(designFileName, null, true);
			LogicalDesign logicalModel = design.getLogicalDesign();
			if (reportTitle == null) {
				reportTitle = design.getName() + " Domains Report";
			}
			extraParams.put("reportCaption", reportTitle);
			StandardReportTemplate srt = getStandardReportTemplate();
			if (srt != null) {
				// The class name must equal the Domain class name, ignoring case, rather than
				// share a package prefix, so only domain templates pass.
				if (!srt.getClazz().getName().equalsIgnoreCase("oracle.dbtools.crest.model.design.Domain")) {
					//wrong template
					ctx.write(MessageFormat.format(Messages.getString("STANDARD_TEMPLATE_NOT_FOR_DOMAINS"), standardReportTemplate));
				    return;
				}
			} else {
				//the default one
				srt = new StandardReportTemplate(" ", null, "0", true);
				srt.setUseDomainConstraints(true);
				srt.setUseDomainUsedInTables(true);
				srt.setUseDomainUsedInEntities(true);
			}
			extraParams.put("report_template", srt);

			//create the output file
			File outputFile = new File(outputPath, reportFileName + ".html");
			FileOutputStream fou = new FileOutputStream(outputFile);
			// No custom template or configuration is consulted for domains.
			try {
				CLIReportsGenerator rg = new CLIReportsGenerator();
				design.getSettings().setGenerateHTMLReportTOCInSeparateFile(false);
				design.getSettings().setIncludeSelectStatementInViewReport(true);
				if (reportCompanyName != null) {
					design.getSettings().setReportsCompanyName(reportCompanyName);
				}
				// No object list and no diagram are passed; the logical model stands in as the
				// model and the last argument is false.
				rg.createReport(Domain.class, logicalModel, null, extraParams, fou, null, false);
				copyResourceFiles();
			} finally {
				fou.flush();
				fou.close();
			}
		} catch (Exception e) {
			ctx.write(MessageFormat.format(Messages.getString("MODELER_GENERIC_ERROR"), e.getMessage()));
		}
	}


	/**
	 * Add the specified model entities to the DPV
	 *
	 * @param rm
	 * @param dpv
	 * @param all
	 * @param addTables
	 * @param addViews
	 */
	private void addObjectsToDPV(RelationalDesign rm, DPVRelational dpv, boolean all, boolean addTables, boolean addViews) {
		// TablesAndViews arrives as all=true and adds both sets; a top view is created for every
		// table and/or view in the model.
		if (all || addTables) {
			Iterator it = rm.getTableSet().iterator();
			while (it.hasNext()) {
				FKContainer cont = (FKContainer)it.next();
				dpv.createTopViewFor(cont);
			}
		}
		if (all || addViews) {
			Iterator it = rm.getTableViewSet().iterator();
			while (it.hasNext()) {
				FKContainer cont = (FKContainer)it.next();
				dpv.createTopViewFor(cont);
			}
		}

		//add constraints and the rest of the diagram objects
		Iterator it = rm.getFKIndexAssociationSet().iterator();
		while (it.hasNext()) {
			FKIndexAssociation fk = (FKIndexAssociation)it.next();
			//try to link them
			TopView stv = dpv.getFirstViewFor(fk.getSourceObject());
			TopView ttv = dpv.getFirstViewFor(fk.getTargetObject());
			if (stv != null && ttv != null) {
				// A failed cast or setter is logged, and the association's view is still requested
				// below.
				try {
					fk.setSourceTVTable((ContainerView)stv);
					fk.setTargetTVTable((ContainerView)ttv);
				} catch (Exception e) {
					Logger.error(e);
				}
				TopView tv = fk.getViewFor(dpv);
				// The contains check keeps a view from being added to the diagram twice.
				if (tv != null && !dpv.getTopviewsList().contains(tv)) {
					dpv.add(tv);
				}
			}
		}
		// Type substitutions have no check that both ends have views; the looked-up views,
		// possibly null, are set as they are, and the substitution's view is added only when one
		// is returned and not already present.
		it = rm.getTypeSubstitutionSet().iterator();
		while (it.hasNext()) {
			TypeSubstitution ts = (TypeSubstitution)it.next();
			//try to link them
			ContainerView childTV = (ContainerView)dpv.getFirstViewFor(ts.getChildContainerObject());
			ContainerView parentTV = (ContainerView)dpv.getFirstViewFor(ts.getParentContainerObject());
			ts.setChildCV(childTV);
			ts.setParentCV(parentTV);
			TopView tv = ts.getViewFor(dpv);
			if (tv != null && !dpv.getTopviewsList().contains(tv)) {
				dpv.add(tv);
			}
		}
	}


	/**
	 * Add the specified model entities to the DPV
	 *
	 * @param lm
	 * @param dpv
	 * @param all
	 * @param addEntities
	 * @param addViews
	 */
	private void addLogicalObjectsToDPV(LogicalDesign lm, DPVLogical dpv, boolean all, boolean addEntities, boolean addViews) {
		// Logical counterpart of addObjectsToDPV: EntitiesAndViews arrives as all=true, and each
		// entity and/or entity view gets a top view.
		if (all || addEntities) {
			Iterator it = lm.getEntitySet().iterator();
			while (it.hasNext()) {
				ContainerWithKeyObject cont = (ContainerWithKeyObject)it.next();
				dpv.createTopViewFor(cont);
			}
		}
		if (all || addViews) {
			Iterator it = lm.getEntityViewSet().iterator();
			while (it.hasNext()) {
				ContainerWithKeyObject cont = (ContainerWithKeyObject)it.next();
				dpv.createTopViewFor(cont);
			}
		}

		//add relations and the rest of the diagram objects
		Iterator it = lm.getRelationSet().iterator();
		while (it.hasNext()) {
			Relation relation = (Relation)it.next();
			//try to link them
			TopView stv = dpv.getFirstViewFor(relation.getSourceObject());
			TopView ttv = dpv.getFirstViewFor(relation.getTargetObject());
			if (stv != null && ttv != null) {
				try {
					// A cast to TVEntity or a setter failure is caught and logged, and processing
					// continues with the relation's view.
					relation.setSourceTV((TVEntity)stv);
					relation.setTargetTV((TVEntity)ttv);
				} catch (Exception e) {
					Logger.error(e);
				}
				TopView tv = relation.getViewFor(dpv);
				if (tv != null && !dpv.getTopviewsList().contains(tv)) {
					dpv.add(tv);
				}
			}
		}
		// Handled exactly like the relational type substitutions, with no null check on the
		// looked-up ends.
		it = lm.getTypeSubstitutionSet().iterator();
		while (it.hasNext()) {
			TypeSubstitution ts = (TypeSubstitution)it.next();
			//try to link them
			ContainerView childTV = (ContainerView)dpv.getFirstViewFor(ts.getChildContainerObject());
			ContainerView parentTV = (ContainerView)dpv.getFirstViewFor(ts.getParentContainerObject());
			ts.setChildCV(childTV);
			ts.setParentCV(parentTV);
			TopView tv = ts.getViewFor(dpv);
			if (tv != null && !dpv.getTopviewsList().contains(tv)) {
				dpv.add(tv);
			}
		}
	}


	/**
	 * Copy resource files for report.
	 */
	private void copyResourceFiles() {
		try {
	        //create the css folder
	        File cssFolder = new File(outputPath, "css");
	        cssFolder.mkdirs();
	        File cssFile = new File(cssFolder, "osddm_main.css");
	        InputStream is = getClass().getClassLoader().getResourceAsStream("datamodeler/reports/css/osddm_main.css");
	        Files.copy(is, cssFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	        cssFile = new File(cssFolder, "osddm_tree.css");
	        is = getClass().getClassLoader().getResourceAsStream("datamodeler/reports/css/osddm_tree.css");
	        Files.copy(is, cssFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

	        //create the img folder
	        File imgFolder = new File(outputPath, "img");
	        imgFolder.mkdirs();
	        File imgFile = new File(imgFolder, "disclosecollapsed_ena.png");
	        is = getClass().getClassLoader().getResourceAsStream("datamodeler/reports/img/disclosecollapsed_ena.png");
	        Files.copy(is, imgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
	        imgFile = new File(imgFolder, "discloseexpanded_ena.png");
	        is = getClass().getClassLoader().getResourceAsStream("datamodeler/reports/img/discloseexpanded_ena.png");
	        Files.copy(is, imgFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			ctx.write(MessageFormat.format(Messages.getString("MODELER_GENERIC_ERROR"), e.getMessage()));
		}
	}


	/**
	 * Returns the specified StandardReportTemplate
	 *
	 * @return
	 */
	private StandardReportTemplate getStandardReportTemplate() {
		// Loads all persisted standard templates on each call and returns the first whose name
		// matches ignoring case. A null name returns null; an unknown name throws
		// IllegalArgumentException, which the generators' catch blocks report.
		if (standardReportTemplate != null) {
			List<StandardReportTemplate> list = StandardReportTemplatesPersistence.loadReportTemplates();
			Iterator<StandardReportTemplate> it = list.iterator();
			while (it.hasNext()) {
				StandardReportTemplate srt = it.next();
				if (srt.getName().equalsIgnoreCase(standardReportTemplate)) {
					return srt;
				}
			}
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("TEMPLATE_NOT_FOUND"), standardReportTemplate));
		}
		return null;
	}


	/**
	 * Returns the specified CustomReportTemplate
	 *
	 * @return
	 */
	private CustomReportTemplate getCustomReportTemplate() {
		// Same lookup over the persisted custom templates: null for no name, the first
		// case-insensitive name match, or IllegalArgumentException when none matches.
		if (customReportTemplate != null) {
			List<CustomReportTemplate> list = CustomReportTemplatesPersistence.loadCustomReportTemplates();
			Iterator<CustomReportTemplate> it = list.iterator();
			while (it.hasNext()) {
				CustomReportTemplate crt = it.next();
				if (crt.getName().equalsIgnoreCase(customReportTemplate)) {
					return crt;
				}
			}
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("TEMPLATE_NOT_FOUND"), customReportTemplate));
		}
		return null;
	}


	/**
	 * Returns the specified StandardReportConfiguration
	 *
	 * @return
	 */
	private StandardReportConfiguration getReportConfigurationTemplate() {
		// Same lookup over the persisted report configurations, with the same null, match and
		// not-found outcomes.
		if (reportConfTemplate != null) {
			List<StandardReportConfiguration> list = StandardReportConfigurationsPersistence.loadStandardReportConfigurations();
			Iterator<StandardReportConfiguration> it = list.iterator();
			while (it.hasNext()) {
				StandardReportConfiguration srct = it.next();
				if (srct.getName().equalsIgnoreCase(reportConfTemplate)) {
					return srct;
				}
			}
			throw new IllegalArgumentException(MessageFormat.format(Messages.getString("TEMPLATE_NOT_FOUND"), reportConfTemplate));
		}
		return null;
	}


	/**
	 * Return all DesignObject for the specified IDs.
	 *
	 * @param allObjects
	 * @param objectsIDsList
	 * @return
	 */
	private List<DesignObject> getDesignObjectsForObjectsIDs(List<DesignObject> allObjects, List<String> objectsIDsList) {
		// Walks the ID list and, for each ID, the whole object list. Example: objects A(id "1")
		// and B(id "2") with IDs ["2","9","1"] give [B, A]; "9" matches nothing and is skipped.
		List<DesignObject> list = new ArrayList<DesignObject>();
		Iterator<String> objectsIDsIt = objectsIDsList.iterator();
		while (objectsIDsIt.hasNext()) {
			String objId = objectsIDsIt.next();
			Iterator it = allObjects.iterator();
			while (it.hasNext()) {
				DesignObject o = (DesignObject)it.next();
				// IDs compare case-sensitively, unlike template names; break keeps the first match
				// per ID, so a repeated ID adds that object once per repetition.
				if (o.getObjectID().equals(objId)) {
					list.add(o);
					break;
				}
			}
		}
		return list;
	}


	/**
	 * Build the subviews map.
	 *
	 * @param model
	 * @param src
	 * @return
	 */
	private HashMap<DesignPartViewPlaceHolder, List<String>> getSubViewsMap(DesignPart model, StandardReportConfiguration src) {
		// Maps each selected subview placeholder, and every display of it, to the sorted list of
		// its diagram objects that the configuration selected.
		HashMap<DesignPartViewPlaceHolder, List<String>> subviews = new HashMap<DesignPartViewPlaceHolder, List<String>>();
		List subviewsIDsList = src.getSubviews();
		//iterate over all diagrams
		Iterator allSWIt = model.getDesignSubviews().iterator();
		while (allSWIt.hasNext()) {
			DesignPartViewPlaceHolder ph = (DesignPartViewPlaceHolder)allSWIt.next();

			Iterator swIDsIt = subviewsIDsList.iterator();
			while (swIDsIt.hasNext()) {
				String swId = (String)swIDsIt.next();

				// A subview is used only when its object ID appears in the configuration's subview
				// list.
				if (ph.getObjectID().equals(swId)) {
					//add all objects from this subview, which have been selected
					List objectsList = new ArrayList();
					Iterator swAllObjectsIt = ph.getDesignPartView().getTopviewsList().iterator();
					while (swAllObjectsIt.hasNext()) {
						TopView tv = (TopView)swAllObjectsIt.next();
						DesignObject desObj = tv.getModel();

						// Keeps each diagram object whose ID appears in the configuration's object
						// list; a repeated ID adds the object once per repetition.
						Iterator selectedObjectsIDsIt = src.getObjects().iterator();
						while (selectedObjectsIDsIt.hasNext()) {
							String objId = (String)selectedObjectsIDsIt.next();
							if (desObj.getObjectID().equals(objId)) {
								objectsList.add(desObj);
							}
						}
					}
					// Sorting by toString gives each subview a name-ordered listing regardless of
					// the order of its top views.
					Collections.sort(objectsList, toStringComparator);
					subviews.put(ph, objectsList);

					//link the objects for the DPV map
					List<DesignPartViewPlaceHolder> list = new ArrayList<DesignPartViewPlaceHolder>();
					((DesignPartView)ph.getObject()).getDisplays().addAllElementsTo(list);
					for (DesignPartViewPlaceHolder dph : list) {
						subviews.put(dph, objectsList);
					}
					// Stops after the first matching ID so a subview is processed once even if its
					// ID is listed twice.
					break;
				}
			}
		}
		return subviews;
	}
}
