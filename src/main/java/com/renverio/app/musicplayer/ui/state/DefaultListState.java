/*
 * An observable list mode that starts in NORMAL_STATE with no listeners.
 */
package com.renverio.app.musicplayer.ui.state;

public class DefaultListState extends ObservableState<ListMode> {
    public DefaultListState() {
        super(ListMode.NORMAL_STATE);
    }
}
