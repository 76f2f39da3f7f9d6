/**
 * Criterion that matches a record whose string at the type slot equals the expected text.
 */
class StringValueFilter extends MatchCriterion {

    private String expectedText;
    
    public StringValueFilter(int type, String expected) {
        super(type);
        this.expectedText = expected;
    }
    
    public boolean matches(CogObject item) {
        return this.expectedText.equals(BaseRecord.getStringAt(type, item));
    }
}
