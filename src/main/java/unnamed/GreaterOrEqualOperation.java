/*
 * Returns true when left is at least right; any NaN operand yields false.
 */
package unnamed;

public final class GreaterOrEqualOperation extends ew3 {
   @Override
   public final boolean c(double left, double right) {
      return left >= right;
   }
}
