package unnamed;

import java.util.concurrent.CopyOnWriteArrayList;

/** A list that several threads may read and change at once. */
public class SafeList<E> extends CopyOnWriteArrayList<E> {
}
