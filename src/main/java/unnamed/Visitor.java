/*
 * Base for objects that deliver their content to a Sink through accept.
 */
package unnamed;

public abstract class Visitor {
    public abstract void accept(Sink sink)
            throws ReaderError;
}
