package com.syrino.android.views.callbacks;

import com.syrino.android.presenters.callbacks.MNAction;

/** A screen that is asked before back leaves it: it runs onContinueBack to let back go on. */
public interface OnFragmentBackListener
{
    void onBack(MNAction onContinueBack);
}
