package com.dravelor.ui.contract;

public interface DialogContract {
    interface DialogView {
        void onConfirm();
    }

    /**
     * The view has a single callback, and dismissal goes through the presenter.
     */
    interface DialogPresenter extends
            com.dravelor.ui.base.ValueCallback<DialogView> {
        void dismiss();
        boolean isConfirmed();
    }
}
