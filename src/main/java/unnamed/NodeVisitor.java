/*
 * Receives nodes by kind; text nodes arrive at visitText.
 */
package unnamed;

/** Handles each kind of Node. */
public interface NodeVisitor {
    void visitText(TextNode node);
}
