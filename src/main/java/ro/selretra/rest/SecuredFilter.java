package ro.selretra.rest;

import jakarta.ws.rs.container.ContainerRequestContext;
import jakarta.ws.rs.container.ContainerRequestFilter;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.ext.Provider;

/**
 * Lets through to the resources marked {@link Secured} only requests that the container has
 * authenticated (HTTP BASIC, see WEB-INF/web.xml); the others get 401.
 */
@Provider
@Secured
public class SecuredFilter implements ContainerRequestFilter {

    @Override
    public void filter(ContainerRequestContext requestContext) {
        // A null principal means the container did not authenticate this request. The
        // WWW-Authenticate header prompts clients to retry with BASIC credentials.
        if (requestContext.getSecurityContext().getUserPrincipal() == null) {
            requestContext.abortWith(Response.status(Response.Status.UNAUTHORIZED)
                .header("WWW-Authenticate", "Basic realm=\"selretra\"").build());
        }
    }
}
