/*
 * Single shared text-node instance: it sends visitors to visitText, reports itself as text and
 * prints as text().
 */
package unnamed;

public class TextNode extends Node {
    public static final TextNode INSTANCE = new TextNode();

    @Override
    public void accept(NodeVisitor visitor) {
        visitor.visitText(this);
    }

    @Override
    public String toString() {
        return "text()";
    }

    @Override
    public boolean isText() {
        return true;
    }
}
