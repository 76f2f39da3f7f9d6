import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Minimal XML tree: each element has a name, a text value, CDATA bytes and child elements. The
 * parser knows no attributes or entities, so everything between '<' and '>' becomes the name, e.g.
 * "<a x='1'>" is named "a x='1'".
 */
public class XmlElement {
   /**
    * Lengths of the CDATA delimiters: 9 and 3.
    */
   private static final int CDATA_START_LENGTH = "<![CDATA[".length();
   private static final int CDATA_END_LENGTH = "]]>".length();
   
   private String name;
   private String value;
   private Vector children;
   private byte[] data;

   // index values used during parsing
   private char[] source;
   private int pos;

   private int tokenStart;
   private int tokenLength;

   /**
    * Grows by four spaces per nesting level, but only in pretty mode.
    */
   private String indent = "";

   public XmlElement(String name) {
      this.name = name;
   }

   /**
    * A non-null valueAsLong replaces value.
    */
   public XmlElement(String name, String value, Long valueAsLong, byte[] data) {
      this.name = name;
      this.value = value;
      if (valueAsLong != null) {
    	  this.value = valueAsLong.toString();
      }
      this.data = data;
   }
   
   /**
    * Stored in writeUTF form: a 2-byte length and then the characters, e.g. "ab" becomes 00 02 61
    * 62. Strings too long for writeUTF leave data null.
    */
   public XmlElement(String name, String data) {
      this.name = name;
      this.data = encodeUtf(data);
   }

   /**
    * Constructor to create an element from an XML payload.
    * @param xml the payload in string format
    */
   public XmlElement(String xml, Hashtable mapping, Rc4Cipher cipher) throws Exception {
      source = xml.toCharArray();
      pos = 0;

      if (nextToken() != 2) {
         throw new Exception("Missing start tag in " +
            new String(source, 0, Math.min(20, source.length)));
      }

      name = currentText(); // set the name
      parseChildren(this, mapping, cipher);
      // After this, currentText and nextToken cannot be used again on this element.
      source = null; // release the parse buffer
   }
   
   /**
    * In this variant, CDATA is stored only as TextCodec bytes and is never decrypted.
    */
   public XmlElement(String xml, Hashtable mapping, ItemFilter itemFilter) throws Exception {
	      source = xml.toCharArray();
	      pos = 0;

	      if (nextToken() != 2) {
	         throw new Exception("Missing start tag in " +
	            new String(source, 0, Math.min(20, source.length)));
	      }

	      name = currentText(); // set the name
	      parseChildrenFiltered(this, mapping, itemFilter);
	      source = null; // release the parse buffer
	   }

   /**
    * Returns the element as a string, without indentation or name mapping.
    * Binary data is not decrypted and is written as text.
    * @return the element and its subelements as an XML string
    */
   public String toString() {
      return serializeElement(this, null, null, false);
   }

   /**
    * Returns a string representation of this element and its child elements.
    * @param mapping the map translating element names
    * @param cipher the cipher used for encrypted data
    * @return An XML document in string format
    */
   public String serialize(Hashtable mapping, Rc4Cipher cipher) {
      return serializeElement(this, mapping, cipher, false);
   }
   
   /**
    * Returns the deeper indent used for the opening tag.
    */
   private String pushIndent(boolean pretty) {
	   if (pretty) {
		   indent = indent + "    ";
	   }
	   return indent;
   }

   /**
    * Returns the indent before it shrinks, so an element's closing tag lines up with its opening
    * tag. Each pop must pair with an earlier push, or substring throws.
    */
   private String popIndent(boolean pretty) {
	   String currentIndent = indent;
	   if (pretty) {
		   indent = indent.substring(0, indent.length() - "    ".length());
	   }
	   return currentIndent; // current indentation is returned
   }
   
   /**
    * Writes, in order, the opening tag, the CDATA, the value, the children and the closing tag.
    * Names found in mapping are written in place of the element's own name.
    */
   private String serializeElement(XmlElement element, Hashtable mapping, Rc4Cipher cipher, boolean pretty) {
      StringBuffer xml = new StringBuffer();

      String mappedName = null;
      if (mapping != null) {      
    	  mappedName = (String) mapping.get(element.getName());
      }
      if (mappedName == null) {
    	  xml.append(pushIndent(pretty) + "<").append(element.getName()).append(">" + (pretty ? "\n" : ""));
      }
      else {
    	  xml.append(pushIndent(pretty) + "<").append(mappedName).append(">" + (pretty ? "\n" : ""));
    	  mappedName = null;
      }

      if (element.getData() != null) {
	      if (cipher != null) {
	         // The parser also resets before every CDATA block, so each block must be processed
	         // from a fresh cipher state on both sides for the bytes to match.
	         cipher.reset(); // cipher is re-inited every time
	         xml.append((pretty ? indent : "") + "<![CDATA[").append(pretty ? decodeUtf(cipher.crypt(element.getData(), true)) : TextCodec.toText(cipher.crypt(element.getData(), true))).
	         	 append("]]>" + (pretty ? "\n" : ""));
	      }
	      else {
		      // Encoding errors are printed and the rest of the element is still written.
		      try {
		         xml.append((pretty ? indent : "") + "<![CDATA[").append(pretty ? new String(element.getData()) : TextCodec.toText(element.getData())).
		         	 append("]]>" + (pretty ? "\n" : ""));
		      }
		      catch (Exception ex) {
		    	  ex.printStackTrace();
		      }	      
	      }
      }
      
      if (element.getValue() != null) {
         // The value is written without escaping, so a '<' inside it would be read back as a tag.
         xml.append((pretty ? indent : "") + element.getValue() + (pretty ? "\n" : ""));
      }

      if (element.getChildren() != null) {
	      for (int i = 0; i < element.getChildren().size(); i++) {
	   		// uses a recursive call to append the child element
	   		xml.append(serializeElement((XmlElement) element.getChildren().elementAt(i), mapping, cipher, pretty));
	      }
      }

      if (mapping != null) {
    	  String mappedEndElement = (String) mapping.get(element.getName());
    	  xml.append(popIndent(pretty) + "</").append(mappedEndElement == null ? element.getName() : mappedEndElement).append(">" + (pretty ? "\n" : ""));
      }
      else {
    	  xml.append(popIndent(pretty) + "</").append(element.getName()).append(">" + (pretty ? "\n" : ""));
      }
      
      return xml.toString();
   }

   /**
    * Recurses once per start tag and returns at the next end tag or at the end of input. Nesting
    * depth is bounded by the call stack.
    */
   private void parseChildren(XmlElement current, Hashtable mapping, Rc4Cipher cipher) {
	   XmlElement child = null;
	   while (true) {
         switch (nextToken()) {
            case 2: // got a "<" + string + ">" behaviour: create a new element and
               // continue parsing in the context of that new element (using recursion)
          	   String mappedName = null;
          	   if (mapping != null) {
                   mappedName = (String) mapping.get(currentText());
          	   }
               if (mappedName == null) {
                   child = new XmlElement(currentText());
            	   
               }
               else {
            	   child = new XmlElement(mappedName);
                   mappedName = null;
               }
               current.addChild(child);
               parseChildren(child, mapping, cipher); // switch context to the newly created element
               break;

            case 3: // got a "</" + string + ">" behaviour: back out from current level
               return;

            case 4: // got plain text: add this to the current element as String
               // If an element has several text tokens, the last one wins, e.g. "a<![CDATA[x]]>b"
               // keeps "b". Repeated CDATA blocks behave the same way.
               current.setValue(currentText());
               break;

            case 5: // got encrypted data: add this to the current element as byte array
               if (cipher != null) {
                  cipher.reset(); // cipher is re-inited every time
                  current.setData(cipher.crypt(TextCodec.toBytes(currentText()), false));
               }
               else {
                  current.setData(TextCodec.toBytes(currentText()));
               }
               break;

            case 0: // end of document reached The RootElement is delivered to the caller!
               return;
         }
      }
   }

   private void parseChildrenFiltered(XmlElement current, Hashtable mapping, ItemFilter itemFilter) {
	   XmlElement child = null;
	   while (true) {
         switch (nextToken()) {
            case 2: // got a "<" + string + ">" behaviour: create a new element and
               // continue parsing in the context of that new element (using recursion)
          	   String mappedName = null;
          	   if (mapping != null) {
                   mappedName = (String) mapping.get(currentText());
          	   }
               if (mappedName == null) {
                   child = new XmlElement(currentText());
               } else {
            	   child = new XmlElement(mappedName);
                   mappedName = null;
               }
               current.addChild(child);
               parseChildrenFiltered(child, mapping, itemFilter); // switch context to the newly created element
               break;

            case 3: // got a "</" + string + ">" behaviour: back out from current level
            	// An accepted element keeps its own fields but drops its subtree when it closes.
            	// The root is checked at end of input instead.
            	if (itemFilter.accepts(current) && current.children != null) { // a leaf has no children to drop
            		current.children.removeAllElements();
            		System.gc();
            	}
               return;

            case 4: // got plain text: add this to the current element as String
               current.setValue(currentText());
               break;

            case 5: // got encrypted data: add this to the current element as byte array
               current.setData(TextCodec.toBytes(currentText()));
               break;

            case 0: // end of document reached The RootElement is delivered to the caller!
            	if (itemFilter.accepts(current) && current.children != null) { // a leaf has no children to drop
            		current.children.removeAllElements();
             		System.gc();
            	}
            	return;
         }
      }
   }
   
   // returns the next token (element start/end, often just plain text)
   private final int nextToken() {
      // Token codes are 0 end of input, 2 start tag, 3 end tag, 4 text and 5 CDATA. Leading
      // whitespace is skipped, but text keeps its trailing whitespace. An unterminated tag or
      // CDATA block runs past the array and throws ArrayIndexOutOfBoundsException.
      while ((pos < source.length) && isWhitespace(source[pos])) {
         pos++;
      }
      if (pos == source.length) return 0; // end of document reached
      if (source[pos] == '<') {
         pos++;
         // Only the '!' is checked, so any "<!" is taken as CDATA. From the '!', eight more
         // characters lead to the content, e.g. "<![CDATA[abc]]>" starts at 'a'.
         if (source[pos] == ("<![CDATA[".charAt(1))) { // some shortcut to avoid comparison
            pos += CDATA_START_LENGTH - 1; // start at later position
            tokenStart = pos;
            // The block ends at the first ']', and the next three characters are assumed to be
            // "]]>".
            while (source[pos] != ("]]>".charAt(0))) { // again, some shortcut to avoid comparison
               pos++;
            }
            tokenLength = pos - tokenStart;
            pos += CDATA_END_LENGTH;
            return 5;
         }
         else if (source[pos] == '/') {
            pos++;
            // The end tag name is not read, so any "</...>" closes the current element.
            while (source[pos++] != '>') {
               // skip everything between "</" and ">"
            }
            return 3;
         }
         else {
            tokenStart = pos;
            while (source[pos] != '>') {
               pos++;
            }
            tokenLength = pos - tokenStart;
            pos++;
            return 2;
         }
      }
      else {
         tokenStart = pos;
         while ((pos < source.length) && (source[pos] != '<')) {
            pos++;
         }
         tokenLength = pos - tokenStart;
         return 4;
      }
   }

   /**
    * Only valid while source is held, i.e. during parsing.
    */
   private String currentText() {
      return new String(source, tokenStart, tokenLength);
   }

   private final boolean isWhitespace(char test) {
      return ((test == ' ') || (test == '\t') || (test == '\r') || (test == '\n'));
  }

   /**
    * Encodes a String into a byte array.
    * We use DataOutputStream.writeUTF() here
    * @param string the string to convert
    * @return the encoded byte array
    */
   private byte[] encodeUtf(String string) {
      ByteArrayOutputStream baos = null;
      DataOutputStream dos = null;

      if (string == null) return null;
      try {
         baos = new ByteArrayOutputStream();
         dos = new DataOutputStream(baos);
         dos.writeUTF(string);
         return baos.toByteArray();
      }
      catch (Exception ex) {
         return null;
      }
      finally {
         try {
            if (dos != null) dos.close();
            if (baos != null) baos.close();
         }
         catch (Exception e) { // ignored
         }
      }
   }

   /**
    * Decodes a UTF encoded byte array into a String.
    * We use DataInputStream.readUTF() here
    * @param data the data to convert
    * @return the decoded string
    */
   private String decodeUtf(byte[] data) {
      ByteArrayInputStream bais = null;
      DataInputStream dis = null;

      // Null or empty input gives null. Malformed input is printed and also gives null.
      if ((data == null) || (data.length == 0)) return null;
      try {
         bais = new ByteArrayInputStream(data);
         dis = new DataInputStream(bais);
         return dis.readUTF();
      }
      catch (Exception ex) {
         ex.printStackTrace();
         return null;
      }
      finally {
         try {
            if (dis != null) dis.close();
            if (bais != null) bais.close();
         }
         catch (Exception e) { // ignored
         }
      }
   }

   public String getName() {
      return name;
   }

   public void setValue(String value) {
      this.value = value;
   }

   public String getValue() {
      return value;
   }

   public long getValueAsLong() {
      // Throws NumberFormatException when value is null or not a number.
      return Long.parseLong(value);
   }

   public void setData(byte[] data) {
      this.data = data;
   }

   public byte[] getData() {
      return data;
   }

   /**
    * Expects writeUTF-format data, as the (String, String) constructor produces. Parsed CDATA
    * bytes come from TextCodec instead.
    */
   public String getDataAsString() {
      if (data == null) return null;
      return decodeUtf(data);
   }

   public void addChild(XmlElement child) {
      if (child != null) {
         if (children == null) {
            children = new Vector(2, 10); // start small
         }
         children.addElement(child);
      }
   }

   /**
    * Unlike addChild, this accepts null. A position beyond the current size throws.
    */
   public void insertChild(XmlElement child, int position) {
      if (children == null) {
         children = new Vector(2, 10); // start small
      }
      children.insertElementAt(child, position);
   }

   /**
    * Matching uses equals, which compares names ignoring case.
    */
   public boolean hasChild(String name) {
      if (this.children == null) {
         return false; // no children here
      }
      else {
         for (Enumeration children = this.children.elements(); children.hasMoreElements();) {
            if (((XmlElement) children.nextElement()).equals(name)) {
               return true; // no need to iterate further, found!
            }
         }
         return false;
      }
   }

   public XmlElement findChild(String name) {
      if (this.children == null) {
         return null; // no children here
      }
      else {
         for (Enumeration children = this.children.elements(); children.hasMoreElements();) {
            XmlElement child = (XmlElement) children.nextElement();
            if (child.equals(name)) {
               return child; // no need to iterate further, found!
            }
         }
         return null;
      }
   }
   
   /**
    * Returns null when no child was ever added, but an empty Vector when none match, so callers
    * must handle both.
    */
   public Vector findChildren(String name) {
	      if (this.children == null) {
	         return null; // no children here
	      }
	      else {
	    	  Vector result = new Vector();
	         for (Enumeration children = this.children.elements(); children.hasMoreElements();) {
	            XmlElement child = (XmlElement) children.nextElement();
	            if (child.equals(name)) {
	               result.addElement(child);
	            }
	         }
	         return result;
	      }
	   }

   /**
    * Returns the live Vector, or null when no child was ever added.
    */
   public Vector getChildren() {
      return children;
   }

   /**
    * Compares this element's name with a String, ignoring case. Any other argument type throws
    * ClassCastException.
    */
   public boolean equals(Object name) {
      return this.name.equalsIgnoreCase((String) name);
   }
}
