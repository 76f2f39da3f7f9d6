/**
 * Pairs a long with a string key; toString shows the localized key followed by the value in
 * parentheses, such as "label (5)".
 */
public class LabeledLong
{
    private long value;
    private String label;

    public LabeledLong(long val, String lbl)
    {
        value = val;
        label = lbl;
    }

    public long getValue()
    {
        return value;
    }

    public String getLabel()
    {
        return label;
    }

    public String toString()
    {
        return ShoZu.strings.getString(label) + " (" + value + ")";
    }
}
