package unnamed;

/** Handles each kind of Node. */
public interface Visitor2 {
    void visitText(TextNode node);
}
