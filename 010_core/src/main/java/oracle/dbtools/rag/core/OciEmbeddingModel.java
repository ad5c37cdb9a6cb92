package oracle.dbtools.rag.core;

import com.oracle.bmc.auth.BasicAuthenticationDetailsProvider;
import com.oracle.bmc.generativeaiinference.GenerativeAiInferenceClient;
import com.oracle.bmc.generativeaiinference.model.DedicatedServingMode;
import com.oracle.bmc.generativeaiinference.model.EmbedTextDetails;
import com.oracle.bmc.generativeaiinference.model.OnDemandServingMode;
import com.oracle.bmc.generativeaiinference.model.ServingMode;
import com.oracle.bmc.generativeaiinference.requests.EmbedTextRequest;
import com.oracle.bmc.generativeaiinference.responses.EmbedTextResponse;
import com.oracle.bmc.model.BmcException;

import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.model.output.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import oracle.dbtools.rag.exceptions.OciCompartmentAccessException;
import oracle.dbtools.rag.exceptions.OciEmbeddingException;
import oracle.dbtools.rag.utils.OciAuthUtils;
import oracle.dbtools.rag.utils.UtilMessages;

/**
 * OCI Generative AI embedding model integration for LangChain4j. This
 * implementation provides an EmbeddingModel interface using OCI's embedding
 * models.
 *
 * This version includes batching support, splitting the input into requests of
 * at most batchSize texts.
 */
public class OciEmbeddingModel implements EmbeddingModel {

    private static final Consumer<String> NOOP_LOGGER = message -> {
    };
    private static final long MAX_RETRY_DELAY_MS = 30_000L;

    private final GenerativeAiInferenceClient client;
    private final String compartmentId;
    private final String modelId;
    private final BasicAuthenticationDetailsProvider authProvider;
    private final String servingType;
    private final Consumer<String> verboseConsumer;
    private final Consumer<String> errorConsumer;
    private final Consumer<String> debugConsumer;
    private final int batchSize; // Maximum number of texts per request
    private final int maxRetries; // Maximum number of retry attempts per batch
    private final long retryDelayMs; // Base delay between retries (exponential backoff)
    private volatile Integer cachedDimension;

    private OciEmbeddingModel(Builder builder) {
        this.authProvider = builder.authProvider;
        this.compartmentId = builder.compartmentId;
        this.servingType = builder.servingType;
        this.modelId = builder.modelId;
        // The builder setters accept null, so the fallback here ensures every consumer can be
        // called without a null check.
        this.verboseConsumer = (builder.verboseConsumer != null) ? builder.verboseConsumer : NOOP_LOGGER;
        this.errorConsumer = (builder.errorConsumer != null) ? builder.errorConsumer : NOOP_LOGGER;
        this.debugConsumer = (builder.debugConsumer != null) ? builder.debugConsumer : NOOP_LOGGER;
        this.batchSize = builder.batchSize;
        this.maxRetries = builder.maxRetries;
        this.retryDelayMs = builder.retryDelayMs;

        // The client is built during construction, so build() throws OciEmbeddingException if the
        // client cannot be created.
        this.client = createClient();
    }

    public static Builder builder() {
        return new Builder();
    }

    private GenerativeAiInferenceClient createClient() {
        try {
            return GenerativeAiInferenceClient.builder().build(authProvider);
        } catch (Exception e) {
            // The error consumer receives the underlying detail, while the thrown exception
            // carries only the fixed message and keeps the original as its cause.
            errorConsumer.accept(UtilMessages.format("OCI_EMBED_CLIENT_CREATE_FAILED", safeMessage(e)));
            throw new OciEmbeddingException(
                    UtilMessages.get("OCI_EMBED_CLIENT_CREATE_FAILED"), e);
        }
    }

    /**
     * Any servingType other than "dedicated", ignoring case, falls back to on-demand, including
     * null and unknown values.
     */
    private ServingMode createServingMode() {
        // If serving type is not specified or is "on-demand", use OnDemandServingMode
        if (servingType == null || servingType.equalsIgnoreCase("on-demand")) {
            // A new serving mode is built for every request from the stored fields.
            return OnDemandServingMode.builder().modelId(modelId).build();
        } else if (servingType.equalsIgnoreCase("dedicated")) {
            // For dedicated serving, modelId is actually the dedicated AI cluster/endpoint
            // id
            return DedicatedServingMode.builder().endpointId(modelId).build();
        } else {
            // Default to on-demand if unrecognized
            return OnDemandServingMode.builder().modelId(modelId).build();
        }
    }

    /**
     * Synchronized so that concurrent first calls send only one probe request. The volatile field
     * makes the cached value visible to later readers.
     */
    @Override
    public synchronized int dimension() {
        if (cachedDimension == null) {
            verboseConsumer.accept(UtilMessages.get("OCI_EMBED_DIMENSION_PROBE"));
            // A single throwaway text is embedded to learn the vector length. The probe goes
            // through the normal retry path, reported as batch 1 of 1.
            List<Embedding> probe = processBatchWithRetry(List.of("test"), UtilMessages.get("OCI_EMBED_PROBE_LABEL"),
                    1, 1);
            // The size is cached only after a successful probe. A failed probe throws and leaves
            // the value null, so a later call probes again.
            cachedDimension = probe.get(0).dimension();
        }
        return cachedDimension;
    }

    /**
     * A short, human-readable label for a group of segments being embedded
     * together. Used in log/progress messages so the operator can identify
     * which document is being embedded rather than seeing only generic
     * batch indices.
     * <p>
     * Prefers the {@code file_name} metadata key when it is present and
     * identical for every segment; otherwise falls back to a generic label rather
     * than misattributing a single segment's name to a mixed batch.
     */
    private static String label(List<TextSegment> segments) {
        if (!segments.isEmpty()) {
            String name = segments.get(0).metadata().getString("file_name");
            // A name is used only when every segment carries the same file_name. A segment with no
            // name, or a different one, falls back to the generic label.
            if (name != null && segments.stream()
                    .allMatch(s -> name.equals(s.metadata().getString("file_name")))) {
                // Strip control characters so a real file name can't inject newlines into the
                // status log (log forging / spoofed status lines).
                return name.replaceAll("[\\p{Cntrl}]", " ");
            }
        }
        return UtilMessages.get("OCI_EMBED_REQUEST_LABEL");
    }

    @Override
    public Response<List<Embedding>> embedAll(List<TextSegment> textSegments) {
        return embedAll(textSegments, null);
    }

    /**
     * Embeds all text segments with optional progress reporting.
     * 
     * @param textSegments     The text segments to embed
     * @param progressConsumer Optional callback for progress (segments processed,
     *                         total segments)
     * @return Response containing list of embeddings
     */
    public Response<List<Embedding>> embedAll(List<TextSegment> textSegments, BiConsumer<Integer, Integer> progressConsumer) {
        List<String> texts = textSegments.stream()
                .map(TextSegment::text)
                .toList();

        return embedTextsWithBatching(texts, label(textSegments), progressConsumer);
    }

    public Response<Embedding> embed(TextSegment textSegment) {
        Response<List<Embedding>> response = embedTextsWithBatching(List.of(textSegment.text()),
                label(List.of(textSegment)));
        // A single input gives a single batch, so the first element is the only embedding.
        return Response.from(response.content().get(0));
    }

    public Response<Embedding> embed(String text) {
        Response<List<Embedding>> response = embedTextsWithBatching(List.of(text),
                UtilMessages.get("OCI_EMBED_REQUEST_LABEL"));
        return Response.from(response.content().get(0));
    }

    /**
     * Converts raw embedding data to LangChain4j Embedding objects.
     */
    private List<Embedding> convertToEmbeddings(List<List<Float>> embeddingsData) {
        List<Embedding> embeddings = new ArrayList<>();
        for (List<Float> embeddingData : embeddingsData) {
            float[] embeddingArray = new float[embeddingData.size()];
            for (int i = 0; i < embeddingData.size(); i++) {
                embeddingArray[i] = embeddingData.get(i);
            }
            embeddings.add(new Embedding(embeddingArray));
        }
        return embeddings;
    }

    /**
     * Closes the OCI client and releases resources.
     */
    public void close() {
        // Closing releases the client, and no further embedding requests can be made through this
        // instance.
        if (client != null) {
            client.close();
        }
    }

    /**
     * Helper method to embed texts with automatic batching.
     */
    private Response<List<Embedding>> embedTextsWithBatching(List<String> texts, String label) {
        return embedTextsWithBatching(texts, label, null);
    }

    /**
     * Helper method to embed texts with automatic batching and progress
     * reporting.
     * 
     * @param texts            The texts to embed
     * @param label            Label used in log messages
     * @param progressConsumer Optional callback for progress (segments processed,
     *                         total segments)
     * @return Response containing list of embeddings
     */
    private Response<List<Embedding>> embedTextsWithBatching(List<String> texts, String label,
            BiConsumer<Integer, Integer> progressConsumer) {
        // With empty input the method returns at once, with no request sent and no progress
        // callback made.
        if (texts.isEmpty()) {
            return Response.from(List.of());
        }

        // Report initial progress
        if (progressConsumer != null) {
            progressConsumer.accept(0, texts.size());
        }

        verboseConsumer.accept(UtilMessages.format("OCI_EMBED_SEGMENTS", label, texts.size()));

        List<Embedding> allEmbeddings = new ArrayList<>();
        // Ceiling division: 200 texts with a batch size of 96 give (199 / 96) + 1 = 3 batches, of
        // sizes 96, 96 and 8. The empty-input return above keeps texts.size() - 1 from going
        // negative.
        int totalBatches = (texts.size() - 1) / batchSize + 1;
        int processedSegments = 0;

        // Process texts in batches of batchSize (default 96).
        for (int i = 0; i < texts.size(); i += batchSize) {
            int endIndex = Math.min(i + batchSize, texts.size());
            int batchNum = (i / batchSize) + 1;
            // This is a view of texts, not a copy, so texts must not change while the loop runs.
            List<String> batch = texts.subList(i, endIndex);

            verboseConsumer.accept(UtilMessages.format(
                    "OCI_EMBED_BATCH_START_LABELLED", label, batchNum, totalBatches, batch.size()));

            long batchStartTime = System.nanoTime();
            List<Embedding> batchEmbeddings = processBatchWithRetry(batch, label, batchNum, totalBatches);
            // Batches run in order and their results are appended in that order. The output list
            // therefore lines up index-for-index with the input texts.
            allEmbeddings.addAll(batchEmbeddings);
            // Progress is reported as the count of segments finished, not of batches. A caller
            // receives 0 first and then the total.
            processedSegments = endIndex;

            // Report progress after each batch
            if (progressConsumer != null) {
                progressConsumer.accept(processedSegments, texts.size());
            }

            long batchEndTime = System.nanoTime();
            long batchTimeMs = (batchEndTime - batchStartTime) / 1_000_000;
            verboseConsumer.accept(UtilMessages.format(
                    "OCI_EMBED_BATCH_DONE_LABELLED", label, batchNum,
                    totalBatches, batchTimeMs));

            // Small delay between batches
            if (endIndex < texts.size()) {
                pause(100);
            }
        }

        return Response.from(allEmbeddings);
    }

    /**
     * Processes a single batch with retry logic to handle transient failures.
     */
    private List<Embedding> processBatchWithRetry(List<String> batch, String label,
            int batchNum, int totalBatches) {
        Exception lastException = null;

        // maxRetries counts total attempts, not extra retries. The default of 3 makes one call
        // plus up to two retries. Each attempt sends the whole batch again.
        for (int attempt = 1; attempt <= maxRetries; attempt++) {
            try {
                return embedBatch(batch, label);
            } catch (Exception e) {
                lastException = e;
                String retryReason = UtilMessages.get("OCI_EMBED_REQUEST_FAILED");
                // Service errors go through OciAuthUtils so that compartment access problems get a
                // clearer message. Any other exception, including an empty response from
                // embedBatch, is retried with the generic reason.
                if (e instanceof BmcException bmcException) {
                    // Check for compartment access issues
                    OciCompartmentAccessException mapped = OciAuthUtils.mapBmcException(
                            bmcException, compartmentId, "generating embeddings");
                    lastException = mapped;
                    debugConsumer.accept(UtilMessages.format(
                            "OCI_EMBED_ERROR_DIAGNOSTIC", label,
                            bmcException.getStatusCode(), bmcException.getOpcRequestId()));

                    // Errors that are not retryable stop the loop at once with the mapped message,
                    // so that a permissions failure does not waste the backoff time.
                    if (!OciAuthUtils.isRetryable(bmcException)) {
                        throw new OciEmbeddingException(mapped.getMessage(), mapped);
                    }
                    retryReason = UtilMessages.format(
                            "OCI_EMBED_RETRY_STATUS", bmcException.getStatusCode());
                }

                // Do not spend the backoff sleep if the caller has already interrupted us.
                if (Thread.currentThread().isInterrupted()) {
                    throw new OciEmbeddingException(
                            UtilMessages.get("OCI_EMBED_INTERRUPTED_RETRY"), e);
                }

                // The last failed attempt does not sleep and goes straight to the final exception
                // below.
                if (attempt < maxRetries) {
                    // Exponential backoff with jitter before the next request.
                    long sleepMs = retryDelayWithJitter(attempt);
                    verboseConsumer.accept(UtilMessages.format(
                            "OCI_EMBED_RETRY_LABELLED", label, retryReason, batchNum,
                            totalBatches, sleepMs, attempt, maxRetries - 1));
                    pause(sleepMs);
                }
            }
        }

        // Only reached when every attempt failed with a retryable error. The cause is the last
        // failure seen, in its mapped form when it was a service error.
        throw new OciEmbeddingException(
                UtilMessages.format("OCI_EMBED_FAILED_AFTER_RETRIES", maxRetries), lastException);
    }

    /**
     * Calculates the next retry delay: a random value between half and the full
     * exponential base, capped at MAX_RETRY_DELAY_MS.
     */
    private long retryDelayWithJitter(int retryNumber) {
        // Negative bases clamp to zero, which turns off waiting, and bases above
        // MAX_RETRY_DELAY_MS clamp to the cap. This keeps the doubling below from overflowing.
        long delayMs = Math.min(MAX_RETRY_DELAY_MS, Math.max(0, retryDelayMs));
        if (delayMs == 0) {
            return 0;
        }

        // Doubles once per earlier retry and stops early at the cap. With a base of 1000 ms, retry
        // 1 stays at 1000, retry 2 gives 2000 and retry 3 gives 4000. A 20000 ms base reaches
        // 30000 at retry 2 and stays there.
        for (int i = 1; i < retryNumber && delayMs < MAX_RETRY_DELAY_MS; i++) {
            delayMs = Math.min(MAX_RETRY_DELAY_MS, delayMs * 2);
        }

        // The jitter keeps the upper half of the interval. A 4000 ms delay gives a random value
        // from 2000 to 4000 inclusive. The +1 is needed because the upper bound of nextLong is
        // exclusive.
        long minDelayMs = delayMs / 2;
        return ThreadLocalRandom.current().nextLong(minDelayMs, delayMs + 1);
    }

    /**
     * Pauses this thread for the requested interval and preserves interruption
     * semantics for the caller instead of continuing through a failed retry wait
     * with the interrupt flag consumed.
     */
    private static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before throwing so that callers further up can still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();
            throw new OciEmbeddingException(
                    UtilMessages.get("OCI_EMBED_INTERRUPTED_RETRY"), e);
        }
    }

    /**
     * Embed a single batch of texts.
     */
    private List<Embedding> embedBatch(List<String> texts, String label) {
        // Create serving mode based on serving type
        ServingMode servingMode = createServingMode();

        // Build the embed text request
        EmbedTextDetails embedDetails = EmbedTextDetails.builder()
                .servingMode(servingMode)
                .compartmentId(compartmentId)
                .inputs(texts)
                .truncate(EmbedTextDetails.Truncate.End)
                .build();

        EmbedTextRequest request = EmbedTextRequest.builder()
                .embedTextDetails(embedDetails)
                .build();

        // Execute request
        EmbedTextResponse response = client.embedText(request);
        List<List<Float>> raw = response.getEmbedTextResult().getEmbeddings();
        // A null or empty embeddings list counts as a failed attempt. Because it is not a service
        // error, processBatchWithRetry retries it.
        if (raw == null || raw.isEmpty()) {
            throw new OciEmbeddingException(UtilMessages.get("OCI_EMBED_EMPTY_RESPONSE"));
        }
        List<Embedding> result = convertToEmbeddings(raw);
        debugConsumer.accept(UtilMessages.format("OCI_EMBED_REQUEST_DIAGNOSTIC", label, response.getOpcRequestId()));
        return result;
    }

    /** Safe, non-null description of a throwable (some have a null message). */
    private static String safeMessage(Throwable t) {
        String m = t.getMessage();
        // A blank message falls back to the class name as well as a null message, so the log never
        // shows an empty reason.
        return (m == null || m.isBlank()) ? t.getClass().getSimpleName() : m;
    }

    public static class Builder {
        private BasicAuthenticationDetailsProvider authProvider;
        private String servingType;
        private String compartmentId;
        private String modelId;
        private Consumer<String> verboseConsumer = NOOP_LOGGER;
        private Consumer<String> errorConsumer = NOOP_LOGGER;
        private Consumer<String> debugConsumer = NOOP_LOGGER;
        /**
         * The batch size must be positive, because the batching loop divides by it and steps
         * through the input by it.
         */
        private int batchSize = 96; // Default batch size
        private int maxRetries = 3; // Default retry count
        /**
         * This is the base delay before the first retry. Later retries double it, up to
         * MAX_RETRY_DELAY_MS, and then apply jitter.
         */
        private long retryDelayMs = 1000; // Default 1 second base delay

        public Builder authProvider(BasicAuthenticationDetailsProvider authProvider) {
            this.authProvider = authProvider;
            return this;
        }

        public Builder servingType(String servingType) {
            this.servingType = servingType;
            return this;
        }

        public Builder compartmentId(String compartmentId) {
            this.compartmentId = compartmentId;
            return this;
        }

        public Builder modelId(String modelId) {
            this.modelId = modelId;
            return this;
        }

        public Builder verboseConsumer(Consumer<String> verboseConsumer) {
            this.verboseConsumer = verboseConsumer;
            return this;
        }

        public Builder errorConsumer(Consumer<String> errorConsumer) {
            this.errorConsumer = errorConsumer;
            return this;
        }

        public Builder debugConsumer(Consumer<String> debugConsumer) {
            this.debugConsumer = debugConsumer;
            return this;
        }

        public Builder batchSize(int batchSize) {
            this.batchSize = batchSize;
            return this;
        }

        public Builder maxRetries(int maxRetries) {
            this.maxRetries = maxRetries;
            return this;
        }

        public Builder retryDelayMs(long retryDelayMs) {
            this.retryDelayMs = retryDelayMs;
            return this;
        }

        public OciEmbeddingModel build() {
            return new OciEmbeddingModel(this);
        }
    }
}
