/*
 * Stand-in for bradleyross.library.helpers.DirWalker, which no registry serves: walks the
 * folder tree below a root and gives each file that the filter accepts.
 */
package bradleyross.library.helpers;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DirWalker implements Iterator<File> {
    private final List<File> files = new ArrayList<File>();
    private int next = 0;

    public DirWalker(File root, FileFilter filter) throws IOException {
        if (!root.isDirectory()) {
            throw new IOException(root + " is not a directory");
        }
        walk(root, filter);
    }

    private void walk(File directory, FileFilter filter) {
        File[] entries = directory.listFiles();
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            if (entry.isDirectory()) {
                walk(entry, filter);
            }
            else if (filter.accept(entry)) {
                files.add(entry);
            }
        }
    }

    public boolean hasNext() {
        return next < files.size();
    }

    public File next() {
        return files.get(next++);
    }
}
