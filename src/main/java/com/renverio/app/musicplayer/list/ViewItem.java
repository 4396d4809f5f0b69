/*
 * Contract for each list row: a view type number for the adapter, release, clicks, and IndexedList
 * index fields.
 */
package com.renverio.app.musicplayer.list;

import android.view.View;

public interface ViewItem extends IndexedList.Indexed {
    /* ---------------- Item 정보 ---------------- */
    int getType();

    /* ---------------- 생명주기 ---------------- */
    void release();

    /* ---------------- 이벤트 ---------------- */
    void onClick();

    void dispatchClick(int position, View view);
}
