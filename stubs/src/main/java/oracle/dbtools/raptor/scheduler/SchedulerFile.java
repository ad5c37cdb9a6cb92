// Stand-in for the shell scheduler's job file (~/.dbtools/schedules/scheduler.yaml): a YAML list of
// jobs, each with name, cron, payload and an optional connection, read and rewritten as a whole.
package oracle.dbtools.raptor.scheduler;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.raptor.scheduler.exceptions.InvalidJobException;
import oracle.dbtools.raptor.scheduler.job.Job;

public class SchedulerFile {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String[] KEYS = { "name", "cron", "payload", "connection" };

    private final Path path;

    /**
     * The current user's scheduler file.
     */
    public SchedulerFile() {
        this(Paths.get(System.getProperty("user.home"), ".dbtools", "schedules", "scheduler.yaml"));
    }

    public SchedulerFile(Path path) {
        this.path = path;
    }

    public Path getPath() {
        return path;
    }

    /**
     * The jobs in the file; none when the file does not exist.
     *
     * @throws InvalidJobException when the file cannot be read as a job list
     */
    public List<Job> loadJobs() {
        if (!Files.exists(path)) {
            return new ArrayList<>();
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(path);
        } catch (IOException e) {
            throw new InvalidJobException("Cannot read " + path + ": " + e.getMessage());
        }
        List<Map<String, String>> entries = new ArrayList<>();
        Map<String, String> current = null;
        int lineNo = 0;
        for (String raw : lines) {
            lineNo++;
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#") || line.equals("jobs:") || line.equals("jobs: []")) {
                continue;
            }
            if (line.startsWith("- ")) {
                current = new LinkedHashMap<>();
                entries.add(current);
                line = line.substring(2).strip();
            } else if (line.equals("-")) {
                current = new LinkedHashMap<>();
                entries.add(current);
                continue;
            }
            int colon = line.indexOf(':');
            if (current == null || colon <= 0) {
                throw new InvalidJobException(path + " line " + lineNo + ": not a job attribute: " + raw);
            }
            current.put(line.substring(0, colon).strip(), unquote(line.substring(colon + 1).strip(), lineNo));
        }
        List<Job> jobs = new ArrayList<>();
        for (Map<String, String> entry : entries) {
            Job job = new Job(entry.get("name"), entry.get("cron"), entry.get("payload"), entry.get("connection"));
            validate(job);
            jobs.add(job);
        }
        return jobs;
    }

    /**
     * Adds the job, replacing a job of the same name.
     */
    public void addJob(Job job) throws IOException {
        validate(job);
        List<Job> jobs = loadJobs();
        jobs.removeIf(j -> j.getName().equals(job.getName()));
        jobs.add(job);
        save(jobs);
    }

    /**
     * Replaces the job with the given name (adding it when there is none).
     */
    public void editJob(String name, Job job) throws IOException {
        validate(job);
        List<Job> jobs = loadJobs();
        int index = -1;
        for (int i = 0; i < jobs.size(); i++) {
            if (jobs.get(i).getName().equals(name)) {
                index = i;
                break;
            }
        }
        if (index >= 0) {
            jobs.set(index, job);
        } else {
            jobs.add(job);
        }
        save(jobs);
    }

    /**
     * Removes the job with the given name; nothing happens when there is none.
     */
    public void removeJob(String name) throws IOException {
        List<Job> jobs = loadJobs();
        if (jobs.removeIf(j -> j.getName().equals(name))) {
            save(jobs);
        }
    }

    private void save(List<Job> jobs) throws IOException {
        if (path.getParent() != null) {
            Files.createDirectories(path.getParent());
        }
        StringBuilder sb = new StringBuilder("jobs:\n");
        for (Job job : jobs) {
            String[] values = { job.getName(), job.getCron(), job.getPayload(), job.getConnection() };
            for (int i = 0; i < KEYS.length; i++) {
                if (values[i] == null) {
                    continue;
                }
                sb.append(i == 0 ? "  - " : "    ").append(KEYS[i]).append(": ").append(JSON.writeValueAsString(values[i])).append('\n');
            }
        }
        Files.writeString(path, sb.toString());
    }

    private static void validate(Job job) {
        if (job == null || job.getName() == null || job.getName().isBlank()) {
            throw new InvalidJobException("A job needs a name");
        }
        if (job.getPayload() == null || job.getPayload().isBlank()) {
            throw new InvalidJobException("Job " + job.getName() + " has no payload");
        }
        String cron = job.getCron();
        int fields = cron == null ? 0 : cron.trim().split("\\s+").length;
        if (fields < 6 || fields > 7) {
            throw new InvalidJobException("Job " + job.getName() + " has an invalid cron expression: " + cron);
        }
    }

    private String unquote(String value, int lineNo) {
        if (value.startsWith("\"")) {
            try {
                return JSON.readValue(value, String.class);
            } catch (JsonProcessingException e) {
                throw new InvalidJobException(path + " line " + lineNo + ": bad string " + value);
            }
        }
        if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
            return value.substring(1, value.length() - 1).replace("''", "'");
        }
        return value.isEmpty() || value.equals("~") || value.equals("null") ? null : value;
    }
}
