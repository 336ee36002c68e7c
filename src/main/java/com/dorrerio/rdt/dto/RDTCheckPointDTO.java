package com.dorrerio.rdt.dto;

/**
 * Plain holder for one checkpoint's settings. All three strings start empty rather than null, so
 * getters return "" until a setter is called.
 */
public class RDTCheckPointDTO {
  private String ActionOnFail = "";
  private String fail = "";
  private String checkPointStr = "";

  public String getActionOnFail() {
    return ActionOnFail;
  }

  public void setActionOnFail(String actionOnFail) {
    ActionOnFail = actionOnFail;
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
    return "RDTCheckPointDTO [ActionOnFail=" + ActionOnFail + ", fail="
        + fail + ", checkPointStr=" + checkPointStr + "]";
  }
}
