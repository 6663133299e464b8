// Replacement for the reactive directory chooser library, which no registry here serves: written
// from the app's calls. The activity that shows the chooser hears its outcome through this.
package com.turhanoz.android.reactivedirectorychooser.ui;

import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryCancelEvent;
import com.turhanoz.android.reactivedirectorychooser.event.OnDirectoryChosenEvent;

public interface OnDirectoryChooserFragmentInteraction {

    void onEvent(OnDirectoryChosenEvent event);

    void onEvent(OnDirectoryCancelEvent event);
}
