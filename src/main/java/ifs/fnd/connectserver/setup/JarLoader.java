/*
 * Opens one connector JAR and reads its manifest when it is built, exposing the "Receiver-class"
 * and "Sender-class" attributes. findClass then reads a class's bytes straight from that JAR and
 * defines the class in this loader.
 */
package ifs.fnd.connectserver.setup;

import ifs.fnd.log.LogMgr;
import ifs.fnd.log.Logger;

import java.io.InputStream;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;

public class JarLoader extends ClassLoader
{
   private JarFile connectorJar;
   private Manifest manifest;

   public JarLoader(String jarFilePath) throws Exception
   {
      if (jarFilePath==null)
      {
         connectorJar=null;
         manifest=null;
      }
      else
      {
         // The JAR stays open so that later findClass calls can read entries from it.
         connectorJar=new JarFile(jarFilePath);
         manifest=connectorJar.getManifest();
      }
   }

   public String getSenderClassName() throws Exception
   {
      if (manifest==null) return null;
      else return manifest.getMainAttributes().getValue("Sender-class");
   }

   public String getReaderClassName() throws Exception
   {
      if (manifest==null) return null;
      else return manifest.getMainAttributes().getValue("Receiver-class");
   }

   @Override
   public Class findClass(String name) throws ClassNotFoundException
   {
      try
      {
       if (connectorJar==null)
       {
         // Without a connector JAR the class is looked up by the base class loader;
         // a failure there is logged below and thrown as ClassNotFoundException.
         super.findClass(name);
         return null;
       }
       else
       {
         // "a.b.C" is looked up as entry "a/b/C.class".
         String sName=name.replace('.','/');
         ZipEntry zip=connectorJar.getEntry(sName+".class");
         InputStream is=connectorJar.getInputStream(zip);
         // The buffer is sized from the entry's recorded size, and the loop keeps reading because
         // one read may fill only part of it.
         byte[] b=new byte[(int)zip.getSize()];
         int res;
         int cnt=b.length;
         for (int offset=0;offset!=cnt;offset+=res) res=is.read(b,offset,cnt-offset);
         is.close();
         return defineClass(name,b,0,b.length);
      }
      }
      catch (Exception e)
      {
         // Any failure, including a missing entry, is logged and thrown as ClassNotFoundException.
         Logger log=LogMgr.getIntegrationLogger();
         log.error(e,"Can't load class or library '&1'",name);
         throw new ClassNotFoundException(name,e);
      }
   }
}
