package com.dorrerio.rdt.dto;

import org.openqa.selenium.remote.RemoteWebDriver;

/**
 * Holds the driver of one RDT session.
 */
public class RDTSession {
  private RemoteWebDriver nativeDriver;

  public RDTSession(RemoteWebDriver nativeDriver) {
    this.nativeDriver = nativeDriver;
  }

  public RemoteWebDriver get_nativeDriver() {
    return nativeDriver;
  }
}
