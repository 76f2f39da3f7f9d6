/**
 * Holds a name and key with a raw string value, which getValues splits on commas, plus a
 * caller-set tag object. Name, key and value are fixed at construction.
 */
public class ConfigItem {
	private String name;
	private String key;
	private String value;
	private Object tag;
	public String getValue() {
		return value;
	}
	public String[] getValues()
	{
		return TextUtils.split(this.value,',');
	}
	public String getKey() {
		return key;
	}
	
	public void setTag(Object tag)
	{
		this.tag = tag;
	}
	public String getName() {
		return name;
	}
	
	public Object getTag()
	{
		return tag;
	}
	public ConfigItem(String name, String key, String value)
	{
		this.name = name;
		this.key = key;
		this.value = value;
	}

}
