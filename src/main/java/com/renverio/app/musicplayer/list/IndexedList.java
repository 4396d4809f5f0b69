package com.renverio.app.musicplayer.list;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Each element stores its own position, so lookups skip a search. dirty == true means the stored
 * positions are current; false means they are stale until reindex runs.
 */
public class IndexedList<T extends IndexedList.Indexed> extends ArrayList<T> {

	// 외부 인터페이스
	public interface Indexed {
		void setIndex(int index);
		int getIndex();

		void setReverseIndex(int index);
		int getReverseIndex();
	}

	private boolean dirty = true; // dirty==true 면 reindex 수행 안 함

	/**
	 * Writes only the field for the current mode (reverse or normal). It costs O(n) and then marks
	 * the list current.
	 */
	private void reindex() {
		if (dirty) return;

		int size = size();
		for (int idx = 0; idx < size; idx++) {
			if(reversed) {
				get(idx).setReverseIndex(idx);
			}
			else {
				get(idx).setIndex(idx);
			}
		}

		dirty = true;
	}

	// ============================
	// set
	// ============================
	@Override
	public T set(int index, T element) {
		// 교체된 원소의 인덱스 갱신 필요 → reindex
		dirty = false;
		// The new element's index is not written here. The stale mark makes the next indexOfItem
		// write it.
		return super.set(index, element);
	}

	/**
	 * Must be enabled before any element is added, because each add writes only one of the two
	 * index fields.
	 */
	private boolean reversed = false;

	public void enableReverse() {
		reversed = true;
	}

	// ============================
	// bulk insert
	// ============================
	@Override
	public boolean addAll(int index, Collection<? extends T> c) {
		// 중간 삽입 → reindex 필요
		dirty = false;
		return super.addAll(index, c);
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		dirty = false;
		return super.addAll(c);
	}

	// ============================
	// 단일 추가/삽입
	// ============================
	@Override
	public void add(int index, T element) {
		if(reversed) {
			element.setReverseIndex(index);
		}
		else {
			element.setIndex(index);
		}

		// Inserting before the end shifts every later element, so their stored positions go stale.
		if (index < size()) {
			// 중간 삽입 → reindex 필요
			dirty = false;
		}
		// 끝에 추가는 기존 인덱스 영향 없음
		super.add(index, element);
	}

	@Override
	public boolean add(T element) {
		// 끝에 추가 → 기존 인덱스 영향 없음
		if(reversed) {
			// size() before the add equals the new element's position: 3 elements means index 3.
			element.setReverseIndex(size());
		}
		else {
			element.setIndex(size());
		}
		return super.add(element);
	}

	// ============================
	// index 조회/수정
	// ============================
	public int indexOfItem(T item) {
		if (!dirty) { // 인덱스가 어긋났을 때만 reindex 필요
			reindex();
		}
		// Reads the stored field instead of searching, so the result is meaningful only for an
		// item that is in this list.
		return reversed ? item.getReverseIndex() : item.getIndex();
	}

	// ============================
	// bulk remove
	// ============================
	@Override
	public boolean remove(Object o) {
		// 중간 제거 → reindex 필요
		dirty = false;
		return super.remove(o);
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		// 여러 개 제거 → reindex 필요
		dirty = false;
		return super.removeAll(c);
	}

	@Override
	protected void removeRange(int fromIndex, int toIndex) {
		// 범위 제거 → reindex
		dirty = false;
		super.removeRange(fromIndex, toIndex);
	}

	// ============================
	// 단일 제거
	// ============================
	@Override
	public T remove(int index) {

		// Removing the last element shifts no one, so the stored positions stay valid.
		if (index < size() - 1)
			dirty = false;

		return super.remove(index);
	}
}
