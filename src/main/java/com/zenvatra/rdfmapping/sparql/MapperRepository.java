/*
 * Copies a table into an in-memory RDF4J store once, when the repository is initialized, so later
 * queries see that snapshot and not later changes to the source.
 */
package com.zenvatra.rdfmapping.sparql;

import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.rdf4j.model.IRI;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.sail.SailRepository;
import org.eclipse.rdf4j.sail.SailConnection;
import org.eclipse.rdf4j.sail.memory.MemoryStore;

import com.google.common.net.UrlEscapers;

/**
 * A table as RDF: a subject per row, a predicate per column, a literal per non-blank cell.
 */
public class MapperRepository extends SailRepository {

    public static final String ROW_NAMESPACE = "urn:row:";
    public static final String COLUMN_NAMESPACE = "urn:column:";

    private final TabularDataProvider tabularData;

    public MapperRepository(TabularDataProvider tabularData) {
        super(new MemoryStore());
        this.tabularData = tabularData;
    }

    @Override
    protected void initializeInternal() throws RepositoryException {
        super.initializeInternal();
        // Column names are escaped as URL path segments, e.g. "home city" gives
        // <urn:column:home%20city>.
        List<IRI> predicates = tabularData.getColumnNames().stream()
            .map(name -> Values.iri(COLUMN_NAMESPACE + UrlEscapers.urlPathSegmentEscaper().escape(name)))
            .collect(Collectors.toList());
        try (SailConnection connection = getSail().getConnection()) {
            // All triples are added in one transaction; if adding fails before the commit, none of
            // them are committed.
            connection.begin();
            List<List<Object>> rows = tabularData.getRows();
            for (int r = 0; r < rows.size(); r++) {
                // Subjects number rows from zero by position, so the third row is <urn:row:2>.
                IRI subject = Values.iri(ROW_NAMESPACE + r);
                List<Object> cells = rows.get(r);
                for (int c = 0; c < predicates.size(); c++) {
                    // Each row needs at least as many cells as there are columns; a shorter row
                    // throws IndexOutOfBoundsException.
                    Object value = cells.get(c);
                    if (value != null && StringUtils.isNotBlank(value.toString())) {
                        // With failOnUnknownType false, known Java types get a typed literal, e.g.
                        // an Integer as xsd:int, and any other object gets a literal of its string
                        // form.
                        connection.addStatement(subject, predicates.get(c), Values.literal(value, false));
                    }
                }
            }
            connection.commit();
        }
    }
}
