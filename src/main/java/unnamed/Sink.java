package unnamed;

/** What a Visitor is given to work on. */
public interface Sink {
}
