/*
 * Reads rdt_sys.conf from the same NS_WDIR/RDT/config folder as RDTConfig.dat and returns it as a
 * Gson JsonObject. Unlike RDTFileConfig, it neither maps nor caches, so each call rereads the
 * file.
 */
package com.dorrerio.rdt.conf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import pac1.Bean.Log;

public class RDTSys
{
  public static String NS_WDIR = System.getenv("NS_WDIR") == null ? "C:\\home\\netuser\\work" : System.getenv("NS_WDIR");
  public static String RDTSysPath = NS_WDIR + File.separator+"RDT"+File.separator+"config";


  public static String RDTSysFName = "rdt_sys.conf";
  
  public JsonObject readSysFile()
  {
    Path rdtSysFilePath = Paths.get(RDTSysPath, RDTSysFName); 
   
   /*Parses the system config file into a JSON object*/
    try (FileReader sysReader = new FileReader(rdtSysFilePath.toFile())) {
      JsonParser sysParser = new JsonParser();

      // getAsJsonObject throws when the file's top level is not a JSON object; that, a missing
      // file or bad JSON all end in the catch and return null.
      return sysParser.parse(sysReader).getAsJsonObject();
    } 
    catch(Exception e)
    {
      Log.stackTraceLog(RDTSys.class.getName(), "readSysFile", null, null, "Exception in loadConfigFile", e);
      return null;
    }
  }
}
