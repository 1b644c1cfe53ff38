// Stand-in for Realm's configuration (io.realm): it names the file in the app's files dir that
// the stand-in Realm keeps its objects in.
package io.realm;

import android.content.Context;

import java.io.File;

public class RealmConfiguration {

    final File file;
    final boolean deleteIfMigrationNeeded;

    RealmConfiguration(File file, boolean deleteIfMigrationNeeded) {
        this.file = file;
        this.deleteIfMigrationNeeded = deleteIfMigrationNeeded;
    }

    public static class Builder {
        private final File directory;
        private boolean deleteIfMigrationNeeded;

        public Builder(Context context) {
            directory = context.getFilesDir();
        }

        /** A stored file that no longer reads as the current classes is dropped instead of failing. */
        public Builder deleteRealmIfMigrationNeeded() {
            deleteIfMigrationNeeded = true;
            return this;
        }

        /** The stand-in does not encrypt; null, as the app passes, means no key. */
        public Builder encryptionKey(byte[] key) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration(new File(directory, "default.realm"), deleteIfMigrationNeeded);
        }
    }
}
