/*
 * Records one sync run in its own log file. create makes the logs directory and opens a
 * UTC-timestamped file, start writes a header of run and storage details, and section, detail and
 * exception all funnel into line, which stamps and flushes each entry. Every I/O failure, on open,
 * write or close, is rethrown as an unchecked SkillsRegistryException with a localized message,
 * and AutoCloseable lets try-with-resources close the writer.
 */
package oracle.dbtools.extension.skills.commands;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;

import oracle.dbtools.skills.registry.SkillsRegistryException;
import oracle.dbtools.skills.registry.SkillsRegistryPaths;

/**
 * Writes diagnostics for <code>skills sync</code> to a timestamped log file.
 */
final class SkillsSyncLog implements AutoCloseable {
	/**
	 * Formatting an Instant with date and time fields needs a zone, hence UTC; X prints Z for that
	 * zero offset, and the millisecond field separates runs started within the same second.
	 */
	private static final DateTimeFormatter FILE_TIMESTAMP = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss.SSSX")
			.withZone(ZoneOffset.UTC);
	private final Path path;
	private final BufferedWriter writer;

	private SkillsSyncLog(Path path, BufferedWriter writer) {
		this.path = path;
		this.writer = writer;
	}

	static SkillsSyncLog create(Path logsDirectory) {
		try {
			// Creates any missing parent directories and does nothing if the directory already
			// exists.
			Files.createDirectories(logsDirectory);
			Path logPath = logsDirectory.resolve("skills-sync-" + FILE_TIMESTAMP.format(Instant.now()) + ".log");
			// With no open options given, the writer creates the file or truncates an existing one
			// of the same name.
			return new SkillsSyncLog(logPath, Files.newBufferedWriter(logPath, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new SkillsRegistryException(SkillsMessages.getString("SKILLS_SYNC_LOG_CREATE_FAILED"), e);
		}
	}

	Path path() {
		return path;
	}

	void start(String command, SkillsRegistryPaths paths) {
		line(SkillsMessages.getString("SKILLS_SYNC_LOG_HEADER"));
		detail("startedAt", Instant.now());
		detail("command", command);
		detail("user.home", System.getProperty("user.home"));
		detail("java.version", System.getProperty("java.version"));
		detail("os.name", System.getProperty("os.name"));
		detail("os.version", System.getProperty("os.version"));
		detail("store.root", paths.root().toAbsolutePath());
		detail("store.registry", paths.registryFile().toAbsolutePath());
		detail("store.repositories", paths.repositoriesDirectory().toAbsolutePath());
		detail("store.logs", paths.logsDirectory().toAbsolutePath());
		line("");
	}

	void section(String name) {
		line("== " + name + " ==");
	}

	void detail(String name, Object value) {
		line(name + ": " + value);
	}

	void line(String value) {
		try {
			// Each entry gets a fresh timestamp, and flushing after every line puts it on disk
			// right away, so the log stays useful even if a later step fails before close runs.
			writer.write("[" + Instant.now() + "] " + value);
			writer.newLine();
			writer.flush();
		} catch (IOException e) {
			throw new SkillsRegistryException(SkillsMessages.getString("SKILLS_SYNC_LOG_WRITE_FAILED"), e);
		}
	}

	void exception(Throwable throwable) {
		StringWriter stringWriter = new StringWriter();
		// The whole stack trace, causes included, goes through a single line call, so only its
		// first line gets the timestamp prefix.
		throwable.printStackTrace(new PrintWriter(stringWriter));
		line(stringWriter.toString());
	}

	@Override
	public void close() {
		try {
			writer.close();
		} catch (IOException e) {
			throw new SkillsRegistryException(SkillsMessages.getString("SKILLS_SYNC_LOG_CLOSE_FAILED"), e);
		}
	}
}
