package com.dalbetra.ubersvn.services.commit;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Receives the commits that the repositories' post-commit hooks report (a POST with the parameters
 * {@code repos}, {@code rev}, {@code author} and {@code log}) and puts them on the commit queue.
 */
public class CommitHookServlet extends HttpServlet {

    private static final long serialVersionUID = 4187214365710823394L;

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
        request.setCharacterEncoding("UTF-8");
        String repository = request.getParameter("repos");
        String revision = request.getParameter("rev");
        if (repository == null || revision == null) {
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "repos and rev are required");
            return;
        }
        new CommitQueueFactory().createQueue().offer(new CommitQueueFactory.Commit(repository, revision,
                request.getParameter("author"), request.getParameter("log")));
        response.setStatus(HttpServletResponse.SC_NO_CONTENT);
    }
}
