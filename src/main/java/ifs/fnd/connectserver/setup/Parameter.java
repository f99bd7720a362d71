package ifs.fnd.connectserver.setup;

/**
* A simple class for storing basic parameters.
*/
public class Parameter
{
   private String sName;
   private String sValue;
   private String sDescription;
   private String type;
   private byte[] binaryValue;
   
   /**
   * The constructor instantiates a pair of strings representing name and value of a
   * parameter
   *
   * @param sName Parameter name
   * @param sValue Parameter value
   */
   public Parameter(String sName,String sValue)
   {
      this.sName=sName;
      this.sValue=sValue;
      this.sDescription=null;
      this.type=null;
   }

   /**
    * The value is taken from toString. A null object, a toString failure or an empty string all
    * leave the value null, and the type stays null.
    */
   public Parameter(String sName,Object oValue)
   {
      this.sName=sName;
      try
      {
         this.sValue=oValue.toString();
      }
      catch (Exception e)
      {
         sValue=null;
      }
      if (sValue!=null&&sValue.length()==0) sValue=null;
      this.sDescription=null;
   }
   
   /**
   * The constructor instantiates a pair of strings representing name and value as well as
   * a description of a parameter.
   *
   * @param sName Parameter name
   * @param sValue Parameter value
   * @param sDescription a description of the parameter
   */
   public Parameter(String sName,String sValue,String sDescription)
   {
      this.sName=sName;
      this.sValue=sValue;
      this.sDescription=sDescription;
      this.type=null;
   }
   
   public Parameter(String sName,String sValue,String sDescription,String type)
   {
      this.sName=sName;
      this.sValue=sValue;
      this.sDescription=sDescription;
      this.type=type;
   }
   
   /**
    * Binary parameters keep a null string value, so toString shows "name=null".
    */
   public Parameter(String sName,byte[] bValue,String type)
   {
      this.sName=sName;
      this.binaryValue=bValue;
      this.type=type;
      this.sDescription=null;
   }
   
   public Parameter(String sName,byte[] bValue,String sDescription,String type)
   {
      this.sName=sName;
      this.binaryValue=bValue;
      this.type=type;
      this.sDescription=sDescription;
   }
   
   /**
   * Returns the parameter name.
   *
   * @return a string representing the parameter name
   */
   public String getName()
   {
      return sName;
   }
   
   /**
   * Returns the parameter value.
   *
   * @return a string representing the parameter value
   */
   public String getValue()
   {
      return sValue;
   }
   
   /**
   * Returns the parameter description.
   *
   * @return String or null if description doesn't exist
   */
   public String getDescription()
   {
      return sDescription;
   }
   
   /**
    * Null unless the constructor was given a type.
    */
   public String getType()
   {
      return type;
   }
   
   public byte[] getBinaryValue()
   {
      return binaryValue;
   }
   
   /**
   * An easy way to show parameters name, value and description.
   *
   * @return a string containing name, value and description of the parameter
   */
   @Override
   public String toString()
   {
      // For example, name "A", value "1" and description "d" give "A=1 (d)". Without a description
      // the result is "A=1".
      if (sDescription==null) return sName+"="+sValue;
      else  return sName+"="+sValue+" ("+sDescription+")";
   }
}
