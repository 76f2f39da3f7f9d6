/**
 * Declares no methods; implementing it adds only the type.
 */
public interface EmptyMarker2 {

}
