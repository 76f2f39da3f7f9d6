public class NaturalValue extends AbstractSizedEntry
{
   private long natural;

   public NaturalValue(long id, long natural)
   {
      super(id);
      this.natural = natural;
      setPropertyType(2);
   }

   /**
    * Reads the same "id" and "natural" children that buildSpec writes, so a built spec can be
    * passed back here to rebuild an equal value.
    */
   public NaturalValue(XmlElement node)
   {
      super(node.findChild("id").getValueAsLong());
      setNatural(node.findChild("natural").getValueAsLong());
      setPropertyType(2);
   }

   public long getNatural()
   {
      return natural;
   }

   public void setNatural(long natural)
   {
      this.natural = natural;
   }

   public String toString()
   {
      return "UInt[" + natural +"]";
   }

   public XmlElement buildSpec()
   {
	   XmlElement rootNode = new XmlElement("property");
	   rootNode.addChild(new XmlElement("id",null, new Long(getId()),null));
	   rootNode.addChild(new XmlElement("natural",null, new Long(getNatural()),null));
	   return rootNode;
   }
   
   public boolean isValid()
   {
	   return false;
   }
}
