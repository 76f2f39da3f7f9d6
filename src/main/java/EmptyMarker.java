/**
 * Class with no fields or methods, so instances carry no state.
 */
public class EmptyMarker {

}
