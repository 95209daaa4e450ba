package unnamed;

import se.synenia.domain.model.Repository;

/**
 * The one shared repository, built by RepositoryFactory.
 */
public final class RepositoryHolder {
   public static volatile Repository repository;
   public static final Object lock = new Object();

   private RepositoryHolder() {
   }
}
