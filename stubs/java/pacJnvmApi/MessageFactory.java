package pacJnvmApi;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Stand-in for the load-test engine's Java NVM channel to its CJVM (pacJnvmApi.MessageFactory):
 * each message that it carries is appended as one line to
 * NS_WDIR/logs/TR&lt;test id&gt;/cjvm_messages.log, the test id being NSApi's setting.
 */
public class MessageFactory
{
  public synchronized void sendMessage(String message)
  {
    File file = messageFile();
    file.getParentFile().mkdirs();
    try (FileWriter writer = new FileWriter(file, true))
    {
      writer.write(message + "\n");
    }
    catch (IOException e)
    {
      throw new IllegalStateException("Cannot write to " + file, e);
    }
  }

  public static File messageFile()
  {
    String wdir = System.getenv("NS_WDIR") == null ? "." : System.getenv("NS_WDIR");
    return new File(wdir + "/logs/TR" + NSApi.setting("ns.testid", 1234) + "/cjvm_messages.log");
  }
}
