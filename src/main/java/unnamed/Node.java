/*
 * Visitor base: each node kind routes itself to a NodeVisitor method and reports whether it is
 * text.
 */
package unnamed;

/** A kind of XML node that a path step selects, such as text(). */
public abstract class Node {
    public abstract void accept(NodeVisitor visitor);

    public abstract boolean isText();
}
