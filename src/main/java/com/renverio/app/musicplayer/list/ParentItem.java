package com.renverio.app.musicplayer.list;

import android.view.View;

import com.renverio.app.musicplayer.core.library.contracts.SelectionMode;
import com.renverio.app.musicplayer.songlist.Iterations;

/** 부모를 가질 수 있고, 자식들을 포함할 수 있는 아이템. */

public abstract class ParentItem<T extends Item> extends AbstractItem{


    /**
     * Not reversed, so child positions live in listIndex and do not collide with the manager's
     * reverseIndex.
     */
    protected final IndexedList<T> children = new IndexedList<>();

    public ParentItem(ItemManager manager) {
        super(manager);
    }



    protected int indexOfChild(T child) {
        return children.indexOfItem(child);
    }

    public IndexedList<T> getChildren() {
        return children;
    }

    public boolean isEmpty() {
        return children.isEmpty();
    }





    private void clearNested(T child) {
        // Grandchildren are removed first so their rows also leave the flat list.
        if (child instanceof ParentItem) {
            ((ParentItem<?>) child).removeAllChildren();
        }
    }

    public void updateSelection() {
        // Empty children leave this true. Unselectable children are ignored.
        boolean allSelected = true;
        for (T item : children) {
            if (item.isSelectable() && !item.isSelected()) {
                allSelected = false;
            }
        }
        this.selected = allSelected;
        notifyChanged();
        if (parent != null)
            parent.updateSelection();
    }

    @Override
    public void toggleSelected() {
        super.toggleSelected();


        // propagate 1 pushes the new state down without each child recomputing this parent.
        if (children.size() != 0)
            setChildrenSelected(isSelected());
    }

    public void onChildItemClick(T item, int position, View view) {
        // 필요 시 오버라이드

    }

    public void onChildClick(T child) {
        // 필요 시 오버라이드
    }

    public void addItem(T childItem) {
        // setParent runs first so depth is set before insertion.
        childItem.setParent(this);

        // The new row goes after the rows of the last child and its open descendants.
        manager.insertItem(flatPositionFor(children.size()), childItem);

        if (childItem.isSelectable() && isSelectable()) // Selectable인 부모만 선택 전파 수행
            childItem.setSelectedAndNotify(selected, 1);
        // Added last so the child's listIndex equals children.size() before the add.
        children.add(childItem);
    }

    public void addItemAt(int pos, T childItem) {
        childItem.setParent(this);

        // pos is a child position; the row goes where the child now at pos starts.
        manager.insertItem(flatPositionFor(pos), childItem);

        if (childItem.isSelectable() && isSelectable()) // Selectable인 부모만 선택 전파 수행
            childItem.setSelectedAndNotify(selected, 1);

        children.add(pos, childItem);
    }

    /**
     * Flat position for a new child at child position pos: the row of the child now at pos, or
     * just past the last descendant row (this row itself when there are no children).
     */
    private int flatPositionFor(int pos) {
        if (pos < children.size())
            return manager.indexOfItem(children.get(pos));
        Item last = this;
        while (last instanceof ParentItem && !((ParentItem<?>) last).children.isEmpty()) {
            IndexedList<?> lastChildren = ((ParentItem<?>) last).children;
            last = (Item) lastChildren.get(lastChildren.size() - 1);
        }
        if (last == this && parent == null)
            return 0;
        return manager.indexOfItem(last) + 1;
    }

    public void removeAllChildren() {
        // Removing from the end means no remaining child shifts and no reindex is needed.
        for (int idx = children.size() - 1; idx >= 0; idx--) {
            clearNested((T) children.get(idx));
            Item removed = children.remove(idx);
            // Removed from the flat list before release, because release clears the child's
            // manager.
            manager.removeItem(removed);
            removed.release();
        }
    }

    private void removeIfDifferent(Item keepTarget, Item child) {
        if (child != keepTarget)
            removeChild((T)child);
    }

    public void removeAllExcept(Item keepTarget) {
        // Iterates from the end so removals do not disturb elements not yet visited.
        Iterations.forEachReversed(this.children, child -> removeIfDifferent(keepTarget, child));
    }

    public void removeChildAt(int idx) {
        // An idx at or past size is ignored.
        if (idx < children.size()) {
            clearNested((T) children.get(idx));
            Item removed = children.remove(idx);
            manager.removeItem(removed);
            removed.release();
        }
    }

    public void removeChild(T item) {
        int idx = children.indexOfItem(item);
        if (idx == -1) return;

        clearNested((T) children.get(idx));
        Item removed = children.remove(idx);
        manager.removeItem(removed);
        removed.release();
    }

    public void forEachChild(Iterations.ItemVisitor<T> consumer) {
        Iterations.forEachReversed(this.children, consumer);
    }

    @Override
    public void release() {
        super.release();
        if (children != null) {
            for (ViewItem child : children)
                child.release();
            children.clear();
        }
    }

    // ⭐ 부모 설정 (자식에게도 재귀 전파)
    @Override
    public void setParent(ParentItem parent) {
        // Re-parenting each child recomputes depths from this item's new depth.
        super.setParent(parent);
        // 자식들에게도 새로운 부모(this)를 알려줍니다.
        for (T child : children) {
            child.setParent(this);
        }
    }

    private void setChildrenSelected(boolean selected) {
        for (T child : children) {
            if (child.isSelectable())
                child.setSelectedAndNotify(selected, 1);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        // 자신을 설정한 뒤 자식들에게도 전파
        super.setSelected(selected);
        setChildrenSelected(selected);
    }

    @Override
    public void setSelectedAndNotify(boolean selected, int propagate) {
        // propagate == 1 이면 모든 자식에게 그대로 전파
        super.setSelectedAndNotify(selected, propagate);
        // Unlike setChildrenSelected, this reaches every child, selectable or not.
        if(propagate == 1) {
            for (T child : children)
                child.setSelectedAndNotify(selected, propagate);
        }
    }

    @Override
    public Item findFirstSelected() {
        // Depth-first: the first active SelectionMode found under the children wins, before this
        // item.
        for (Item child : children) {
            Item item = child.findFirstSelected();
            if (item != null)
                return item;
        }
        if (this instanceof SelectionMode && ((SelectionMode) this).isActive())
            return this;
        return null;
    }
}
