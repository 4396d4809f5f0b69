/*
 * Contract letting a component consume a back press, reporting whether it did.
 */
package com.renverio.app.musicplayer;

public interface BackPressHandler {
	boolean handleBackPress();
}
