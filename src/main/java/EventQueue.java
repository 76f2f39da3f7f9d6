/**
 * A thread safe queue Acts as a producer / consumer.
 */
public class EventQueue {

    /**
     * Sentinel node of a circular doubly linked list. head.left is the front that pop and
     * peekFirst read, head.right is the last element, and an empty queue links the sentinel to
     * itself.
     */
    private TreeNode head = new TreeNode(null, null, null);
    /**
     * Element count, kept in step by insertBefore and unlink. The bounds check in nodeAt, isEmpty
     * and the sizing in toArray all depend on it.
     */
    private int size;

    public EventQueue() {
        head.left = head.right = head;
    }

    public synchronized void addLast(Object value) {
        append(value);
        notify();
    }

    public synchronized void addEmpty() {
        append(new EmptyMarker());
        notify();
    }

    /**
     * Callers must already hold this queue's monitor, because notify is called here without
     * synchronizing; the synchronized PersistentEventQueue.addLast does hold it.
     */
    protected void insertSecond(Object value) {
        // With fewer than two items there is no element to anchor on, so the value is inserted
        // exactly as append does.
        if (size < 2) {
            insertBefore(value, head);
        } else {
            insertBefore(value, head.left.left);
        }
        notify();
    }

    protected void append(Object value) {
        insertBefore(value, head);
    }

    public synchronized Object pop() throws Exception {
        Object val = head.left.value;
        // On an empty queue head.left is the sentinel itself, so unlink throws NoSuchElement
        // instead of returning a null value.
        unlink(head.left);
        notify();
        return val;
    }

    public synchronized void removeAt(int index) throws Exception {
        takeAt(index);
        notify();
    }

    protected Object takeAt(int index) throws Exception {
        TreeNode node = nodeAt(index);
        unlink(node);
        return node.value;
    }

    public synchronized void clear() {
        reset();
        notify();
    }

    /**
     * Unlike clear, this does not notify, so a thread blocked in waitOnEmptyQueue keeps waiting
     * until its timeout or another notify.
     */
    public synchronized void reset() {
        head.left = head.right = head;
        size = 0;
    }

    public synchronized void waitOnEmptyQueue(int millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis; // at most millis in all: the taker may have stopped
        // Each wait uses only the time left until end, so spurious or unrelated wakeups do not
        // stretch the total. A millis of zero or less returns at once.
        for (long left = millis; !isEmpty() && left > 0; left = end - System.currentTimeMillis()) {
            wait(left);
        }
    }

    public synchronized void waitWhileEmpty() throws InterruptedException {
        // guard against spurious wakeups
        while (isEmpty()) {
            wait();
        }
    }

    public synchronized Object takeBlocking() throws Exception {
        // circle while empty
        while (isEmpty()) {
            wait();
        }
        // The loop above guarantees an item, so pop cannot reach the sentinel here.
        return pop();
    }

    public synchronized Object peekFirst() throws Exception {
        if (size == 0)
            throw new Exception("NoSuchElement");
        return head.left.value;
    }


    public synchronized Object get(int index) throws Exception {
        return getAt(index);
    }

    protected Object getAt(int index) {
        return nodeAt(index).value;
    }

    public synchronized Object[] toArray() {
        Object[] result = new Object[size];
        int i = 0;

        // Follows left links from the front until the walk comes back to the sentinel, so the
        // array is in the same order that nodeAt indexes.
        for (TreeNode node = head.left; node != head; node = node.left) {
            result[i++] = node.value;
        }
        return result;
    }

    public synchronized int count() {
        return size;
    }

    protected boolean isEmpty() {
        return size == 0;
    }

    private TreeNode insertBefore(Object value, TreeNode node) {
        // Splices the new node next to node, updates the links of both neighbours and counts it.
        TreeNode newNode = new TreeNode(value, node, node.right);
        newNode.right.left = newNode;
        newNode.left.right = newNode;
        size++;
        return newNode;
    }

    private void unlink(TreeNode node) throws Exception {
        // Refusing the sentinel keeps the ring intact, and it is how pop reports an empty queue.
        if (node == head)
            throw new Exception("NoSuchElement");

        node.right.left = node.left;
        node.left.right = node.right;
        size--;
    }

    private TreeNode nodeAt(int index) {
        if (index < 0 || index >= size)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + size);

        TreeNode result = head;

        // Walks from whichever end is nearer. For size 4, index 1 takes two left steps from the
        // sentinel, while index 3 takes one right step and lands on the last element.
        if (index < (size >> 1))
            for (int i = 0; i <= index; i++)
                result = result.left;
        else
            for (int i = size; i > index; i--)
                result = result.right;

        return result;
    }

}
