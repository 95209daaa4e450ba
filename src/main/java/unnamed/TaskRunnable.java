/*
 * Runs one of four background jobs chosen by taskType, reading context, payload and callback as
 * different types for each job. Type 0 stores a first install campaign and, if it arrived soon
 * enough after the stored start time, sends it as a hit for each stored property. Type 1 writes
 * resource bytes to a file, and type 2 starts or resumes an installer session. Any other type
 * installs splits whose verified files all exist, or else copies, verifies and moves them under a
 * file lock; failures reach the callback as -11, -12 or -13.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** An {@link Runnable} instance that dispatches its execution to other classes. */
public final class TaskRunnable implements Runnable {

  /** Selects which task {@link #run()} performs. */
  public final int taskType;

  /** The object the task works on. */
  public final Object context;
  /** The task's input. */
  public final Object payload;
  /** A runnable, the resource bytes or the callback, depending on the task. */
  public final Object callback;

  /**
   * The fields are not type-checked here, so objects that do not match the type surface as a
   * ClassCastException inside run().
   */
  public TaskRunnable(final Object context, final Object payload, final Object callback, final int type) {
    this.taskType = type;
    this.context = context;
    this.payload = payload;
    this.callback = callback;
  }

  @SuppressWarnings("unchecked")
  @Override
  public final void run() {
    switch (this.taskType) {
      case 0: {
        // context is a holder whose tracker does the work, and payload is the raw campaign string,
        // which must be non-empty.
        final Tracker tracker = ((TrackerHolder) this.context).tracker;
        final String campaignString = (String) this.payload;
        Objects.requireNonNull(tracker);
        Validation.checkNotEmpty(campaignString);
        ThreadChecks.ensureOnClientThread();
        final CampaignInfo parsedCampaign = CampaignParser.parse(tracker.getConfig(), campaignString);
        // Unparseable data only logs a warning, and the completion runnable at the end still runs.
        if (parsedCampaign == null) {
          tracker.logWarningWithData("Parsing failed. Ignoring invalid campaign data", campaignString);
        } else {
          String installCampaign = tracker.getPrefStorage().getInstallCampaign();
          // Only the first campaign is kept: an equal string is a duplicate, and a different
          // non-empty stored one wins over the new value.
          if (campaignString.equals(installCampaign)) {
            tracker.logInfo("Ignoring duplicate install campaign");
          } else if (!TextUtils.isEmpty(installCampaign)) {
            tracker.logWarningWithValues(
                "Ignoring multiple install campaigns. original, new", installCampaign, campaignString);
          } else {
            final PreferenceStorage prefStorage = tracker.getPrefStorage();
            Objects.requireNonNull(prefStorage);
            ThreadChecks.ensureOnClientThread();
            prefStorage.ensureInitialized();
            final SharedPreferences.Editor editor = prefStorage.preferences.edit();
            if (TextUtils.isEmpty(campaignString)) {
              editor.remove("installation_campaign");
            } else {
              editor.putString("installation_campaign", campaignString);
            }
            // commit() writes synchronously and reports failure, which is only logged; processing
            // continues to the age check.
            if (!editor.commit()) {
              prefStorage.logInfo("Failed to commit campaign data");
            }
            final PreferenceStorage timeStorage = tracker.getPrefStorage();
            final Clock clock = timeStorage.getClock();
            final long startTime = timeStorage.getStartTime();
            Objects.requireNonNull(clock, "null reference");
            final long maxAge = (Long) Config.CAMPAIGN_MAX_AGE.value;
            // A start time of 0 counts as unknown and is rejected. Otherwise the campaign must
            // arrive within maxAge of the stored start time, on the storage's own clock.
            if (startTime == 0L || clock.currentTimeMillis() - startTime > maxAge) {
              tracker.logWarningWithData("Campaign received too late, ignoring", parsedCampaign);
            } else {
              tracker.logInfoWithData("Received installation campaign", parsedCampaign);
              // All subsequent hits should contain the campaign data.
              final DatabaseStorage dbStorage = tracker.dbStorage;

              dbStorage.ensureInitialized();
              ThreadChecks.ensureOnClientThread();

              final SQLiteDatabase database = dbStorage.getDatabase();
              List<PropertyRecord> properties;
              Cursor cursor = null;
              try {
                final int maxProperties = (Integer) Config.MAX_PROPERTIES.value;
                // Reads at most maxProperties rows for app_uid 0; the limit is passed as text
                // because query takes the LIMIT clause as a string.
                cursor = database.query(
                    "properties",
                    new String[] {"cid", "tid", "adid", "hits_count", "params"},
                    "app_uid=?",
                    new String[] {"0"},
                    null,
                    null,
                    null,
                    String.valueOf(maxProperties)     // limit
                );
                properties = new ArrayList<>();
                if (cursor.moveToFirst()) {
                  do {
                    final String clientId = cursor.getString(0);
                    final String trackerId = cursor.getString(1);
                    final boolean adIdEnabled = 0 != cursor.getInt(2);
                    // hits_count is read as an int and widened to long.
                    final long hitsCount = cursor.getInt(3);
                    final Map<String, String> extraParams = dbStorage.parseParams(cursor.getString(4));
                    if (TextUtils.isEmpty(clientId) || TextUtils.isEmpty(trackerId)) {
                      dbStorage.logWarningWithIds("Read property with empty client id or tracker id", clientId, trackerId);
                      // In a do-while, continue jumps to the moveToNext() condition, so an invalid
                      // row is skipped and the cursor still advances.
                      continue;
                    }
                    properties.add(new PropertyRecord(clientId, trackerId, adIdEnabled, hitsCount, extraParams));
                  } while (cursor.moveToNext());
                }
                // Reaching the limit means rows may have been cut off, so some properties could
                // miss the campaign; only valid rows count toward the size.
                if (properties.size() >= maxProperties) {
                  dbStorage.logInfo("Sending hits to too many properties. Campaign report might be incorrect");
                }
              } catch (SQLiteException e) {
                dbStorage.logError("Error loading hits from the database", e);
                // Rethrowing after logging means no hits are sent and the completion runnable is
                // skipped.
                throw e;
              } finally {
                if (cursor != null) {
                  cursor.close();
                }
              }
              // Hits are sent from the collected list only after the cursor has been closed.
              for (final PropertyRecord property : properties) {
                tracker.sendHit(property, parsedCampaign);
              }
            }
          }
        }
        // The completion runnable runs on every path that does not throw, including ignored,
        // invalid or too-late campaigns.
        final Runnable runnable = (Runnable) this.callback;
        if (null != runnable) {
          runnable.run();
        }
        return;
      }
      case 1: {
        final ResourceStore resourceStore = ((ResourceStore) this.context);
        final String id = ((String) this.payload);
        final byte[] resourceContent = ((byte[]) this.callback);

        final File resourceFile = resourceStore.getFile(id);
        final FileOutputStream outputStream;
        try {
          // If the file cannot be opened, nothing is written and the task ends.
          outputStream = new FileOutputStream(resourceFile);
        } catch (final FileNotFoundException e) {
          Logger.error("Error opening resource file for writing");
          return;
        }
        try {
          outputStream.write(resourceContent);
        } catch (final IOException e) {
          Logger.error("Error writing resource to disk. Removing resource from disk");
          // The partial file is deleted so that a truncated resource does not stay on disk.
          resourceFile.delete();
        } finally {
          try {
            outputStream.close();
            Logger.info(new StringBuilder(24 + String.valueOf(id).length())
                            .append("Resource ").append(id).append(" saved on Disk.")
                            .toString()
            );
          } catch (final IOException e) {
            Logger.error("Error closing stream for writing resource to disk");
          }
        }
        return;
      }
      case 2:
        ((InstallerHolder) this.context).installer.reset();
        // The installer is reset first; a null session id then starts a new install, and any other
        // id continues the existing session.
        if (((SplitRequest) this.payload).getSessionId() == null) {
          ((InstallerHolder) this.context).installer.startInstall((SplitRequest) this.payload, (InstallCallback) this.callback);
        } else {
          ((InstallerHolder) this.context).installer.continueInstall((SplitRequest) this.payload, (InstallCallback) this.callback);
        }
        return;
      default: {
        boolean allFilesExist;
        try {
          final SplitVerifier verifier = ((SplitInstaller) this.context).verifier;
          final List<Intent> intents = (List<Intent>) this.payload;
          Objects.requireNonNull(verifier);
          allFilesExist = true;
          // Stops at the first split whose verified file is missing; an empty list leaves
          // allFilesExist true and goes straight to installation.
          for (final Intent intent : intents) {
            final String splitId = intent.getStringExtra("split_id");
            if (!verifier.storage.getVerifiedSplitFile(splitId).exists()) {
              allFilesExist = false;
              break;
            }
          }
        } catch (Exception e) {
          Log.e("SplitCompat", "Error checking verified files.", e);
          ((SplitCallback) this.callback).fail(-11);
          return;
        }
        if (allFilesExist) {
          // installs the verified files
          final SplitInstaller installer = (SplitInstaller) this.context;
          final SplitCallback callback = (SplitCallback) this.callback;
          boolean emulate;
          try {
            // A false result and a thrown exception both report -12.
            emulate = SplitEmulator.emulate(ContextUtil.wrapContext(installer.context), true);
          } catch (Exception e) {
            Log.e("SplitCompat", "Error emulating splits.", e);
            callback.fail(-12);
            return;
          }
          if (emulate) {
            Log.i("SplitCompat", "Splits installed.");
            final SplitStateNotifier notifier = (SplitStateNotifier) callback.notifier;
            final InstallState state = (InstallState) callback.state;
            // Success is announced by posting a NotifierTask with the values 5 and 0 to the
            // notifier's handler rather than by calling the callback.
            notifier.handler.post(new NotifierTask(notifier, state, 5, 0));
            return;
          }
          Log.e("SplitCompat", "Emulating splits failed.");
          callback.fail(-12);
          return;
        }
        // copies the splits into the unverified directory, verifies them and moves them to the verified one
        final SplitInstaller installer = (SplitInstaller) this.context;
        final List<Intent> intents = (List<Intent>) this.payload;
        final SplitCallback callback = (SplitCallback) this.callback;
        Objects.requireNonNull(installer);
        Integer result;
        try {
          final SplitFileStorage storage = installer.storage;
          Objects.requireNonNull(storage);
          // lock.tmp in the storage root serializes copying and verification between processes.
          // tryLock returns null when another process holds the lock, and a lock already held in
          // this JVM throws, which is handled the same way.
          final File lockFile = new File(storage.getRootDir(), "lock.tmp");
          try (FileChannel channel = new RandomAccessFile(lockFile, "rw").getChannel()) {
            FileLock lock;
            try {
              lock = channel.tryLock();
            } catch (OverlappingFileLockException e) {
              lock = null;
            }
            if (lock != null) {
              result = copyAndVerifySplits(installer, intents);
              lock.release();
            } else {
              // Without the lock, result stays null, and neither the callback nor a broadcast
              // follows.
              result = null;
            }
          }
        } catch (Exception e) {
          Log.e("SplitCompat", "Error locking files.", e);
          result = -13;
        }
        if (result != null) {
          // On success the request intent is rebroadcast once with a marker extra. If the marker
          // is already set, an earlier pass already did the work, so only a message is logged,
          // which stops a rebroadcast loop.
          if (result.intValue() == 0) {
            final Intent intent = (Intent) callback.intent;
            if (!intent.getBooleanExtra("triggered_from_app_after_verification", false)) {
              intent.putExtra("triggered_from_app_after_verification", true);
              ((Context) callback.context).sendBroadcast(intent);
            } else {
              ((SplitStateNotifier) callback.notifier).logger.log("Splits copied and verified more than once.");
            }
          } else {
            // Here the result is -11 or -13, from copyAndVerifySplits or from the locking failure.
            callback.fail(result);
          }
        }
        return;
      }
    }
  }

  /** Copies, verifies and moves the splits; returns 0 on success or an error code. */
  private static int copyAndVerifySplits(final SplitInstaller installer, final List<Intent> intents) {
    try {
      Log.i("SplitCompat", "Copying splits.");
      for (final Intent intent : intents) {
        final String splitId = intent.getStringExtra("split_id");
        final AssetFileDescriptor descriptor = installer.context.getContentResolver()
            .openAssetFileDescriptor(intent.getData(), "r");
        final File target = SplitFileStorage.resolveFile(installer.storage.getUnverifiedDir(),
            String.valueOf(splitId).concat(".apk"));
        // A split is copied when its unverified file is missing or differs in length from the
        // source, and only if no verified copy exists. For example, an existing 10-byte file with
        // a 12-byte source is copied again.
        if ((target.exists() && target.length() != descriptor.getLength() || !target.exists())
            && !installer.storage.getVerifiedSplitFile(splitId).exists()) {
          try (InputStream input = new BufferedInputStream(descriptor.createInputStream());
               OutputStream output = new FileOutputStream(target)) {
            final byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at the end of the stream, which ends the loop; the 4096-byte buffer
            // is reused for each chunk.
            while ((read = input.read(buffer)) > 0) {
              output.write(buffer, 0, read);
            }
          }
        } else {
          // The copy's stream closes the descriptor; a skipped split's is closed here.
          descriptor.close();
        }
      }
      Log.i("SplitCompat", "Splits copied.");
    } catch (Exception e) {
      Log.e("SplitCompat", "Error copying splits.", e);
      return -13;
    }
    final File[] files;
    try {
      // Verification covers every file in the unverified directory, including any left from
      // earlier runs, not only the ones copied now.
      files = installer.storage.getUnverifiedDir().listFiles();
    } catch (IOException e) {
      Log.e("SplitCompat", "Cannot access directory for unverified splits.", e);
      return -13;
    }
    try {
      // Signatures are checked before versions; if either check fails, -11 is returned and the
      // files stay in the unverified directory.
      if (!installer.verifier.verifySignatures(files) || !installer.verifier.verifyVersions(files)) {
        Log.e("SplitCompat", "Split verification failed.");
        return -11;
      }
    } catch (Exception e) {
      Log.e("SplitCompat", "Error verifying splits.", e);
      return -11;
    }
    try {
      final File[] unverified = installer.storage.getUnverifiedDir().listFiles();
      // Files are moved in reverse sorted order, last name first, each renamed into the verified
      // directory under the same name.
      Arrays.sort(unverified);
      int index = unverified.length;
      while (--index >= 0) {
        final File file = unverified[index];
        // The first call clears write permission for the owner, and the second clears it for
        // everyone else.
        file.setWritable(false, true);
        file.setWritable(false, false);
        file.renameTo(SplitFileStorage.resolveFile(installer.storage.getVerifiedDir(), file.getName()));
      }
    } catch (IOException e) {
      Log.e("SplitCompat", "Cannot write verified split.", e);
      return -13;
    }
    Log.i("SplitCompat", "Splits verified.");
    return 0;
  }
}
