/*
 * Keeps an in-memory registry of import jobs and the time of the last ANAF query, shared by all
 * callers through one container-managed singleton whose read methods take shared locks and whose
 * write methods take exclusive locks. An import job is an immutable ImportJob keyed by its JobId.
 * To change a job's status or text, a caller builds a new instance with withDescription or
 * asFinished and passes it back to updateJob, which replaces the entry stored under the same id.
 * canQueryAnaf and anafQueried share lastAnafQuery_ms: a caller checks the first before querying
 * and calls the second afterwards.
 */
package ro.selretra.beans;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import jakarta.annotation.PostConstruct;
import jakarta.ejb.ConcurrencyManagement;
import jakarta.ejb.ConcurrencyManagementType;
import jakarta.ejb.Lock;
import jakarta.ejb.LockType;
import jakarta.ejb.Singleton;

import ro.selretra.base.IPresentable;
import ro.selretra.util.ListUtils;
import ro.selretra.util.LocalDateUtils;

@Singleton
@ConcurrencyManagement(ConcurrencyManagementType.CONTAINER)
public class SessionBean {

    /**
     * Keyed by JobId, so passing a new snapshot of an existing job to updateJob overwrites the
     * entry rather than adding one.
     */
    private ConcurrentHashMap<JobId, ImportJob> importJobs;
    /**
     * Epoch milliseconds of the last recorded ANAF query, read by canQueryAnaf and written by
     * anafQueried and init.
     */
    private long lastAnafQuery_ms;

    @PostConstruct
    void init() {
        importJobs = new ConcurrentHashMap<>();
        // Starting from the current time means canQueryAnaf returns false for the first second
        // after startup.
        lastAnafQuery_ms = System.currentTimeMillis();
    }

    @Lock(LockType.READ)
    public ImmutableSet<ImportJob> jobs(JobLocation jobLocation) {
        // Builds a new immutable snapshot on each call; an empty set is returned when no job has
        // the given location.
        return importJobs.values().stream()
                .filter(job -> job.getId().getJobLocation().equals(jobLocation))
                .collect(ListUtils.toImmutableSet());
    }

    @Lock(LockType.READ)
    public ImmutableSet<ImportJob> jobs() {
        return importJobs.values().stream()
                .collect(ListUtils.toImmutableSet());
    }

    @Lock(LockType.WRITE)
    public void updateJob(ImportJob job) {
        // The job is stored before pruning, so a job that has just finished is itself counted
        // among the non-running ones.
        importJobs.put(job.getId(), job);

        // once more than 4 jobs are no longer running, drop the oldest of them
        ImmutableList<JobId> jobIds = importJobs.entrySet().stream()
                .filter(entry -> !entry.getValue().getStatus().equals(JobStatus.RUNNING))
                .map(Map.Entry::getKey)
                .sorted()
                .collect(ListUtils.toImmutableList());
        // Running jobs are never counted or removed, and at most one entry is dropped per call.
        // Example: with five finished or failed jobs started at 100, 200, 300, 400 and 500 ms, the
        // sort by start time puts 100 first and only that job is removed, leaving four.
        if(jobIds.size() > 4) {
            importJobs.remove(jobIds.get(0));
        }
    }

    @Lock(LockType.READ)
    public boolean canQueryAnaf() {
        // The comparison is strict. Example: with the last query at 10000 and the clock at 11000
        // the result is false, and at 11001 it is true.
        return System.currentTimeMillis() - lastAnafQuery_ms > 1000L;
            // Check last anaf query is older than 1 sec
    }

    @Lock(LockType.WRITE)
    public void anafQueried() {
        lastAnafQuery_ms = System.currentTimeMillis();
    }

    /**
     * The nicename is the label that ImportJob.displayName shows for the status.
     */
    public enum JobStatus {
        RUNNING("In lucru"),
        FINISHED("Succes"),
        EXCEPTION("Eroare");

        private String nicename;

        private JobStatus(String nicename) {
            this.nicename = nicename;
        }

        public String getNicename() {
            return nicename;
        }
    }

    public enum JobLocation {
        IMPORT_STOC("Import stoc produse"),
        IMPORT_OPERATIUNI("Import operatiuni Intrare/Iesire"),
        IMPORT_URMARIRE_PARTENERI("Import urmarire parteneri"),
        IMPORT_PARTNERS("Import Parteneri"),
        IMPORT_MESTERI("Import Mesteri"),
        IMPORT_DISC_DOCS("Import Discount Docs"),
        ;

        private String nicename;

        private JobLocation(String nicename) {
            this.nicename = nicename;
        }

        public String getNicename() {
            return nicename;
        }
    }

    /**
     * Identifies a job by its location plus the millisecond it was constructed. equals and
     * hashCode use both fields, while compareTo orders by start time alone, which is what
     * updateJob sorts on.
     */
    public static final class JobId implements Comparable<JobId> {

        private final JobLocation jobLocation;
        private final long startTime;

        public JobId(JobLocation jobLocation) {
            this.jobLocation = jobLocation;
            // The start time is taken at construction, so a JobId should be created when the job
            // starts; elapsedTime and displayName measure from it.
            this.startTime = System.currentTimeMillis();
        }

        public JobLocation getJobLocation() {
            return jobLocation;
        }

        public long getStartTime() {
            return startTime;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((jobLocation == null) ? 0 : jobLocation.hashCode());
            // Folds the 64-bit time into an int by XOR-ing its high and low halves.
            result = prime * result + (int) (startTime ^ (startTime >>> 32));
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            JobId other = (JobId) obj;
            if (jobLocation != other.jobLocation)
                return false;
            if (startTime != other.startTime)
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "JobId [jobLocation=" + jobLocation + ", startTime=" + startTime + "]";
        }

        @Override
        public int compareTo(JobId o) {
            int result = ListUtils.compareNulls(this, o);
            // 10 means neither side is null
            if (result != 10)
                return result;

            return Long.compare(startTime, o.getStartTime());
        }
    }

    /**
     * An immutable snapshot of a job. equals and hashCode use only the id, so two snapshots of the
     * same job are equal whatever their status.
     */
    public static final class ImportJob implements IPresentable {

        private final JobId id;
        private final JobStatus status;
        private final String description;
        private final Long endTime;

        public ImportJob(JobId id, JobStatus status,
                String description, Long endTime) {
            this.id = id;
            this.status = status;
            this.description = description;
            this.endTime = endTime;
        }

        public JobId getId() {
            return id;
        }

        public JobStatus getStatus() {
            return status;
        }

        public String getDescription() {
            return description;
        }

        /**
         * Empty while the job has no end time, as for a job built without one and not yet passed
         * through asFinished.
         */
        public Optional<Long> getEndTime() {
            return Optional.ofNullable(endTime);
        }

        public String elapsedTime() {
            // While endTime is empty the current time is used, so the value keeps growing. Integer
            // division truncates. Example: a start of 1000 and an end of 62500 give 61500 / 1000 =
            // 61, shown as "61s".
            return MessageFormat.format("{0}s",
                    ((getEndTime().orElse(System.currentTimeMillis())) - id.startTime) / 1000);
        }

        public ImportJob withDescription(String description) {
            return new ImportJob(getId(), getStatus(), description, endTime);
        }

        public ImportJob asFinished(JobStatus status, String description) {
            // Stamps the end time now, which freezes the value that elapsedTime reports from then
            // on.
            return new ImportJob(getId(), status,description, System.currentTimeMillis());
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((id == null) ? 0 : id.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            ImportJob other = (ImportJob) obj;
            if (id == null) {
                if (other.id != null)
                    return false;
            } else if (!id.equals(other.id))
                return false;
            return true;
        }

        @Override
        public String toString() {
            return "ImportJob [id=" + id + ", status=" + status
                    + ", description=" + description + "]";
        }

        @Override
        public String namestamp() {
            return toString();
        }

        @Override
        public String displayName() {
            // The start instant is shown at a fixed offset of UTC+3. The division by 1000 drops
            // the milliseconds before conversion.
            return MessageFormat.format("{0} - {1} - {2} - ({3} D {4})",
                    getStatus().getNicename(),
                    getId().getJobLocation().getNicename(),
                    getDescription(),
                    LocalDateUtils.displayLocalDateTime(LocalDateTime.ofEpochSecond(
                            getId().getStartTime() / 1000, 0, ZoneOffset.ofHours(3))),
                    elapsedTime());
        }
    }
}
