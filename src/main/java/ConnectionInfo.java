/**
 * Holds connection fields and builds a string from them in toUrlString. The proxy wins if set,
 * then the host. Otherwise the scheme, port, query, fragment and path are joined by colons. With
 * none of proxy, host or scheme set, the result is empty.
 */
public class ConnectionInfo {
	private String user = null;
	private String host = null;
	private String proxy = null;
	private String scheme = null;
	private String port = null;
	private String path = null;
	private String query = null;
	private String fragment = null;
	private String extra = null;
	
	public String getProxy()
	{
		return this.proxy;
	}
	public void setUser(String user)
	{
		this.user = user;
	}
	public void setProxy(String proxy)
	{
		this.proxy = proxy;
	}
	public String getUser()
	{
		return this.user;
	}
	public String toUrlString()
	{
		StringBuffer ret = new StringBuffer();
		if(this.proxy != null)
		{
			ret.append(this.proxy);
		}else if(this.host != null)
		{
			ret.append(this.host);
		}else if(this.scheme != null)
		{
			ret.append(this.scheme).append(":");
			ret.append(this.port).append(":");
			ret.append(this.query).append(":");
			ret.append(this.fragment).append(":");
			ret.append(this.path);
		}
		return ret.toString();
	}
}
