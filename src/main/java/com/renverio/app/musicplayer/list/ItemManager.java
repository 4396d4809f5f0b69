/*
 * Keeps the flat row list shown by a RecyclerView alongside a RootItem tree, whose ParentItems
 * place their children into that list through insertItem and removeItem. Structural changes go to
 * the attached adapter as insert, remove or change notices, unless notification is switched off or
 * no adapter is attached. attach should come before any notices are wanted. release must be the
 * last call, because it drops the list, the root and the handler.
 */
package com.renverio.app.musicplayer.list;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ItemManager<T extends Item> {
    private androidx.recyclerview.widget.RecyclerView recyclerView;

    /**
     * Reverse mode, set in the constructor, stores each row's flat position in its reverseIndex.
     * indexOfItem then just reads that field, and renumbers the list only after an insert, a
     * remove or a swap that is not at the end.
     */
    private IndexedList<Item> items = new IndexedList<>();
    private RecyclerView.Adapter adapter;
    private boolean notifyEnabled = true;
    private Handler handler = new Handler(Looper.getMainLooper()){
        @Override
        public void handleMessage(@NonNull Message msg) {

            // Runs on the main thread after swapItems has returned. For each of the two swapped
            // rows that is both a ParentItem and a SelectionMode, an active selection mode is
            // exited.
            if(msg.what == 0) {
                Item[] itemArray = (Item[]) msg.obj;
                for(int idx = 0 ; idx < 2 ; idx++) {
                    if(itemArray[idx] instanceof ParentItem && itemArray[idx] instanceof SelectionMode) {
                        SelectionMode item = (SelectionMode) itemArray[idx];
                        if(item.isActive())
                            item.exit();
                    }
                }

            }

            super.handleMessage(msg);
        }
    };


    private RootItem<T> rootItem;

    public ItemManager() {
        items.enableReverse();
        rootItem = createRootItem();
    }

    /**
     * 기본 RootItem 생성
     */
    protected RootItem<T> createRootItem() {
        return new RootItem<>(this);
    }

    public List<Item> getItems() {
        return items;
    }

    public int indexOfItem(Item item) {
        return items.indexOfItem(item);
    }

    public RootItem<T> getRootItem() {
        return this.rootItem;
    }

    public void insertItem(int pos, Item item) {
        // pos is a flat position; an insert before the end marks the list for renumbering on the
        // next lookup.
        items.add(pos, item);
        if (!notifyEnabled || adapter == null) return;
        adapter.notifyItemInserted(pos);
    }

    public void removeItem(Item item) {
        int pos = items.indexOfItem(item);
        if (pos == -1) return;
        items.remove(pos);
        if (!notifyEnabled || adapter == null) return;
        adapter.notifyItemRemoved(pos);
    }

    public void notifyItemChangedAt(int position) {
        // Every change notice installs a fresh DefaultItemAnimator with change animations off.
        // This replaces any shift animator set earlier, and it happens even when the notice itself
        // is suppressed.
        if(recyclerView != null)
            RecyclerViewUtils.disableAnimations(recyclerView);
        if (notifyEnabled && adapter != null){
            adapter.notifyItemChanged(position);
        }
    }

    public void dispatchClickAt(int index, int position, View view) {
        items.get(index).dispatchClick(position, view);
    }

    public void clickItemAt(int index) {
        items.get(index).onClick();
    }

    public void scrollToIndex(int index) {
        RecyclerViewUtils.scrollToPosition(recyclerView, index);
    }
    public void scrollToItem(Item item) {
        scrollToIndex(item.getIndexInManager());
    }

    // 데이터 순서만 변경하며 어댑터에는 변경을 알리지 않음
    public boolean swapItems(int posA, int posB) {
        Item itemA = getItems().get(posA);
        Item itemB = getItems().get(posB);

        // AbstractItem answers false, so only row classes that override isSameAs can be swapped;
        // otherwise nothing changes.
        if (!itemA.isSameAs(itemB)) return false;

        // Collections.swap goes through set, which marks the flat list for renumbering, so both
        // rows report their new positions on the next lookup.
        Collections.swap(getItems(), posA, posB);

        // 부모의 children 순서도 동기화합니다.
        // (ItemA와 ItemB의 부모가 동일함을 전제로 합니다.)
        ParentItem parent = ((AbstractItem)itemA).getParent();
        List<?> parentList = parent.getChildren();

        // These read positions in the parent's children list, which the flat swap above did not
        // touch; the parent must not be null.
        int indexA = itemA.getIndexInParent(); // ItemA가 부모의 children에서 차지하고 있던 위치
        int indexB = itemB.getIndexInParent(); // ItemB가 부모의 children에서 차지하고 있던 위치

        Collections.swap(parentList, indexA, indexB);

        Message m = handler.obtainMessage();
        m.what = 0;
        Item[] itemArray = new Item[2];
        itemArray[0] = itemA;
        itemArray[1] = itemB;
        m.obj = itemArray;

        handler.sendMessage(m);


        return true;
    }


    public void enableNotify() {
        notifyEnabled = true;
    }

    public  void disableNotify() {
        notifyEnabled = false;
    }

    /* ---------------- Attach ---------------- */

    public void attach(androidx.recyclerview.widget.RecyclerView recyclerView, RecyclerView.Adapter adapter) {
        this.recyclerView = recyclerView;
        this.adapter = adapter;
    }

    public void notifyDataChanged() {
        if (!notifyEnabled || adapter == null) return;
        adapter.notifyDataSetChanged();
    }

    /* ---------------- Cleanup ---------------- */

    public void release() {
        adapter = null;
        recyclerView = null;
        ArrayList list = items;
        if (list != null) {
            list.clear();
            items = null;
        }
        if (rootItem != null) {
            rootItem.release();
            rootItem = null;
        }

        this.handler = null;
    }
}
