package unnamed;

/**
 * Static access to the adapter factory, chosen once when the class loads.
 */
public final class AdapterRegistry {
   public static final kv1 factory;
   public static final cw0[] emptyAdapters;

   public static cw0 getAdapterForClass(Class<?> clazz) {
      return factory.b(clazz);
   }

   public static xw0 getAdapterForType(ua1 type) {
      return factory.d(type);
   }

   public static hx0 getAdapterForMeta(zm1 member) {
      return factory.f(member);
   }

   static {
      kv1 created = null;

      try {
         // Never runs; lets the catch clause list ClassNotFoundException
         if (false) {
            throw (ClassNotFoundException)null;
         }

         // Any failure to create or cast the instance leaves created null, which triggers the
         // fallback below.
         created = (kv1)lv1.class.newInstance();
      } catch (ClassNotFoundException | InstantiationException | IllegalAccessException | ClassCastException e) {
      }

      // Falls back to the default factory when the implementation cannot be created
      factory = created == null ? new kv1() : created;
      emptyAdapters = new cw0[0];
   }
}
