/*
 * Answers RDF4J repository HTTP requests by building a fresh repository over tabular data for each
 * request, instead of looking one up in a repository manager. handleRequestInternal takes the
 * repository ID from the request URI and calls getRepository, which asks the injected resolver for
 * the tabular data. getRepository then wraps that data in an initialised MapperRepository. The ID
 * and the repository are stored as request attributes before the inherited RDF4J controller
 * handles the request. Closing any connection from such a repository also shuts the repository
 * down.
 */
package com.zenvatra.ontorefine.refine;

import com.zenvatra.ontorefine.web.rdfmapping.TabularDataResolver;
import com.zenvatra.ontorefine.web.rdfmapping.TabularDataResolverException;
import com.zenvatra.rdfmapping.sparql.MapperRepository;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.rdf4j.http.server.repository.RepositoryController;
import org.eclipse.rdf4j.repository.Repository;
import org.eclipse.rdf4j.repository.RepositoryException;
import org.eclipse.rdf4j.repository.sail.SailRepositoryConnection;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.servlet.ModelAndView;

public class RefineRepositoryController extends RepositoryController {

    @Autowired
    private TabularDataResolver tabularDataResolver;

    public RefineRepositoryController() {
        setSupportedMethods("GET", "POST", "HEAD");

        // repositories are resolved per request from tabular data, not through a manager
        setRepositoryManager(null);
    }

    @Override
    protected ModelAndView handleRequestInternal(HttpServletRequest request, HttpServletResponse response) throws Exception {
        String requestURI = request.getRequestURI();
        // The ID is everything after the prefix, so "/repositories/p1" gives "p1".
        String repositoryID = requestURI.substring("/repositories/".length());

        try {
            Repository repository = getRepository(repositoryID);
            request.setAttribute("repositoryID", repositoryID);
            request.setAttribute("repository", repository);
            return super.handleRequestInternal(request, response);
        } catch (TabularDataResolverException e) {
            // An ID the resolver cannot resolve becomes a 404 carrying the resolver's message.
            response.sendError(HttpStatus.NOT_FOUND.value(), e.getMessage());
        }
        // A null ModelAndView tells Spring MVC that the response has already been written.
        return null;
    }

    private Repository getRepository(String repositoryID) throws TabularDataResolverException {
        TabularDataProvider td = tabularDataResolver.resolve(repositoryID);

        // the repository is shut down as soon as its connection is closed
        Repository repo = new MapperRepository(td) {
            @Override
            public SailRepositoryConnection getConnection() throws RepositoryException {
                return new SailRepositoryConnection(this, getSail().getConnection()) {
                    @Override
                    public void close() throws RepositoryException {
                        // The connection is closed first, so the repository is not shut down under
                        // an open connection.
                        super.close();
                        getRepository().shutDown();
                    }
                };
            }
        };

        // init runs here so that the caller receives a repository that can hand out connections at
        // once.
        repo.init();
        return repo;
    }
}
