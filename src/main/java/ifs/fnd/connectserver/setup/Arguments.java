/*
 * Holds command-line style arguments, given as an array or split from one string on spaces, and
 * finds values written as NAME=value, ignoring case.
 */
package ifs.fnd.connectserver.setup;

import java.util.StringTokenizer;

public class Arguments
{
   private String[] args;

   public Arguments(String[] args)
   {
      this.args=args;
   }
   
   public Arguments(String arguments)
   {
      StringTokenizer token=new StringTokenizer(arguments," ");
      String[] args=new String[token.countTokens()];
      for (int i=0;i<args.length;i++) args[i]=token.nextToken();
      this.args=args;
   }

   public String getArgument(String argumentName)
   {
      for (int i=0;i<args.length;i++)
      {
         String sArg=argumentName.toUpperCase()+"=";
         // The first match wins: with "ins=CS1" in the list, getArgument("INS") returns "CS1"; no
         // match gives null.
         if (args[i].toUpperCase().startsWith(sArg)) return args[i].substring(sArg.length());
      }
      return null;
   }
}
