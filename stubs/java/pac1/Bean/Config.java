package pac1.Bean;

import java.util.Properties;

/**
 * Stand-in for the load-test engine's Java NVM configuration (pac1.Bean.Config), which RDT runs inside.
 * Only the members that RDT and the Log stand-in use.
 */
public class Config
{
  public static Properties configProp = null;
  public static String logFilePrefix = null;

  public static void addConfigParam(String name, String value)
  {
    if (configProp == null)
      configProp = new Properties();
    configProp.setProperty(name, value);
  }
}
