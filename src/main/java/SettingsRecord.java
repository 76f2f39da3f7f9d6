/**
 * Splits the data on '~' with TextUtils.split into version, label, value and an enabled flag that
 * is true only for 1, ignoring any later fields. With fewer than four fields it falls back to
 * version 6, empty text and disabled; a non-numeric version or flag throws NumberFormatException.
 */
public class SettingsRecord {

    private int version = 6;

    private String label;

    private String value = "";

    private boolean enabled = false;

    public SettingsRecord(String data) {


        String[] fields = TextUtils.split(data, '~');


        if (fields.length < 4) {
            version = 6;
            label = "";
            value = "";
            enabled = false;
        } else {
            version = Integer.parseInt(fields[0]);
            label = fields[1];
            value = fields[2];
            enabled = Integer.parseInt(fields[3])==1;
        }
    }

    public String getValue() {
        return value;
    }

    public int getVersion() {
        return version;
    }

    public String getLabel() {
        return label;
    }

    public boolean isEnabled() {
        return enabled;
    }

}
