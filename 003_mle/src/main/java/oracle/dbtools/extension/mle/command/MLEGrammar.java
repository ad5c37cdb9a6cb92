/*
 * Defines the parse grammar for the MLE command: a base type with create-module and alter-module
 * subtypes, each listing its options with defaults, value checks and completers. MLECommand
 * returns commandType as its parse type, and MLEEngine reads the parsed values by the same
 * MLESymbols keys. The false defaults on the flag options let MLEEngine cast and unbox them
 * without null checks. Alter takes only the verbose, metadata, metafile, if-exists, schema and
 * name options.
 */
package oracle.dbtools.extension.mle.command;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.FileCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.ObjectCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SchemaCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.basic.StringEnum;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.file.FileExists;

public class MLEGrammar
{
  /**
   * Offers no completions; complete always returns a new empty list.
   */
  private static class BundlerCompleter
    implements SemanticCompleter
  {
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
      return new LinkedList<>();
    }
  }

  /**
   * Builds a new grammar tree on each call from the Factory builders.
   */
  public static Type commandType()
  {
    // For create, FILENAME and MODULE_NAME are required; FileExists checks the code,
    // bundler-config and metadata files at parse time; BUNDLER accepts only "rollup" and SBOM only
    // "syft"; LANGUAGE defaults to "javascript"; VERSION is parsed as a String. For alter, only
    // MODULE_NAME is required.
    return Factory.type(MLESymbols.MLE).base()
      .add(Factory.type(MLESymbols.CREATE_MODULE)
        .add(Factory.option(MLESymbols.VERBOSE).flag().defaultValue(Boolean.valueOf(false)).build())
        .add(Factory.option(MLESymbols.FILENAME).transformer(new Transformer[] { new FileExists() }).completer(new SemanticCompleter[] { new FileCompleter() }).required().build())
        .add(Factory.option(MLESymbols.BUNDLER).transformer(new Transformer[] { new StringEnum(new String[] { "rollup" }) }).build())
        .add(Factory.option(MLESymbols.BUNDLER_CONFIG).transformer(new Transformer[] { new FileExists() }).completer(new SemanticCompleter[] { new FileCompleter() }).build())
        .add(Factory.option(MLESymbols.LANGUAGE).defaultValue("javascript").build())
        .add(Factory.option(MLESymbols.VERSION).dataType(String.class).build())
        .add(Factory.option(MLESymbols.METADATA).build())
        .add(Factory.option(MLESymbols.METAFILE).transformer(new Transformer[] { new FileExists() }).completer(new SemanticCompleter[] { new FileCompleter() }).build())
        .add(Factory.option(MLESymbols.SBOM).transformer(new Transformer[] { new StringEnum(new String[] { "syft" }) }).build())
        .add(Factory.option(MLESymbols.IF_NOT_EXISTS).flag().defaultValue(Boolean.valueOf(false)).build())
        .add(Factory.option(MLESymbols.REPLACE).flag().defaultValue(Boolean.valueOf(false)).build())
        .add(Factory.option(MLESymbols.SCHEMA).completer(new SemanticCompleter[] { new SchemaCompleter() }).build())
        .add(Factory.option(MLESymbols.MODULE_NAME).completer(new SemanticCompleter[] { new ObjectCompleter() }).required().build())
        .build())
      .add(Factory.type(MLESymbols.ALTER_MODULE)
        .add(Factory.option(MLESymbols.VERBOSE).flag().defaultValue(Boolean.valueOf(false)).build())
        .add(Factory.option(MLESymbols.METADATA).build())
        .add(Factory.option(MLESymbols.METAFILE).transformer(new Transformer[] { new FileExists() }).completer(new SemanticCompleter[] { new FileCompleter() }).build())
        .add(Factory.option(MLESymbols.IF_EXISTS).flag().defaultValue(Boolean.valueOf(false)).build())
        .add(Factory.option(MLESymbols.SCHEMA).completer(new SemanticCompleter[] { new SchemaCompleter() }).build())
        .add(Factory.option(MLESymbols.MODULE_NAME).completer(new SemanticCompleter[] { new ObjectCompleter() }).required().build())
        .build())
      .build();
  }
}
