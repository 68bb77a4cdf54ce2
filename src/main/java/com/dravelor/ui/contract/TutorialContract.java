package com.dravelor.ui.contract;

public interface TutorialContract {
    interface TutorialView {
        void onNextStep();
        void onPageSelected(int pos);
        void onSkip();
        void onFinish();
    }

    /**
     * Raw ValueCallback with no view type. TutorialView gets no presenter methods.
     */
    interface TutorialPresenter extends
            com.dravelor.ui.base.ValueCallback {}
}
