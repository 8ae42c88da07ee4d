package com.aspose.cells;

import java.util.ArrayList;

/** Stand-in for Aspose.Cells' PivotTableCollection: the pivot tables of a sheet. */
public class PivotTableCollection extends ArrayList<PivotTable> {
}
