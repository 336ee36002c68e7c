/*
 * Loads RDTConfig.dat from NS_WDIR/RDT/config as JSON into an RDTConf and caches it in a static
 * field, so callers share one object. loadConfigFile reads the file once, using double-checked
 * locking on the volatile field. A failed read returns null and caches nothing, so the next call
 * tries again. loadConfigFile(true) rereads the file and replaces the cached object.
 */
package com.dorrerio.rdt.conf;

import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.nio.file.Paths;

import pac1.Bean.Log;

public class RDTFileConfig
{
  /**
   * Falls back to a fixed Windows path when NS_WDIR is unset.
   */
  public static String NS_WDIR = System.getenv("NS_WDIR") == null ? "C:\\home\\netuser\\work" : System.getenv("NS_WDIR");
  public static String RDTConfPath = NS_WDIR + File.separator+"RDT"+File.separator+"config";

  public static String RDTConfFName = "RDTConfig.dat";
  
  private static volatile RDTConf rdtConf = null;

  public static RDTConf loadConfigFile()
  {
    if (rdtConf == null)
    {
      synchronized (RDTFileConfig.class)
      {
        if (rdtConf == null)
          rdtConf = readConfFile();
      }
    }
    return rdtConf;
  }

  /**
   * The forced reread runs outside the lock; with concurrent forced reads, the last assignment is
   * the one kept.
   */
  public static RDTConf loadConfigFile(boolean forceRead)
  {
    if (rdtConf == null)
      return loadConfigFile();

    if (forceRead)
      rdtConf = readConfFile();

    return rdtConf;
  }

  /**
   * Returns the vendor entry chosen by the loaded config, or null if the file could not be read or
   * has no config key.
   */
  public static RDTConf.Cloud getCloud()
  {
    RDTConf conf = loadConfigFile();

    if(conf != null && conf.getConfig() != null)
    {
      return conf.getConfig().getCloud();
    }

    return null;
  }
  
  public static RDTConf getRdtConf()
  {
    return loadConfigFile();
  }
  
  private static RDTConf readConfFile()
  {
    Path rdtConfigFilePath = Paths.get(RDTConfPath, RDTConfFName); 
    Log.debugLog(RDTFileConfig.class.getName(), "loadConfigFile", null, null, "RDT config file path = " + rdtConfigFilePath);
    try (FileReader fr = new FileReader(rdtConfigFilePath.toFile()))
    {
      Gson gson = new Gson();
      RDTConf rdtConf = gson.fromJson(fr, RDTConf.class);
      
      Log.debugLogAlways(RDTFileConfig.class.getName(), "initEnv", null, null, "RDT config object loaded from file read = " + rdtConf);
      return rdtConf;
    }catch(Exception e){
      Log.stackTraceLog(RDTFileConfig.class.getName(), "loadConfigFile", null, null, "Exception in loadConfigFile", e);
      return null;
    }
  }
  
  /**
   * Loads the file once to check that it parses; results appear only in the log.
   */
  public static void main(String[] args)
  {
    try
    {
      RDTFileConfig.loadConfigFile();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
    
  }
}
