import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface ResponseConnection extends Connection {

	public void setMethod(String method) throws IOException;
	public void setHeader(String key, String value) throws IOException;
	public int getResponseCode2() throws Exception;
	public String getResponseMessage2() throws IOException; 
	public InputStream openInputStream2() throws Exception;
	public OutputStream openOutputStream2() throws IOException;
	public long getLength2();
	public String getContentType();
}
