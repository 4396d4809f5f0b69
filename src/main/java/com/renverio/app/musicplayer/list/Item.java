package com.renverio.app.musicplayer.list;

import androidx.recyclerview.widget.RecyclerView;

/**
 * getIndexInParent is the position among the parent's children. getIndexInManager is the flat adapter
 * position.
 */
public interface Item extends ViewItem {

   // 계층 관련
   void setParent(ParentItem parent);
   void setSelected(boolean selected);
   boolean isSelectable();
   // RecyclerView 바인딩
   void bindView(RecyclerView.ViewHolder holder);
   ItemManager getManager();
   int getIndexInManager();
   /**
    * propagate 0 updates ancestors. In ParentItem, 1 pushes the state down to all children.
    */
   void setSelectedAndNotify(boolean selected, int propagate);
   boolean isSelected();

   boolean isSameAs(Item otherItems);

   void notifyChanged();

   Item findFirstSelected();

   boolean isExpandable();

   int getIndexInParent();

}
