import java.util.Vector;

/**
 * A sorted vector adds functionality to the standard vector class to keep
 * elements in the list in sorted order. Only Scorer elements are accepted.
 */
public class ScoredVector extends Vector {

    /**
     * Sorts this vector in ascending order using a selection sort.
     * The order used is the score method which must be implemented
     * by the elements.
     */
    public synchronized void sort() {
        // Copying into a Scorer[] throws ArrayStoreException if any element is not a Scorer.
        Scorer[] helper = new Scorer[this.elementCount];
        System.arraycopy(this.elementData, 0, helper, 0, this.elementCount);

        // sort into helper array
        for (int i = 0; i < this.elementCount - 1; i++) {
            int min = i;
            for (int j = i + 1; j < this.elementCount; j++) {
                // A negative score puts helper[j] before the current minimum. Swaps can still
                // reorder elements of equal score.
                if (helper[j].score(helper[min]) < 0) {
                    min = j;
                }
            }

            if (min != i) {
                Scorer swap = helper[i];
                helper[i] = helper[min];
                helper[min] = swap;
            }
        }
        // copy back
        System.arraycopy(helper, 0, this.elementData, 0, this.elementCount);

    }

    public void addElement(Object obj) {
        // This also rejects null, because instanceof is false for null.
        if (!(obj instanceof Scorer)) {
            throw new IllegalArgumentException("parameter must be a Comparable");
        }
        super.addElement(obj);
    }

}
