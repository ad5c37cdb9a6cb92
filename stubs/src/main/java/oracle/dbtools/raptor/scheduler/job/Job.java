// Stand-in for the shell scheduler's job: a name, a Quartz cron expression, the command line to run
// and optionally the named connection to run it on.
package oracle.dbtools.raptor.scheduler.job;

import java.util.Objects;

public class Job {
    private final String name;
    private final String cron;
    private final String payload;
    private final String connection;

    public Job(String name, String cron, String payload) {
        this(name, cron, payload, null);
    }

    public Job(String name, String cron, String payload, String connection) {
        this.name = name;
        this.cron = cron;
        this.payload = payload;
        this.connection = connection;
    }

    public String getName() {
        return name;
    }

    public String getCron() {
        return cron;
    }

    public String getPayload() {
        return payload;
    }

    public String getConnection() {
        return connection;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Job)) {
            return false;
        }
        Job other = (Job) o;
        return Objects.equals(name, other.name) && Objects.equals(cron, other.cron)
                && Objects.equals(payload, other.payload) && Objects.equals(connection, other.connection);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, cron, payload, connection);
    }

    @Override
    public String toString() {
        return name + " [" + cron + "] " + payload + (connection != null ? " (" + connection + ")" : "");
    }
}
