/*
 * Appends each call as one timestamped, pipe-separated line to a debug or error file under the
 * configured path, or prints it to stderr when that path is unset or the write fails; debugLog
 * here logs unconditionally, exactly as debugLogAlways does.
 */
package pac1.Bean;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Stand-in for the load-test engine's Java NVM logger (pac1.Bean.Log). Debug lines go to
 * NS_WDIR + logFilePath + logFilePrefix + "_debug.log", error lines and stack traces to "..._error.log",
 * as Config names them; to stderr while Config is unset.
 */
public class Log
{
  public static void debugLog(String className, String method, String label1, String label2, String msg)
  {
    write("_debug.log", "DEBUG", className, method, label1, label2, msg);
  }

  public static void debugLogAlways(String className, String method, String label1, String label2, String msg)
  {
    write("_debug.log", "DEBUG", className, method, label1, label2, msg);
  }

  public static void errorLog(String className, String method, String label1, String label2, String msg)
  {
    write("_error.log", "ERROR", className, method, label1, label2, msg);
  }

  public static void stackTraceLog(String className, String method, String label1, String label2, String msg, Throwable t)
  {
    StringWriter trace = new StringWriter();
    if (t != null)
      t.printStackTrace(new PrintWriter(trace));
    write("_error.log", "ERROR", className, method, label1, label2, msg + "\n" + trace);
  }

  private static synchronized void write(String suffix, String level, String className, String method, String label1, String label2, String msg)
  {
    String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + "|" + level + "|" + Thread.currentThread().getName()
        + "|" + className + "|" + method + "|" + label1 + "|" + label2 + "|" + msg;
    String path = logFilePath();
    if (path == null)
    {
      System.err.println(line);
      return;
    }
    File file = new File(path + suffix);
    file.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(file, true))
    {
      writer.write(line + "\n");
    }
    catch (Exception e)
    {
      System.err.println(line);
    }
  }

  private static String logFilePath()
  {
    if (Config.configProp == null || Config.logFilePrefix == null || Config.configProp.getProperty("logFilePath") == null)
      return null;
    String wdir = System.getenv("NS_WDIR") == null ? "." : System.getenv("NS_WDIR");
    return wdir + Config.configProp.getProperty("logFilePath") + Config.logFilePrefix;
  }
}
