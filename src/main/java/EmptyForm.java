/**
 * <p>An empty form</p>
 */
public class EmptyForm extends ItemListScreen {
    /**
     * A list screen with an empty title and no items of its own.
     */
    public EmptyForm() {
        super("");
    }
}
