/*
 * Connection contract for an HTTP-style exchange. Callers set the method and headers, then read
 * the status, length and type, and use the opened streams for the request and response bodies.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface ResponseConnection extends Connection {

	public void setMethod(String method) throws IOException;
	public void setHeader(String key, String value) throws IOException;
	public int getResponseCode() throws Exception;
	public String getResponseMessage() throws IOException; 
	public InputStream openInputStream() throws Exception;
	public OutputStream openOutputStream() throws IOException;
	public long getLength();
	public String getContentType();
}
