/* Stand-in for Play Billing (not served), under the names the app calls; it answers unpaid. See README. */
package a3;

import java.util.AbstractList;
import java.util.Collections;
import java.util.List;

/** An immutable list; l(element) makes one of a single element. */
public class c_2<E> extends AbstractList<E> {
    private final List<E> elements;

    private c_2(List<E> elements) {
        this.elements = elements;
    }

    public static <E> c_2<E> l(E element) {
        return new c_2<>(Collections.singletonList(element));
    }

    @Override
    public E get(int index) {
        return elements.get(index);
    }

    @Override
    public int size() {
        return elements.size();
    }
}
