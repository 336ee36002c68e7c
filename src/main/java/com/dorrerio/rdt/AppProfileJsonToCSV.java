package com.dorrerio.rdt;

import com.dorrerio.rdt.conf.RDTTestConfig;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;

import pac1.Bean.Log;

/**
 * Converts a profiling JSON report into CSV rows of timestamp, metric name, target and value. It
 * can first merge system samples from a second JSON file into that report.
 */
public class AppProfileJsonToCSV {

  private long driverInitializeTime = 0;
  
  /**
   * The driver initialization time is read once here, so later changes in the config are not seen
   * by this instance.
   */
  public AppProfileJsonToCSV(RDTTestConfig rdtTestConfig) {
    
    this.driverInitializeTime = rdtTestConfig.getDriverInitializedTime();
  }
  
  /**
   * Only IOException is handled here. A missing "report" node, a missing field or a non-numeric
   * value throws out of this method.
   */
  public void convertJsonToCsvFile(String jsonFilePath) {

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null,
          "Going to convert app profile json data to csv. filepath=" + jsonFilePath + ", driver initialized time=" + this.driverInitializeTime);  
      
    try {

      // *****reading json file here*****
      BufferedReader bufferedReader = new BufferedReader(new FileReader(jsonFilePath));
      StringBuilder jsonString = new StringBuilder();
      String line;

      while ((line = bufferedReader.readLine()) != null) {
        jsonString.append(line);
      }

      // *****starting here*****

      bufferedReader.close();

      // Joining lines without separators keeps valid JSON valid, since line breaks in JSON only
      // sit between tokens.
      JsonParser parser = new JsonParser();
      JsonObject jsonObject = parser.parse(jsonString.toString()).getAsJsonObject();

      // getting report node
      JsonObject reportObject = jsonObject.getAsJsonObject("report");

      // getting node of application battery
      JsonObject applicationBattery = reportObject.getAsJsonObject("Application Battery");

      // Defaults to an empty array, so a missing section, or one whose "metrics" is not an array,
      // writes no rows instead of failing. The same pattern repeats for every section below.
      JsonArray abMetrics = new JsonArray();

      if (applicationBattery != null && applicationBattery.has("metrics")
          && applicationBattery.get("metrics").isJsonArray()) {
        abMetrics = applicationBattery.getAsJsonArray("metrics");
      }

      // getting node of battery
      JsonObject battery = reportObject.getAsJsonObject("Battery");

      JsonArray bmetrics = new JsonArray();

      // it checks whether battery object has a metrics array
      if (battery != null && battery.has("metrics") && battery.get("metrics").isJsonArray()) {
        bmetrics = battery.getAsJsonArray("metrics");
      }

      // getting node of CPU
      JsonObject cpu = reportObject.getAsJsonObject("CPU");

      JsonArray cpumetrics = new JsonArray();

      // it checks whether CPU object has a metrics array
      if (cpu != null && cpu.has("metrics") && cpu.get("metrics").isJsonArray()) {
        cpumetrics = cpu.getAsJsonArray("metrics");
      }

      // getting node of Disk IO
      JsonObject diskIO = reportObject.getAsJsonObject("Disk IO");
      JsonArray diskIOmetrics = new JsonArray();

      // it checks whether Disk IO object has a metrics array
      if (diskIO != null && diskIO.has("metrics") && diskIO.get("metrics").isJsonArray()) {
        diskIOmetrics = diskIO.getAsJsonArray("metrics");
      }

      // getting node of Frames
      JsonObject frames = reportObject.getAsJsonObject("Frames");
      JsonArray fmetrics = new JsonArray();

      // it checks whether Frames object has a metrics array
      if (frames != null && frames.has("metrics") && frames.get("metrics").isJsonArray()) {
        fmetrics = frames.getAsJsonArray("metrics");
      }

      // getting node of Memory
      JsonObject memory = reportObject.getAsJsonObject("Memory");
      JsonArray mmetrics = new JsonArray();

      // it checks whether Memory object has a metrics array
      if (memory != null && memory.has("metrics") && memory.get("metrics").isJsonArray()) {
        mmetrics = memory.getAsJsonArray("metrics");
      }

      // getting node of Network
      JsonObject network = reportObject.getAsJsonObject("Network");
      JsonArray nmetrics = new JsonArray();

      // it checks whether Network object has a metrics array
      if (network != null && network.has("metrics") && network.get("metrics").isJsonArray()) {
        nmetrics = network.getAsJsonArray("metrics");
      }

      //fetch system API profile data
      
      // getting node of SystemCPU
      JsonObject systemCpu = reportObject.getAsJsonObject("SystemCPU");
      JsonArray scMetrics = new JsonArray();

      // it checks whether SystemCPU object has a metrics array
      if (systemCpu != null && systemCpu.has("metrics") && systemCpu.get("metrics").isJsonArray()) {
        scMetrics = systemCpu.getAsJsonArray("metrics");
      }
      
      // getting node of SystemMemory
      JsonObject systemMemory = reportObject.getAsJsonObject("SystemMemory");
      JsonArray smMetrics = new JsonArray();

      // it checks whether SystemMemory object has a metrics array
      if (systemMemory != null && systemMemory.has("metrics") && systemMemory.get("metrics").isJsonArray()) {
        smMetrics = systemMemory.getAsJsonArray("metrics");
      }
      
      // getting node of SystemTemp
      JsonObject systemTemp = reportObject.getAsJsonObject("SystemTemp");
      JsonArray smTempMetrics = new JsonArray();

      // it checks whether SystemTemp object has a metrics array
      if (systemTemp != null && systemTemp.has("metrics") && systemTemp.get("metrics").isJsonArray()) {
        smTempMetrics = systemTemp.getAsJsonArray("metrics");
      }
      
      // *****value adding here*****

      // Generating CSV file name
      String csvFileName = jsonFilePath.replace(".json", ".csv");

      FileWriter csvWriter = new FileWriter(csvFileName);

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending batterymAh ...");

      // appending value of batterymAh to CSV file
      for (JsonElement obj : abMetrics) {
        JsonObject jsonObj = obj.getAsJsonObject(); 
        long ts = jsonObj.get("ts").getAsLong(); // extract ts property
        double batterymAh = jsonObj.get("batterymAh").getAsDouble(); //extract batterymAh property
        
                      // timestamp, metric name, target, value
        csvWriter.append(ts + driverInitializeTime + ",batterymAh,app," + batterymAh + "\n");
      }

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending batteryPercentage ...");
      
      // appending value of batteryPercentage to CSV file
      for (JsonElement obj : bmetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject
        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property
        Long batteryPercentage = jsonObj.get("batteryPercentage").getAsLong(); //extract batteryPercentage property
        // The two longs are added before any string joins them, because concatenation runs left to
        // right. For example, ts 20000 plus driver time 100000 writes
        // "120000,batteryPercentage,app,...".
        csvWriter.append(ts + driverInitializeTime + ",batteryPercentage,app," + batteryPercentage + "\n");
      }

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending CPU metrics ...");
      
      // appending value of CPU metrics to CSV file
      for (JsonElement obj : cpumetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject

        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property

        Long cpuThreads = jsonObj.get("cpuThreads").getAsLong(); //extract cpuThreads property
        double cpuUsagePercentage = Double.parseDouble(jsonObj.get("cpuUsagePercentage").toString()); //extract cpuUsagePercentage property
        csvWriter.append(ts + driverInitializeTime + ",cpuThreads,app," + cpuThreads + "\n");
        csvWriter.append(ts + driverInitializeTime + ",cpuUsagePercentage,app," + cpuUsagePercentage + "\n");
      }

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending diskIOmetrics ...");
      
      // appending value of diskIO metrics to CSV file
      for (JsonElement obj : diskIOmetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject

        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property

        double diskReadKb = Double.parseDouble(jsonObj.get("diskReadKb").toString()); //extract diskReadKb property
        double diskWriteKb = Double.parseDouble(jsonObj.get("diskWriteKb").toString()); //extract diskWriteKb property
        csvWriter.append(ts + driverInitializeTime + ",diskReadKb,app," + diskReadKb + "\n");
        csvWriter.append(ts + driverInitializeTime + ",diskWriteKb,app," + diskWriteKb + "\n");
      }

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending Frame metrics ...");
      
      // appending value of Frame metrics to CSV file
      for (JsonElement obj : fmetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject

        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property

        Long fps = jsonObj.get("fps").getAsLong(); //extract fps property
        Long jankyFps = jsonObj.get("jankyFps").getAsLong(); //extract jankyFps property
        csvWriter.append(ts + driverInitializeTime + ",fps,app," + fps + "\n");
        csvWriter.append(ts + driverInitializeTime + ",jankyFps,app," + jankyFps + "\n");
      }

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending Memory Metrics ...");
      
      // appending value of Memory metrics to CSV file
      for (JsonElement obj : mmetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject

        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property

        double memoryMB = Double.parseDouble(jsonObj.get("memoryMB").toString()); //extract memoryMB property
        csvWriter.append(ts + driverInitializeTime + ",memoryMB,app," + memoryMB + "\n");
      }

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending Network Metrics ...");
      
      // appending value of network metrics to CSV file
      for (JsonElement obj : nmetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject

        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property

        double networkReadKb = Double.parseDouble(jsonObj.get("networkReadKb").toString()); //extract networkReadKb property
        double networkWriteKb = Double.parseDouble(jsonObj.get("networkWriteKb").toString()); //extract networkWriteKb property
        csvWriter.append(ts + driverInitializeTime + ",networkReadKb,app," + networkReadKb + "\n");
        csvWriter.append(ts + driverInitializeTime + ",networkWriteKb,app," + networkWriteKb + "\n");
      }
      
      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending System cpu Metrics ...");
      
      // appending value of system cpu metrics to CSV file
      for (JsonElement obj : scMetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject

        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property

        // The keys read here must match the ones mergeV1WithV2Json writes, or get returns null and
        // the loop throws.
        double systemCpuUsage = Double.parseDouble(jsonObj.get("cpuUsagePercentage").toString()); //extract cpuUsagePercentage property
        // System samples use target "device" while app samples use "app", so the same metric name
        // cpuUsagePercentage stays distinguishable in the CSV.
        csvWriter.append(ts + driverInitializeTime + ",cpuUsagePercentage,device," + systemCpuUsage + "\n");
      }
      
      
      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending System memory Metrics ...");
      
      // appending value of system memory metrics to CSV file
      for (JsonElement obj : smMetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject

        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property

        double systemMemUsage = Double.parseDouble(jsonObj.get("memUsagePercentage").toString()); //extract memUsagePercentage property
        double systemMemAvailable = Double.parseDouble(jsonObj.get("memAvailablePercentage").toString()); //extract memAvailablePercentage property
        csvWriter.append(ts + driverInitializeTime + ",memUsagePercentage,device," + systemMemUsage + "\n");
        csvWriter.append(ts + driverInitializeTime + ",memAvailablePercentage,device," + systemMemAvailable + "\n");
      }
      
      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Appending System temp Metrics ...");
      
      // appending value of system temp metrics to CSV file
      for (JsonElement obj : smTempMetrics) {
        JsonObject jsonObj = (JsonObject) obj; // Cast each element to JsonObject

        Long ts = jsonObj.get("ts").getAsLong(); // extract ts property

        double systemTempUsage = Double.parseDouble(jsonObj.get("tempUsagePercentage").toString()); //extract tempUsagePercentage property
        csvWriter.append(ts + driverInitializeTime + ",tempUsagePercentage,device," + systemTempUsage + "\n");
      }
      
      // Closing before reading the length lets the size logged below include all written rows.
      csvWriter.flush();
      csvWriter.close();

      File file = new File(csvFileName);
      long fileSize = file.length();
      
      Log.debugLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "CSV file generated successfully, "
          + "FilePath: " + csvFileName + ", FileSize: " + fileSize);
      
    } catch (IOException e) {
      Log.stackTraceLog(AppProfileJsonToCSV.class.getName(), "convertJsonToCsvFile", null, null, "Error in converting json to csv - ", e);
    }
  }
  
  /**
   * Reads a V1 array of system samples, rebases their timestamps on the driver initialization time
   * and stores them as SystemCPU, SystemMemory and SystemTemp sections in the V2 report. It then
   * rewrites the V2 file in place and converts it to CSV. Any exception is caught and logged,
   * leaving the V2 file and CSV unchanged if it happens before the write.
   */
  public void mergeV1WithV2Json(String filePathV1, String filePathV2) 
  {
    Log.debugLog(AppProfileJsonToCSV.class.getName(), "mergeV1WithV2Json", null, null, "Going to merge v1 & v2 profile json, filePathV1: "
        + filePathV1 + ", filePathV2: " + filePathV2);
    
    try 
    {
      // Read V2 JSON file
      String jsonStringV2 = new String(Files.readAllBytes(Paths.get(filePathV2)));
      
      JsonObject jsonObjectV2 = JsonParser.parseString(jsonStringV2).getAsJsonObject();
      // A missing "report" node makes the add calls below throw, before anything is written.
      JsonObject reportNodeV2 = jsonObjectV2.getAsJsonObject("report");

      // Read V1 JSON file
      JsonElement jsonElement;
      try (FileReader reader = new FileReader(filePathV1)) {
        // Parse the JSON file
        jsonElement = JsonParser.parseReader(reader);
      }
      JsonArray cpuArr = new JsonArray();
      JsonArray memoryArr = new JsonArray();
      JsonArray tempArr = new JsonArray();

      // Check if the root element is an array
      if (jsonElement.isJsonArray()) 
      {
        JsonArray jsonArray = jsonElement.getAsJsonArray();
        
        for (JsonElement element : jsonArray) 
        {
            JsonObject jsonObject = element.getAsJsonObject();
            // Example: V1 ts 120 becomes 120000. With driverInitializeTime 100000 the stored ts is
            // 20000, and convertJsonToCsvFile adds 100000 back to write 120000.
            long ts = jsonObject.get("ts").getAsLong() * 1000;
            double cpu = jsonObject.get("cpu").getAsDouble();
            double mem = jsonObject.get("mem").getAsDouble();
            double mema = jsonObject.get("mema").getAsDouble();
            double temp = jsonObject.get("temp").getAsDouble();
            long finalTotalTm = ts - driverInitializeTime;
            
            // Samples at or before the driver initialization time are dropped.
            if (finalTotalTm > 0)
            {
              // Add SystemCPU metrics
              JsonObject cpuprop = new JsonObject();
              cpuprop.addProperty("ts", finalTotalTm);
              // Key names written here must match the keys read in convertJsonToCsvFile.
              cpuprop.addProperty("cpuUsagePercentage", cpu);
              cpuArr.add(cpuprop);
              
              // Add SystemMemory metrics
              JsonObject memprop = new JsonObject();
              memprop.addProperty("ts", finalTotalTm);
              memprop.addProperty("memUsagePercentage", mem);
              memprop.addProperty("memAvailablePercentage", mema);
              memoryArr.add(memprop);
              
              // Add SystemTemp metrics
              JsonObject tempprop = new JsonObject();
              tempprop.addProperty("ts", finalTotalTm);
              tempprop.addProperty("tempUsagePercentage", temp);
              tempArr.add(tempprop);
            } 
        }
      }
      
      // Add SystemCPU metrics
      JsonObject cpuMetrics = new JsonObject();
      cpuMetrics.add("metrics", cpuArr);
      
      // Add SystemMemory metrics
      JsonObject memMetrics = new JsonObject();
      memMetrics.add("metrics", memoryArr);
      
      // Add SystemTemp metrics
      JsonObject tempMetrics = new JsonObject();
      tempMetrics.add("metrics", tempArr);
      
      // Add the system metrics to the report node of the v2 json
      reportNodeV2.add("SystemCPU", cpuMetrics);
      reportNodeV2.add("SystemMemory", memMetrics);
      reportNodeV2.add("SystemTemp", tempMetrics);
      
      // Convert JsonObject to a JSON string
      String modifiedJsonString = jsonObjectV2.toString();
      
      // Write the modified JSON string to the file
      Files.write(Paths.get(filePathV2), modifiedJsonString.getBytes(), StandardOpenOption.WRITE,
          StandardOpenOption.TRUNCATE_EXISTING);

      Log.debugLog(AppProfileJsonToCSV.class.getName(), "mergeV1WithV2Json", null, null,
          "Successfully wrote JSON to file" + filePathV2);
      
      // Converting after the rewrite is what puts the merged system metrics into the CSV.
      convertJsonToCsvFile(filePathV2);
    } 
    catch (Exception e) 
    {
      Log.stackTraceLog(AppProfileJsonToCSV.class.getName(), "mergeV1WithV2Json", null, null, "Error in converting merge json - ", e);
    }
  }
}
