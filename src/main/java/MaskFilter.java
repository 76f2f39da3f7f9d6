/**
 * Matches a CogObject when the long in slot type shares at least one set bit with mask.
 */
public class MaskFilter extends MatchCriterion {
    private int mask;
    public MaskFilter(int type, int mask) {
        super(type);
        this.mask = mask;
    }
    public boolean matches(CogObject testObject) {
        long mask = BaseRecord.getLongAt(type, testObject);
        return (mask & this.mask) != 0;
    }
}
