package com.cyriro.ui

import com.getkeepsafe.taptargetview.TapTargetView

/**
 * Both overrides keep the base behaviour, then call b(false) on a non-null view.
 */
class TapTargetCallbacks : TapTargetView.Listener() {
    override fun a(view: TapTargetView?) {
        super.a(view)
        
        view?.b(false)
    }

    override fun d(view: TapTargetView?) {
        super.d(view)
        
        view?.b(false)
    }
}
