/*
 * Models a member as a name plus a descriptor string, with Field and Method variants that differ
 * only in how they form the signature. toString returns that signature. Each variant compares and
 * hashes by name and desc, so equal members can serve as map or set keys.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class Descriptor {
   @NotNull
   public abstract String getName();

   @NotNull
   public abstract String getDescriptor();

   @NotNull
   public abstract String getSignature();

   @Override
   @NotNull
   public final String toString() {
      return this.getSignature();
   }

   public static final class Field extends Descriptor {
      @NotNull
      public final String name;
      @NotNull
      public final String desc;

      @Override
      @NotNull
      public final String getName() {
         return this.name;
      }

      @Override
      @NotNull
      public final String getDescriptor() {
         return this.desc;
      }

      @Override
      @NotNull
      public final String getSignature() {
         // A colon separates the parts, so name "count" with desc "I" gives "count:I".
         return this.name + ':' + this.desc;
      }

      @Override
      public final boolean equals(@Nullable Object other) {
         // The same reference returns true at once. Otherwise the other object must be a Field
         // whose name and desc both pass px3.l, so a Method with the same strings is never equal
         // to it.
         if (this != other) {
            if (!(other instanceof Field)) {
               return false;
            }

            Field field = (Field)other;
            if (!px3.l(this.name, field.name) || !px3.l(this.desc, field.desc)) {
               return false;
            }
         }

         return true;
      }

      @Override
      public final int hashCode() {
         String nameValue = this.name;
         int result;
         if (nameValue != null) {
            result = nameValue.hashCode();
         } else {
            result = 0;
         }

         // Gives 31 * hash(name) + hash(desc), with a null part counted as 0, which keeps it
         // consistent with equals.
         result *= 31;
         String descValue = this.desc;
         if (descValue != null) {
            result += descValue.hashCode();
         }

         return result;
      }

      public Field(@NotNull String name, @NotNull String desc) {
         px3.x(name, "name");
         px3.x(desc, "desc");
         this.name = name;
         this.desc = desc;
      }
   }

   public static final class Method extends Descriptor {
      @NotNull
      public final String name;
      @NotNull
      public final String desc;

      @Override
      @NotNull
      public final String getName() {
         return this.name;
      }

      @Override
      @NotNull
      public final String getDescriptor() {
         return this.desc;
      }

      @Override
      @NotNull
      public final String getSignature() {
         // The two parts are joined with no separator, so name "run" with desc "()V" gives
         // "run()V".
         return this.name + this.desc;
      }

      @Override
      public final boolean equals(@Nullable Object other) {
         // As with Field, this requires a Method whose name and desc both pass px3.l. A Field and
         // a Method built from the same strings hash alike but are not equal.
         if (this != other) {
            if (!(other instanceof Method)) {
               return false;
            }

            Method method = (Method)other;
            if (!px3.l(this.name, method.name) || !px3.l(this.desc, method.desc)) {
               return false;
            }
         }

         return true;
      }

      @Override
      public final int hashCode() {
         String nameValue = this.name;
         int result;
         if (nameValue != null) {
            result = nameValue.hashCode();
         } else {
            result = 0;
         }

         result *= 31;
         String descValue = this.desc;
         if (descValue != null) {
            result += descValue.hashCode();
         }

         return result;
      }

      public Method(@NotNull String name, @NotNull String desc) {
         px3.x(name, "name");
         px3.x(desc, "desc");
         this.name = name;
         this.desc = desc;
      }
   }
}
