/*
 * Makes the JAX-RS runtime serve this application's resources under the /api path.
 */
package ro.selretra.rest;

import jakarta.ws.rs.ApplicationPath;
import jakarta.ws.rs.core.Application;

@ApplicationPath("/api")
public class JaxRsActivator extends Application {

}
