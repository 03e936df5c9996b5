/*
 * Part of the stand-in for the shop's web service (stubs/server): a request that fails as a whole.
 */
package webservice;

import java.util.List;

/** Thrown by an action: the reply gets hasError and these errors at its top level. */
public class Fail extends RuntimeException {
    public final List<String> errors;

    public Fail(String... errors) {
        super(String.join(" ", errors));
        this.errors = List.of(errors);
    }
}
