/*
 * JUnit tests of four separate parts of RDT: merging an app profile's V1 device samples into its
 * V2 JSON and writing a CSV, reading RDTConfig.dat and the RDT sys file, evaluating test
 * parameters and deriving modes from them, and finding the pid of a child process. The config test
 * installs an edited RDTConfig.dat through RDTTestHost and puts the shipped one back at its end.
 */
package com.dorrerio.rdt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorrerio.rdt.conf.RDTConf;
import com.dorrerio.rdt.conf.RDTFileConfig;
import com.dorrerio.rdt.conf.RDTSys;
import com.dorrerio.rdt.conf.RDTTestConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import pacJnvmApi.NSApi;

public class ProfileConfigProcessTest {

  @Test
  void appProfileV1IsMergedIntoV2AndConvertedToCsv(@TempDir Path dir) throws Exception {
    Path v1 = dir.resolve("profile_0.json");
    Path v2 = dir.resolve("profileV2_0.json");
    // V1 seconds; the sample before the driver started is dropped
    Files.writeString(v1, "[{\"ts\":90,\"cpu\":10,\"mem\":1,\"mema\":2,\"temp\":3},"
        + "{\"ts\":100,\"cpu\":50,\"mem\":40.5,\"mema\":59.5,\"temp\":30.1}]");
    // V2 timestamps are milliseconds after driver start, so ts 1000 is expected at 95000 + 1000 =
    // 96000 in the CSV and ts 2000 at 97000; Battery has an empty metrics object, and no battery
    // row is expected.
    Files.writeString(v2, "{\"report\":{\"CPU\":{\"metrics\":[{\"ts\":1000,\"cpuThreads\":4,\"cpuUsagePercentage\":12.5}]},"
        + "\"Memory\":{\"metrics\":[{\"ts\":2000,\"memoryMB\":256.0}]},\"Battery\":{\"metrics\":{}}}}");
    RDTTestConfig testConfig = RDTTestConfig.builder().build();
    // In milliseconds, the V1 sample at 90 s = 90000 falls before 95000 and is expected to be
    // dropped, while the one at 100 s = 100000 is kept.
    testConfig.setDriverInitializedTime(95000);

    new AppProfileJsonToCSV(testConfig).mergeV1WithV2Json(v1.toString(), v2.toString());

    // The kept V1 CPU sample is expected in V2 as SystemCPU, with ts relative to driver start:
    // 100000 - 95000 = 5000.
    assertTrue(Files.readString(v2).contains("\"SystemCPU\":{\"metrics\":[{\"ts\":5000,\"cpuUsagePercentage\":50.0}]}"));
    // The CSV takes the V2 file's name with .csv; the app rows come first in time order, then the
    // four device rows at 100000 built from cpu, mem, mema and temp.
    assertEquals(List.of("96000,cpuThreads,app,4", "96000,cpuUsagePercentage,app,12.5", "97000,memoryMB,app,256.0",
        "100000,cpuUsagePercentage,device,50.0", "100000,memUsagePercentage,device,40.5",
        "100000,memAvailablePercentage,device,59.5", "100000,tempUsagePercentage,device,30.1"),
        Files.readAllLines(dir.resolve("profileV2_0.csv")));
  }

  @Test
  void configFilesAreRead() throws Exception {
    // With cloud.vendor set to SauceLabs, the test expects getCloud to answer the sl cloud config
    // and a fresh RDTTestConfig's vendor to be sl.
    RDTTestHost.installConfig(conf -> conf.getAsJsonObject("cloud").addProperty("vendor", "SauceLabs"));
    RDTFileConfig.main(new String[0]);
    RDTConf conf = RDTFileConfig.loadConfigFile();
    assertEquals("http://localhost:9515", conf.getConfig().getLocal().getHubUrl());
    assertEquals(conf.getConfig().getCloudConfig().getSl(), RDTFileConfig.getCloud());
    assertEquals("4G Fast", RDTFileConfig.getCloud().getNetworkType().get("4G"));
    assertEquals("sl", RDTTestConfig.builder().build().getVendor());
    assertEquals(List.of("/favicon.ico"), conf.getExcludeUrlPatterns());

    // RDTSys reads a fixed path, so deleting the file first makes the null case hold whatever an
    // earlier run left there.
    Path sys = Path.of(RDTSys.RDTSysPath, RDTSys.RDTSysFName);
    Files.deleteIfExists(sys);
    assertNull(new RDTSys().readSysFile());
    Files.writeString(sys, "{\"screenshot\":{\"quality\":80}}");
    assertEquals(80, new RDTSys().readSysFile().getAsJsonObject("screenshot").get("quality").getAsInt());
    // Puts the unedited shipped config back, so later tests in this NS_WDIR do not see the
    // SauceLabs vendor.
    RDTTestHost.installConfig(c -> {});
  }

  @Test
  void testParametersAreEvaluatedAndModesDerived() {
    // env {where} and platform {os} are evaluated from the parameter table, but model is not in
    // the table, so device keeps Pixel {model}.
    RDTTestConfig testConfig = RDTTestHost.config(RDTConstant.NATIVE, "{where}",
        Map.of("platform", "{os}", "proxy_port", "off", "device", "Pixel {model}"));
    NSApi nsApi = new NSApi();
    nsApi.parameterTable.putAll(Map.of("where", "cloud", "os", "Android"));
    // Evaluation happens only after the table is filled; the mode and platform checks below read
    // the evaluated env, cloud, and platform, Android.
    testConfig.doAdvance_EvalParameter(nsApi);

    assertEquals("Pixel {model}", testConfig.getParameters().get("device"));
    assertTrue(testConfig.isNativeModeOnCloud() && testConfig.isPlatformAndroid());
    assertFalse(testConfig.isWebModeOnCloud() || testConfig.isNativeModeOnLocal() || testConfig.isPlatformiOS());
    // proxy_port off turns the proxy off and does not count as a port given in user device data.
    assertTrue(testConfig.isProxyDisabled());
    assertFalse(testConfig.isProxyPortProvidedInUserDeviceData());
    // The device info joins the Desktop device type and the device parameter with a colon.
    assertEquals("Desktop:Pixel {model}", testConfig.getDeviceInfo());
  }

  @Test
  void pidOfAChildProcess() throws Exception {
    // sleep 5 keeps the child alive while its pid is looked up, and destroy in finally ends it
    // even when the assertion fails.
    Process child = new ProcessBuilder("sleep", "5").start();
    try {
      assertEquals(child.pid(), new RDTProcess().getPidOfProcess(child));
    } finally {
      child.destroy();
    }
  }
}
