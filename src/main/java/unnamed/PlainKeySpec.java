/*
 * A KeySpec with no members of its own.
 */
package unnamed;

import java.security.spec.KeySpec;

public class PlainKeySpec
        implements KeySpec
{
}
