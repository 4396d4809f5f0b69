package com.renverio.app.musicplayer.list;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renverio.app.musicplayer.songlist.Iterations;

/**
 * The root is never in the flat list. A top-level child's flat position equals its child position.
 */
public class RootItem<T extends Item> extends ParentItem<T> {

    private RootChangeListener changeListener;

    protected RootItem(ItemManager manager) {
        super(manager);
        // RootItem 은 매니저의 최상위 아이템만 담는 컨테이너
        // 여기서는 manager.addItem() 같은 건 호출하지 않음 (루트 자신은 insert/remove 대상 아님)
    }

    public interface RootChangeListener {
        void onDataChanged();
    }



    // child ParentItem 이 또 확장되면, 재귀적으로 끝까지 들어감
    private void filterRecursive(Item item, Iterations.ItemMatcher<Item> removePredicate) {
        if (!removePredicate.matches(item)) return;

        if (item instanceof ParentItem) {
            ((ParentItem<Item>)item).forEachChild(child -> filterChildObject(removePredicate, child));
        }
    }

    private void filterChildObject(Iterations.ItemMatcher<Item> removePredicate, Object child) {
        if (child instanceof ParentItem) {
            filterRecursive(((ParentItem<Item>) child), removePredicate);
        }
    }

    private void applyPredicate(Iterations.ItemMatcher<Item> removePredicate, Item child) {
        filterRecursive(child, removePredicate);
    }

    public void filterItems(Iterations.ItemMatcher<Item> removePredicate) {
        forEachChild(child -> applyPredicate(removePredicate, child));
    }

    private void consumeRecursive(Item item, Iterations.ItemVisitor<Item> consumer) {
        // 1. ⭐ 흐름 제어: 현재 아이템이 선택되었으면, 소비(consumer)하고 깊이 탐색을 종료합니다.
        if (item.isSelectable() && item.isSelected()) {
            consumer.visit(item); // 최상위 선택된 아이템이 소비됩니다.
            return; // 여기서 중단! 자식들을 포함한 하위로 더 이상 내려가지 않습니다.
        }

        // 2. ⭐ 미선택 시 하위 탐색: 아이템이 선택되지 않았다면, ParentItem인지 확인하고 재귀합니다.
        if (item instanceof ParentItem) {
            ((ParentItem<Item>) item).forEachChild(child -> consumeChildObject(consumer, child));
        }
        // 3. 최하위 아이템이 선택되지 않았다면, 이 분기 아래에서 아무 일도 일어나지 않고 종료됩니다.
    }

    private void consumeChildObject(Iterations.ItemVisitor<Item> consumer, Object child) {
        // Every child item is checked, so a selected leaf is visited at any depth.
        if (child instanceof Item) {
            consumeRecursive((Item) child, consumer);
        }
    }

    private void applyConsumer(Iterations.ItemVisitor<Item> consumer, Item item) {
        consumeRecursive(item, consumer);
    }

    /**
     * Visits the highest selected item on each branch. Descendants of a visited item are skipped.
     */
    public void forEachItem(Iterations.ItemVisitor<Item> consumer) {
        forEachChild(child -> applyConsumer(consumer, child));
    }

    /* ---------------- 데이터 트리 변화 ---------------- */

    public void updateSelection() {
        // Every selection change below bubbles here, so the listener fires once per bubbled
        // update.
        super.updateSelection();
        if (changeListener != null) changeListener.onDataChanged();
    }

    /* ---------------- Cleanup ---------------- */

    @Override
    public void release() {
        super.release();
        changeListener = null;
    }

    /* ---------------- 리스너 ---------------- */

    public void setChangeListener(RootChangeListener listener) {
        this.changeListener = listener;
    }

    @Override
    public void onClick() {

    }

    @Override
    public void dispatchClick(int position, View view) {

    }

    /* ---------------- Item 구현 ---------------- */

    @Override
    public int getType() {
        // Type 0 has no case in ItemAdapter.onCreateViewHolder.
        return 0; // RootItem 은 화면에 보이지 않음
    }

    @Override
    public void bindView(RecyclerView.ViewHolder holder) {
        // RootItem 자체는 UI 로 렌더링되지 않음
    }
}
