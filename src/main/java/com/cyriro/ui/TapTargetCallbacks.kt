package com.cyriro.ui

import com.getkeepsafe.taptargetview.TapTargetView

/**
 * Both overrides keep the base behaviour, then call dismiss(false) on a non-null view.
 */
class TapTargetCallbacks : TapTargetView.Listener() {
    override fun onTargetClick(view: TapTargetView?) {
        super.onTargetClick(view)
        
        view?.dismiss(false)
    }

    override fun onOuterCircleClick(view: TapTargetView?) {
        super.onOuterCircleClick(view)
        
        view?.dismiss(false)
    }
}
