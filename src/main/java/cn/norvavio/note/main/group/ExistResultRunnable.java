/*
 * Takes the Boolean delivered to ReadExistCallback, sets it as the group adapter's edit mode,
 * redraws the list and then updates the empty view from the adapter's content count.
 */
package cn.norvavio.note.main.group;

class ExistResultRunnable implements Runnable {
    final ReadExistCallback readCallback;
    final Boolean exists;

    ExistResultRunnable(ReadExistCallback readExistCallback, Boolean exist) {
        this.readCallback = readExistCallback;
        this.exists = exist;
    }

    @Override
    public void run() {
        GroupFragment fragment = readCallback.syncCallback.fragment;
        fragment.groupAdapter.setEditMode(exists);
        fragment.groupAdapter.notifyDataSetChanged();
        fragment.updateEmptyView(fragment.groupAdapter.getContentItemCount());
    }
}
