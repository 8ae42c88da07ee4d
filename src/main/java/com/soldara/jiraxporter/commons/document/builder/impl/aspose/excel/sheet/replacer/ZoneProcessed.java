/*
 * Holds the outcome of processing one worksheet zone: how many rows and columns were added or
 * removed, a total row count, and flags for a single-field cell, a removed zone and a zone to
 * skip. The static factories build the usual starting states, with every count they do not take
 * set to zero. Afterwards, addRows and addRemovedRows accumulate row changes, while totalRows,
 * removed and ignoreZone are overwritten through setters. Column counts can only be set through
 * the full constructor.
 */
package com.soldara.jiraxporter.commons.document.builder.impl.aspose.excel.sheet.replacer;

public class ZoneProcessed {

  private boolean singleField = false;
  private boolean removed = false;
  private int totalRows = 0;
  private int addedRows = 0;
  private int removedRows = 0;
  private int addedColumns = 0;
  private int removedColumns = 0;
  /**
   * Boxed, and neither the full constructor nor any factory sets it, so it stays false unless
   * setIgnoreZone is called; passing null there makes isToIgnore return null.
   */
  private Boolean ignoreZone = false;

  public ZoneProcessed() {
    // default constructor
  }

  /**
   * Argument order differs from field order: totalRows comes after the two column counts and
   * before removed.
   */
  public ZoneProcessed(boolean singleField, int addedRows, int removedRows, int addedColumns, int removedColumns, int totalRows, boolean removed) {
    this.singleField = singleField;
    this.addedRows = addedRows;
    this.removedRows = removedRows;
    this.addedColumns = addedColumns;
    this.removedColumns = removedColumns;
    this.totalRows = totalRows;
    this.removed = removed;
  }

  public boolean isSingleField(){
    return this.singleField;
  }

  public int getAddedRows() {
    return this.addedRows;
  }

  public int getRemovedRows() {
    return this.removedRows;
  }

  public int getAddedColumns() {
    return this.addedColumns;
  }

  public int getRemovedColumns() {
    return this.removedColumns;
  }

  /**
   * Adds to the running total rather than replacing it, so a negative argument lowers the count.
   */
  public void addRows(int rows) {
    this.addedRows += rows;
  }

  public void addRemovedRows(int rows) {
    this.removedRows += rows;
  }

  public static ZoneProcessed create() {
    return new ZoneProcessed(false,0,0,0,0,0,false);
  }

  public static ZoneProcessed create(int totalRows) {
    return new ZoneProcessed(false,0,0,0,0,totalRows,false);
  }

  public static ZoneProcessed create(int addedRows, int removedRows) {
    return new ZoneProcessed(false,addedRows,removedRows,0,0,0,false);
  }

  /**
   * Used for a cell whose placeholders were replaced in place, so no rows or columns changed.
   */
  public static ZoneProcessed createSingleFieldZone() {
    return new ZoneProcessed(true,0,0,0,0,0,false);
  }

  public int getTotalRows() {
    return totalRows;
  }

  public void setTotalRows(int totalRows) {
    this.totalRows = totalRows;
  }

  public boolean isRemoved() {
    return removed;
  }

  public void setRemoved(boolean removed) {
    this.removed = removed;
  }

  public Boolean isToIgnore() {
    return ignoreZone;
  }

  public void setIgnoreZone(Boolean ignoreZone) {
    this.ignoreZone = ignoreZone;
  }

  /**
   * Leaves out ignoreZone.
   */
  @Override
  public String toString() {
    return "ZoneProcessed [singleField=" + this.singleField + ", removed=" + this.removed + ", totalRows="
        + this.totalRows + ", addedRows=" + this.addedRows + ", removedRows=" + this.removedRows + ", addedColumns="
        + this.addedColumns + ", removedColumns=" + this.removedColumns + "]";
  }
}
