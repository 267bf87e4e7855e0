package unnamed;

/** A failure while reading or evaluating an XML document. */
public class ReaderError extends Exception {
}
