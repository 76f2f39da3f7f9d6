/*
 * Wraps a MIDP connection behind ResponseConnection and opens it lazily on first use. A POST whose
 * Content-Type is application/octet-stream, made while the Wap-Proxy app property is set, goes
 * over a raw socket to the proxy on port 80 as a hand-written HTTP/1.0 request. Everything else
 * uses a standard HttpConnection. Callers must set the method and headers first, because
 * openConnection reads them once. The response getters then either ask the HttpConnection or parse
 * the status line and headers from the socket stream themselves.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public class HttpConnectionWrapper implements ResponseConnection {
	Connection connection = null;

	private String url = null;
	private int port = 80;
	private int mode = 0;
	/**
	 * Set once the socket response headers are parsed, so later calls reuse the cached code,
	 * length and type instead of reading the stream again.
	 */
	private boolean responseRead = false;
	private int responseCode = 0;
	private int contentLength = 0;
	private String contentType = "";

	private String responseMessage = "";
	private String method = null;
	private Hashtable headers = new Hashtable();
	private InputStream inputStream = null;
	private OutputStream outputStream = null;
	private boolean useProxy = false;
	private String proxyHost = null;
	
	public HttpConnectionWrapper(String url, int mode) {
		this.url = url;
		this.mode = mode;
		proxyHost = ShoZu.getInstance().getAppProperty("Wap-Proxy");
		useProxy = (proxyHost != null);

	}

	public void close() throws IOException {
		inputStream = null;
		outputStream = null;
		if(connection != null)
		{
			connection.close();
		}
		connection = null;
	}

	public void setMethod(String method) {
		 this.method = method;
	}

	public void setHeader(String name, String value) {
		this.headers.put(name, value);
	}

	public int getResponseCode() throws Exception {
		if(connection != null)
		{
			// Socket path: the status is parsed from the stream, which also consumes all header
			// lines.
			if (connection instanceof SocketConnection ) {
				readResponseHeaders();
				return responseCode;
			} else {
				return ((HttpConnection) connection).getResponseCode();
			}
		}else
		{
			// Calling this first opens the connection, and on the socket path the request line and
			// headers are sent at that moment.
			openConnection();
			if (connection instanceof SocketConnection ) {
				readResponseHeaders();
				return responseCode;
			} else {
				return ((HttpConnection) connection).getResponseCode();
			}
		}
	}

	public String getResponseMessage() throws IOException {
		if (connection instanceof HttpConnection) {
			return ((HttpConnection) connection).getResponseMessage();
		} else {
			return responseMessage;
		}
	}

	public InputStream openInputStream() throws Exception {
		if(connection == null) openConnection();
		if (connection instanceof HttpConnection) {
			inputStream = ((HttpConnection) connection).openInputStream();
		}else
		{
			// The socket stream was opened in openConnection. Parsing the headers here leaves it
			// positioned at the body, and that stream is returned.
			readResponseHeaders();
		}
		return inputStream;
	}

	public OutputStream openOutputStream() throws IOException {
		if(connection == null) openConnection();
		if (connection instanceof HttpConnection) {
			// On the socket path the stream opened in openConnection is returned, so body bytes
			// follow the headers already sent.
			outputStream = ((HttpConnection) connection).openOutputStream();
		}
		return outputStream;
	}

	public long getLength() {
		if(connection != null)
		{
			if (connection instanceof SocketConnection) {
				return contentLength;
			} else {
				return ((HttpConnection) connection).getLength();
			}
		}else
		{
			return contentLength;
		}
	}

	public String getContentType() {
		if(connection != null)
		{
			if (connection instanceof SocketConnection) {
				return contentType;
			} else {
				return ((HttpConnection) connection).getType();
			}
		}else
		{
			return contentType;
		}
	}

	private void readResponseHeaders() throws Exception {
		if(responseRead) return;
		if(inputStream == null)
		{
			throw new InterruptedIOException("Input Stream is null");
		}else
		{
			// The status line is split on spaces, e.g. "HTTP/1.0 200 OK" gives code 200 and
			// message "OK". Only the third word is kept as the message.
			String[] resLn = TextUtils.split(readLine(),' ');
			responseCode = Integer.parseInt(resLn[1]);
			responseMessage = resLn[2];
			SessionManager.getLogger().log(3,
					"response Code:" + responseCode);
			SessionManager.getLogger().log(3,
					"response Message:" + responseMessage);
			String line =  "";
			// Headers end at the first empty line, which readLine returns for a bare CRLF. An end
			// of stream also yields an empty string and stops the loop.
			while (((line = readLine()).length() > 0)) {
				// Matches the name anywhere in the line; "Content-Length: 1234" splits to "1234"
				// as the second word.
				if (line.indexOf("Content-Length") > -1) {
					this.contentLength = Integer.parseInt(TextUtils.split(line,
							' ')[1]);
					SessionManager.getLogger().log(3,
							"Content Length:" + contentLength);
				}
				if (line.indexOf("Content-Type") > -1) {
					this.contentType = TextUtils.split(line, ' ')[1];
					SessionManager.getLogger().log(3,
							"Content Type:" + contentType);
				}
				
			}
			
			responseRead = true;
		}
	}

	private String readLine() throws IOException {
		StringBuffer readLn = new StringBuffer();
		int temp = -1;
		while ((temp = inputStream.read()) != -1) {
			
			// A carriage return ends the line, and the next byte, expected to be the line feed, is
			// read and dropped.
			if ((char) temp == '\r') {
				inputStream.read();
				break;
			} else {
				readLn.append((char) temp);
			}
		}

		return readLn.toString();
	}

	private void openConnection() throws IOException {
		if ("POST".equals(method)
				&& headers.containsKey("Content-Type")
				&& headers.get("Content-Type")
						.equals("application/octet-stream") && useProxy) {
			String reqHost = url.substring("http://".length(),url.indexOf('/',"http://".length()));
			headers.put("Host", reqHost);
			SessionManager.getLogger().log(
					3,
					new StringBuffer().append("opening Socket:").append(
							"socket://").append(
							(useProxy ? proxyHost : reqHost)).append(":")
							.append(80).toString());
			// useProxy is always true inside this branch, so the socket always goes to the proxy
			// host on port 80.
			connection = Connector.open(new StringBuffer().append("socket://")
					.append((useProxy ? proxyHost : reqHost)).append(":")
					.append(80).toString(), Connector.READ_WRITE,true);
			String reqResource = url.substring("http://".length()+reqHost.length(),url.length());
			inputStream = ((SocketConnection) connection).openInputStream();
			outputStream = ((SocketConnection) connection).openOutputStream();
			StringBuffer httpReq = new StringBuffer();
			// Through a proxy the request line carries the full URL; the path-only form is used
			// otherwise.
			httpReq.append("POST ").append((useProxy ? url : reqResource)).append(" HTTP/1.0\r\n");
			
			Enumeration hkeys = headers.keys();
			while (hkeys.hasMoreElements()) {
				String key = (String) hkeys.nextElement();
				httpReq.append(key).append(": ").append(headers.get(key))
						.append("\r\n");
			}
			httpReq.append("\r\n");
			SessionManager.getLogger().log(3,"Doing post:"+httpReq.toString());
			// Only the request line and headers are written here; the body comes later through
			// openOutputStream.
			outputStream.write(httpReq.toString().getBytes());
		} else {
			SessionManager.getLogger().log(3,
					"Opening connection:" + url);
			connection = Connector.open(url,
					Connector.READ_WRITE, true);
			((HttpConnection) connection).setRequestMethod(method);
			Enumeration hkeys = headers.keys();
			while (hkeys.hasMoreElements()) {
				String key = (String) hkeys.nextElement();
				((HttpConnection) connection).setRequestProperty(key, (String)headers
						.get(key));
			}
		}
	}

}
