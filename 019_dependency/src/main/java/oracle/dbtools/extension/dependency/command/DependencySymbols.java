/*
 * Ids for the command, its target parameter and four options.
 */
package oracle.dbtools.extension.dependency.command;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

enum DependencySymbols
  implements Id
{
  DEP, OBJECT, OBJECT_OPTION, TYPE, DIRECTION, FORMAT
}
