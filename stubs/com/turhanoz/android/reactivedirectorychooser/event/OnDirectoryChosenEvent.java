// Replacement for the reactive directory chooser library, which no registry here serves: written
// from the app's calls. The folder that the user chose.
package com.turhanoz.android.reactivedirectorychooser.event;

import java.io.File;

public class OnDirectoryChosenEvent {

    private final File mFile;

    public OnDirectoryChosenEvent(File file) {
        mFile = file;
    }

    public File getFile() {
        return mFile;
    }
}
