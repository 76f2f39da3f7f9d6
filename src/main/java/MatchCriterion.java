/**
 * Abstract predicate over CogObject items, keyed by a property id kept in type; the static
 * factories return a string, long or mask filter, and the int factory produces the mask variant.
 */
public abstract class MatchCriterion {
    protected int type;

    public static MatchCriterion forString(int propertyId, String value) {
        return new StringValueFilter(propertyId, value);
    }

    public static MatchCriterion forLong(int propertyId, long value) {
        return new LongValueFilter(propertyId, value);
    }

    public static MatchCriterion forInt(int propertyId, int value) {
        return new MaskFilter(propertyId, value);
    }

    protected MatchCriterion(int propertyId) {
        type = propertyId;
    }

    public abstract boolean matches(CogObject item);
}
