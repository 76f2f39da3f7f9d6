/**
 * Criterion that matches a record whose long value at the criterion's type slot equals the
 * expected value.
 */
class LongValueFilter extends MatchCriterion {

        private long expectedValue;
        
        public LongValueFilter(int type, long expected) {
            super(type);
            this.expectedValue = expected;
        }
        
        public boolean matches(CogObject item) {
            return expectedValue == BaseRecord.getLongAt(type, item);
        }
    }
