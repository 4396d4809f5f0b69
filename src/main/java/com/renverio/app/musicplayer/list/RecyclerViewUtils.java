/*
 * Helpers around a RecyclerView's item animator, visible range and scrolling. The two shift
 * animators and disableAnimations each install a new DefaultItemAnimator, so whichever ran last
 * decides how change notices animate. ItemManager calls disableAnimations before every change
 * notice.
 */
package com.renverio.app.musicplayer.list;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

public class RecyclerViewUtils {

    static public void setLeftShiftAnimator(RecyclerView recyclerView) {
        // 변경 애니메이션의 시작 위치를 왼쪽으로 100 옮긴 애니메이터 설정
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
                // Passing a start x 100 pixels further left makes DefaultItemAnimator add a
                // horizontal slide to the change animation of the row; the right variant does the
                // same with +100.
                return super.animateChange(oldHolder, newHolder, fromX - 100, fromY, toX, toY);
            }
        });

        // 변경 애니메이션 지원 활성화
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // The cast holds because DefaultItemAnimator extends SimpleItemAnimator.
        if (animator != null) {
            animator.setSupportsChangeAnimations(true);
        }
    }

    static public void setRightShiftAnimator(RecyclerView recyclerView) {
        // 변경 애니메이션의 시작 위치를 오른쪽으로 100 옮긴 애니메이터 설정
        recyclerView.setItemAnimator(new DefaultItemAnimator() {
            @Override
            public boolean animateChange(@NonNull RecyclerView.ViewHolder oldHolder, @NonNull RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
                return super.animateChange(oldHolder, newHolder, fromX + 100, fromY, toX, toY);
            }
        });

        // 변경 애니메이션 지원 활성화
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(true);
        }
    }

    public interface VisibleRangeListener {
        void onVisibleRange(int first, int last);
    }

    public static void forEachVisible(RecyclerView rv, VisibleRangeListener listener) {
        RecyclerView.LayoutManager layoutManager = rv.getLayoutManager();
        // Only LinearLayoutManager and its subclasses, grids included, report a range; with any
        // other layout manager the listener is never called.
        if (!(layoutManager instanceof LinearLayoutManager)) return;

        LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
        int firstVisible = lm.findFirstVisibleItemPosition();
        int lastVisible = lm.findLastVisibleItemPosition();

        // Either value can be RecyclerView.NO_POSITION (-1) when nothing is laid out, so the
        // listener has to handle -1.
        listener.onVisibleRange(firstVisible, lastVisible); // 이 두 값 사이의 뷰만 안전
    }

    public static void scrollToPosition(androidx.recyclerview.widget.RecyclerView recyclerView, int position) {
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();

        // Offset 0 puts the row's top at the list's top edge, rather than scrolling just far
        // enough to show the row; other layout managers are left unscrolled.
        if (layoutManager instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) layoutManager;

            // LinearLayoutManager일 경우, offset을 0으로 설정하여 최상단에 배치합니다.
            llm.scrollToPositionWithOffset(position, 0);
        }
    }

    public static void disableAnimations(androidx.recyclerview.widget.RecyclerView recyclerView) {
        // 기본 애니메이터로 교체합니다.
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        if (animator != null) {
            animator.setSupportsChangeAnimations(false); // 변경 애니메이션 비활성화
        }
    }
}
