/*
 * Turns a Refine project ID into a TabularDataProvider over that project's columns and rows, found
 * through the ProjectManager singleton. A non-numeric ID and an unknown project both throw
 * TabularDataResolverException. The provider holds the project's column and row lists and reads
 * them again on each call.
 */
package com.zenvatra.ontorefine.web.rdfmapping;

import com.google.refine.ProjectManager;
import com.google.refine.model.Column;
import com.google.refine.model.Project;
import com.google.refine.model.Row;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class TabularDataResolver {

    public TabularDataProvider resolve(String repositoryID) throws TabularDataResolverException {
        Project project = null;
        try {
            project = ProjectManager.singleton.getProject(Long.parseLong(repositoryID));
        } catch (NumberFormatException e) {
            // not a project ID
        }
        if (project == null) {
            throw new TabularDataResolverException("No Refine project with ID: " + repositoryID);
        }
        List<Column> columns = project.columnModel.columns;
        List<Row> rows = project.rows;
        return new TabularDataProvider() {
            @Override
            public List<String> getColumnNames() {
                return columns.stream().map(Column::getName).collect(Collectors.toList());
            }

            @Override
            public List<List<Object>> getRows() {
                // Each row yields one value per column in column-model order, read at that
                // column's cell index, since a row's cell positions need not match the column
                // order.
                return rows.stream()
                    .map(row -> columns.stream().map(c -> row.getCellValue(c.getCellIndex())).collect(Collectors.toList()))
                    .collect(Collectors.toList());
            }
        };
    }
}
