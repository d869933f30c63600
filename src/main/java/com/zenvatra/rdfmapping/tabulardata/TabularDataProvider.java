/*
 * A table as column names plus rows of cell values, matched by position.
 */
package com.zenvatra.rdfmapping.tabulardata;

import java.util.List;

public interface TabularDataProvider {

    List<String> getColumnNames();

    List<List<Object>> getRows();
}
