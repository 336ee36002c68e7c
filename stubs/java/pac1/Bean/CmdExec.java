package pac1.Bean;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * Stand-in for the load-test engine's Java NVM command runner (pac1.Bean.CmdExec): runs "cmd args"
 * through a shell (callers pass pipes), waits for it and adds its output lines to the vector.
 * The user and password of the real one are not used here.
 */
public class CmdExec
{
  public boolean getResultByCommand(Vector vec, String cmd, String args, int cmdType, String user, String password)
  {
    try
    {
      ProcessBuilder pb = new ProcessBuilder("sh", "-c", cmd + " " + args);
      pb.redirectErrorStream(true);
      Process process = pb.start();
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream())))
      {
        String line;
        while ((line = reader.readLine()) != null)
          vec.add(line);
      }
      return process.waitFor() == 0;
    }
    catch (Exception e)
    {
      Log.stackTraceLog(CmdExec.class.getName(), "getResultByCommand", "", "", "Error in running " + cmd, e);
      return false;
    }
  }
}
