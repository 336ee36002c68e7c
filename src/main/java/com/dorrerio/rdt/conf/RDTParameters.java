/*
 * Names of the test parameter keys; TEST_PARAMETERS puts all nine in one array so callers can
 * iterate over them, and proxy_port is the key RDTProxy reads and rewrites.
 */
package com.dorrerio.rdt.conf;

public interface RDTParameters
{
  String DEVICE = "device";
  String PLATFORM = "platform";
  String ENV = "env";
  String PLATFORM_VERSION = "platform_version";
  String BROWSER = "browser";
  String BROWSER_VERSION = "browser_version";
  String PROXY_PORT = "proxy_port";
  String PROFILING_ENABLED = "profiling_enabled";
  String NETWORK = "network";
  
  String [] TEST_PARAMETERS = {DEVICE, PLATFORM, ENV, PLATFORM_VERSION, BROWSER, BROWSER_VERSION, PROXY_PORT, PROFILING_ENABLED, NETWORK};
}
