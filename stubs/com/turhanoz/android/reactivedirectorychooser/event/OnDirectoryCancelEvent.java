// Replacement for the reactive directory chooser library, which no registry here serves: written
// from the app's calls. The user closed the chooser without a choice.
package com.turhanoz.android.reactivedirectorychooser.event;

public class OnDirectoryCancelEvent {
}
