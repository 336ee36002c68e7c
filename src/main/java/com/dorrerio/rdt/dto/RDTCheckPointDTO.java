/*
 * Holds the three text values of one checkpoint, each starting as an empty string, so the getters
 * return non-null until a setter is given null.
 */
package com.dorrerio.rdt.dto;

public class RDTCheckPointDTO {
  private String actionOnFail = "";
  private String fail = "";
  private String checkPointStr = "";

  public String getActionOnFail() {
    return actionOnFail;
  }

  public void setActionOnFail(String actionOnFail) {
    this.actionOnFail = actionOnFail;
  }

  public String getFail() {
    return fail;
  }

  public void setFail(String fail) {
    this.fail = fail;
  }

  public String getCheckPointStr() {
    return checkPointStr;
  }

  public void setCheckPointStr(String checkPointStr) {
    this.checkPointStr = checkPointStr;
  }

  @Override
  public String toString() {
    // The label reads ActionOnFail with a capital A, unlike the field name, so anything that reads
    // this output must use that spelling.
    return "RDTCheckPointDTO [ActionOnFail=" + actionOnFail + ", fail="
        + fail + ", checkPointStr=" + checkPointStr + "]";
  }
}
