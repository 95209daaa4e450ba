/*
 * Acts as a predicate over reflected methods. It returns false for synthetic methods and, when the
 * enum support reports an enum, for the values() and valueOf(String) accessors. Every other method
 * returns true.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Objects;

public final class EnumMethodFilter extends oz0 implements fe0 {
   public final EnumSupport enumSupport;

   @Override
   public final Object invoke(Object value) {
      // Any argument that is not a Method fails this cast with a ClassCastException.
      Method method = (Method)value;
      px3.p(method, "method");
      boolean synthetic = method.isSynthetic();
      boolean result = true;
      if (!synthetic) {
         if (this.enumSupport.isEnum()) {
            Objects.requireNonNull(this.enumSupport);
            // Skips the generated values() and valueOf(String) methods of enums
            String name = method.getName();
            boolean isEnumAccessor;
            if ("values".equals(name)) {
               isEnumAccessor = method.getParameterTypes().length == 0;
            } else if ("valueOf".equals(name)) {
               isEnumAccessor = Arrays.equals(method.getParameterTypes(), new Class[]{String.class});
            } else {
               isEnumAccessor = false;
            }

            if (isEnumAccessor) {
               result = false;
            }
         }
      } else {
         result = false;
      }

      return result;
   }

   public EnumMethodFilter(EnumSupport enumSupport) {
      super(1);
      this.enumSupport = enumSupport;
   }
}
