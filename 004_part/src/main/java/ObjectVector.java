/*
 * A growable object array that also acts as its own Enumeration. add appends at size and grows the
 * backing array when it is full. Removals set a slot to null and then call compact, which shifts
 * the remaining non-null entries forward. Enumeration uses one cursor that is shared by every
 * caller; rewind resets it to index 0, and hasMoreElements stops at the first null slot.
 */
import java.util.Enumeration;

public final class ObjectVector implements Enumeration {

    public Object[] elements;

    public int size = 0;

    private int cursor = 0;

    public ObjectVector(int initialCapacity) {

        elements = new Object[initialCapacity];

    }

    public ObjectVector() {

        elements = new Object[5];

    }

    public final void add(Object o) {

        if (size >= elements.length) {

            // Capacity doubles when full, so the default 5 slots become 10, then 20; existing
            // entries keep the same indices.
            Object[] grown = new Object[elements.length*2];

            for (int i = 0, length = elements.length; i < length; i++) {

                grown[i] = elements[i];

            }

            elements = grown;

        }

        elements[size] = o;

        size++;

    }

    public final void setElementAt(Object o,int index) {

        elements[index] = o;

    }

    public final Object elementAt(int index) {

        return elements[index];

    }

    public final void removeElement(Object o) {

        for (int i = 0, length = elements.length; i < length; i++) {

            // Only the first stored element that is equal to o is removed, and equals is called on
            // the stored element, not on o.
            if (elements[i] != null && elements[i].equals(o)) {

                elements[i] = null;

                // A match in the final slot leaves nothing behind it to shift.
                if (i != elements.length-1) {

                    this.compact();

                }

                size--;

                return;

            }

        }
        
    }

    // Moves all non-null entries to the front, keeping their order.
    private void compact() {

        Object[] packed = new Object[elements.length];

        int compactIndex = 0;

        for (int index = 0, length = elements.length; index < length; index++) {

            if (elements[index] != null) {

                packed[compactIndex] = elements[index];
                compactIndex++;

            }

        }

        elements = packed;
    }

    public final Object firstElement() {

        return elements[0];

    }

    public final void removeAllElements() {

        for (int i = 0, length = elements.length; i < length; i++) {

            elements[i] = null;

        }

        size = 0;

    }

    public final void removeElementAt(int index) {

        elements[index] = null;

        size--;

        this.compact();
        
    }

    /**
     * Resets the cursor that is shared by every caller, so the same object can be enumerated again
     * from index 0.
     */
    public final Enumeration rewind() {

        cursor = 0;

        return this;

    }

    public final boolean hasMoreElements() {

        // Enumeration ends at the first null slot or at the array end; size is not checked.
        if (cursor < elements.length && elements[cursor] != null)
            return true;
        else
            return false;

    }

    public final Object nextElement() {

        return elements[cursor++];

    }

}
