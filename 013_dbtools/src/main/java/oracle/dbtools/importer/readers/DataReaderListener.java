package oracle.dbtools.importer.readers;

/**
 * Receives the events a data reader fires.
 */
public interface DataReaderListener {
    void raiseEvent(DataReaderEvent event);
}
