package oracle.dbtools.extension.project.core.messages;

import com.google.common.base.Throwables;

import java.io.IOException;

import lombok.Generated;

import oracle.dbtools.extension.project.commands.UtilMessages;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.utils.ConsoleColors;

/** 
 * <code>GeneralMessages.java</code><br>
 * 
 * This is a helper class used for tidying up code. No more messy if checks for debug, verbose or colour all over the code
 * 
 */

public class GeneralMessages {

	// When set to true flush is called after writing a message; set to false
	// to stop flushing.
	static boolean flush = true;

	private GeneralMessages() {
	}

	public static void createDirMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("CREATE_DIR_MESSAGE", color.code, ConsoleColors.RESET.code, message));
		}
		if (flush) {
			try {
				ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
			} catch (IOException e) {
			}
		}
	}

	public static void createDirMsg(String message) {
		createDirMsg(ConsoleColors.GREEN, message);
	}

	public static void createFileMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("CREATE_FILE_MESSAGE", color.code, ConsoleColors.RESET.code, message));

		}
		if (flush) {
			try {
				ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
			} catch (IOException e) {
			}
		}
	}

	public static void createFileMsg(String message) {
		createFileMsg(ConsoleColors.GREEN, message);
	}

	public static void moveFileMsg(ConsoleColors color, String fromdir, String todir) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("MOVE_FILE_MESSAGE", color.code, ConsoleColors.RESET.code, fromdir, todir));
		}
		if (flush) {
			try {
				ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
			} catch (IOException e) {
			}
		}
	}

	public static void moveFileMsg(String fromDir, String toDir) {
		moveFileMsg(ConsoleColors.GREEN, fromDir, toDir);
	}

	public static void moveFolderMsg(ConsoleColors color, String fromdir, String todir) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("MOVE_FOLDER_MESSAGE", color.code, ConsoleColors.RESET.code, fromdir, todir));
		}
		if (flush) {
			try {
				ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
			} catch (IOException e) {
			}
		}
	}

	public static void moveFolderMsg(String fromDir, String toDir) {
		moveFolderMsg(ConsoleColors.GREEN, fromDir, toDir);
	}

	public static void createChangeMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("CREATE_CHANGELOG_MESSAGE", color.code, ConsoleColors.RESET.code, message));
		}
		if (flush) {
			try {
				ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
			} catch (IOException e) {
			}
		}
	}

	public static void createChangeMsg(String message) {
		createChangeMsg(ConsoleColors.GREEN, message);
	}

	public static void createDropChangeMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("CREATE_DROP_LOG_MESSAGE", color.code, ConsoleColors.RESET.code, message));
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
		}

	}

	public static void createDropChangeMsg(String message) {
		createDropChangeMsg(ConsoleColors.YELLOW, message);
	}

	public static void updateFileMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("UPDATE_FILE_MESSAGE", color.code, ConsoleColors.RESET.code, message));
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
		}

	}

	public static void updateFileMsg(String message) {
		updateFileMsg(ConsoleColors.GREEN, message);
	}

	public static void sortChangeMsg(String message) {
		sortChangeMsg(ConsoleColors.GREEN, message);
	}

	public static void sortChangeMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("SORT_CHANGELOG_MESSAGE", color.code, ConsoleColors.RESET.code, message));
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void updateChangeMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("UPDATE_CHANGELOG_MESSAGE", color.code, ConsoleColors.RESET.code, message));
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
		}
	}

	public static void updateChangeMsg(String message) {
		updateChangeMsg(ConsoleColors.GREEN, message);
	}

	public static void deleteFileMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("REMOVE_FILE_MESSAGE", color.code, ConsoleColors.RESET.code, message));
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
		}

	}

	public static void deleteFileMsg(String message) {
		deleteFileMsg(ConsoleColors.YELLOW, message);
	}

	public static void excludeFileMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("EXCLUDE_FILE_MESSAGE", color.code, ConsoleColors.RESET.code, message));
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
		}

	}

	public static void excludeFileMsg(String message) {
		excludeFileMsg(ConsoleColors.YELLOW, message);
	}

	public static void skipFileMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("SKIP_FILE_MESSAGE", color.code, ConsoleColors.RESET.code, message));
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
		}

	}

	public static void skipFileMsg(String message) {
		skipFileMsg(ConsoleColors.YELLOW, message);
	}

	public static void skipChangeMsg(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			ProjectConfig.getCurrentContext().writeln(
					UtilMessages.format("SKIP_CHANGELOG_MESSAGE", color.code, ConsoleColors.RESET.code, message));
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException e) {
				}
			}
		}

	}

	public static void skipChangeMsg(String message) {
		skipChangeMsg(ConsoleColors.YELLOW, message);
	}

	public static void verboseMessage(ConsoleColors color, String message) {
		if (ProjectConfig.isVerbose()) {
			generalMessage(color, message);
		}
	}

	public static void verboseMessage(String message) {
		verboseMessage(ConsoleColors.WHITE, message);
	}

	public static void debugMessage(ConsoleColors color, String message) {
		if (ProjectConfig.isDebug()) {
			generalMessage(color, message);
		}
	}

	public static void debugMessage(String message) {
		debugMessage(ConsoleColors.BLUE, message);
	}

	public static void debugException(ConsoleColors color, Throwable e) {
		if (ProjectConfig.isDebug()) {
			ProjectConfig.getCurrentContext().writeln(color.code + "ERROR/EXCEPTION");
			ProjectConfig.getCurrentContext().writeln(Throwables.getStackTraceAsString(e));
			ProjectConfig.getCurrentContext().writeln(ConsoleColors.RESET.code);
			if (flush) {
				try {
					ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
				} catch (IOException ee) {
				}
			}
		}
	}

	public static void debugException(Throwable e) {
		debugException(ConsoleColors.BLUE, e);
	}

	public static void errorMessage(ConsoleColors color, String message) {
		generalMessage(color, "ERROR: " + message);
		if (flush) {
			try {
				ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
			} catch (IOException e) {
			}
		}
	}

	public static void errorMessage(String message) {
		errorMessage(ConsoleColors.RED, message);
	}

	public static void successMessage(ConsoleColors color, String message) {
		generalMessage(color, message);
	}

	public static void successMessage(String message) {
		successMessage(ConsoleColors.GREEN, message);
	}

	public static void warnMessage(ConsoleColors color, String message) {
		generalMessage(color, "WARN: " + message);
		if (flush) {
			try {
				ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
			} catch (IOException e) {
			}
		}
	}

	public static void warnMessage(String message) {
		warnMessage(ConsoleColors.YELLOW, message);
	}

	public static void generalMessage(ConsoleColors color, String message) {
		ProjectConfig.getCurrentContext().writeln(color.code + message + ConsoleColors.RESET.code);
		if (flush) {
			try {
				ProjectConfig.getCurrentContext().getOutputStream().getMainStream().flush();
			} catch (IOException e) {
			}
		}
	}

	public static void generalMessage(String message) {
		generalMessage(ConsoleColors.WHITE, message);
	}

	@Generated
	public static void setFlush(boolean flush) {
		GeneralMessages.flush = flush;
	}
}
