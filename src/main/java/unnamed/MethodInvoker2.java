/*
 * Invokes an operation by name with a map of named arguments.
 */
package unnamed;

import java.util.Map;

public interface MethodInvoker2 {
   Object invoke(String name, Map<String, Object> arguments);
}
