package oracle.dbtools.rag.ingest;

import dev.langchain4j.data.document.Document;
import dev.langchain4j.data.document.DocumentParser;
import dev.langchain4j.data.document.DocumentSplitter;
import dev.langchain4j.data.document.loader.FileSystemDocumentLoader;
import dev.langchain4j.data.document.parser.TextDocumentParser;
import dev.langchain4j.data.document.parser.apache.pdfbox.ApachePdfBoxDocumentParser;
import dev.langchain4j.data.document.parser.apache.poi.ApachePoiDocumentParser;
import dev.langchain4j.data.document.splitter.DocumentSplitters;
import dev.langchain4j.data.embedding.Embedding;
import dev.langchain4j.data.segment.TextSegment;
import dev.langchain4j.model.embedding.EmbeddingModel;
import dev.langchain4j.store.embedding.EmbeddingStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;

/// <p> Document ingestor
///
/// Reads one document (PDF, Office formats, or plain text and Markdown), splits it into
/// overlapping segments (the ```recursive-800-120``` strategy the vector tables are annotated
/// with), embeds the segments and adds them to the store, each carrying the metadata given.
public class DocumentIngestor {
    /// Maximum segment size in characters.
    public static final int SEGMENT_SIZE = 800;
    /// Characters shared by neighbouring segments.
    public static final int SEGMENT_OVERLAP = 120;
    /// Segments embedded per call of the model, so that progress can be reported as it goes.
    private static final int EMBEDDING_BATCH = 96;

    private final EmbeddingModel embeddingModel;
    private final EmbeddingStore<TextSegment> embeddingStore;
    /**
     * One splitter, reused for every document: up to 800 characters per segment, with 120 shared
     * between neighbours.
     */
    private final DocumentSplitter splitter = DocumentSplitters.recursive(SEGMENT_SIZE, SEGMENT_OVERLAP);

    public DocumentIngestor(EmbeddingModel embeddingModel, EmbeddingStore<TextSegment> embeddingStore) {
        this.embeddingModel = embeddingModel;
        this.embeddingStore = embeddingStore;
    }

    /// Ingests the file; returns the number of segments stored.
    public int embedDocument(Path file, Map<String, Object> metadata) {
        return embedDocument(file, metadata, null);
    }

    /// Ingests the file, reporting (segments embedded, segments in all) after each batch when a
    /// progress consumer is given; returns the number of segments stored.
    public int embedDocument(Path file, Map<String, Object> metadata, BiConsumer<Integer, Integer> progress) {
        // The parser is chosen from the file name's extension alone.
        Document document = FileSystemDocumentLoader.loadDocument(file, parserFor(file));
        if (metadata != null) {
            // The metadata goes on the document before splitting, so every segment carries it.
            metadata.forEach((key, value) -> putMetadata(document, key, value));
        }
        List<TextSegment> segments = new ArrayList<>();
        for (TextSegment segment : splitter.split(document)) {
            // Blank segments are neither embedded nor counted in the total.
            if (segment.text() != null && !segment.text().isBlank()) {
                segments.add(segment);
            }
        }
        int total = segments.size();
        if (progress != null) {
            // Lets a caller show the total before the first batch. For a document with no
            // segments, this is the only report.
            progress.accept(0, total);
        }
        // For example, 200 segments embed as batches of 96, 96 and 8, reporting 96, 192 and 200.
        for (int from = 0; from < total; from += EMBEDDING_BATCH) {
            List<TextSegment> batch = segments.subList(from, Math.min(total, from + EMBEDDING_BATCH));
            // Embeddings are paired with segments by position, so the model must return them in
            // batch order.
            List<Embedding> embeddings = embeddingModel.embedAll(batch).content();
            embeddingStore.addAll(embeddings, batch);
            if (progress != null) {
                progress.accept(from + batch.size(), total);
            }
        }
        return total;
    }

    private static void putMetadata(Document document, String key, Object value) {
        if (value == null) {
            return;
        }
        // Only Integer, Long and Double keep their type. Anything else is stored as its text, so a
        // Float 1.5f becomes "1.5" and true becomes "true". Null values are skipped.
        if (value instanceof Integer i) {
            document.metadata().put(key, i);
        } else if (value instanceof Long l) {
            document.metadata().put(key, l);
        } else if (value instanceof Double d) {
            document.metadata().put(key, d);
        } else {
            document.metadata().put(key, value.toString());
        }
    }

    /// The parser for the file's extension: PDFBox for PDF, POI for Office formats, plain text
    /// for everything else.
    public static DocumentParser parserFor(Path file) {
        // Lower-cased so that .PDF and .Docx match too.
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        if (name.endsWith(".pdf")) {
            return new ApachePdfBoxDocumentParser();
        }
        // Legacy and OOXML Office extensions. Anything else, such as .md or .csv, is read as plain
        // text.
        if (name.matches(".*\\.(doc|docx|xls|xlsx|ppt|pptx)$")) {
            return new ApachePoiDocumentParser();
        }
        return new TextDocumentParser();
    }
}
